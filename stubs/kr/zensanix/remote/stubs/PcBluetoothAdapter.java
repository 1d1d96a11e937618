package kr.zensanix.remote.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHidDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothServerSocket;
import android.content.Context;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Stand-in (test host, not the app): the phone's Bluetooth adapter as Robolectric shadows it, except
 * that, as on a phone, every HID Device proxy request is answered with a new proxy to the paired
 * stand-in PC, closing one releases only that proxy, and each RFCOMM listener is published under its
 * service UUID, where the stand-in PC program finds it.
 */
@Implements(BluetoothAdapter.class)
public class PcBluetoothAdapter extends ShadowBluetoothAdapter {
  static StandInPc pc;
  static final Map<UUID, BluetoothServerSocket> listeners = new ConcurrentHashMap<>();

  @Implementation
  protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
    BluetoothServerSocket server = super.listenUsingRfcommWithServiceRecord(name, uuid);
    listeners.put(uuid, server);
    return server;
  }

  @Implementation
  protected boolean getProfileProxy(Context context, BluetoothProfile.ServiceListener listener, int profile) {
    if (profile != BluetoothProfile.HID_DEVICE || pc == null) return super.getProfileProxy(context, listener, profile);
    BluetoothHidDevice proxy = Shadow.newInstanceOf(BluetoothHidDevice.class);
    ((PcHidDevice) Shadow.extract(proxy)).pc = pc;
    listener.onServiceConnected(profile, proxy);
    return true;
  }

  @Implementation
  protected void closeProfileProxy(int profile, BluetoothProfile proxy) {
    if (proxy instanceof BluetoothHidDevice) ((PcHidDevice) Shadow.extract(proxy)).closed = true;
    else super.closeProfileProxy(profile, proxy);
  }

  @Resetter
  public static void reset() {
    ShadowBluetoothAdapter.reset();
    pc = null;
    listeners.clear();
  }
}
