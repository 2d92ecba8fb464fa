package org.braretec.tunnelyrefab;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import net.minecraft.class_156;
import net.minecraft.class_437;

import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.config.TunnelConfigAccess;
import org.braretec.tunnelyrefab.ui.screens.SettingsScreen;
import org.braretec.tunnelyrefab.ui.screens.TunnelyMainScreen;
import org.braretec.tunnelyrefab.ui.screens.TunnelyMultiplayerScreen;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.host.Console;

/** The start as the host runs it: fabric.mod.json, the entrypoint, then keys and menu buttons. */
class StartTest {
    @TempDir
    static Path gameDir;
    static Console console;

    @BeforeAll
    static void boot() {
        console = Console.boot(gameDir);
    }

    @AfterAll
    static void close() {
        console.close();
    }

    private static class_437 screen() {
        return console.client().field_1755;
    }

    @Test
    void keyUOpensTheMainScreenInAWorld() {
        console.run("load Test World");
        console.run("key U");
        console.run("wait 2");
        assertInstanceOf(TunnelyMainScreen.class, screen());
        assertTrue(console.run("show").contains("Login / Register"));
        console.run("leave");
    }

    @Test
    void pauseMenuButtonOpensTheMainScreen() {
        console.run("load Test World");
        console.run("pause");
        console.run("click Tunnely");
        assertInstanceOf(TunnelyMainScreen.class, screen());
        console.run("leave");
    }

    @Test
    void multiplayerButtonOpensTheMultiplayerScreen() {
        console.run("multiplayer");
        console.run("click Tunnely");
        assertInstanceOf(TunnelyMultiplayerScreen.class, screen());
        assertTrue(console.run("show").contains("Login / Register"));
    }

    @Test
    void settingsSwitchesSurviveARestart() {
        console.client().execute(() -> console.client().method_1507(new SettingsScreen(null)));
        console.run("wait 2");
        boolean tunneling = TunnelConfig.getInstance().isEnableTunneling();
        boolean debug = TunnelConfig.getInstance().isDebugMode();
        console.run("click Enable Tunneling");
        console.run("click Debug Mode");
        console.run("click Save Settings");

        TunnelConfig reloaded = TunnelConfigAccess.reload();
        assertEquals(!tunneling, reloaded.isEnableTunneling());
        assertEquals(!debug, reloaded.isDebugMode());

        console.run("click Delete Account");
        assertEquals("https://accounts.example", class_156.standinLastOpenedUrl());
    }
}
