package org.braretec.tunnelyrefab.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import net.minecraft.class_155;

/**
 * Detects Minecraft version, mod loader, and modpack information
 * for compatibility checking
 */
public class CompatibilityDetector {

    /**
     * Describes a client's setup; a null loader means vanilla and null modpack fields mean none
     * detected.
     */
    public static class CompatibilityInfo {
        public final String minecraftVersion;
        public final String modLoader; // "fabric", "forge", "neoforge", "quilt", null for vanilla
        public final String modpackId; // "curse:"/"modrinth:" prefixed id, or custom identifier, null if none detected
        public final String modpackVersion; // version of modpack if detected, null if none

        public CompatibilityInfo(String minecraftVersion, String modLoader, String modpackId, String modpackVersion) {
            this.minecraftVersion = minecraftVersion;
            this.modLoader = modLoader;
            this.modpackId = modpackId;
            this.modpackVersion = modpackVersion;
        }

        @Override
        public String toString() {
            return String.format("MC:%s Loader:%s Modpack:%s/%s",
                minecraftVersion,
                modLoader != null ? modLoader : "vanilla",
                modpackId != null ? modpackId : "none",
                modpackVersion != null ? modpackVersion : "n/a");
        }

        /**
         * Check if this compatibility info matches another
         */
        public boolean isCompatibleWith(CompatibilityInfo other) {
            // Must match: Minecraft version, mod loader
            if (!this.minecraftVersion.equals(other.minecraftVersion)) {
                return false;
            }

            // Null is treated as vanilla so a null loader matches only another null or a literal
            // "vanilla".
            String thisLoader = this.modLoader != null ? this.modLoader : "vanilla";
            String otherLoader = other.modLoader != null ? other.modLoader : "vanilla";
            if (!thisLoader.equals(otherLoader)) {
                return false;
            }

            // Modpack check (if both have modpacks detected)
            if (this.modpackId != null && other.modpackId != null) {
                if (!this.modpackId.equals(other.modpackId)) {
                    return false;
                }
                // Versions must match too when both are known
                if (this.modpackVersion != null && other.modpackVersion != null) {
                    if (!this.modpackVersion.equals(other.modpackVersion)) {
                        return false;
                    }
                }
            }

            return true;
        }
    }

    /**
     * Detect compatibility info for current client
     */
    public static CompatibilityInfo detect() {
        String minecraftVersion = detectMinecraftVersion();
        String modLoader = detectModLoader();
        String modpackId = detectModpackId();
        // Uses the id's prefix to choose which file the version is read from, so it must run after
        // detectModpackId.
        String modpackVersion = detectModpackVersion(modpackId);

        return new CompatibilityInfo(minecraftVersion, modLoader, modpackId, modpackVersion);
    }

    /**
     * Detect Minecraft version
     */
    private static String detectMinecraftVersion() {
        try {
            String version = class_155.method_16673().comp_4025();
            return version != null && !version.isEmpty() ? version : "Unknown";
        } catch (Exception e) {
            System.err.println("[Tunnely] Failed to detect Minecraft version: " + e.getMessage());
            return "Unknown";
        }
    }

    /**
     * Detect mod loader (Fabric, Forge, NeoForge, Quilt)
     */
    private static String detectModLoader() {
        try {
            // Check for Quilt first: its loader also ships the Fabric loader API
            Class.forName("org.quiltmc.loader.api.QuiltLoader");
            return "quilt";
        } catch (ClassNotFoundException e) {
            // Not Quilt
        }

        try {
            // Check for Fabric
            Class.forName("net.fabricmc.loader.api.FabricLoader");
            return "fabric";
        } catch (ClassNotFoundException e) {
            // Not Fabric, check NeoForge
        }

        try {
            // Check for NeoForge, which no longer ships the Forge mod annotation
            Class.forName("net.neoforged.neoforge.common.NeoForge");
            return "neoforge";
        } catch (ClassNotFoundException e) {
            // Not NeoForge, check Forge
        }

        try {
            // Check for the Forge mod annotation
            Class.forName("net.minecraftforge.fml.common.Mod");
            return "forge";
        } catch (ClassNotFoundException e) {
            // Not Forge
        }

        return null; // Vanilla or unknown
    }

    /**
     * Detect modpack ID by checking for modpack metadata files
     */
    private static String detectModpackId() {
        // Check for CurseForge modpack
        Optional<String> curseId = detectCurseForgeModpack();
        if (curseId.isPresent()) {
            return curseId.get();
        }

        // Check for Modrinth modpack
        Optional<String> modrinthId = detectModrinthModpack();
        if (modrinthId.isPresent()) {
            return modrinthId.get();
        }

        // Check for custom modpack identifier
        Optional<String> customId = detectCustomModpack();
        if (customId.isPresent()) {
            return customId.get();
        }

        return null;
    }

    /**
     * Detect modpack version from metadata files
     */
    private static String detectModpackVersion(String modpackId) {
        if (modpackId == null) {
            return null;
        }

        // Try to read version from known metadata files
        if (modpackId.startsWith("curse:")) {
            return detectCurseForgeVersion();
        } else if (modpackId.startsWith("modrinth:")) {
            return detectModrinthVersion();
        } else {
            return detectCustomModpackVersion();
        }
    }

    /**
     * Detect CurseForge modpack (look for manifest.json)
     */
    private static Optional<String> detectCurseForgeModpack() {
        try {
            // Relative path, resolved against the process working directory.
            Path manifestPath = Paths.get("manifest.json");
            if (Files.exists(manifestPath)) {
                String content = Files.readString(manifestPath);
                JsonObject manifest = JsonParser.parseString(content).getAsJsonObject();
                if (manifest.has("projectID")) {
                    int projectId = manifest.get("projectID").getAsInt();
                    // The numeric project id is preferred over the name because it is stable
                    // across renames.
                    return Optional.of("curse:" + projectId);
                }
                // Fallback to name-based ID
                if (manifest.has("name")) {
                    String name = manifest.get("name").getAsString();
                    // Strips everything except letters, digits, underscore and hyphen, e.g. "My
                    // Pack!" becomes "curse:MyPack".
                    return Optional.of("curse:" + name.replaceAll("[^a-zA-Z0-9_-]", ""));
                }
            }
        } catch (Exception e) {
            // Silently fail - not a CurseForge modpack
        }
        return Optional.empty();
    }

    /**
     * Detect CurseForge modpack version
     */
    private static String detectCurseForgeVersion() {
        try {
            Path manifestPath = Paths.get("manifest.json");
            if (Files.exists(manifestPath)) {
                String content = Files.readString(manifestPath);
                JsonObject manifest = JsonParser.parseString(content).getAsJsonObject();
                if (manifest.has("version")) {
                    return manifest.get("version").getAsString();
                }
            }
        } catch (Exception e) {
            // Silently fail
        }
        return null;
    }

    /**
     * Detect Modrinth modpack (look for modrinth.index.json)
     */
    private static Optional<String> detectModrinthModpack() {
        try {
            Path modrinthPath = Paths.get("modrinth.index.json");
            if (Files.exists(modrinthPath)) {
                String content = Files.readString(modrinthPath);
                JsonObject index = JsonParser.parseString(content).getAsJsonObject();
                if (index.has("name")) {
                    String name = index.get("name").getAsString();
                    return Optional.of("modrinth:" + name.replaceAll("[^a-zA-Z0-9_-]", ""));
                }
            }
        } catch (Exception e) {
            // Silently fail - not a Modrinth modpack
        }
        return Optional.empty();
    }

    /**
     * Detect Modrinth modpack version
     */
    private static String detectModrinthVersion() {
        try {
            Path modrinthPath = Paths.get("modrinth.index.json");
            if (Files.exists(modrinthPath)) {
                String content = Files.readString(modrinthPath);
                JsonObject index = JsonParser.parseString(content).getAsJsonObject();
                if (index.has("versionId")) {
                    return index.get("versionId").getAsString();
                }
            }
        } catch (Exception e) {
            // Silently fail
        }
        return null;
    }

    /**
     * Detect custom modpack identifier (tunnelyrefab-modpack.json)
     */
    private static Optional<String> detectCustomModpack() {
        try {
            Path customPath = Paths.get("tunnelyrefab-modpack.json");
            if (Files.exists(customPath)) {
                String content = Files.readString(customPath);
                JsonObject custom = JsonParser.parseString(content).getAsJsonObject();
                if (custom.has("id")) {
                    // Used verbatim with no prefix, so an id starting with "curse:" or "modrinth:"
                    // will have its version read from that platform's file.
                    return Optional.of(custom.get("id").getAsString());
                }
            }
        } catch (Exception e) {
            // Silently fail
        }
        return Optional.empty();
    }

    /**
     * Detect custom modpack version
     */
    private static String detectCustomModpackVersion() {
        try {
            Path customPath = Paths.get("tunnelyrefab-modpack.json");
            if (Files.exists(customPath)) {
                String content = Files.readString(customPath);
                JsonObject custom = JsonParser.parseString(content).getAsJsonObject();
                if (custom.has("version")) {
                    return custom.get("version").getAsString();
                }
            }
        } catch (Exception e) {
            // Silently fail
        }
        return null;
    }
}
