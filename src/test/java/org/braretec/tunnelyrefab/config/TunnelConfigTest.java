/*
 * Checks that setters on the TunnelConfig singleton persist without an explicit save. It points
 * standin.gameDir at a temporary directory and sets four values. A fresh load must then return a
 * separate instance that reads them back, and config/tunnelyrefab.json must exist there.
 */
package org.braretec.tunnelyrefab.config;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TunnelConfigTest {
    @TempDir
    Path gameDir;

    @Test
    void valuesSetWithoutSaveSurviveARestart() {
        // The settings file checked at the end must land under this temporary directory.
        System.setProperty("standin.gameDir", gameDir.toString());
        TunnelConfig config = TunnelConfig.getInstance();
        config.setAcceptedTosVersion("1.0.0");
        config.setMaxPlayers(3);
        config.setOfflineMode(true);
        config.setDefaultGamemode("creative");

        TunnelConfig restarted = TunnelConfig.load();
        assertNotSame(config, restarted);
        assertFalse(restarted.needsTosAcceptance("1.0.0"));
        // A version other than the accepted one still needs acceptance, here 2.0.0 after 1.0.0 was
        // accepted.
        assertTrue(restarted.needsTosAcceptance("2.0.0"));
        assertEquals(3, restarted.getMaxPlayers());
        assertTrue(restarted.isOfflineMode());
        assertEquals("creative", restarted.getDefaultGamemode());
        assertTrue(gameDir.resolve("config/tunnelyrefab.json").toFile().isFile());
    }
}
