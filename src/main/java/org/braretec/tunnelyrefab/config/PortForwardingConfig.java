/*
 * Holds one extra port with its protocol and the name shown for it; enabled is the only field that
 * can change after construction.
 */
package org.braretec.tunnelyrefab.config;

/** An extra port that a detected mod uses, offered on the host form. */
public class PortForwardingConfig {
    private final String serviceName;
    private final int port;
    private final String protocol;
    /**
     * Starts false, so each offered port is off until it is switched on.
     */
    private boolean enabled;

    public PortForwardingConfig(String serviceName, int port, String protocol) {
        this.serviceName = serviceName;
        this.port = port;
        this.protocol = protocol;
    }

    public String getServiceName() { return serviceName; }
    public int getPort() { return port; }
    /** "TCP" or "UDP". */
    public String getProtocol() { return protocol; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public String getShortDisplayString() {
        return protocol + " " + port;
    }

    /**
     * A service "X" on TCP 1234 shows as "X (TCP 1234)".
     */
    public String getDisplayString() {
        return serviceName + " (" + getShortDisplayString() + ")";
    }
}
