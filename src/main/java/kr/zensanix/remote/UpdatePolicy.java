/*
 * Holds the release manifest location and the limits for accepting a release and comparing version
 * codes.
 */
package kr.zensanix.remote;

import java.net.URI;

public final class UpdatePolicy {
    public static final String HOST = "release-mirror.example";
    public static final String MANIFEST = "https://" + HOST + "/releases/latest.json";
    public static final long MAX_VERSION_CODE = 2_100_000_000L;
    public static final long MAX_BYTES = 200L * 1024L * 1024L;

    private UpdatePolicy() {}

    /**
     * For example newer(5, 6) is true, while newer(0, 6) and newer(6, 6) are false.
     */
    public static boolean newer(long installed, long remote) {
        return installed > 0 && remote > installed && remote <= MAX_VERSION_CODE;
    }

    /**
     * Accepts only https on HOST with default port, no credentials, query or fragment, a path like
     * /downloads/UMERO-1.2.3.apk, size 1 to 200 MiB and 64 hex digits.
     */
    public static boolean validApk(String url, long bytes, String sha256) {
        if (url == null || bytes < 1 || bytes > MAX_BYTES || sha256 == null || !sha256.matches("[a-fA-F0-9]{64}"))
            return false;
        try {
            URI uri = new URI(url);
            return "https".equals(uri.getScheme()) && HOST.equals(uri.getHost())
                    && uri.getPort() == -1 && uri.getUserInfo() == null
                    && uri.getQuery() == null && uri.getFragment() == null
                    && uri.getRawPath().matches("/downloads/UMERO-[0-9]+\\.[0-9]+\\.[0-9]+\\.apk");
        } catch (Exception ignored) {
            return false;
        }
    }
}
