/*
 * Checks RelayValidator.validateRelayConfig against settings files written into a temporary game
 * directory. With no relayServerUrl the relay is trusted, while a loopback address, another host
 * and text that is not a URL are all untrusted.
 */
package org.braretec.tunnelyrefab.security;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.braretec.tunnelyrefab.config.TunnelConfigAccess;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RelayValidatorTest {
    @TempDir
    Path gameDir;

    /**
     * Writes the settings file ({} when url is null) and reloads TunnelConfig, so each case is
     * validated against a freshly loaded file.
     */
    private void relay(String url) throws Exception {
        System.setProperty("standin.gameDir", gameDir.toString());
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/tunnelyrefab.json"), url == null ? "{}" : "{\"relayServerUrl\":\"" + url + "\"}");
        TunnelConfigAccess.reload();
    }

    @Test
    void onlyTheDefaultRelayIsTrusted() throws Exception {
        relay(null);
        assertTrue(RelayValidator.validateRelayConfig().isTrusted());
        relay("ws://127.0.0.1:54331");
        RelayValidator.RelaySecurityStatus local = RelayValidator.validateRelayConfig();
        assertFalse(local.isTrusted());
        // An untrusted status must carry a non-null message.
        assertNotNull(local.message);
        relay("ws://relay.example");
        assertFalse(RelayValidator.validateRelayConfig().isTrusted());
        relay("not a url");
        assertFalse(RelayValidator.validateRelayConfig().isTrusted());
    }
}
