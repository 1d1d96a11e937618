package kr.zensanix.remote.stubs;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Stand-in (test host, not the app): an RFCOMM socket between the phone and the stand-in PC
 * program, as Robolectric shadows it, except that closing it drops the link for both ends, as
 * Bluetooth does: each side's read then ends.
 */
@Implements(BluetoothSocket.class)
public class PcRfcommSocket extends ShadowBluetoothSocket {
  @Implementation
  @Override
  protected void close() throws IOException {
    super.close();
    getOutputStream().close();
    getInputStreamFeeder().close();
  }
}
