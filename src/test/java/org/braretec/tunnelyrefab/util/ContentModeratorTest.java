/*
 * Exercises ContentModerator.validateServerName with one accepted plain name and five refused
 * ones: empty (with its exact message), 33 characters, a § formatting code, a digit-for-letter
 * swear word and a space-separated one.
 */
package org.braretec.tunnelyrefab.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ContentModeratorTest {
    @Test
    void acceptsAPlainName() {
        assertTrue(ContentModerator.validateServerName("Minecraft Server").valid);
    }

    @Test
    void refusesEmptyLongControlAndOffensiveNames() {
        ContentModerator.ValidationResult empty = ContentModerator.validateServerName("");
        assertFalse(empty.valid);
        assertEquals("Server name cannot be empty", empty.errorMessage);
        assertFalse(ContentModerator.validateServerName("x".repeat(33)).valid);
        // § begins Minecraft's colour and format codes.
        assertFalse(ContentModerator.validateServerName("§cRed").valid);
        assertFalse(ContentModerator.validateServerName("Sh1t Server").valid);
        assertFalse(ContentModerator.validateServerName("f u c k").valid);
    }
}
