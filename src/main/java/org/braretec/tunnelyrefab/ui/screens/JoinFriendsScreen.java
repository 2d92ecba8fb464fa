/*
 * Lists game servers that friends are running and lets the player join one through a relay tunnel.
 * Setting up the screen builds the list and the Refresh and Back buttons and calls loadServers.
 * loadServers fetches server JSON on a worker thread, then fills the list and the status fields on
 * the client thread. A row's Join button splits that server's endpoint into a relay URL and
 * session id and passes them to ClientTunnelManager. Its success callback updates the status here,
 * while its error callback classifies the message and switches to a ConnectionInfoScreen, which
 * offers a retry for some kinds of error.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_4280;
import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;
import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.tunnel.ClientTunnelManager;
import org.braretec.tunnelyrefab.ui.ColorUtil;

public class JoinFriendsScreen extends class_437 {
    private final class_437 parent;
    private ServerListWidget serverList;
    private String statusMessage = "§eLoading servers...";
    private int statusColor = 0xFFFF00;
    /**
     * Set true when a load starts and false when its result or failure is applied; render does not
     * read it.
     */
    private boolean isLoading = true;

    public JoinFriendsScreen(class_437 parent) {
        super(class_2561.method_43470("Join Friends"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        
        // Rows here are 40 px, fitting three text lines at offsets 5, 18 and 28.
        this.serverList = new ServerListWidget(this.field_22787, this.field_22789, this.field_22790, 50, this.field_22790 - 60, 40);
        this.method_25429(this.serverList);

        this.method_37063(class_4185.method_46430(class_2561.method_43470("🔄 Refresh"), button -> {
            loadServers();
        }).method_46434(this.field_22789 / 2 - 155, this.field_22790 - 50, 100, 20).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Back"), button -> {
            this.field_22787.method_1507(this.parent);
        }).method_46434(this.field_22789 / 2 + 55, this.field_22790 - 50, 100, 20).method_46431());

        // Load servers
        loadServers();
    }

    /**
     * Clears the list and fetches friend servers on a worker thread, applying the results only
     * through execute. Each response clears the list again before adding its servers, so
     * overlapping refreshes do not list a server twice.
     */
    private void loadServers() {
        System.out.println("[Tunnely UI] ===== LOADING FRIEND SERVERS =====");
        isLoading = true;
        statusMessage = "§eLoading servers...";
        statusColor = 0xFFFF00;
        serverList.clear();

        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                SupabaseClient.ServerListResult result = client.getFriendServers();

                // Applied on the client thread, and isLoading goes false whether the fetch
                // succeeded or not.
                this.field_22787.execute(() -> {
                    isLoading = false;
                    serverList.clear();
                    if (result.success) {
                        try {
                            System.out.println("[Tunnely UI] Parsing server data...");
                            JsonArray servers = JsonParser.parseString(result.data).getAsJsonArray();
                            System.out.println("[Tunnely UI] Found " + servers.size() + " server(s)");

                            if (servers.size() == 0) {
                                statusMessage = "§7No active servers from friends";
                                statusColor = 0xAAAAAA;
                            } else {
                                for (JsonElement element : servers) {
                                    JsonObject server = element.getAsJsonObject();
                                    
                                    // id is required and throws if missing. public_endpoint falls
                                    // back to "N/A", which joinServer later rejects, and game_mode
                                    // defaults to "survival".
                                    String serverId = server.get("id").getAsString();
                                    String endpoint = server.has("public_endpoint") ? 
                                        server.get("public_endpoint").getAsString() : "N/A";
                                    String gameMode = server.has("game_mode") ? 
                                        server.get("game_mode").getAsString() : "survival";
                                    
                                    // Try to get host name from profile
                                    String hostName = "Unknown";
                                    // A non-null nested host object wins, and its minecraft_name
                                    // is read. If host exists but lacks minecraft_name, the name
                                    // stays "Unknown" and host_name is not consulted. host_name is
                                    // used only when host is absent or JSON null.
                                    if (server.has("host") && !server.get("host").isJsonNull()) {
                                        JsonObject hostProfile = server.getAsJsonObject("host");
                                        if (hostProfile.has("minecraft_name")) {
                                            hostName = hostProfile.get("minecraft_name").getAsString();
                                        }
                                    } else if (server.has("host_name")) {
                                        hostName = server.get("host_name").getAsString();
                                    }

                                    System.out.println("[Tunnely UI] Server: " + hostName + " @ " + endpoint + " (" + gameMode + ")");
                                    // Rows appear in the order the response lists them.
                                    serverList.addServer(serverId, hostName, endpoint, gameMode);
                                }

                                statusMessage = "§aFound " + servers.size() + " server(s)";
                                statusColor = 0x00FF00;
                            }
                        } catch (Exception e) {
                            statusMessage = "§cFailed to parse server list";
                            statusColor = 0xFF0000;
                            System.err.println("[Tunnely UI] ✗ Exception parsing servers: " + e.getMessage());
                            e.printStackTrace();
                        }
                    } else {
                        statusMessage = "§c" + result.error;
                        statusColor = 0xFF0000;
                        System.err.println("[Tunnely UI] ✗ Failed to load servers: " + result.error);
                    }
                });
            } catch (Exception e) {
                // A failure in the fetch itself leaves the list empty from the clear at the start.
                // The status and isLoading are set through execute like a normal result.
                System.err.println("[Tunnely UI] ✗ Exception loading servers: " + e.getMessage());
                e.printStackTrace();
                this.field_22787.execute(() -> {
                    isLoading = false;
                    statusMessage = "§cError: " + e.getMessage();
                    statusColor = 0xFF0000;
                });
            }
        }, "Tunnely-LoadServers").start();
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        this.serverList.method_25394(graphics, mouseX, mouseY, partialTick);

        // Title
        graphics.method_25300(this.field_22793, "§6§lJoin Friends", this.field_22789 / 2, 20, ColorUtil.opaque(0xFFFFFF));

        // Status message
        graphics.method_25300(this.field_22793, statusMessage, this.field_22789 / 2, 35, ColorUtil.opaque(statusColor));

        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    public void method_25419() {
        this.field_22787.method_1507(parent);
    }

    public boolean method_25421() {
        return false;
    }

    private class ServerListWidget extends class_4280<ServerListWidget.ServerEntry> {
        /**
         * Same height conversion as the invite list: top 50 and bottom 180 give a 130 px list.
         */
        public ServerListWidget(class_310 minecraft, int width, int height, int top, int bottom, int itemHeight) {
            super(minecraft, width, bottom - top, top, itemHeight);
        }

        public void clear() {
            this.method_25339();
        }

        public void addServer(String id, String hostName, String endpoint, String gameMode) {
            this.method_25321(new ServerEntry(id, hostName, endpoint, gameMode));
        }

        @Nullable
        public class_364 method_25399() {
            return super.method_25336();
        }

        class ServerEntry extends class_4280.class_4281<ServerEntry> {
            private final String id;
            private final String hostName;
            private final String endpoint;
            private final String gameMode;
            private final class_4185 joinButton;

            public ServerEntry(String id, String hostName, String endpoint, String gameMode) {
                this.id = id;
                this.hostName = hostName;
                this.endpoint = endpoint;
                this.gameMode = gameMode;

                // The button calls joinServer on this row, so the endpoint and host name used are
                // the row's own.
                this.joinButton = class_4185.method_46430(class_2561.method_43470("Join"), button -> {
                    joinServer();
                }).method_46434(0, 0, 60, 20).method_46431();
            }

            /**
             * Runs where the click is handled, on the client thread, so it sets the status fields
             * directly. It returns early with a red status on any endpoint it cannot split, before
             * any connection is attempted.
             */
            private void joinServer() {
                System.out.println("[Tunnely UI] Join server requested for: " + endpoint);
                
                // Parse endpoint to get relay URL and session ID
                // Endpoint format: 
                // - "ws://host:port/session-id" or "wss://host:port/session-id"
                // - LEGACY: "host:port/session-id" (assumed wss://)
                if (endpoint == null || endpoint.equals("N/A") || !endpoint.contains("/")) {
                    // Rejects a null endpoint, the "N/A" placeholder set during loading, and any
                    // string with no slash, since both formats need a slash before the session id.
                    statusMessage = "§cInvalid server endpoint";
                    statusColor = 0xFF0000;
                    return;
                }

                String relayUrl;
                String sessionId;

                // Check if endpoint includes protocol
                if (endpoint.contains("://")) {
                    // Split at the last "/" to separate relay URL from session ID
                    // This handles IPv6 addresses in brackets correctly: ws://[::1]:8080/session-123
                    int lastSlash = endpoint.lastIndexOf('/');
                    if (lastSlash <= 0 || lastSlash >= endpoint.length() - 1) {
                        statusMessage = "§cInvalid endpoint format";
                        statusColor = 0xFF0000;
                        return;
                    }
                    relayUrl = endpoint.substring(0, lastSlash);
                    sessionId = endpoint.substring(lastSlash + 1);
                } else {
                    // Legacy format: "host:port/session" - convert to wss://
                    String[] parts = endpoint.split("/", 2);
                    // The limit of 2 keeps later slashes in the session id: "h:p/a/b" gives host
                    // part "h:p" and session "a/b". Because the endpoint already passed the
                    // contains("/") check, this split yields two parts.
                    if (parts.length != 2) {
                        statusMessage = "§cInvalid endpoint format";
                        statusColor = 0xFF0000;
                        return;
                    }
                    String relayHostPort = parts[0];
                    sessionId = parts[1];
                    relayUrl = "wss://" + relayHostPort; // Assume secure WebSocket for legacy format
                    System.out.println("[Tunnely UI] Legacy endpoint format detected, assuming WSS");
                }

                // Shown at once, then replaced when one of the callbacks below reports back.
                statusMessage = "§eConnecting to " + hostName + "'s server...";
                statusColor = 0xFFFF00;

                // Connect through tunnel
                ClientTunnelManager clientManager = ClientTunnelManager.getInstance();
                // Both callbacks route their work through execute, so every change to screen state
                // happens on the client thread.
                clientManager.connectToServer(
                    relayUrl,
                    sessionId,
                    () -> {
                        // Success callback
                        JoinFriendsScreen.this.field_22787.execute(() -> {
                            // Only the status changes on success; this screen stays open.
                            statusMessage = "§aConnecting to Minecraft server...";
                            statusColor = 0x00FF00;
                            System.out.println("[Tunnely UI] Successfully connected to " + hostName + "'s server");
                        });
                    },
                    error -> {
                        // Error callback
                        JoinFriendsScreen.this.field_22787.execute(() -> {
                            System.err.println("[Tunnely UI] Connection error: " + error);
                            
                            // Categorize the error
                            String errorType = categorizeError(error);
                            // On error this screen is replaced by a ConnectionInfoScreen whose
                            // parent is this screen's parent, so backing out of it skips past the
                            // server list. The retry is this::joinServer only for FULL and
                            // CONNECTION_FAILED, and it reruns the whole parse and connect for the
                            // same row. Other kinds get null.
                            JoinFriendsScreen.this.field_22787.method_1507(
                                new ConnectionInfoScreen(
                                    JoinFriendsScreen.this.parent,
                                    hostName + "'s Server",
                                    errorType,
                                    error,
                                    (errorType.equals("FULL") || errorType.equals("CONNECTION_FAILED")) ? 
                                        this::joinServer : null  // Retry only for recoverable errors
                                )
                            );
                        });
                    }
                );
            }

            /**
             * Maps free-text error to one of six labels by case-insensitive substring tests,
             * checked in order so the first match wins. "Server full, connection closed" contains
             * "full" and gives FULL rather than CONNECTION_FAILED, and "connection version
             * mismatch" gives CONNECTION_FAILED before the version test is reached. Null and
             * unmatched text both give GENERIC.
             */
            private String categorizeError(String error) {
                if (error == null) return "GENERIC";
                
                String lowerError = error.toLowerCase();
                
                if (lowerError.contains("full") || lowerError.contains("capacity")) {
                    return "FULL";
                } else if (lowerError.contains("not authorized") || lowerError.contains("unauthorized")) {
                    return "NOT_AUTHORIZED";
                } else if (lowerError.contains("not found") || lowerError.contains("session not found")) {
                    return "NOT_FOUND";
                } else if (lowerError.contains("connection") || lowerError.contains("timeout") || lowerError.contains("failed to connect")) {
                    return "CONNECTION_FAILED";
                } else if (lowerError.contains("incompatible") || lowerError.contains("version")) {
                    return "INCOMPATIBLE";
                } else {
                    return "GENERIC";
                }
            }

            public void method_25343(class_332 graphics, int mouseX, int mouseY, boolean isMouseOver, float partialTick) {
                int top = this.method_46427(); // the game passes the mouse position here, not the row's top
                int left = ServerListWidget.this.method_25342();
                int width = ServerListWidget.this.method_25322();

                // Same rescaling as in the invite rows: the reported pointer position is converted
                // by each axis's ratio of the two window sizes and drives only the Join button's
                // hover state.
                int cursorX = (int) ServerListWidget.this.field_22740.field_1729.method_1603() * 
                    ServerListWidget.this.field_22740.method_22683().method_4486() / 
                    ServerListWidget.this.field_22740.method_22683().method_4480();
                int cursorY = (int) ServerListWidget.this.field_22740.field_1729.method_1604() * 
                    ServerListWidget.this.field_22740.method_22683().method_4502() / 
                    ServerListWidget.this.field_22740.method_22683().method_4507();

                // Render server info
                graphics.method_25303(JoinFriendsScreen.this.field_22793, "§b" + hostName, 
                    left + 5, top + 5, ColorUtil.opaque(0xFFFFFF));
                
                // The endpoint is shown in grey on the second line, and the game mode follows 10
                // px lower at top+28, inside the 40 px row.
                graphics.method_25303(JoinFriendsScreen.this.field_22793, "§7" + endpoint, 
                    left + 5, top + 18, ColorUtil.opaque(0xAAAAAA));
                
                graphics.method_25303(JoinFriendsScreen.this.field_22793, "§e" + gameMode, 
                    left + 5, top + 28, ColorUtil.opaque(0xFFFFFF));

                // Render button
                joinButton.method_46421(left + width - 70);
                // Join is 60 px wide, placed 70 px from the right edge so 10 px remain beyond it,
                // and is moved every frame to follow scrolling.
                joinButton.method_46419(top + 10);
                joinButton.method_25394(graphics, cursorX, cursorY, partialTick);
            }

            public boolean method_25402(class_11909 event, boolean doubleClick) {
                // Join is the only clickable part of the row; a click that Join does not take
                // returns false.
                return joinButton.method_25402(event, doubleClick);
            }

            public class_2561 method_37006() {
                // Describes the row as text, built from the host name and endpoint it displays.
                return class_2561.method_43470(hostName + " - " + endpoint);
            }
        }
    }
}
