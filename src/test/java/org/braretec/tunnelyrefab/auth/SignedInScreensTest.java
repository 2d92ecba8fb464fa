/*
 * Opens screens in a booted game console as a signed-in account and checks the console's show
 * output. The backend starts before the console boots and the account is created after it. The
 * console is closed once, after both tests.
 */
package org.braretec.tunnelyrefab.auth;

import com.google.gson.JsonObject;
import java.nio.file.Path;
import org.braretec.tunnelyrefab.ui.screens.PublicLobbiesScreen;
import org.braretec.tunnelyrefab.ui.screens.TunnelyMainScreen;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.host.Console;

import static org.braretec.tunnelyrefab.auth.BackendFixture.*;
import static org.junit.jupiter.api.Assertions.*;

/** Screens of a signed-in player in the console, with the backend started here. */
class SignedInScreensTest {
    static Console console;

    @BeforeAll
    static void up() throws Exception {
        start();
        console = Console.boot(Path.of(System.getProperty("standin.gameDir")));
        // Both tests act as this account, and the lobby row below is created by a fresh
        // SupabaseClient under it.
        account("lee@test.dev", "Lee");
    }

    @AfterAll
    static void down() {
        console.close();
    }

    @Test
    void theMainMenuDrawsNoButtonScrolledUnderTheBottomBar() {
        console.client().execute(() -> console.client().method_1507(new TunnelyMainScreen(null)));
        // Six buttons overflow the 240 px window: Settings lies below the band, under the bottom bar.
        assertFalse(console.run("show").split("Widgets:")[0].contains("Settings"));
    }

    @Test
    void aLobbyWithAnEmptyGameModeIsListed() throws Exception {
        JsonObject row = new JsonObject();
        row.addProperty("server_name", "Quiet World");
        row.addProperty("visibility", "public");
        // The empty game_mode is the case under test, and the row must still be listed.
        row.addProperty("game_mode", "");
        assertNotNull(new SupabaseClient().createServer(row));
        console.client().execute(() -> console.client().method_1507(new PublicLobbiesScreen(null, true)));
        // The public lobbies screen must come to show the server's name once its list has loaded.
        waitShown(console, "Quiet World");
    }
}
