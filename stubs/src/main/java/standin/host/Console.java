// Stand-in for the game's host (Minecraft client + Fabric Loader start-up), as a console program:
// it runs the mod's client entrypoints, a 20 ticks/s client thread, and typed commands that show and drive screens.
package standin.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1132;
import net.minecraft.class_1934;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_350;
import net.minecraft.class_364;
import net.minecraft.class_412;
import net.minecraft.class_4185;
import net.minecraft.class_4286;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_500;
import net.minecraft.class_639;
import net.minecraft.class_642;

public final class Console implements AutoCloseable {
    private static final String HELP = String.join("\n",
            "Commands:",
            "  show                      current screen: class, title, every drawn text (top to bottom; runs recoloured by § codes as {#RRGGBB text}), widgets",
            "  click <label>             click the first active widget whose label contains the text (else drawn text)",
            "  clickat <x> <y>           click at scaled screen coordinates",
            "  type <text>               type into the focused text field",
            "  field <n> <text>          focus text field n (as numbered by show), clear it and type the text",
            "  key <name|code>           press a key (U, ENTER, ESCAPE, TAB, BACKSPACE, A-Z, 0-9, SPACE, or a GLFW code)",
            "  scroll <amount> [x y]     scroll the mouse wheel (positive = up) at x,y (default: screen centre)",
            "  load <worldName>          load a singleplayer world",
            "  leave                     leave the world or server",
            "  pause                     open the pause menu (in a world)",
            "  multiplayer               open the multiplayer screen",
            "  title                     open the title screen",
            "  lan <port> [gamemode]     open the loaded world to LAN on 127.0.0.1:<port> (as the pause menu's Open to LAN)",
            "  connect <host:port>       join a server (as Direct Connection)",
            "  send <text>               send a line to the connected server",
            "  resize <w> <h>            resize the window (scaled size)",
            "  clipboard [text]          print or set the clipboard",
            "  mod add <id>              mark a mod as loaded",
            "  wait <N>                  wait N client ticks (20 per second)",
            "  help                      this list",
            "  quit                      exit");

    private static final Object LOCK = new Object();
    private static final Object ENTRYPOINTS = new Object();
    private static volatile Console current;
    private static boolean entrypointsRan;
    private static volatile Thread captureThread;
    private static volatile ByteArrayOutputStream capture;
    private static boolean teeInstalled;

    private final class_310 client;
    private final Thread thread;
    private volatile boolean running = true;
    private final Object tickLock = new Object();
    private long ticks;

    private Console(class_310 client) {
        this.client = client;
        this.thread = new Thread(this::loop, "Render thread");
        client.standinSetThread(thread);
    }

    /** Sets the game dir, runs the client entrypoints (once per JVM), shows the title screen, starts ticking. */
    public static Console boot(Path gameDir) {
        synchronized (LOCK) {
            if (current != null) current.close();
            Path dir = gameDir.toAbsolutePath().normalize();
            System.setProperty("standin.gameDir", dir.toString());
            try {
                Files.createDirectories(dir.resolve("config"));
            } catch (IOException e) {
                throw new IllegalStateException("cannot create " + dir.resolve("config"), e);
            }
            installTee();
            Console console = new Console(new class_310());
            CountDownLatch started = new CountDownLatch(1);
            console.client.execute(() -> {
                console.startGame();
                started.countDown();
            });
            console.thread.start();
            try {
                if (!started.await(60, TimeUnit.SECONDS)) throw new IllegalStateException("client did not start");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            current = console;
            return console;
        }
    }

    public class_310 client() {
        return client;
    }

    private void startGame() {
        System.out.println("[Game] Minecraft 1.21.9 stand-in, game dir " + FabricLoader.getInstance().getGameDir()
                + ", player " + client.standinPlayerName());
        synchronized (ENTRYPOINTS) {
            if (!entrypointsRan) {
                entrypointsRan = true;
                runEntrypoints();
            } else {
                System.out.println("[Loader] Client entrypoints already ran in this JVM");
            }
        }
        client.method_1507(new class_442());
    }

    /**
     * Only "client" entrypoints are collected from each fabric.mod.json here. The Fabric Loader
     * also runs every mod's "main" entrypoints, through ModInitializer, before the "client" ones.
     */
    private static void runEntrypoints() {
        List<String> classes = new ArrayList<>();
        try {
            Enumeration<URL> urls = Console.class.getClassLoader().getResources("fabric.mod.json");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject mod = JsonParser.parseReader(r).getAsJsonObject();
                    String id = mod.has("id") ? mod.get("id").getAsString() : "?";
                    FabricLoader.getInstance().standinAddMod(id);
                    System.out.println("[Loader] Mod " + id + " " + (mod.has("version") ? mod.get("version").getAsString() : ""));
                    JsonObject eps = mod.getAsJsonObject("entrypoints");
                    if (eps != null && eps.has("client")) {
                        for (JsonElement e : eps.getAsJsonArray("client")) {
                            // In the object form of an entrypoint, only "value" is read and any
                            // "adapter" is ignored. Each class is then built in plain Java. The
                            // Fabric Loader instead hands the value to the named language adapter.
                            classes.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("[Loader] Cannot read fabric.mod.json: " + e);
        }
        if (classes.isEmpty()) System.out.println("[Loader] No client entrypoints found (is fabric.mod.json on the classpath?)");
        for (String name : classes) {
            try {
                // Each entrypoint value is taken as a class name and created through its
                // no-argument constructor. The Fabric Loader's default adapter also accepts
                // "Class::member" values that point at a static field or method, and such a value
                // fails here.
                Object o = Class.forName(name, true, Console.class.getClassLoader()).getDeclaredConstructor().newInstance();
                System.out.println("[Loader] Running client entrypoint " + name);
                ((ClientModInitializer) o).onInitializeClient();
            } catch (Throwable t) {
                // A failing entrypoint is printed and skipped, and the rest still run. In the
                // Fabric Loader, an exception thrown by an entrypoint stops the game's start-up
                // with a crash.
                System.out.println("[Loader] Client entrypoint " + name + " failed: " + t);
                t.printStackTrace(System.out);
            }
        }
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            client.standinRunTasks();
            if (!running) break;
            try {
                class_437 screen = client.field_1755;
                if (screen != null) screen.method_25393();
                // Each tick here fires only END_CLIENT_TICK, after the screen's tick. The Fabric
                // API also fires ClientTickEvents.START_CLIENT_TICK at the start of each client
                // tick, and listeners registered there are never called in this loop.
                ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
            } catch (Throwable t) {
                System.out.println("[Game] Exception in client tick: " + t);
                t.printStackTrace(System.out);
            }
            synchronized (tickLock) {
                ticks++;
                tickLock.notifyAll();
            }
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep < -1_000_000_000L) next = System.nanoTime();
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** Waits for n client ticks (not on the client thread). */
    public void waitTicks(int n) {
        if (client.standinOnThread()) throw new IllegalStateException("wait cannot run on the client thread");
        synchronized (tickLock) {
            long target = ticks + n;
            while (ticks < target && running) {
                try {
                    tickLock.wait(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Runs one command on the client thread and returns what it printed (also printed). */
    public String run(String commandLine) {
        String line = commandLine == null ? "" : commandLine.trim();
        String[] p = line.split("\\s+", 2);
        if (p[0].equalsIgnoreCase("wait") && !client.standinOnThread()) {
            int n = p.length > 1 ? Integer.parseInt(p[1].trim()) : 1;
            waitTicks(n);
            String out = "[Console] Waited " + n + " ticks";
            System.out.println(out);
            return out + "\n";
        }
        if (client.standinOnThread()) return runHere(line);
        CompletableFuture<String> result = new CompletableFuture<>();
        client.execute(() -> result.complete(runHere(line)));
        try {
            return result.get(120, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("command did not finish: " + line, e);
        }
    }

    private String runHere(String line) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ByteArrayOutputStream outer = capture;
        Thread outerThread = captureThread;
        capture = buf;
        captureThread = Thread.currentThread();
        try {
            dispatch(line);
        } catch (Throwable t) {
            System.out.println("[Console] Error: " + t);
            t.printStackTrace(System.out);
        } finally {
            System.out.flush();
            System.err.flush();
            capture = outer;
            captureThread = outerThread;
        }
        String text = buf.toString(StandardCharsets.UTF_8);
        if (outer != null) outer.writeBytes(buf.toByteArray());
        return text;
    }

    private void dispatch(String line) {
        if (line.isEmpty()) return;
        String[] p = line.split("\\s+", 2);
        String cmd = p[0].toLowerCase(Locale.ROOT);
        String arg = p.length > 1 ? p[1].trim() : "";
        switch (cmd) {
            case "help" -> System.out.println(HELP);
            case "show" -> show();
            case "click" -> click(arg);
            case "clickat" -> {
                String[] xy = arg.split("\\s+");
                clickAt(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]));
            }
            case "type" -> type(arg);
            case "field" -> {
                String[] a = arg.split("\\s", 2);
                field(Integer.parseInt(a[0]), a.length > 1 ? a[1] : "");
            }
            case "key" -> key(arg);
            case "scroll" -> scroll(arg);
            case "load" -> client.standinLoadWorld(arg.isEmpty() ? "New World" : arg);
            case "leave" -> leave();
            case "pause" -> {
                if (client.field_1687 == null) System.out.println("[Console] Not in a world");
                else client.method_1507(new class_433(true));
            }
            case "multiplayer" -> client.method_1507(new class_500(client.field_1755 != null ? client.field_1755 : new class_442()));
            case "title" -> {
                if (client.field_1687 != null) leave();
                else client.method_1507(new class_442());
            }
            case "lan" -> {
                class_1132 server = client.method_1576();
                String[] a = arg.split("\\s+");
                if (server == null) {
                    System.out.println("[Console] No singleplayer world loaded");
                } else {
                    class_1934 mode = null;
                    for (class_1934 m : class_1934.values()) if (a.length > 1 && m.method_8381().equalsIgnoreCase(a[1])) mode = m;
                    System.out.println("[Console] Open to LAN: " + server.method_3763(mode, false, Integer.parseInt(a[0])));
                }
            }
            case "connect" -> {
                int colon = arg.lastIndexOf(':');
                String host = colon < 0 ? arg : arg.substring(0, colon);
                int port = colon < 0 ? 25565 : Integer.parseInt(arg.substring(colon + 1));
                class_437 parent = client.field_1755 != null ? client.field_1755 : new class_500(new class_442());
                class_412.method_36877(parent, client, new class_639(host, port),
                        new class_642("Minecraft Server", arg, class_642.class_8678.field_45611), false, null);
            }
            case "send" -> {
                class_412.Link link = client.standinConnection();
                if (link == null) System.out.println("[Console] Not connected to a server");
                else link.send(arg);
            }
            case "resize" -> {
                String[] wh = arg.split("\\s+");
                client.standinResize(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]));
                System.out.println("[Console] Window " + wh[0] + "x" + wh[1]);
            }
            case "clipboard" -> {
                if (arg.isEmpty() && !line.matches("(?i)clipboard\\s+.*")) {
                    System.out.println("[Console] Clipboard: " + client.field_1774.method_1460());
                } else {
                    client.field_1774.method_1455(p[1]);
                    System.out.println("[Console] Clipboard set");
                }
            }
            case "mod" -> {
                String[] a = arg.split("\\s+");
                if (a.length == 2 && a[0].equals("add")) {
                    FabricLoader.getInstance().standinAddMod(a[1]);
                    System.out.println("[Console] Mod " + a[1] + " marked loaded");
                } else {
                    System.out.println("[Console] Usage: mod add <id>");
                }
            }
            case "wait" -> System.out.println("[Console] wait cannot run on the client thread");
            case "quit", "exit" -> System.out.println("[Console] Bye");
            default -> System.out.println("[Console] Unknown command: " + cmd + " (try help)");
        }
    }

    // ---- screen inspection ----

    private static String plain(String s) {
        return s == null ? "" : s.replaceAll("§.", "");
    }

    private static final int[] PALETTE = {0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
            0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF};

    /** When § colour codes recolour the text, its runs as the game draws them: "   {#55FF55 ● }{#FFFFFF BobP}". */
    private static String colourRuns(String s, int base) {
        if (s == null || !s.matches("(?s).*§[0-9a-fA-F].*")) return "";
        StringBuilder out = new StringBuilder("   ");
        StringBuilder run = new StringBuilder();
        int colour = base & 0xFFFFFF;
        boolean recoloured = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '§' || i + 1 >= s.length()) {
                run.append(c);
                continue;
            }
            char code = Character.toLowerCase(s.charAt(++i));
            int idx = "0123456789abcdef".indexOf(code);
            int next = idx >= 0 ? PALETTE[idx] : code == 'r' ? base & 0xFFFFFF : colour;
            if (next != colour && run.length() > 0) {
                out.append(String.format("{#%06X %s}", colour, run));
                recoloured |= colour != (base & 0xFFFFFF);
                run.setLength(0);
            }
            colour = next;
        }
        if (run.length() > 0) out.append(String.format("{#%06X %s}", colour, run));
        recoloured |= run.length() > 0 && colour != (base & 0xFFFFFF);
        return recoloured ? out.toString() : "";
    }

    private class_332 render(class_437 screen) {
        class_332 ctx = new class_332(screen.field_22789, screen.field_22790);
        int mx = (int) (client.field_1729.method_1603() * client.method_22683().method_4486() / client.method_22683().method_4480());
        int my = (int) (client.field_1729.method_1604() * client.method_22683().method_4502() / client.method_22683().method_4507());
        screen.method_25394(ctx, mx, my, 0f);
        return ctx;
    }

    /** Widgets in the order shown: drawn ones first, then screen children that were not drawn. */
    private List<class_339> widgets(class_437 screen, class_332 ctx, List<class_339> notDrawn) {
        List<class_339> out = new ArrayList<>();
        for (class_339 w : ctx.widgets) if (!out.contains(w)) out.add(w);
        for (class_364 c : screen.method_25396()) {
            if (c instanceof class_339 w && w.field_22764 && !out.contains(w)) {
                out.add(w);
                notDrawn.add(w);
            }
        }
        return out;
    }

    private static String label(class_339 w) {
        if (w instanceof class_342 f) {
            String ph = f.standinPlaceholder() == null ? "" : f.standinPlaceholder().getString();
            return plain(ph.isEmpty() ? w.method_25369().getString() : ph);
        }
        return plain(w.method_25369().getString());
    }

    private void show() {
        class_437 screen = client.field_1755;
        if (screen == null) {
            System.out.println("Screen: none (in game" + (client.field_1687 != null ? ", " + client.field_1687.standinDescription() : "") + ")");
            class_1132 server = client.method_1576();
            if (server != null) {
                System.out.println("Integrated server: \"" + server.standinWorldName() + "\", LAN " + (server.method_3860()
                        ? "open on port " + server.method_3756() : "closed") + ", " + server.method_3788() + " player(s)");
            }
            return;
        }
        class_332 ctx = render(screen);
        System.out.println("Screen: " + screen.getClass().getName() + " \"" + plain(screen.method_25440().getString()) + "\"");
        System.out.println("Text:");
        List<class_332.DrawnText> texts = new ArrayList<>(ctx.texts);
        texts.sort((a, b) -> a.y != b.y ? Integer.compare(a.y, b.y) : Integer.compare(a.x, b.x));
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (class_332.DrawnText t : texts) {
            if (!seen.add(t.x + "," + t.y + "," + t.color + "," + t.text)) continue;
            System.out.printf("  [%3d,%3d #%08X] %s%s%n", t.x, t.y, t.color, plain(t.text), colourRuns(t.text, t.color));
        }
        System.out.println("Widgets:");
        List<class_339> notDrawn = new ArrayList<>();
        int fieldNo = 0;
        class_364 focused = screen.method_25399();
        for (class_339 w : widgets(screen, ctx, notDrawn)) {
            StringBuilder sb = new StringBuilder("  ");
            if (w instanceof class_342 f) {
                sb.append("field ").append(++fieldNo).append(" \"").append(label(w)).append("\" text=\"").append(f.method_1882()).append('"');
            } else if (w instanceof class_4286 c) {
                sb.append("checkbox \"").append(label(w)).append("\" ").append(c.method_20372() ? "[x]" : "[ ]");
            } else if (w instanceof class_4185) {
                sb.append("button \"").append(label(w)).append('"');
            } else if (w instanceof class_350<?> list) {
                sb.append("list of ").append(list.method_25396().size()).append(" entries");
            } else {
                sb.append(w.getClass().getSimpleName()).append(" \"").append(label(w)).append('"');
            }
            sb.append(w.field_22763 ? "" : " (inactive)");
            if (w.method_25370() || w == focused) sb.append(" (focused)");
            if (notDrawn.contains(w)) sb.append(" (not drawn)");
            sb.append(" at ").append(w.method_46426()).append(',').append(w.method_46427())
                    .append(' ').append(w.method_25368()).append('x').append(w.method_25364());
            System.out.println(sb);
        }
    }

    private void click(String text) {
        class_437 screen = client.field_1755;
        if (screen == null) {
            System.out.println("[Console] No screen open");
            return;
        }
        String want = plain(text).toLowerCase(Locale.ROOT);
        class_332 ctx = render(screen);
        List<class_339> all = widgets(screen, ctx, new ArrayList<>());
        class_339 target = null;
        for (int pass = 0; pass < 2 && target == null; pass++) {
            for (class_339 w : all) {
                String l = label(w).toLowerCase(Locale.ROOT).trim();
                boolean match = pass == 0 ? l.equals(want) : l.contains(want);
                double cx = w.method_46426() + w.method_25368() / 2.0;
                double cy = w.method_46427() + w.method_25364() / 2.0;
                boolean onScreen = cx >= 0 && cy >= 0 && cx < screen.field_22789 && cy < screen.field_22790;
                if (match && w.field_22763 && w.field_22764 && onScreen && !(w instanceof class_350<?>)) {
                    target = w;
                    break;
                }
            }
        }
        if (target != null) {
            clickAt(target.method_46426() + target.method_25368() / 2.0, target.method_46427() + target.method_25364() / 2.0);
            return;
        }
        for (class_339 w : all) {
            if (label(w).toLowerCase(Locale.ROOT).contains(want)) {
                System.out.println("[Console] \"" + label(w) + "\" is " + (!w.field_22763 ? "inactive" : !w.field_22764 ? "hidden" : "off screen"));
                return;
            }
        }
        for (class_332.DrawnText t : ctx.texts) {
            if (plain(t.text).toLowerCase(Locale.ROOT).contains(want)) {
                System.out.println("[Console] No widget \"" + text + "\"; clicking the drawn text");
                clickAt(t.x + client.field_1772.method_1727(t.text) / 2.0, t.y + 4);
                return;
            }
        }
        System.out.println("[Console] Nothing labelled \"" + text + "\" on this screen");
    }

    private void clickAt(double x, double y) {
        class_437 screen = client.field_1755;
        if (screen == null) {
            System.out.println("[Console] No screen open");
            return;
        }
        client.field_1729.standinMoveTo(x * client.method_22683().method_4480() / client.method_22683().method_4486(),
                y * client.method_22683().method_4507() / client.method_22683().method_4502());
        render(screen); // as the game, a frame is drawn before the press (list rows place their buttons while drawn)
        class_11909 click = new class_11909(x, y, 0);
        boolean handled = screen.method_25402(click, false);
        screen.method_25406(click);
        System.out.println("[Console] Clicked " + (int) x + "," + (int) y + (handled ? "" : " (nothing took the click)"));
    }

    private void type(String text) {
        class_437 screen = client.field_1755;
        class_364 focused = screen == null ? null : screen.method_25399();
        if (!(focused instanceof class_342 field)) {
            System.out.println("[Console] No focused text field (use: field <n> <text>)");
            return;
        }
        field.method_1867(text);
        System.out.println("[Console] Field text: \"" + field.method_1882() + "\"");
    }

    private void field(int n, String text) {
        class_437 screen = client.field_1755;
        if (screen == null) {
            System.out.println("[Console] No screen open");
            return;
        }
        List<class_342> fields = new ArrayList<>();
        for (class_339 w : widgets(screen, render(screen), new ArrayList<>())) if (w instanceof class_342 f) fields.add(f);
        if (n < 1 || n > fields.size()) {
            System.out.println("[Console] No field " + n + " (" + fields.size() + " fields)");
            return;
        }
        class_342 field = fields.get(n - 1);
        if (screen.method_25396().contains(field)) screen.method_25395(field);
        else field.method_25365(true);
        field.method_1852("");
        field.method_1867(text);
        System.out.println("[Console] Field " + n + " text: \"" + field.method_1882() + "\"");
    }

    static int keyCode(String name) {
        String k = name.trim().toUpperCase(Locale.ROOT);
        switch (k) {
            case "ENTER", "RETURN": return 257;
            case "ESCAPE", "ESC": return 256;
            case "TAB": return 258;
            case "BACKSPACE": return 259;
            case "DELETE": return 261;
            case "RIGHT": return 262;
            case "LEFT": return 263;
            case "DOWN": return 264;
            case "UP": return 265;
            case "SPACE": return 32;
            default:
        }
        if (k.length() == 1 && (Character.isLetterOrDigit(k.charAt(0)))) return k.charAt(0);
        return Integer.parseInt(k);
    }

    private void key(String name) {
        int code = keyCode(name);
        class_437 screen = client.field_1755;
        if (screen != null) {
            boolean handled = screen.method_25404(new class_11908(code, 0, 0));
            System.out.println("[Console] Key " + code + " to " + screen.getClass().getSimpleName() + (handled ? "" : " (not handled)")
                    + (handled ? "" : " - key bindings only get keys in game with no screen open"));
            return;
        }
        if (code == 256 && client.field_1687 != null) {
            client.method_1507(new class_433(true));
            return;
        }
        List<class_304> hit = class_304.standinPress(code);
        StringBuilder names = new StringBuilder();
        for (class_304 b : hit) names.append(names.length() == 0 ? "" : ", ").append(b.method_1431());
        System.out.println("[Console] Key " + code + (hit.isEmpty() ? " (no key binding)" : " pressed: " + names));
    }

    private void scroll(String arg) {
        class_437 screen = client.field_1755;
        if (screen == null) {
            System.out.println("[Console] No screen open");
            return;
        }
        String[] a = arg.split("\\s+");
        double amount = Double.parseDouble(a[0]);
        double x = a.length > 2 ? Double.parseDouble(a[1]) : screen.field_22789 / 2.0;
        double y = a.length > 2 ? Double.parseDouble(a[2]) : screen.field_22790 / 2.0;
        boolean handled = screen.method_25401(x, y, 0, amount);
        System.out.println("[Console] Scrolled " + amount + " at " + (int) x + "," + (int) y + (handled ? "" : " (not handled)"));
    }

    private void leave() {
        if (client.field_1687 == null && client.method_1576() == null && client.standinConnection() == null) {
            System.out.println("[Console] Not in a world or on a server");
            return;
        }
        client.standinLeave();
        client.method_1507(new class_442());
    }

    @Override
    public void close() {
        running = false;
        if (Thread.currentThread() != thread) {
            try {
                thread.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        client.standinLeave();
        synchronized (tickLock) {
            tickLock.notifyAll();
        }
        synchronized (LOCK) {
            if (current == this) current = null;
        }
    }

    // ---- output capture: what the client thread prints during a command ----

    private static synchronized void installTee() {
        if (teeInstalled) return;
        teeInstalled = true;
        System.setOut(new PrintStream(new Tee(System.out), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new Tee(System.err), true, StandardCharsets.UTF_8));
    }

    private static final class Tee extends OutputStream {
        private final PrintStream target;

        Tee(PrintStream target) {
            this.target = target;
        }

        private static ByteArrayOutputStream buffer() {
            return Thread.currentThread() == captureThread ? capture : null;
        }

        @Override
        public void write(int b) {
            target.write(b);
            ByteArrayOutputStream c = buffer();
            if (c != null) c.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            target.write(b, off, len);
            ByteArrayOutputStream c = buffer();
            if (c != null) c.write(b, off, len);
        }

        @Override
        public void flush() {
            target.flush();
        }
    }

    public static void main(String[] args) throws IOException {
        String dir = System.getProperty("standin.gameDir");
        Console console = boot(dir != null ? Paths.get(dir) : Paths.get("").toAbsolutePath());
        System.out.println("[Console] Ready. Type 'help' for commands.");
        boolean echo = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank() || line.trim().startsWith("#")) continue;
            if (echo) System.out.println("> " + line.trim());
            String cmd = line.trim().split("\\s+")[0].toLowerCase(Locale.ROOT);
            console.run(line);
            if (cmd.equals("quit") || cmd.equals("exit")) break;
        }
        console.close();
        System.exit(0);
    }
}
