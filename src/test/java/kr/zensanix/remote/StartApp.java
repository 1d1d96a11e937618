package kr.zensanix.remote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app here: MainActivity under Robolectric, with the stand-in PC paired, printing its screen. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test public void start() {
    Phone phone = new Phone();
    phone.open();
    System.out.println("== opened\n" + phone.screen());
    phone.choose("컴퓨터 변경", 0);
    phone.idle(100);
    System.out.println("== PC picked\n" + phone.screen() + "PC received " + phone.pc.reports().size() + " reports");
    phone.click("연결 끊기");
    System.out.println("== disconnected\n" + phone.screen());
    phone.close();
  }
}
