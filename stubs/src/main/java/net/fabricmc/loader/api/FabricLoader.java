// Stand-in for Fabric Loader's FabricLoader, written from the mod's calls.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return Impl.INSTANCE;
    }

    /** system property standin.gameDir, or the working folder. */
    Path getGameDir();

    /** gameDir/config */
    Path getConfigDir();

    boolean isModLoaded(String id);

    /** Host: marks a mod loaded (console "mod add <id>"). */
    void standinAddMod(String id);

    final class Impl implements FabricLoader {
        static final Impl INSTANCE = new Impl();
        private final Set<String> added = ConcurrentHashMap.newKeySet();

        /**
         * Reports these ids as loaded without any mod files, unlike Fabric Loader, which reports
         * only the mods it found.
         */
        private Impl() {
            added.add("tunnelyrefab");
            added.add("minecraft");
            added.add("fabricloader");
            added.add("fabric-api");
            added.add("java");
        }

        @Override
        public Path getGameDir() {
            return Paths.get(System.getProperty("standin.gameDir", "")).toAbsolutePath().normalize();
        }

        @Override
        public Path getConfigDir() {
            return getGameDir().resolve("config");
        }

        @Override
        public boolean isModLoaded(String id) {
            if (added.contains(id)) return true;
            // Ids in the comma-separated standin.mods property also count.
            for (String m : System.getProperty("standin.mods", "").split(",")) {
                if (!m.isBlank() && m.trim().equals(id)) return true;
            }
            return false;
        }

        @Override
        public void standinAddMod(String id) {
            added.add(id);
        }
    }
}
