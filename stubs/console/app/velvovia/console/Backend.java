// Stand-in for the chat server (the device console's backend), on loopback: https files, the REST
// posts and the presence socket, over a certificate the JVM is told to trust.
package app.velvovia.console;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

public final class Backend {
    private static Backend running;

    private final MockWebServer server = new MockWebServer();
    /** Files served at /files/NAME (and /slow/NAME, /short/NAME). */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Each POST, as "PATH AUTHORIZATION BODY". */
    public final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
    /** "open AUTHORIZATION" and "closed CODE" for the socket. */
    public final BlockingQueue<String> socketEvents = new LinkedBlockingQueue<>();
    public volatile boolean failPosts;
    public volatile boolean refuseSocket;
    private volatile WebSocket socket;

    /** One backend a JVM: the trust store is read once. */
    public static synchronized Backend get() throws Exception {
        if (running == null) {
            running = new Backend();
            running.start();
        }
        return running;
    }

    private void start() throws Exception {
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("backend", cert.certificate());
        File trust = File.createTempFile("backend-trust", ".p12");
        trust.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(trust)) {
            store.store(out, "backend".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trust.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "backend");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        HandshakeCertificates trusting = new HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate()).build();
        SSLContext.setDefault(trusting.sslContext());
        HttpsURLConnection.setDefaultSSLSocketFactory(trusting.sslSocketFactory());
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
        server.start(InetAddress.getByName("localhost"), 0);
    }

    /** The https address of a path, such as "/files/a.bin". */
    public String url(String path) {
        return server.url(path).toString();
    }

    public void reset() {
        files.clear();
        posts.clear();
        socketEvents.clear();
        failPosts = false;
        refuseSocket = false;
        closeSocket();
    }

    private MockResponse answer(RecordedRequest request) {
        String path = request.getPath();
        String auth = request.getHeader("Authorization");
        if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
            if (refuseSocket) {
                socketEvents.add("refused " + auth);
                return new MockResponse().setResponseCode(403);
            }
            return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                @Override
                public void onOpen(WebSocket webSocket, Response response) {
                    socket = webSocket;
                    socketEvents.add("open " + auth);
                }

                @Override
                public void onClosing(WebSocket webSocket, int code, String reason) {
                    webSocket.close(1000, null);
                }

                @Override
                public void onClosed(WebSocket webSocket, int code, String reason) {
                    socketEvents.add("closed " + code);
                }

                @Override
                public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                    socketEvents.add("closed " + t.getClass().getSimpleName());
                }
            });
        }
        if ("POST".equals(request.getMethod())) {
            posts.add(path + " " + auth + " " + request.getBody().readUtf8());
            return new MockResponse().setResponseCode(failPosts ? 500 : 200).setBody("{}");
        }
        if (path.startsWith("/status/")) {
            return new MockResponse().setResponseCode(Integer.parseInt(path.substring(8)));
        }
        // /files/NAME whole; /slow/NAME 4 KiB every 100 ms; /short/NAME cut off at half its declared length.
        String name = path.substring(path.indexOf('/', 1) + 1);
        byte[] body = files.get(name);
        if (body == null) {
            return new MockResponse().setResponseCode(404);
        }
        if (path.startsWith("/slow/")) {
            return new MockResponse().setBody(new Buffer().write(body)).throttleBody(4096, 100, TimeUnit.MILLISECONDS);
        }
        if (path.startsWith("/short/")) {
            return new MockResponse().setBody(new Buffer().write(body, 0, body.length / 2))
                    .setHeader("Content-Length", body.length).setSocketPolicy(SocketPolicy.DISCONNECT_AT_END);
        }
        return new MockResponse().setBody(new Buffer().write(body));
    }

    /** Sends a frame on the open socket; false when none is open. */
    public boolean frame(String text) {
        WebSocket open = socket;
        return open != null && open.send(text);
    }

    public void closeSocket() {
        WebSocket open = socket;
        socket = null;
        if (open != null) {
            open.close(1001, "server closes");
        }
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }
}
