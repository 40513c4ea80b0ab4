/*
 * Stand-in for the outside servers, the DNS-over-HTTPS resolver and the update server, as one
 * small HTTPS server on 127.0.0.1. POST /dns-query answers a DNS message by resolving its name
 * through the JVM's resolver (NXDOMAIN when unknown); GET serves the files under a folder. TLS uses
 * the key that the build makes in target/stub.p12. Alone: StubServer PORT FOLDER.
 */
package mm.futurecode.slotrecovery.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import mm.futurecode.slotrecovery.DnsRules;

public final class StubServer {
    private static HttpsServer running;

    /** Starts the server on port 443 serving target/www, once per JVM. */
    public static synchronized void ensure() throws Exception {
        if (running == null) running = start(443, new File("target/www"));
    }

    public static HttpsServer start(int port, File root) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stub.p12")) { keys.load(in, "changeit".toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/dns-query", x -> {
            byte[] answer = "POST".equals(x.getRequestMethod()) ? answer(x.getRequestBody().readAllBytes()) : null;
            send(x, 400, "application/dns-message", answer);
        });
        server.createContext("/", x -> {
            File file = new File(root, x.getRequestURI().getPath());
            send(x, 404, file.getName().endsWith(".json") ? "application/json" : "application/octet-stream",
                    file.isFile() ? Files.readAllBytes(file.toPath()) : null);
        });
        server.start();
        return server;
    }

    /** A DNS reply with the IPv4 addresses of the queried name, or null for a malformed query. */
    static byte[] answer(byte[] query) throws IOException {
        String name = DnsRules.name(query);
        byte[] head = DnsRules.error(query, 0);
        if (name == null || head == null) return null;
        InetAddress[] addresses;
        try { addresses = InetAddress.getAllByName(name); } catch (UnknownHostException e) { return DnsRules.error(query, 3); }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head);
        int count = 0;
        // Only an A question (type 1) gets answers: a pointer to the name, type A, class IN, TTL 60.
        if (head[head.length - 4] == 0 && head[head.length - 3] == 1) for (InetAddress a : addresses) if (a instanceof Inet4Address) {
            out.write(new byte[]{(byte) 0xc0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4});
            out.write(a.getAddress());
            count++;
        }
        byte[] reply = out.toByteArray();
        reply[7] = (byte) count;
        return reply;
    }

    /** Sends body with status 200, or only the given failure status when body is null. */
    private static void send(HttpExchange x, int failure, String type, byte[] body) throws IOException {
        if (body == null) x.sendResponseHeaders(failure, -1);
        else {
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
        }
        x.close();
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }
}
