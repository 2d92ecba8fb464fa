/*
 * Validates a server name and stops at the first failure. It checks, in order: not blank, at most
 * MAX_SERVER_NAME_LENGTH chars, no control or section-sign characters, and no blocked word among
 * its letters. The result is either valid true with a null message or valid false with the text to
 * show.
 */
package org.braretec.tunnelyrefab.util;

import java.util.Locale;

/** Checks names that other players will see in lobby lists. */
public class ContentModerator {
    public static final int MAX_SERVER_NAME_LENGTH = 32;

    private static final String[] BLOCKED_WORDS = {"fuck", "shit", "bitch", "cunt", "nigger", "faggot", "whore", "porn"};

    public static class ValidationResult {
        public final boolean valid;
        public final String errorMessage;

        ValidationResult(boolean valid, String errorMessage) {
            this.valid = valid;
            this.errorMessage = errorMessage;
        }
    }

    public static ValidationResult validateServerName(String name) {
        if (name == null || name.trim().isEmpty()) {
            return new ValidationResult(false, "Server name cannot be empty");
        }
        // Counts raw UTF-16 chars, including leading and trailing spaces; only the blank check
        // trims.
        if (name.length() > MAX_SERVER_NAME_LENGTH) {
            return new ValidationResult(false, "Server name must be at most " + MAX_SERVER_NAME_LENGTH + " characters");
        }
        for (char c : name.toCharArray()) {
            // The section sign starts formatting codes in Minecraft text, so it is refused along
            // with control characters.
            if (Character.isISOControl(c) || c == '§') {
                return new ValidationResult(false, "Server name contains invalid characters");
            }
        }
        // Compare letters only, so spacing or symbols between letters don't hide a word.
        String letters = name.toLowerCase(Locale.ROOT).replace('0', 'o').replace('1', 'i').replace('3', 'e')
                .replace('4', 'a').replace('5', 's').replace('@', 'a').replace('$', 's').replaceAll("[^a-z]", "");
        // Example: "b@d 5 1t" becomes "bad s it" and then "badsit". A listed word matches anywhere
        // in that string, including across former spaces and inside longer words.
        for (String word : BLOCKED_WORDS) {
            if (letters.contains(word)) {
                return new ValidationResult(false, "Server name contains inappropriate language");
            }
        }
        return new ValidationResult(true, null);
    }
}
