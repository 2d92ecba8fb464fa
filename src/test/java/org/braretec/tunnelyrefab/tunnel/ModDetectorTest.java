/*
 * Checks ModDetector in two ways. The ports it offers come from the mods named in the standin.mods
 * property. A port bound in a protocol reads as unavailable in that protocol until it is released.
 */
package org.braretec.tunnelyrefab.tunnel;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;

import org.braretec.tunnelyrefab.config.PortForwardingConfig;
import org.junit.jupiter.api.Test;

class ModDetectorTest {
    @Test
    void offersThePortsOfLoadedModsOnly() {
        // With only voicechat named, the result is exactly one UDP entry on 24454.
        System.setProperty("standin.mods", "voicechat");
        List<PortForwardingConfig> ports = ModDetector.detectInstalledMods();
        assertEquals(1, ports.size());
        assertEquals("UDP", ports.get(0).getProtocol());
        assertEquals(24454, ports.get(0).getPort());
        // A second detection returns the same entry object, so ticks set on it are seen by later
        // callers.
        assertSame(ports.get(0), ModDetector.detectInstalledMods().get(0), "the running view reads the form's ticks");
    }

    @Test
    void aPortHeldInThatProtocolIsNotAvailable() throws Exception {
        try (ServerSocket tcp = new ServerSocket()) {
            // Binding port 0 lets the system pick a free port for the held socket.
            tcp.bind(new InetSocketAddress(0));
            assertFalse(ModDetector.isPortAvailable(tcp.getLocalPort(), "TCP"));
        }
        try (DatagramSocket udp = new DatagramSocket(new InetSocketAddress(0))) {
            assertFalse(ModDetector.isPortAvailable(udp.getLocalPort(), "UDP"));
            int port = udp.getLocalPort();
            // Closing the datagram socket releases the port, and the same check must then report
            // it free.
            udp.close();
            assertTrue(ModDetector.isPortAvailable(port, "UDP"));
        }
    }
}
