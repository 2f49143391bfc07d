/*
 * Runs the receive loop for an OTDR instrument over Bluetooth as an AsyncTask. The background
 * thread blocks on G.btIS and reads a one-byte packet type. It then reads that type's fixed-size
 * payload, most significant byte first, into shared global state (G.OTDR, G.LTS, G.LSALine1 to 4)
 * and posts a code through publishProgress. onProgressUpdate runs on the UI thread and turns each
 * code into display refreshes, dialogs or the firmware compatibility decision. Outgoing bytes are
 * written only in answer to a 1 byte from the instrument: a bare 1, the head of G.commandQueue, or
 * the chunked firmware upload when G.FirmwareUpgradeFullPath is set.
 */
package com.fenvevo.fiberdroid.bluetooth;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fenvevo.fiberdroid.R;
import com.fenvevo.fiberdroid.activities.GenericConfirmation;
import com.fenvevo.fiberdroid.activities.GenericMessage;
import com.fenvevo.fiberdroid.activities.Main;
import com.fenvevo.fiberdroid.activities.OTDR;
import com.fenvevo.fiberdroid.activities.Scope;
import com.fenvevo.fiberdroid.general.Util;
import com.fenvevo.fiberdroid.global.D;
import com.fenvevo.fiberdroid.global.G;
import com.fenvevo.fiberdroid.types.Line;
import com.fenvevo.fiberdroid.types.OTDR_State_Event_Class;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

/**
 * Its only own state is the two scratch fields used while decoding multi-byte values; everything
 * else it reads and writes lives in G.
 */
public class BTCommThread
       extends
       AsyncTask<Void, Integer, Void>
{
// Member variables
   private short temp16;
   /**
    * Scratch for 32-bit fields, built most significant byte first: bytes 00 01 86 A0 give 100000,
    * which the distance fields divide by 10000 to get 10.0.
    */
   private int temp32;


   /**
    * Reads one packet-type byte at a time until the task is cancelled. Each known type is followed
    * by a fixed-length payload that is read in full before decoding, so the stream stays aligned
    * on packet boundaries. A byte matching no type is dropped, and the next byte is read as a new
    * type. An IOException from any read abandons the packet in progress, and the loop goes on to
    * the next type byte.
    */
   @SuppressWarnings("boxing")
   @Override
   protected Void doInBackground(final Void... arg0)
   {

      // Outgoing frame: the command byte followed by its arguments, so a command can carry at most
      // 31 arguments.
      final byte[] buffer = new byte[32];
      int bytesread;
      int i;



      // Cancellation is checked only between packets; a read blocked on G.btIS keeps the thread
      // there until bytes arrive or the stream fails.
      while(!isCancelled())
      {
         try
         {
            // read() returns the byte as 0..255, which is what the branches below compare against.
            bytesread=G.btIS.read();
            // Marks that traffic arrived. The long payload reads set it again after each partial
            // read, so a large transfer keeps the flag fresh.
            G.ConnectionTimerReset=true;
            // A 1 is the instrument's poll: the app answers with exactly one reply, a bare 1 when
            // it has nothing queued or else one queued command.
            if(bytesread==1)
            {
               // The first poll while a stored file is being viewed switches to live mode; the
               // toast is posted to the UI thread because this method runs off it.
               if(G.Mode==D.MODE_FILEVIEW){
                  G.Mode=D.MODE_LIVE;
                  G.MainActivity.runOnUiThread(new Runnable(){
                     public void run(){
                        Toast.makeText(G.MainActivityContext, "Connected successfully!", Toast.LENGTH_LONG).show();
                     }
                  });
               }
               // A pending firmware path turns this poll into the full upload, run synchronously
               // on this thread. The path is cleared afterwards so the upload runs once, and the
               // normal reply below still follows.
               if(G.FirmwareUpgradeFullPath!=null){
                  DoFirmwareUpgrade();
                  G.FirmwareUpgradeFullPath=null;
               }
               if(G.commandQueue.isEmpty())
                  G.btOS.write(1);
               else{
                  // The command leaves the queue only once written: the disconnect waits for an
                  // empty queue before it closes the streams.
                  BTCommand Command=G.commandQueue.peek();
                  buffer[0]=Command.Command;
                  // Each argument is cut to its low byte: an argument of 300 goes out as 44.
                  for(i=0;i<Command.ArgCount;i++)
                     buffer[i+1]=(byte)(Command.Args[i] & 0xff);

                     // Writes the command byte plus ArgCount arguments; with ArgCount 2 the frame
                     // is 3 bytes.
                     G.btOS.write(buffer,0,Command.ArgCount+1);
                     G.commandQueue.remove(Command);
               }
            }
            else if(bytesread==0x64)  // Data Packet 1 - Most device state information
            {
               // Bytes are consumed strictly in order through index, and the fields below use
               // exactly 70 bytes. Adding or moving a field means changing both the reads and the
               // packet length.
               int index=0;
               int bytecount=0;
               final byte[] data = new byte[70];

               while(bytecount<70) bytecount+=G.btIS.read(data,bytecount,70-bytecount);

               // Kept as a signed byte; onProgressUpdate compares it with D.CURSOR_A and
               // D.CURSOR_B.
               G.OTDR.cursorActive=data[index++];
               // Any nonzero byte means a scan is running.
               if(data[index++]==0)
                  G.OTDR.flags.scanning=false;
               else
                  G.OTDR.flags.scanning=true;


               // The range byte is unsigned; since 256 does not fit in a byte, 255 on the wire
               // stands for 256.
               G.OTDR.range=data[index++] & 0xFF;
               if(G.OTDR.range==255)
                  G.OTDR.range=256;
               // Pulse width code 0..3 maps to 20, 100, 1000 or 10000, and any other code keeps
               // the previous value. bytesread is reused because the packet type is not needed
               // again in this branch.
               bytesread=data[index++];
               if(bytesread==0)
                  G.OTDR.pulseWidth=20;
               else if(bytesread==1)
                  G.OTDR.pulseWidth=100;
               else if(bytesread==2)
                  G.OTDR.pulseWidth=1000;
               else if(bytesread==3)
                  G.OTDR.pulseWidth=10000;
               // Wavelength code 0..5 maps to 850, 1300, 1310, 1490, 1550 or 1625, and an unknown
               // code leaves the value unchanged. The 0x70 confirmation packet uses the same
               // table.
               bytesread=data[index++];
               if(bytesread==0)
                  G.OTDR.wavelength=850;
               else if(bytesread==1)
                  G.OTDR.wavelength=1300;
               else if(bytesread==2)
                  G.OTDR.wavelength=1310;
               else if(bytesread==3)
                  G.OTDR.wavelength=1490;
               else if(bytesread==4)
                  G.OTDR.wavelength=1550;
               else if(bytesread==5)
                  G.OTDR.wavelength=1625;

               // averageMode and zoom stay signed; zoom later moves the slider only for 1, 2, 4, 8
               // and 16.
               G.OTDR.averageMode=data[index++];
               G.OTDR.zoom=data[index++];
               // Cursor indices are read unsigned, 0..255.
               G.OTDR.cursorAIndex=data[index++] & 0xFF;
               G.OTDR.cursorBIndex=data[index++] & 0xFF;
               // Cursor A distance: four bytes, most significant first, divided by 10000, so 25000
               // becomes 2.5.
               temp32 = data[index++] & 0xFF;
               temp32<<=8;
               temp32|= (data[index++] & 0xFF);
               temp32<<=8;
               temp32|= (data[index++] & 0xFF);
               temp32<<=8;
               temp32|= (data[index++] & 0xFF);
               G.OTDR.cursorADistance=temp32/10000.0F;
               temp32 = data[index++] & 0xFF;
               temp32<<=8;
               temp32|= (data[index++] & 0xFF);
               temp32<<=8;
               temp32|= (data[index++] & 0xFF);
               temp32<<=8;
               temp32|= (data[index++] & 0xFF);
               G.OTDR.cursorBDistance=temp32/10000.0F;
               // Signed 16-bit value in thousandths: bytes 00 FA give 250, or 0.25, and bytes FF
               // 06 give -250, or -0.25.
               temp16 = (short)(data[index++]& 0xFF);
               temp16<<=8;
               temp16|= (short)(data[index++] & 0xFF);
               G.OTDR.measurements.CursorALoss=temp16/1000.0F;
               temp16 = (short)(data[index++]& 0xFF);
               temp16<<=8;
               temp16|= (short)(data[index++] & 0xFF);
               G.OTDR.measurements.CursorBLoss=temp16/1000.0F;
               temp16 = (short)(data[index++]& 0xFF);
               temp16<<=8;
               temp16|= (short)(data[index++] & 0xFF);
               // IOR uses the same thousandths scaling, so 1468 reads as 1.468.
               G.OTDR.IOR=temp16/1000.0F;
               temp16 = (short)(data[index++]& 0xFF);
               temp16<<=8;
               temp16|= (short)(data[index++] & 0xFF);
               G.OTDR.measurements.TwoPointLoss=temp16/1000.0F;
               temp16 = (short)(data[index++]& 0xFF);
               temp16<<=8;
               temp16|= (short)(data[index++] & 0xFF);
               // The three LSA offsets are kept as raw signed 16-bit counts with no scaling.
               G.OTDR.measurements.LSAPoint1Offset=temp16;
               temp16 = (short)(data[index++]& 0xFF);
               temp16<<=8;
               temp16|= (short)(data[index++] & 0xFF);
               G.OTDR.measurements.LSAPoint2Offset=temp16;
               temp16 = (short)(data[index++]& 0xFF);
               temp16<<=8;
               temp16|= (short)(data[index++] & 0xFF);
               G.OTDR.measurements.LSAPoint3Offset=temp16;

               // New Line objects are made for each packet, so code still holding the previous
               // lines keeps the old coordinates rather than seeing them change while in use.
               G.LSALine1=new Line();
               G.LSALine2=new Line();
               G.LSALine3=new Line();
               G.LSALine4=new Line();

               // Each line is four unsigned bytes in the order p1x, p1y, p2x, p2y.
               G.LSALine1.p1x=data[index++] & 0xFF;
               G.LSALine1.p1y=data[index++] & 0xFF;
               G.LSALine1.p2x=data[index++] & 0xFF;
               G.LSALine1.p2y=data[index++] & 0xFF;
               G.LSALine2.p1x=data[index++] & 0xFF;
               G.LSALine2.p1y=data[index++] & 0xFF;
               G.LSALine2.p2x=data[index++] & 0xFF;
               G.LSALine2.p2y=data[index++] & 0xFF;
               G.LSALine3.p1x=data[index++] & 0xFF;
               G.LSALine3.p1y=data[index++] & 0xFF;
               G.LSALine3.p2x=data[index++] & 0xFF;
               G.LSALine3.p2y=data[index++] & 0xFF;
               G.LSALine4.p1x=data[index++] & 0xFF;
               G.LSALine4.p1y=data[index++] & 0xFF;
               G.LSALine4.p2x=data[index++] & 0xFF;
               G.LSALine4.p2y=data[index++] & 0xFF;

               // onProgressUpdate compares lossMode with D.LOSS_OFF to decide whether the arrow
               // buttons move the cursors.
               G.OTDR.lossMode=(data[index++] & 0xFF);

               temp16 = (short)(data[index++]& 0xFF);
               temp16<<=8;
               temp16|= (short)(data[index++] & 0xFF);
               // zeroMeterOffset is a raw signed 16-bit count; the next field uses thousandths
               // again.
               G.OTDR.zeroMeterOffset=temp16;

               temp16 = (short)(data[index++]& 0xFF);
               temp16<<=8;
               temp16|= (short)(data[index++] & 0xFF);
               G.OTDR.dBAtActiveCursor=temp16/1000.0F;

               temp32 = data[index++] & 0xFF;
               temp32<<=8;
               temp32|= (data[index++] & 0xFF);
               temp32<<=8;
               temp32|= (data[index++] & 0xFF);
               temp32<<=8;
               temp32|= (data[index++] & 0xFF);
               // The left and right edge distances use the same four-byte, divide-by-10000 form as
               // the cursor distances.
               G.OTDR.distanceAtLeftEdge=temp32/10000.0F;

               temp32 = data[index++] & 0xFF;
               temp32<<=8;
               temp32|= (data[index++] & 0xFF);
               temp32<<=8;
               temp32|= (data[index++] & 0xFF);
               temp32<<=8;
               temp32|= (data[index++] & 0xFF);
               G.OTDR.distanceAtRightEdge=temp32/10000.0F;

               // The event settings follow: sensitivity and ORL stay signed bytes, while the loss,
               // EOF and link thresholds are read unsigned.
               G.OTDR.VFLState=data[index++];
               G.OTDR.eventSensitivity=data[index++];
               G.OTDR.eventLossThreshold=(data[index++] & 0xFF);
               G.OTDR.eventORLThreshold=data[index++];
               G.OTDR.eventEOFThreshold=(data[index++] & 0xFF);
               G.OTDR.eventLinkThreshold=(data[index++] & 0xFF);


               // The byte is widened through & 0xFF, so any nonzero value, including 0x80..0xFF,
               // counts as charging.
               temp16=(short)(data[index++]& 0xFF);
               if(temp16>0)
                  G.OTDR.flags.batteryCharging=true;
               else
                  G.OTDR.flags.batteryCharging=false;


               // Battery level, scan percentage and distance unit are unsigned bytes; the scan
               // percentage drives the scan progress bar.
               G.OTDR.batteryLevel=(data[index++] & 0xFF);

               G.OTDR.scanPercentComplete=(data[index++] & 0xFF);

               // The event table packet converts its distances to km with this unit, so the unit
               // must be current when events arrive.
               G.OTDR.distanceUnit=(data[index++] & 0xFF);


               // The literal 12 is tested bitwise in onProgressUpdate against the
               // D.COMTHREAD_CODE_* masks. Whichever display blocks have a mask sharing a bit with
               // 12 will run.
               publishProgress(12); // Params and cursor measurements processed
            }
            else if(bytesread==0x65)   // Data Packet 2 - Data Points Only
            {
               // The trace is 240 single-byte points.
               int bytecount=0;
               final byte[] data = new byte[240];

               while(bytecount<240)
               {
                  // The flag is set after each partial read, so a slow transfer still counts as
                  // live traffic.
                  bytecount+=G.btIS.read(data,bytecount,240-bytecount);
                  G.ConnectionTimerReset=true;
               }
               // Points are stored unsigned, 0..255, overwriting the shared trace array in place.
               for(i=0;i<240;i++)
                  G.OTDR.data[i]=data[i] & 0xFF;
               publishProgress(D.COMTHREAD_CODE_UPDATEGRAPH);  // Data Packet 2 processed

            }
            else if((bytesread==0x66) || (bytesread==0x69))
            {
               // 0x66 and 0x69 carry the same 8128-byte body. 0x69 also brackets the read with a
               // progress dialog and ends in the construction-mode save instead of the normal
               // save.
               int bytecount=0;
               final byte[] data = new byte[8128];
               byte MSB;
               byte LSB;


               // STARTED is posted before the long read so the spinner shows while the bytes
               // arrive.
               if(bytesread==0x69)
                  publishProgress(D.COMTHREAD_CODE_FULLFILEREAD_STARTED);

               while(bytecount<8128)
               {
                  bytecount+=G.btIS.read(data,bytecount,8128-bytecount);
                  G.ConnectionTimerReset=true;
               }

               // Byte pairs become unsigned 16-bit values in thousandths, 4064 in all. After both
               // reads i is even, so i / 2 - 1 is the pair number: bytes 0 and 1 land in file[0],
               // bytes 8126 and 8127 in file[4063]. Bytes 01 F4 give 500, stored as 0.5.
               i=0;
               while(i < 8128)
               {
                  MSB = data[i++];
                  LSB = data[i++];
                  G.OTDR.file[(i / 2) - 1] = ((MSB & 0xFF) << 8 | (LSB & 0xFF))/1000.0F;
               }

               // The two codes lead to different save paths in onProgressUpdate.
               if(bytesread==0x66)
                  publishProgress(D.COMTHREAD_CODE_FULLFILEREAD_DONE); // Data Packet 3 and FileSave data processed
               else if(bytesread==0x69)
                  publishProgress(D.COMTHREAD_CODE_FULLFILEREAD_DONE_2);
            }
            else if(bytesread==0x67)  // Event table
            {
               // Five fixed 7-byte text fields, reused for every entry. The old table is cleared
               // first so each packet replaces it whole.
               byte[] distance = new byte[7];
               byte[] loss = new byte[7];
               byte[] twopoint = new byte[7];
               byte[] dbkm = new byte[7];
               byte[] type = new byte[7];

               G.OTDR.events.clear();

               // Exactly ten slots are read. A slot whose first byte is not 1 is empty and its 36
               // remaining bytes are skipped. A filled slot holds a pass byte plus 5 x 7 = 35
               // field bytes, so both cases consume 37 bytes and the stream stays aligned.
               for(i=0; i<10; i++)
               {
                  bytesread=G.btIS.read();
                  G.ConnectionTimerReset=true;
                  if(bytesread!=1)
                  {
                     for (int j=0;j<36;j++) G.btIS.read();
                  }
                  else
                  {
                     int pass= G.btIS.read();

                     int j;
                     // & 0x00FF keeps the low byte of read()'s int, and the cast stores it as a
                     // byte.
                     for(j=0;j<7;j++) distance[j]=(byte)(G.btIS.read()&0x00FF);
                     for(j=0;j<7;j++) loss[j]=(byte)(G.btIS.read()&0x00FF);
                     for(j=0;j<7;j++) twopoint[j]=(byte)(G.btIS.read()&0x00FF);
                     for(j=0;j<7;j++) dbkm[j]=(byte)(G.btIS.read()&0x00FF);
                     for(j=0;j<7;j++) type[j]=(byte)(G.btIS.read()&0x00FF);

                     OTDR_State_Event_Class NewEvent=new OTDR_State_Event_Class();

                     // Only a pass byte of exactly 1 counts as a pass.
                     NewEvent.Pass=(pass==1);
                     // new String decodes with the platform default charset. trim() strips the
                     // padding, including NUL bytes, because it removes every char at or below the
                     // space.
                     NewEvent.Distance=(new String(distance)).trim();
                     NewEvent.Loss=(new String(loss)).trim();
                     NewEvent.TwoPoint=(new String(twopoint)).trim();
                     NewEvent.DbKm=(new String(dbkm)).trim();
                     NewEvent.Type=(new String(type)).trim();
                     // A type starting with 'S' is shown as the full word Splice; other types keep
                     // their text.
                     if(NewEvent.Type.charAt(0)=='S')
                        NewEvent.Type="Splice";

                     // The distance text is in the instrument's current unit. It is parsed and,
                     // for D.UNIT_KF or D.UNIT_MI, divided by the matching constant to get km; any
                     // other unit is taken as km already.
                     NewEvent.DistanceInKm=Float.valueOf(NewEvent.Distance);

                     if(G.OTDR.distanceUnit==D.UNIT_KF)
                        NewEvent.DistanceInKm/=D.CONVERT_KMKF;
                     else if(G.OTDR.distanceUnit==D.UNIT_MI)
                        NewEvent.DistanceInKm/=D.CONVERT_KMMI;


                     // The km distance is turned into an index on the primary trace for this
                     // event.
                     NewEvent.Index=Util.getIndexFromDistanceInKm(NewEvent.DistanceInKm,D.PRIMARY_TRACE);

                     G.OTDR.events.add(NewEvent);
                  }
               }

               // The event display refreshes only once all ten slots have been read.
               publishProgress(D.COMTHREAD_CODE_UPDATEEVENTS);
            }
            else if(bytesread==0x68)
            {
               // Fifteen bytes, of which the first four are not used here. The lasers start at
               // offset 4, which is why every index is written as n+4.
               int bytecount=0;

               final byte[] data = new byte[15];

               while(bytecount<15) bytecount+=G.btIS.read(data,bytecount,15-bytecount);

               // Four unsigned 16-bit laser values, most significant byte first.
               G.OTDR.laser1=data[0+4] & 0xFF;
               G.OTDR.laser1=G.OTDR.laser1 << 8;
               G.OTDR.laser1=G.OTDR.laser1 | (data[1+4] & 0xFF);
               G.OTDR.laser2=data[2+4] & 0xFF;
               G.OTDR.laser2=G.OTDR.laser2 << 8;
               G.OTDR.laser2=G.OTDR.laser2 | (data[3+4] & 0xFF);
               G.OTDR.laser3=data[4+4] & 0xFF;
               G.OTDR.laser3=G.OTDR.laser3 << 8;
               G.OTDR.laser3=G.OTDR.laser3 | (data[5+4] & 0xFF);
               G.OTDR.laser4=data[6+4] & 0xFF;
               G.OTDR.laser4=G.OTDR.laser4 << 8;
               G.OTDR.laser4=G.OTDR.laser4 | (data[7+4] & 0xFF);

               // Nonzero bytes enable the LTS, VFL and scope features. No progress code is posted,
               // so the display shows these values only when a later update reads them.
               G.OTDR.flags.LTSEnabled=(data[8+4] != 0);
               G.OTDR.flags.VFLEnabled=(data[9+4] != 0);
               G.OTDR.flags.ScopeEnabled=(data[10+4] != 0);
            }

            else if(bytesread==0x70)  // Wavelength change confirmation
            {
               // The one byte after 0x70 is the new wavelength code, decoded with the same table
               // as Data Packet 1.
               bytesread=G.btIS.read();
               if(bytesread==0)
                  G.OTDR.wavelength=850;
               else if(bytesread==1)
                  G.OTDR.wavelength=1300;
               else if(bytesread==2)
                  G.OTDR.wavelength=1310;
               else if(bytesread==3)
                  G.OTDR.wavelength=1490;
               else if(bytesread==4)
                  G.OTDR.wavelength=1550;
               else if(bytesread==5)
                  G.OTDR.wavelength=1625;

               publishProgress(D.COMTHREAD_CODE_UPDATEWAVELENGTH);  // Wavelength Change Completed
            }

            else if(bytesread==0x71)
            {
               // No payload follows 0x71; the code only closes the calibration dialog.
               publishProgress(D.COMTHREAD_CODE_CALIBRATIONCOMPLETE);
            }

            else if(bytesread==0x72)  // SmallScopeImage Packet
            {
               int bytecount=0;

               // The 48000 bytes are passed whole to Util.RGBArrayToBMPFile as a 320 by 200 image.
               final byte[] data = new byte[48000];

               // One-element flag, true only while the first bytes of a delayed image are still
               // awaited.
               final boolean waitrequired[]=new boolean[1];
               waitrequired[0]=false;

               // One status byte comes before the image. 0xAA makes the wait message show until
               // the first image bytes arrive.
               bytesread=G.btIS.read();

               if(bytesread==0xAA)
               {
                  waitrequired[0]=true;
                  // Posted runnables run on the UI thread in the order they are posted, so this
                  // one runs before the layout change below.
                  G.MainActivity.runOnUiThread(new Runnable()
                  {
                          @Override
                          public void run()
                          {
                             G.ViewID_ScopePleaseWaitMessage.setVisibility(View.VISIBLE);
                             G.ViewID_ScopeImage.setVisibility(View.GONE);
                             G.ViewID_ScopeProgress.setVisibility(View.GONE);
                          }
                  });// Wait until new data is available
               }

               // Always posted: it gives the image view a layout weight of 10 and shows the
               // progress bar, the same work done for the SHOWSCOPEPROGRESS code in
               // onProgressUpdate.
               G.MainActivity.runOnUiThread(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     LinearLayout.LayoutParams lp= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 10.0F);
                     G.ViewID_ScopeImage.setLayoutParams(lp);
                     G.ViewID_ScopeProgress.setVisibility(View.VISIBLE);
                  }
               });


               G.ConnectionTimerReset=true;


               // The 48000 bytes are read straight from G.btIS: a buffered wrapper would read
               // ahead into the packets that follow.
               final InputStream in=G.btIS;

               while(bytecount<48000)
               {
                  // Each partial read advances bytecount, and the first one to return also ends
                  // the wait state.
                  bytesread=in.read(data,bytecount,48000-bytecount);
                  bytecount+=bytesread;
                  if(waitrequired[0])
                  {
                     waitrequired[0]=false;
                     G.MainActivity.runOnUiThread(new Runnable()
                     {
                             @Override
                             public void run()
                             {
                                G.ViewID_ScopePleaseWaitMessage.setVisibility(View.GONE);
                                G.ViewID_ScopeImage.setVisibility(View.VISIBLE);
                                G.ViewID_ScopeProgress.setVisibility(View.VISIBLE);
                             }
                     });
                  }
                  G.ConnectionTimerReset=true;

                  // Update Progress Bar
                  G.ScopeBytesReceived=bytecount;
                  // One runnable is posted per partial read. Each reads G.ScopeBytesReceived when
                  // it runs, not when it is posted, so it may show a later count.
                  G.MainActivity.runOnUiThread(new Runnable()
                  {
                          @Override
                          public void run()
                          {
                             G.ViewID_ScopeProgress.setProgress(G.ScopeBytesReceived);
                          }
                  });
               }

               // The image goes to the app-specific external Downloads folder under a fixed name,
               // and the update code is posted only after the file is written.
               final File path = G.MainActivityContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
               final File saveBMPFile=new File(path,"CURRENT_SCOPE_IMAGE.bmp");

               Util.RGBArrayToBMPFile(320, 200,saveBMPFile, data);

               publishProgress(D.COMTHREAD_CODE_UPDATESCOPEIMAGE);
            }

            else if(bytesread==0x73)  // LTS Data Packet
            {
               int bytecount=0;
               int temp;

               final byte[] data = new byte[30];

               G.ConnectionTimerReset=true;

               while(bytecount<30)
               {
                  bytecount+=G.btIS.read(data,bytecount,30-bytecount);
                  G.ConnectionTimerReset=true;
               }

               // Wavelengths and modulations are unsigned 16-bit, most significant byte first:
               // bytes 05 1E give 1310.
               G.LTS.sourceWavelength=data[0] & 0xFF;
               G.LTS.sourceWavelength=G.LTS.sourceWavelength << 8;
               G.LTS.sourceWavelength=G.LTS.sourceWavelength | (data[1] & 0xFF);
               G.LTS.pmWavelength=data[2] & 0xFF;
               G.LTS.pmWavelength=G.LTS.pmWavelength << 8;
               G.LTS.pmWavelength=G.LTS.pmWavelength | (data[3] & 0xFF);
               G.LTS.sourceModulation=data[4] & 0xFF;
               G.LTS.sourceModulation=G.LTS.sourceModulation << 8;
               G.LTS.sourceModulation=G.LTS.sourceModulation | (data[5] & 0xFF);
               G.LTS.pmModulation=data[6] & 0xFF;
               G.LTS.pmModulation=G.LTS.pmModulation << 8;
               G.LTS.pmModulation=G.LTS.pmModulation | (data[7] & 0xFF);

               // Flag bytes are compared as signed, so only 1..127 count as set. For data[10] the
               // sense is inverted: a set byte turns dB mode off.
               if(data[8]>0) G.LTS.autoUpFlag=true; else G.LTS.autoUpFlag=false;
               if(data[9]>0) G.LTS.autoDownFlag=true; else G.LTS.autoDownFlag=false;
               if(data[10]>0) G.LTS.dBMode=false; else G.LTS.dBMode=true;

               // The file index is kept as the signed byte it arrives as.
               G.LTS.currentFileIndex=data[11];

               G.LTS.pmWavelength1=data[12] & 0xFF;
               G.LTS.pmWavelength1 = G.LTS.pmWavelength1 << 8;
               G.LTS.pmWavelength1 = G.LTS.pmWavelength1 | (data[13] & 0xFF);
               // Powers are 16-bit two's complement in hundredths. Values above 32768 are folded
               // negative, so 65286 becomes -250, or -2.50. 32768 itself stays positive and
               // arrives as 327.68, the value onProgressUpdate treats as no reading.
               temp=(data[14] & 0xFF);
               temp<<=8;
               temp|=(data[15] & 0xFF);
               if(temp>32768) temp=0-(65536-temp);
               G.LTS.pmMeasurement1=temp/100.0F;

               temp=(data[16] & 0xFF);
               temp<<=8;
               temp|=(data[17] & 0xFF);
               if(temp>32768) temp=0-(65536-temp);
               G.LTS.pmReference1=temp/100.0F;

               G.LTS.pmWavelength2=data[18] & 0xFF;
               G.LTS.pmWavelength2 = G.LTS.pmWavelength2 << 8;
               G.LTS.pmWavelength2 = G.LTS.pmWavelength2 | (data[19] & 0xFF);
               temp=(data[20] & 0xFF);
               temp<<=8;
               temp|=(data[21] & 0xFF);
               if(temp>32768) temp=0-(65536-temp);
               G.LTS.pmMeasurement2=temp/100.0F;

               temp=(data[22] & 0xFF);
               temp<<=8;
               temp|=(data[23] & 0xFF);
               if(temp>32768) temp=0-(65536-temp);
               G.LTS.pmReference2=temp/100.0F;

               G.LTS.pmWavelength3=data[24] & 0xFF;
               G.LTS.pmWavelength3 = G.LTS.pmWavelength3 << 8;
               G.LTS.pmWavelength3 = G.LTS.pmWavelength3 | (data[25] & 0xFF);
               temp=(data[26] & 0xFF);
               temp<<=8;
               temp|=(data[27] & 0xFF);
               if(temp>32768) temp=0-(65536-temp);
               G.LTS.pmMeasurement3=temp/100.0F;

               temp=(data[28] & 0xFF);
               temp<<=8;
               temp|=(data[29] & 0xFF);
               if(temp>32768) temp=0-(65536-temp);
               G.LTS.pmReference3=temp/100.0F;

               // The LTS screen updates only if its views exist.
               publishProgress(D.COMTHREAD_CODE_UPDATE_LTS);
            }
            else if(bytesread==0x74)  // Live Traffic Detected
            {
               // No payload follows 0x74.
               publishProgress(D.COMTHREAD_CODE_DISPLAYLIVEFIBERWARNING);
            }

            else if(bytesread==0xAA)  // Instrument firmware version
            {
               byte[] data = new byte[4];
               int bytecount=0;
               while(bytecount<4) bytecount+=G.btIS.read(data,bytecount,4-bytecount);
               // Four bytes, most significant first: 00 00 07 DF give 2015, which is compared with
               // the app's versionCode.
               G.OTDR.version=(data[0] & 0xFF);
               G.OTDR.version=G.OTDR.version << 8;
               G.OTDR.version=G.OTDR.version | (data[1] & 0xFF);
               G.OTDR.version=G.OTDR.version << 8;
               G.OTDR.version=G.OTDR.version | (data[2] & 0xFF);
               G.OTDR.version=G.OTDR.version << 8;
               G.OTDR.version=G.OTDR.version | (data[3] & 0xFF);
               publishProgress(D.COMTHREAD_CODE_CHECKCOMPATIBILITY);
            }
         }
         catch(IOException Ex) { }
      }
      // Reached only after cancellation.
      return null;
   }

   /**
    * Runs on the UI thread with the single code posted by doInBackground. The graph, settings and
    * measurement blocks test code[0] bitwise, so one code can trigger several of them, and
    * UPDATEALL triggers all three. The blocks after them match code[0] exactly. Each block reads G
    * state the background thread has already written, which a newer packet may have replaced by
    * the time this runs.
    */
   @SuppressWarnings("boxing")
   @Override
   protected void onProgressUpdate(final Integer... code)
   {
      if(((code[0] & D.COMTHREAD_CODE_UPDATEGRAPH)>0) || ((code[0] & D.COMTHREAD_CODE_UPDATEALL)>0))
      {
         // New data has arrived
         Util.InterpretNewData_DataPoints();
         // The new points are interpreted first, then drawn.
         OTDR.UpdateDisplay_Graph();

         // As in the params branch: the OTDR screen may not be there yet.
         if(G.ViewID_ScanProgressBarLayout!=null)
         {
            // While scanning, the bar is reset to 0 when it first appears and then follows
            // scanPercentComplete; once the scan ends it is hidden.
            if(G.OTDR.flags.scanning)
            {
               if(G.ViewID_ScanProgressBarLayout.getVisibility()==View.GONE)
               {
                  G.ViewID_ScanProgressBar.setProgress(0);
                  G.ViewID_ScanProgressBarLayout.setVisibility(View.VISIBLE);
               }
               G.ViewID_ScanProgressBar.setProgress(G.OTDR.scanPercentComplete);
            }
            else if(!G.OTDR.flags.scanning && (G.ViewID_ScanProgressBarLayout.getVisibility()==View.VISIBLE))
               G.ViewID_ScanProgressBarLayout.setVisibility(View.GONE);
         }
      }
      if(((code[0] & D.COMTHREAD_CODE_UPDATESETTINGS)>0) || ((code[0] & D.COMTHREAD_CODE_UPDATEALL)>0))
      {
         // Parameters are interpreted before each indicator redraws from them.
         Util.InterpretNewData_Params();
         OTDR.UpdateDisplay_ABIcon();
         OTDR.UpdateDisplay_StartStopIcon();
         OTDR.UpdateDisplay_Range();
         OTDR.UpdateDisplay_PulseWidth();
         OTDR.UpdateDisplay_Wavelength();
         OTDR.UpdateDisplay_Avg();
         OTDR.UpdateDisplay_IOR();
         OTDR.UpdateDisplay_Battery();
         Main.UpdateDisplay_VFL();

         // Same show and hide logic as the graph block, without setting the percentage.
         if(G.ViewID_ScanProgressBarLayout!=null)
         {
            if(G.OTDR.flags.scanning && (G.ViewID_ScanProgressBarLayout.getVisibility()==View.GONE))
            {
               G.ViewID_ScanProgressBar.setProgress(0);
               G.ViewID_ScanProgressBarLayout.setVisibility(View.VISIBLE);
            }
            else if(!G.OTDR.flags.scanning && (G.ViewID_ScanProgressBarLayout.getVisibility()==View.VISIBLE))
            {
               G.ViewID_ScanProgressBarLayout.setVisibility(View.GONE);
            }
         }


         // Zoom 16, 8, 4, 2 and 1 set the slider to 100, 50, 25, 12 and 0; any other zoom leaves
         // the slider where it is.
         if(G.VSB!=null)
         {
            if(G.OTDR.zoom==16) G.VSB.setProgress(100);
            else if(G.OTDR.zoom==8) G.VSB.setProgress(50);
            else if(G.OTDR.zoom==4) G.VSB.setProgress(25);
            else if(G.OTDR.zoom==2) G.VSB.setProgress(12);
            else if(G.OTDR.zoom==1) G.VSB.setProgress(0);
         }

         // With loss mode off, the arrow buttons are switched back to cursor control. The nub icon
         // shows cursor A or B, and any other value keeps the current icon. The graph is then
         // redrawn.
         if((G.OTDR.lossMode==D.LOSS_OFF)&&(G.ArrowButtonControls!=D.ARROWCONTROLS_CURSOR))
         {
            G.ArrowButtonControls=D.ARROWCONTROLS_CURSOR;
            if(G.OTDR.cursorActive==D.CURSOR_A) G.ViewID_Nub.setImageDrawable(G.ApplicationContext.getResources().getDrawable(R.drawable.ac_a));
            else if(G.OTDR.cursorActive==D.CURSOR_B) G.ViewID_Nub.setImageDrawable(G.ApplicationContext.getResources().getDrawable(R.drawable.ac_b));
            OTDR.UpdateDisplay_Graph();
         }
      }
      if(((code[0] & D.COMTHREAD_CODE_UPDATEMEASUREMENTS)>0) || ((code[0] & D.COMTHREAD_CODE_UPDATEALL)>0))
      {
         // The measurement labels redraw from values Data Packet 1 has already stored.
         OTDR.UpdateDisplay_CursorALossDistance();
         OTDR.UpdateDisplay_CursorBLossDistance();
         OTDR.UpdateDisplay_TwoPointLossDistance();
         OTDR.UpdateDisplay_dBPerKm();
      }
      if((code[0] & D.COMTHREAD_CODE_UPDATEEVENTS)>0)
      {
         // The dialog is dismissed only if one exists and is showing, so an event packet that
         // arrives without it is handled the same way.
         if((G.EventAnalysisProgressDialog!=null) && G.EventAnalysisProgressDialog.isShowing())
         {
            G.EventAnalysisProgressDialog.dismiss();
         }

         OTDR.UpdateDisplay_Events();
      }
      if(code[0]==D.COMTHREAD_CODE_UPDATEWAVELENGTH)
      {
         OTDR.UpdateDisplay_Wavelength();
      }

      if(code[0]==D.COMTHREAD_CODE_FULLFILEREAD_DONE)
      {
         // The flag marks the file data as fresh before the save helper runs.
         G.FileDataUpdatedAndReadyForSave=true;
         Util.FileReceivedForSave();
      }

      if(code[0]==D.COMTHREAD_CODE_FULLFILEREAD_DONE_2)
      {
         // The dialog was created when the matching STARTED code arrived, because 0x69 posts
         // STARTED before its data.
         G.FileSaveProgressDialog.dismiss();

         // The name is base, underscore, wavelength, underscore, number. Base A at 1310 with
         // number 3 gives A_1310_3, and the number then becomes 4; a wavelength not listed gives
         // A_3.
         String filename=G.OTDR.ConstructionModeBaseFileName;
         if(G.OTDR.wavelength==850) filename=filename + "_850";
         else if(G.OTDR.wavelength==1300) filename=filename + "_1300";
         else if(G.OTDR.wavelength==1310) filename=filename + "_1310";
         else if(G.OTDR.wavelength==1490) filename=filename + "_1490";
         else if(G.OTDR.wavelength==1550) filename=filename + "_1550";
         else if(G.OTDR.wavelength==1625) filename=filename + "_1625";
         filename=filename + "_";
         Util.ConstructionFileReceivedForSave(filename + Integer.toString(G.OTDR.ConstructionModeFileNumber));

         G.OTDR.ConstructionModeFileNumber++;
      }
      if(code[0]==D.COMTHREAD_CODE_FULLFILEREAD_STARTED){

         // The spinner is built on the OTDR activity context and cannot be cancelled by the user;
         // DONE_2 dismisses it.
         G.FileSaveProgressDialog=new ProgressDialog(G.OTDRActivityContext);
         G.FileSaveProgressDialog.setMessage("Please wait, receiving file...");
         G.FileSaveProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
         G.FileSaveProgressDialog.setCancelable(false);
         G.FileSaveProgressDialog.show();
      }
      if(code[0]==D.COMTHREAD_CODE_CALIBRATIONCOMPLETE){
         // No payload comes with this code; it only closes the open calibration dialog.
         G.CalibrationProgressDialog.dismiss();
      }

      if(code[0]==D.COMTHREAD_CODE_UPDATESCOPEIMAGE)
      {
         // The BMP file has been written by the time this code is posted.
         Scope.UpdateScopeImage();
      }
      if(code[0]==D.COMTHREAD_CODE_SHOWSCOPEPROGRESS)
      {
         // Same layout change as the one posted at the start of a scope image packet.
         final LinearLayout.LayoutParams lp= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 10.0F);
         G.ViewID_ScopeImage.setLayoutParams(lp);
         G.ViewID_ScopeProgress.setVisibility(View.VISIBLE);
      }

      if(code[0]==D.COMTHREAD_CODE_CHECKCOMPATIBILITY)
      {
         // appVersion stays 0 if the package lookup fails, which falls into the instrument-newer
         // branch for any positive instrument version.
         int appVersion=0;
         int instrumentVersion=0;
         instrumentVersion=G.OTDR.version;

         try
         {
             appVersion=G.MainActivityContext.getPackageManager().getPackageInfo(G.MainActivityContext.getPackageName(), 0).versionCode;
         }
         catch (final PackageManager.NameNotFoundException e)
         {
        	// Major Bug, should not happen
         }
         // Equal versions, or versions in the same block of 1000 (2015 and 2003 both give 2), are
         // accepted. Command byte 6 is queued and goes out at the instrument's next poll.
         if(appVersion==instrumentVersion)
         {
        	 // Everything ok, send ack
        	 G.commandQueue.add(new BTCommand((byte)6));
        	 return;
         }
         else if((appVersion/1000)==(instrumentVersion/1000))
         {
        	 // Minor differences are ok
        	 G.commandQueue.add(new BTCommand((byte)6));
        	 return;
         }
         else if(appVersion>instrumentVersion){
        	// Instrument firmware needs to be updated
        	 final Intent MessageIntent = new Intent(G.MainActivityContext,GenericConfirmation.class);
             MessageIntent.putExtra("Title","Warning:");
             MessageIntent.putExtra("Message","The instrument that you are connected to requires a firmware upgrade to be fully compatible with this application.\n\nWould you like to perform a firmware upgrade now?\n\n(Cancel causes disconnection)");
             G.MainActivity.startActivityForResult(MessageIntent,D.MESSAGE_FIRMWARE_UPGRADE_REQUIRED);
        	 return;
         }
         else if(appVersion<instrumentVersion){
        	// Instrument firmware is too new, application needs update
        	 final Intent MessageIntent = new Intent(G.MainActivityContext,GenericMessage.class);
             MessageIntent.putExtra("Title","Warning:");
             MessageIntent.putExtra("Message","This application must be updated to the most recent version before it can be used to control the instrument that you have connected to. Please visit the Google Play store and update this application.\n\nInstrument will now be disconnected.");
             G.MainActivity.startActivityForResult(MessageIntent,D.MESSAGE_APP_UPGRADE_REQUIRED);
        	 return;
         }
      }

      // The result of this message returns to the main activity under request code 9.
      if(code[0]==D.COMTHREAD_CODE_DISPLAYLIVEFIBERWARNING){
    	  // Live traffic detected
          final Intent MessageIntent = new Intent(G.MainActivityContext,GenericMessage.class);
          MessageIntent.putExtra("Title","Warning:");
          MessageIntent.putExtra("Message","Live traffic detected. Please disconnect the fiber.");
          G.MainActivity.startActivityForResult(MessageIntent,9);
      }
      else if((code[0]==D.COMTHREAD_CODE_UPDATE_LTS) && (G.ViewID_LTS_PM_Wavelength1Label!=null))
      {
         // The LTS views exist only once that screen has been built, which is what the null test
         // on the first label checks.
         AdapterView.OnItemSelectedListener tempListener;
    	 final DecimalFormat PowerFormat = new DecimalFormat("0.00");

    	 // A channel row shows only for a wavelength from 850 to 1625. 327.68 marks a missing
    	 // value: no reference shows dashes and no measurement shows Low. In dB mode with a valid
    	 // reference the row shows measurement minus reference, so -12.34 and -2.00 give -10.34
    	 // dB; otherwise it shows the absolute dBm.
    	 if((G.LTS.pmWavelength1>=850) && (G.LTS.pmWavelength1<=1625))
    	 {
    		 G.ViewID_LTS_PM_Wavelength1Layout.setVisibility(View.VISIBLE);
    		 G.ViewID_LTS_PM_Wavelength1Label.setText(Integer.toString(G.LTS.pmWavelength1));
    		 if(G.LTS.pmReference1==327.68F)
    			 G.ViewID_LTS_PM_Wavelength1Reference.setText("--.-- dB Ref");
    		 else
    			 G.ViewID_LTS_PM_Wavelength1Reference.setText(PowerFormat.format(G.LTS.pmReference1) + " dB Ref");
    		 if(G.LTS.pmMeasurement1==327.68F)
    			 G.ViewID_LTS_PM_Wavelength1Measurement.setText("Low");
    		 else if(G.LTS.dBMode && (G.LTS.pmReference1!=327.68F))
    			 G.ViewID_LTS_PM_Wavelength1Measurement.setText(PowerFormat.format(G.LTS.pmMeasurement1 - G.LTS.pmReference1) + " dB");
    		 else
    			 G.ViewID_LTS_PM_Wavelength1Measurement.setText(PowerFormat.format(G.LTS.pmMeasurement1) + " dBm");
    	 }
    	 else G.ViewID_LTS_PM_Wavelength1Layout.setVisibility(View.GONE);

    	 // Channel 2 follows the same rules as channel 1.
    	 if((G.LTS.pmWavelength2>=850) && (G.LTS.pmWavelength2<=1625))
    	 {
    		 G.ViewID_LTS_PM_Wavelength2Layout.setVisibility(View.VISIBLE);
    		 G.ViewID_LTS_PM_Wavelength2Label.setText(Integer.toString(G.LTS.pmWavelength2));
    		 if(G.LTS.pmReference2==327.68F)
    			 G.ViewID_LTS_PM_Wavelength2Reference.setText("--.-- dB Ref");
    		 else
    			 G.ViewID_LTS_PM_Wavelength2Reference.setText(PowerFormat.format(G.LTS.pmReference2) + " dB Ref");
    		 if(G.LTS.pmMeasurement2==327.68F)
    			 G.ViewID_LTS_PM_Wavelength2Measurement.setText("Low");
    		 else if(G.LTS.dBMode && (G.LTS.pmReference2!=327.68F))
    			 G.ViewID_LTS_PM_Wavelength2Measurement.setText(PowerFormat.format(G.LTS.pmMeasurement2 - G.LTS.pmReference2) + " dB");
    		 else
    			 G.ViewID_LTS_PM_Wavelength2Measurement.setText(PowerFormat.format(G.LTS.pmMeasurement2) + " dBm");
    	 }
    	 else G.ViewID_LTS_PM_Wavelength2Layout.setVisibility(View.GONE);

    	 // Channel 3 follows the same rules as channel 1.
    	 if((G.LTS.pmWavelength3>=850) && (G.LTS.pmWavelength3<=1625))
    	 {
    		 G.ViewID_LTS_PM_Wavelength3Layout.setVisibility(View.VISIBLE);
    		 G.ViewID_LTS_PM_Wavelength3Label.setText(Integer.toString(G.LTS.pmWavelength3));
    		 if(G.LTS.pmReference3==327.68F)
    			 G.ViewID_LTS_PM_Wavelength3Reference.setText("--.-- dB Ref");
    		 else
    			 G.ViewID_LTS_PM_Wavelength3Reference.setText(PowerFormat.format(G.LTS.pmReference3) + " dB Ref");
    		 if(G.LTS.pmMeasurement3==327.68F)
    			 G.ViewID_LTS_PM_Wavelength3Measurement.setText("Low");
    		 else if(G.LTS.dBMode && (G.LTS.pmReference3!=327.68F))
    			 G.ViewID_LTS_PM_Wavelength3Measurement.setText(PowerFormat.format(G.LTS.pmMeasurement3 - G.LTS.pmReference3) + " dB");
    		 else
    			 G.ViewID_LTS_PM_Wavelength3Measurement.setText(PowerFormat.format(G.LTS.pmMeasurement3) + " dBm");

    	 }
    	 else G.ViewID_LTS_PM_Wavelength3Layout.setVisibility(View.GONE);

    	 // The listener is detached while the selection is set in code, so the change is not
    	 // reported to it as a user choice, and is restored afterwards.
    	 tempListener=G.ViewID_LTS_PM_Wavelength1Spinner.getOnItemSelectedListener();
    	 G.ViewID_LTS_PM_Wavelength1Spinner.setOnItemSelectedListener(null);

    	 // Positions 1 to 6 follow the six wavelengths in ascending order. Any other wavelength
    	 // leaves the selection alone, and no selection is set when the spinner already matches.
    	 if((G.LTS.pmWavelength==850) && (G.ViewID_LTS_PM_Wavelength1Spinner.getSelectedItemPosition()!=1))
    		 G.ViewID_LTS_PM_Wavelength1Spinner.setSelection(1, false);
    	 if((G.LTS.pmWavelength==1300) && (G.ViewID_LTS_PM_Wavelength1Spinner.getSelectedItemPosition()!=2))
    		 G.ViewID_LTS_PM_Wavelength1Spinner.setSelection(2, false);
    	 if((G.LTS.pmWavelength==1310) && (G.ViewID_LTS_PM_Wavelength1Spinner.getSelectedItemPosition()!=3))
    		 G.ViewID_LTS_PM_Wavelength1Spinner.setSelection(3, false);
    	 if((G.LTS.pmWavelength==1490) && (G.ViewID_LTS_PM_Wavelength1Spinner.getSelectedItemPosition()!=4))
    		 G.ViewID_LTS_PM_Wavelength1Spinner.setSelection(4, false);
    	 if((G.LTS.pmWavelength==1550) && (G.ViewID_LTS_PM_Wavelength1Spinner.getSelectedItemPosition()!=5))
    		 G.ViewID_LTS_PM_Wavelength1Spinner.setSelection(5, false);
    	 if((G.LTS.pmWavelength==1625) && (G.ViewID_LTS_PM_Wavelength1Spinner.getSelectedItemPosition()!=6))
    		 G.ViewID_LTS_PM_Wavelength1Spinner.setSelection(6, false);

    	 G.ViewID_LTS_PM_Wavelength1Spinner.setOnItemSelectedListener(tempListener);

    	 // 0 shows as CW, 270, 1000 and 2000 get fixed labels, and any other value is shown as its
    	 // number in hz.
    	 if(G.LTS.pmModulation==0) G.ViewID_LTS_PM_Modulation.setText("Mod: CW");
    	 else if(G.LTS.pmModulation==270) G.ViewID_LTS_PM_Modulation.setText("Mod: 270hz");
    	 else if(G.LTS.pmModulation==1000) G.ViewID_LTS_PM_Modulation.setText("Mod: 1khz");
    	 else if(G.LTS.pmModulation==2000) G.ViewID_LTS_PM_Modulation.setText("Mod: 2khz");
    	 else G.ViewID_LTS_PM_Modulation.setText("Mod: " + Integer.toString(G.LTS.pmModulation) + "hz");
      }
   }



   /**
    * Uploads the firmware file over the open link from inside the poll branch of doInBackground.
    * It sends 32 and needs an ACK. For each 8192-byte chunk it sends a checksum until the
    * instrument echoes it, then the chunk bytes, and resends the chunk until the instrument ACKs.
    * After 32 chunks (262144 bytes) it closes the progress dialog and disconnects on the UI
    * thread. The file must hold at least 262144 bytes, since every chunk is read from it in full.
    */
   private void DoFirmwareUpgrade() throws IOException {
       // Protocol replies: 6 accepts and 21 rejects.
       final int ACK=6;
       final int NAK=21;
       byte[] data;
       File FirmwareUpgrade;
       InputStream is;
       int FileByteIndex;
       byte Read;
       int i;
       byte ChunkSum;
       
       FileByteIndex=0;
	   
       FirmwareUpgrade=new File(G.FirmwareUpgradeFullPath);
       long length = FirmwareUpgrade.length();
       is = new FileInputStream(G.FirmwareUpgradeFullPath);
       // The whole file is held in memory, and the loops below index into this array.
       data = new byte[(int)length];
       is.read(data);
       is.close();
	   
       // 32 asks the instrument to start the upgrade.
       G.btOS.write(32);

       // Cast to byte so it compares directly with the byte checksum: a reply of 0xC8 equals a
       // ChunkSum of (byte)0xC8, which the int 200 would not.
       Read=(byte)(G.btIS.read());
       G.ConnectionTimerReset=true;
       if(Read==ACK){

           while(true){

               // The byte sum wraps modulo 256 over the chunk, and the index is rewound afterwards
               // so the same bytes are sent next.
               ChunkSum=0;
               i=0;
               while(i<(32 * 256)){
                   ChunkSum+=data[FileByteIndex++];
                   i++;
               }
               FileByteIndex -= (32 * 256);

               // The checksum is sent again, with a NAK after each wrong echo, until the echo
               // matches.
               while(true) {
                   G.btOS.write(ChunkSum);
                   Read=(byte)(G.btIS.read());
                   G.ConnectionTimerReset=true;
                   if(Read==ChunkSum){
                       G.btOS.write(ACK);  // Send ack
                       break;
                   }
                   else{
                       G.btOS.write(NAK);
                   }
               }


               while(true){
                   // Send one chunk
                   i=32*256;
                   // i counts down from 8192; at 8192, 6144, 4096 and 2048 the progress is
                   // updated, four times per chunk.
                   while(i>0){
                       G.btOS.write(data[FileByteIndex]);
                       G.ConnectionTimerReset=true;
                       if(i%2048==0){
                           // Stored in a shared field that the posted runnable reads later.
                           G.FirmwareTransferProgress=FileByteIndex+1;
                           G.MainActivity.runOnUiThread(new Runnable(){
                               @Override
                               public void run(){
                                   // Percent of 262144 bytes, using integer division: a progress
                                   // of 131073 gives 50.
                                   int Percent=(G.FirmwareTransferProgress*100)/(32 * 8 * 1024);
                                   G.FirmwareTransferProgressDialog.setMessage(Integer.toString(Percent) + "% complete...");
                               }
                           });
                       }
                       i--;
                       FileByteIndex++;
                   }
                   // One reply per chunk: an ACK moves on, and anything else rewinds 8192 bytes
                   // and sends the same chunk again without a new checksum.
                   Read=(byte)(G.btIS.read());
                   G.ConnectionTimerReset=true;
                   if(Read==ACK){

                       // 32 chunks of 8192 make 262144, and reaching it ends the upload.
                       if(FileByteIndex==(32 * 8 * 1024)){
                           // Transfer is complete
                           G.MainActivity.runOnUiThread(new Runnable(){
                               @Override
                               public void run(){
                                   // Close the progress dialog
                                   G.FirmwareTransferProgressDialog.dismiss();

                                   // Disconnect
                                   Util.DisconnectForFirmwareUpgrade();
                               }
                           });
                           // Returning hands control back to doInBackground, which clears the path
                           // and then still replies to the poll.
                           return;
                       }

                       // Back to the outer loop to checksum the next chunk.
                       break;
                   }
                   else {
                       // Restart the chunk
                       FileByteIndex -= (32 * 256);
                   }
               }
           }
       }
       else{
           // The device refused the upgrade: the dialog closes and the user is told.
           G.MainActivity.runOnUiThread(new Runnable(){
               @Override
               public void run(){
                   G.FirmwareTransferProgressDialog.dismiss();
                   Toast.makeText(G.MainActivityContext, "Error: The instrument did not accept the firmware upgrade.", Toast.LENGTH_LONG).show();
               }
           });
       }
   }



}
