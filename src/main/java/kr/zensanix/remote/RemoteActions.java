/*
 * Maps named remote-control navigation actions to keystroke sequences built on
 * HidReports.Sequence. Callers can use isNavigation to check a name before calling navigation,
 * which throws on any name it does not handle. The mac flag picks the modifier and key for
 * exitVideo and makes the two monitor actions throw.
 */
package kr.zensanix.remote;

public final class RemoteActions {
  private RemoteActions() {}

  public static boolean isNavigation(final String action) {
    // A null action returns false here, but navigation has no such check: a String switch on null
    // throws NullPointerException.
    if (action == null) {
      return false;
    }

    // These names must match navigation's cases exactly; a name added to only one switch is either
    // accepted here and then rejected there, or never recognised.
    switch (action) {
      case "monitorPrevious":
      case "monitorNext":
      case "exitVideo":
      case "navUp":
      case "navDown":
      case "navLeft":
      case "navRight":
      case "navSelect":
      case "previousItem":
      case "nextItem":
        return true;
      default:
        return false;
    }
  }

  public static HidReports.Sequence navigation(final String action, final boolean mac) {
    final HidReports.Sequence sequence = new HidReports.Sequence();

    switch (action) {
      case "monitorPrevious":
        if (mac) {
          throw new IllegalArgumentException("Windows only");
        }
        // Rejecting mac with IllegalArgumentException means a caller gets no sequence rather than
        // an empty one.
        return sequence.key(HidReports.GUI | HidReports.SHIFT, 0x50);
      case "monitorNext":
        if (mac) {
          throw new IllegalArgumentException("Windows only");
        }
        return sequence.key(HidReports.GUI | HidReports.SHIFT, 0x4F);
      case "exitVideo":
        // Two steps: a bare key, a pause of 180, then one modified key whose modifier and key both
        // depend on mac.
        return sequence
            .key(0, 0x29)
            .pause(180)
            .key(mac ? HidReports.GUI : HidReports.ALT, mac ? 0x2F : 0x50);
      case "navUp":
        return sequence.key(0, 0x52);
      case "navDown":
        return sequence.key(0, 0x51);
      case "navLeft":
        return sequence.key(0, 0x50);
      case "navRight":
        return sequence.key(0, 0x4F);
      case "navSelect":
        return sequence.key(0, 0x28);
      case "previousItem":
        // Same key as nextItem with SHIFT added.
        return sequence.key(HidReports.SHIFT, 0x2B);
      case "nextItem":
        return sequence.key(0, 0x2B);
      default:
        throw new IllegalArgumentException("Unknown navigation action");
    }
  }
}
