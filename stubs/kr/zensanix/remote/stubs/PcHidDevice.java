package kr.zensanix.remote.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHidDevice;
import android.bluetooth.BluetoothHidDeviceAppQosSettings;
import android.bluetooth.BluetoothHidDeviceAppSdpSettings;
import android.bluetooth.BluetoothProfile;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in (test host, not the app): one proxy of the phone's Bluetooth HID Device service, with the
 * stand-in PC at its other end. Only one app is registered at a time; events reach the app through
 * the executor it registered with, as on a phone.
 */
@Implements(BluetoothHidDevice.class)
public class PcHidDevice {
  StandInPc pc;
  Executor executor;
  BluetoothHidDevice.Callback callback;
  boolean closed;

  @Implementation
  protected boolean registerApp(BluetoothHidDeviceAppSdpSettings sdp, BluetoothHidDeviceAppQosSettings inQos,
      BluetoothHidDeviceAppQosSettings outQos, Executor executor, BluetoothHidDevice.Callback callback) {
    if (closed || pc.app != null || sdp == null || executor == null || callback == null) return false;
    this.executor = executor;
    this.callback = callback;
    pc.app = this;
    BluetoothDevice plugged = pc.state == BluetoothProfile.STATE_CONNECTED ? pc.device : null;
    executor.execute(() -> callback.onAppStatusChanged(plugged, true));
    return true;
  }

  @Implementation
  protected boolean unregisterApp() {
    if (pc.app != this) return false;
    // Unregistering drops the PC's link with it.
    pc.drop();
    pc.app = null;
    executor.execute(() -> callback.onAppStatusChanged(null, false));
    return true;
  }

  @Implementation
  protected boolean connect(BluetoothDevice device) {
    if (pc.app != this || !pc.device.equals(device) || pc.state != BluetoothProfile.STATE_DISCONNECTED) return false;
    pc.move(BluetoothProfile.STATE_CONNECTING);
    // The PC answers the page later: it accepts, or, while away, the page fails.
    executor.execute(() -> {
      if (pc.app == this && pc.state == BluetoothProfile.STATE_CONNECTING)
        pc.move(pc.away ? BluetoothProfile.STATE_DISCONNECTED : BluetoothProfile.STATE_CONNECTED);
    });
    return true;
  }

  @Implementation
  protected boolean disconnect(BluetoothDevice device) {
    if (pc.app != this || !pc.device.equals(device) || pc.state == BluetoothProfile.STATE_DISCONNECTED) return false;
    pc.move(BluetoothProfile.STATE_DISCONNECTED);
    return true;
  }

  @Implementation
  protected int getConnectionState(BluetoothDevice device) {
    return pc.device.equals(device) ? pc.state : BluetoothProfile.STATE_DISCONNECTED;
  }

  @Implementation
  protected boolean sendReport(BluetoothDevice device, int id, byte[] data) {
    if (pc.app != this || !pc.device.equals(device) || pc.state != BluetoothProfile.STATE_CONNECTED) return false;
    pc.receive(id, data.clone());
    return true;
  }

  @Implementation
  protected boolean replyReport(BluetoothDevice device, byte type, byte id, byte[] data) {
    return pc.app == this && pc.device.equals(device);
  }

  @Implementation
  protected boolean reportError(BluetoothDevice device, byte error) {
    return pc.app == this && pc.device.equals(device);
  }
}
