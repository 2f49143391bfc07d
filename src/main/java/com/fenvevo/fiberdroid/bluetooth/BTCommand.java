/*
 * Holds one outgoing command: a command byte plus an optional argument array whose length is kept
 * in ArgCount. Constructors either copy a given array or allocate an empty one to be filled
 * through SetArgument.
 */
package com.fenvevo.fiberdroid.bluetooth;

public class BTCommand 
{
	public byte Command;		
	public byte[] Args;		
	public byte ArgCount;	
	
	public BTCommand()
	{
		Command = 0x01;
		ArgCount = 0;
	}
		
	public BTCommand(byte Command)
	{
		this.Command = Command;
		this.ArgCount = 0;
	}
	
	public BTCommand(byte Command, byte[] Args)
	{
		this.Command = Command;						// Command Byte
		this.Args = Args.clone();
		// An array longer than 127 bytes wraps to a negative count through the byte cast.
		this.ArgCount = (byte)(this.Args.length);	// Number of Argument Bytes
	}
	
	public BTCommand(byte Command, byte ArgCount)
	{
		this.Command = Command;						// Command Byte
		this.ArgCount = ArgCount;					// Number of Argument Bytes
		this.Args = new byte[ArgCount];				// Argument Array
	}
	
	public void SetArgument(byte index, byte arg)
	{
		if (this.Args == null) 																return;
		if (index > (this.ArgCount - 1)) 													return;
		this.Args[index] = arg;
	}
	
	public void SetCommand(byte c)
	{
		this.Command = c;
	}
}
