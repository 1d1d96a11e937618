package kr.zensanix.remote.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in (test host, not the app): the release server that UpdatePolicy.MANIFEST names, serving
 * the manifest it is given at /releases/latest.json over HTTPS on 127.0.0.1:443. Its self-signed
 * certificate for release-mirror.example is the test JVM's trust store (javax.net.ssl.trustStore),
 * and the JVM's hosts file maps that name to 127.0.0.1.
 */
public final class ReleaseServer implements AutoCloseable {
  private final HttpsServer server;
  private volatile byte[] manifest = new byte[0];
  private volatile int status = 200;
  private volatile int requests;

  public ReleaseServer() throws Exception {
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      keys.load(in, password);
    }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/releases/latest.json", exchange -> {
      requests++;
      byte[] body = manifest;
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
      try (OutputStream out = exchange.getResponseBody()) {
        if (status == 200) out.write(body);
      }
    });
    server.start();
  }

  /** Serves this manifest from now on. */
  public void serve(String json) {
    manifest = json.getBytes(StandardCharsets.UTF_8);
    status = 200;
  }

  /** Answers every request with this HTTP status and no manifest. */
  public void fail(int code) { status = code; }

  public int requests() { return requests; }

  @Override public void close() throws IOException { server.stop(0); }
}
