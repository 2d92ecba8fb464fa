// Stand-in for Minecraft's ConnectScreen (intermediary class_412), written from the mod's calls.
// Connecting opens a socket, says "HELLO <player>", prints the reply; the connection stays until leave.
package net.minecraft;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class class_412 extends class_437 {
    private static final AtomicInteger CONNECTORS = new AtomicInteger();
    private final class_437 parent;
    private volatile boolean cancelled;
    private volatile Socket socket;

    private class_412(class_437 parent) {
        super(class_2561.method_43470("Connecting to the server..."));
        this.parent = parent;
    }

    public static void method_36877(class_437 parent, class_310 client, class_639 address, class_642 info, boolean quickPlay, class_9112 cookies) {
        if (client.field_1687 != null || client.method_1576() != null || client.standinConnection() != null) client.standinLeave();
        class_412 screen = new class_412(parent);
        client.method_1507(screen);
        screen.connect(client, address, info);
    }

    private void connect(class_310 client, class_639 address, class_642 info) {
        String player = client.standinPlayerName();
        System.out.println("[Game] Connecting to " + address.method_2952() + ":" + address.method_2954());
        Thread t = new Thread(() -> {
            Socket s = new Socket();
            try {
                socket = s;
                s.connect(new InetSocketAddress(address.method_2952(), address.method_2954()), 10_000);
                s.setSoTimeout(15_000);
                PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                // Speaks a one-line text exchange over a plain socket, not the game's network
                // protocol with its handshake and login packets.
                out.println("HELLO " + player);
                String reply = in.readLine();
                if (reply == null) throw new IOException("Connection closed");
                s.setSoTimeout(0);
                System.out.println("[Game] Server replied: " + reply);
                Link link = new Link(s, out);
                client.execute(() -> {
                    if (cancelled || client.field_1755 != this) {
                        link.close();
                    } else if (reply.startsWith("WELCOME")) {
                        // Joining rests on a reply line starting with WELCOME; the game instead
                        // enters the world after a completed login.
                        client.standinJoined(info, link);
                        link.startReading(client, in);
                    } else {
                        link.close();
                        client.method_1507(new class_419(parent, "Failed to connect to the server", reply));
                    }
                });
            } catch (IOException e) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
                if (cancelled) return;
                System.out.println("[Game] Connection failed: " + e.getMessage());
                client.execute(() -> {
                    if (client.field_1755 == this) {
                        client.method_1507(new class_419(parent, "Failed to connect to the server", String.valueOf(e.getMessage())));
                    }
                });
            }
        }, "Server Connector #" + CONNECTORS.incrementAndGet());
        t.setDaemon(true);
        t.start();
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // The Cancel button sits where the game places it, but here it closes a raw socket rather
        // than the game's network connection.
        method_37063(class_4185.method_46430(class_2561.method_43470("Cancel"), b -> {
            cancelled = true;
            Socket s = socket;
            if (s != null) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
            field_22787.method_1507(parent);
        }).method_46434(field_22789 / 2 - 100, field_22790 / 4 + 132, 200, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(field_22793, field_22785, field_22789 / 2, field_22790 / 2 - 50, 0xFFFFFFFF);
    }

    @Override
    public boolean method_25422() {
        return false;
    }

    /** An open connection to a server: lines out, lines in (printed). */
    public static final class Link {
        private final Socket socket;
        private final PrintWriter out;
        private volatile boolean closed;

        Link(Socket socket, PrintWriter out) {
            this.socket = socket;
            this.out = out;
        }

        public void send(String line) {
            out.println(line);
            System.out.println("[Game] Sent to server: " + line);
        }

        void startReading(class_310 client, BufferedReader in) {
            Thread t = new Thread(() -> {
                try {
                    String line;
                    while ((line = in.readLine()) != null) {
                        System.out.println("[Game] Server said: " + line);
                    }
                } catch (IOException ignored) {
                    // closed
                }
                if (!closed) {
                    System.out.println("[Game] Connection closed by the server");
                    client.execute(() -> {
                        if (client.standinConnection() == this) {
                            client.standinLeave();
                            client.method_1507(new class_419(new class_500(new class_442()), "Disconnected", "Connection closed by the server"));
                        }
                    });
                }
            }, "Server Reader");
            t.setDaemon(true);
            t.start();
        }

        public void close() {
            if (closed) return;
            closed = true;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            System.out.println("[Game] Connection to server closed");
        }
    }
}
