/*
 * Stand-in for the old hidden platform interface android.bluetooth.IBluetooth, with just the
 * two calls BTDeviceList compiles against. At run time the platform's own class is looked up
 * by reflection (Util.getBluetoothInterface), which gives null on this host.
 */
package android.bluetooth;

import android.os.RemoteException;

public interface IBluetooth {
	boolean createBond(String address) throws RemoteException;

	boolean setPin(String address, byte[] pin) throws RemoteException;
}
