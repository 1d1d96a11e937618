/*
 * Looks up a fixed web address for each named service action and returns null for null or unknown
 * names. target yields the same address as url.
 */
package kr.zensanix.remote;

public final class ServiceLaunch {
  private ServiceLaunch() {}

  public static String url(final String action) {
    // Without this check, the String switch below would throw NullPointerException on null.
    if (action == null) {
      return null;
    }

    // Matches are exact and case-sensitive. An unlisted name gives null, not an exception as
    // RemoteActions.navigation does, so callers must handle null.
    switch (action) {
      case "youtube":     return "https://www.youtube.com";
      case "netflix":     return "https://www.netflix.com";
      case "disney":      return "https://www.disneyplus.com/ko-kr";
      case "tving":       return "https://www.tving.com";
      case "wavve":       return "https://www.wavve.com";
      case "coupang":     return "https://www.coupangplay.com";
      case "watcha":      return "https://watcha.com";
      case "ytmusic":     return "https://music.youtube.com";
      case "spotify":     return "https://open.spotify.com";
      case "melon":       return "https://www.melon.com";
      case "naver":       return "https://comic.naver.com";
      case "kakao":       return "https://webtoon.kakao.com";
      case "page":        return "https://page.kakao.com";
      case "lezhin":      return "https://www.lezhin.com/ko";
      case "umeroDownloads":
        return "https://files.example";
      default:
        return null;
    }
  }

  /** Both flags are ignored; the target is always the service URL. */
  public static String target(final String action,
                              final boolean browserAvailable,
                              final boolean preferChrome) {
    // Returns null exactly when url does, for a null or unknown action.
    return url(action);
  }
}
