// Stand-in for Minecraft's MinecraftClient (intermediary class_310), written from the mod's calls.
package net.minecraft;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public class class_310 implements Executor {
    private static volatile class_310 instance;

    public volatile class_437 field_1755;
    public volatile class_638 field_1687;
    public volatile class_746 field_1724;
    public final class_312 field_1729 = new class_312();
    public final class_309 field_1774 = new class_309();
    public final class_329 field_1705 = new class_329();
    public final class_327 field_1772 = new class_327();
    private final class_1041 window = new class_1041(854, 480, 427, 240);
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread thread;
    private volatile class_1132 server;
    private volatile class_642 serverEntry;
    private volatile class_412.Link connection;

    public class_310() {
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    /** setScreen: removed() on the old screen, then init(client, scaled size) on the new one. No world: title screen. */
    public void method_1507(class_437 screen) {
        if (screen == null && field_1687 == null) screen = new class_442();
        class_437 old = field_1755;
        if (old != null) old.method_25432();
        field_1755 = screen;
        System.out.println("[Game] Screen: " + (screen == null ? "none (in game)"
                : screen.getClass().getName() + " \"" + screen.method_25440().getString().replaceAll("§.", "") + "\""));
        if (screen != null) screen.method_25423(this, window.method_4486(), window.method_4502());
    }

    /** Queues the task for the client thread (FIFO); the tick loop runs the queue. */
    @Override
    public void execute(Runnable task) {
        // Tasks are always queued here, while Minecraft runs one at once when it is called on the
        // client thread outside a running task.
        tasks.add(task);
    }

    public class_1132 method_1576() {
        return server;
    }

    public class_642 method_1558() {
        return serverEntry;
    }

    public boolean method_1496() {
        return server != null;
    }

    /** clearClientLevel(screen): tears down the level and player (and what carried them), then shows the screen. */
    public void method_52703(class_437 screen) {
        standinLeave();
        method_1507(screen);
    }

    public class_1041 method_22683() {
        return window;
    }

    // ---- host side (not game API) ----

    public void standinSetThread(Thread t) {
        thread = t;
    }

    public boolean standinOnThread() {
        return Thread.currentThread() == thread;
    }

    /** Runs queued tasks in order, including ones queued meanwhile. */
    public void standinRunTasks() {
        Runnable task;
        int budget = 100_000;
        while (budget-- > 0 && (task = tasks.poll()) != null) {
            try {
                task.run();
            } catch (Throwable t) {
                System.out.println("[Game] Exception in a client task: " + t);
                t.printStackTrace(System.out);
            }
        }
    }

    public String standinPlayerName() {
        return System.getProperty("standin.player", "Player");
    }

    public void standinResize(int scaledWidth, int scaledHeight) {
        window.standinResize(scaledWidth * 2, scaledHeight * 2, scaledWidth, scaledHeight);
        if (field_1755 != null) field_1755.method_25410(this, scaledWidth, scaledHeight);
    }

    /** Loads a singleplayer world: integrated server, level, player; no screen. */
    public void standinLoadWorld(String worldName) {
        if (field_1687 != null || server != null || connection != null) standinLeave();
        String name = standinPlayerName();
        class_1132 s = new class_1132(worldName, name);
        server = s;
        field_1724 = new class_746(name);
        field_1687 = new class_638("world " + worldName, () -> { });
        System.out.println("[Game] Loaded singleplayer world \"" + worldName + "\" as " + name);
        method_1507(null);
    }

    /** Joined a server through the connect screen. */
    public void standinJoined(class_642 info, class_412.Link link) {
        connection = link;
        serverEntry = info;
        field_1724 = new class_746(standinPlayerName());
        field_1687 = new class_638("server " + info.field_3761, link::close);
        System.out.println("[Game] Joined server " + info.field_3761);
        method_1507(null);
    }

    public class_412.Link standinConnection() {
        return connection;
    }

    /** Leaves the world or server: stops the integrated server (and its LAN socket) or closes the connection. */
    public void standinLeave() {
        class_1132 s = server;
        class_412.Link link = connection;
        server = null;
        connection = null;
        serverEntry = null;
        field_1687 = null;
        field_1724 = null;
        if (s != null) s.method_3747(false);
        if (link != null) link.close();
    }
}
