package org.braretec.tunnelyrefab;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import net.minecraft.class_156;
import net.minecraft.class_437;

import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.config.TunnelConfigAccess;
import org.braretec.tunnelyrefab.ui.screens.LoginScreen;
import org.braretec.tunnelyrefab.ui.screens.SettingsScreen;
import org.braretec.tunnelyrefab.ui.screens.TermsOfServiceScreen;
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
        // This lets the key press be handled before the screen is read.
        console.run("wait 2");
        assertInstanceOf(TunnelyMainScreen.class, screen());
        assertTrue(console.run("show").contains("Login / Register"));
        // Leaving the world means later tests start without one loaded.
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
    void aScrolledMenuButtonTakesClicksOnlyInsideTheBand() {
        // 120 px high: the band between header and bottom bar is y 45..50, the one button scrolls up under the header.
        console.run("resize 320 120");
        console.run("multiplayer");
        console.run("click Tunnely");
        console.run("scroll -2");
        // y 40 lies under the header, where the scrolled button now sits, so this click must not
        // reach it.
        console.run("clickat 160 40");
        assertInstanceOf(TunnelyMultiplayerScreen.class, screen());
        // The last URL is recorded so the next assertion proves that Donate still takes clicks.
        String opened = class_156.standinLastOpenedUrl();
        console.run("click Donate");
        assertNotEquals(opened, class_156.standinLastOpenedUrl(), "Donate opens its page");
        console.run("clickat 160 47");
        assertInstanceOf(LoginScreen.class, screen());

        // Screen changes go through the client's execute, not the test thread.
        console.client().execute(() -> console.client().method_1507(new TunnelyMainScreen(null)));
        console.run("scroll -1");
        console.run("clickat 160 40");
        assertInstanceOf(TunnelyMainScreen.class, screen());
        console.run("clickat 160 47");
        assertInstanceOf(LoginScreen.class, screen());
        // This restores the size the other tests expect, since the console is shared.
        console.run("resize 427 240");
    }

    @Test
    void settingsSwitchesSurviveARestart() {
        console.client().execute(() -> console.client().method_1507(new SettingsScreen(null)));
        console.run("wait 2");
        // The switches flip from whatever the current values are, so the test holds regardless of
        // earlier runs or test order.
        boolean tunneling = TunnelConfig.getInstance().isEnableTunneling();
        boolean debug = TunnelConfig.getInstance().isDebugMode();
        console.run("click Enable Tunneling");
        console.run("click Debug Mode");
        console.run("click Save Settings");

        // The values are read back from the saved file, not from the live instance.
        TunnelConfig reloaded = TunnelConfigAccess.reload();
        assertEquals(!tunneling, reloaded.isEnableTunneling());
        assertEquals(!debug, reloaded.isDebugMode());

        console.run("click Delete Account");
        assertEquals("https://accounts.example", class_156.standinLastOpenedUrl());
    }

    @Test
    void termsComeBeforeRegisteringAndCanBeExportedDeclinedOrAccepted() throws Exception {
        console.run("multiplayer");
        console.run("click Tunnely");
        console.run("click Login");
        console.run("click Sign in with Email");
        console.run("field 1 new@example.com");
        console.run("field 2 secret123");
        console.run("click Register");
        assertInstanceOf(TermsOfServiceScreen.class, screen());
        assertTrue(console.run("show").contains("1. The service"), "the resource's sections are shown");

        console.run("click Export");
        // The export lands in the working directory with today's date in its name, and it is
        // removed after the check.
        Path export = Path.of("Tunnely_TOS_1_0_0_" + LocalDate.now() + ".txt");
        assertTrue(Files.readString(export).contains("2. Your account"));
        Files.delete(export);

        console.run("click Decline");
        assertInstanceOf(LoginScreen.class, screen());
        // Declining saves nothing, so the terms are still pending.
        assertTrue(TunnelConfig.getInstance().needsTosAcceptance("1.0.0"));

        console.run("field 1 new@example.com");
        console.run("field 2 secret123");
        console.run("click Register");
        // Both clicks are needed before registration goes on.
        console.run("click I accept");
        console.run("click I Agree");
        assertInstanceOf(LoginScreen.class, screen());
        assertFalse(TunnelConfigAccess.reload().needsTosAcceptance("1.0.0"));
    }
}
