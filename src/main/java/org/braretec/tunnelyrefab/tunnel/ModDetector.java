package org.braretec.tunnelyrefab.tunnel;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.braretec.tunnelyrefab.config.PortForwardingConfig;

/** Finds installed mods that serve on a port of their own, which the tunnel can carry too. */
public class ModDetector {
    // mod id, service name, port, protocol
    private static final String[][] KNOWN_MODS = {
            {"voicechat", "Simple Voice Chat", "24454", "UDP"},
            {"plasmovoice", "Plasmo Voice", "60606", "UDP"},
            {"bluemap", "BlueMap", "8100", "TCP"},
            {"dynmap", "Dynmap", "8123", "TCP"},
    };

    private static List<PortForwardingConfig> detected;

    /** Detects once; later calls hand back the same objects, so the ticks made in the form are kept. */
    public static synchronized List<PortForwardingConfig> detectInstalledMods() {
        if (detected != null) {
            return detected;
        }
        List<PortForwardingConfig> found = new ArrayList<>();
        for (String[] mod : KNOWN_MODS) {
            if (FabricLoader.getInstance().isModLoaded(mod[0])) {
                System.out.println("[Tunnely] Detected " + mod[1] + " (" + mod[3] + " " + mod[2] + ")");
                found.add(new PortForwardingConfig(mod[1], Integer.parseInt(mod[2]), mod[3]));
            }
        }
        detected = found;
        return found;
    }

    /** True when the port can be bound here in that protocol, i.e. nothing else holds it. */
    public static boolean isPortAvailable(int port, String protocol) {
        try {
            if ("UDP".equalsIgnoreCase(protocol)) {
                try (DatagramSocket socket = new DatagramSocket(null)) {
                    socket.bind(new InetSocketAddress(port));
                }
            } else {
                try (ServerSocket socket = new ServerSocket()) {
                    socket.bind(new InetSocketAddress(port));
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
