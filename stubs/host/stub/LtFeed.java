/*
 * Stand-in for the live timing servers, which can't be had, on 127.0.0.1. Over HTTP it serves the
 * login page and form (a POST with the known email and password sets the USER cookie), the key
 * frame (/keyframe.bin) and the event's key in hex (/reg/getkey/<event>.asp?auth=<USER cookie>);
 * its socket streams packets to each client and takes the client's pings. Packets builds both in
 * the header layout of ru.f1n.lt.LTPackets, encrypting the payloads that the protocol encrypts
 * with the protocol's cipher. A test may end the key's text with keyEnd and count the connections
 * made and those still open.
 */
package stub;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class LtFeed {
    private final HttpServer http;
    private final ServerSocket socket;
    public volatile String keyEnd = "";
    public final AtomicInteger connections = new AtomicInteger();
    public final AtomicInteger open = new AtomicInteger();

    public LtFeed(final String email, final String password, final String eventNo, final int key,
                  final byte[] keyFrame, final byte[] stream) throws IOException {
        final String user = "user-" + Integer.toHexString(email.hashCode());
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            byte[] body = new byte[0];
            int status = 200;
            if (path.equals("/reg/login") && exchange.getRequestMethod().equals("POST")) {
                String form = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8), "UTF-8");
                if (form.equals("email=" + email + "&password=" + password))
                    exchange.getResponseHeaders().add("Set-Cookie", "USER=" + user + "; Path=/");
            } else if (path.equals("/keyframe.bin")) {
                body = keyFrame;
            } else if (path.equals("/reg/getkey/" + eventNo + ".asp") && ("auth=" + user).equals(query)) {
                body = (Integer.toHexString(key) + keyEnd).getBytes(StandardCharsets.ISO_8859_1);
            } else if (!path.equals("/reg/login")) {
                status = 404;
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
            exchange.close();
        });
        http.start();
        socket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    final Socket client = socket.accept();
                    connections.incrementAndGet();
                    open.incrementAndGet();
                    Thread feed = new Thread(() -> {
                        try {
                            client.getOutputStream().write(stream);
                            client.getOutputStream().flush();
                            InputStream pings = client.getInputStream();
                            while (pings.read() >= 0) {
                                // the client pings with byte 16; nothing is answered
                            }
                        } catch (IOException ignored) {
                        }
                        open.decrementAndGet();
                    });
                    feed.setDaemon(true);
                    feed.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public String httpHost() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public int socketPort() {
        return socket.getLocalPort();
    }

    /**
     * Packets in the feed's layout: a two-byte header, low byte first, with the car id in bits
     * 0-4 (0 for a system packet), the type in bits 5-8 and the data in bits 9-15, then the
     * payload. Encrypted payloads are XORed with the protocol's keystream, which restart() starts
     * again, as the client does after an event or frame packet.
     */
    public static class Packets {
        private static final int SEED = 0x55555555;
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private final int key;
        private int mask = SEED;

        public Packets(int key) {
            this.key = key;
        }

        /** A packet whose data holds its payload's length over a three-bit value. */
        public Packets shortPacket(int car, int type, int value, String payload, boolean encrypted) {
            byte[] bytes = payload.getBytes(StandardCharsets.ISO_8859_1);
            return packet(car, type, bytes.length << 3 | value, bytes, encrypted);
        }

        /** A packet whose data is its payload's length. */
        public Packets longPacket(int car, int type, String payload, boolean encrypted) {
            byte[] bytes = payload.getBytes(StandardCharsets.ISO_8859_1);
            return packet(car, type, bytes.length, bytes, encrypted);
        }

        /** A packet without payload whose data is its value. */
        public Packets special(int car, int type, int value) {
            return packet(car, type, value, new byte[0], false);
        }

        public Packets restart() {
            mask = SEED;
            return this;
        }

        private Packets packet(int car, int type, int data, byte[] payload, boolean encrypted) {
            int header = car & 0x1F | (type & 0x0F) << 5 | (data & 0x7F) << 9;
            out.write(header & 0xFF);
            out.write(header >> 8 & 0xFF);
            for (byte b : payload) {
                if (encrypted) {
                    mask = (mask >> 1 & 0x7fffffff) ^ ((mask & 1) == 1 ? key : 0);
                    b ^= mask & 0xff;
                }
                out.write(b);
            }
            return this;
        }

        public byte[] bytes() {
            return out.toByteArray();
        }
    }
}
