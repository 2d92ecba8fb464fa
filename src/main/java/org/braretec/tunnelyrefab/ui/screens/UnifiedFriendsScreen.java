/*
 * Shows a two-tab screen. One tab lists the player's friends and pending friend requests; the
 * other lists friends' active servers. From it the player can add, accept, reject, cancel or
 * remove friends, open a chat, or join a server. Network work runs on short-lived worker threads
 * that build fresh lists and hand them back through field_22787.execute, so the list fields and
 * status text are replaced only through those posted tasks. Drawing and click handling walk the
 * same vertical layout from listTop minus scrollOffset, so row offsets in the two paths must
 * change together. The unread-count listener is subscribed in method_25426 and removed in
 * method_25419 before the parent screen is reopened.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.messaging.MessageManager;
import org.braretec.tunnelyrefab.presence.PresenceManager;
import org.braretec.tunnelyrefab.tunnel.ClientTunnelManager;
import org.braretec.tunnelyrefab.ui.ColorUtil;
import org.braretec.tunnelyrefab.ui.models.FriendsDataModels;
import org.braretec.tunnelyrefab.util.CompatibilityDetector;

/**
 * Unified Friends & Servers screen with tabbed interface.
 */
public class UnifiedFriendsScreen extends class_437 {
    /**
     * updateStatusMessage, the drawing method and the click handler each branch on which of these
     * two tabs is current.
     */
    private enum Tab { FRIENDS, SERVERS }

    /**
     * Screen reopened by method_25419 when this one closes.
     */
    private final class_437 parent;
    private Tab currentTab = Tab.FRIENDS;

    // Friends tab data
    private List<FriendsDataModels.FriendEntry> acceptedFriends = new ArrayList<>();
    /**
     * These friend lists are never changed in place: a loader builds a new list and swaps the
     * reference inside field_22787.execute, so drawing and clicking always iterate a complete
     * list.
     */
    private List<FriendsDataModels.PendingRequestEntry> incomingRequests = new ArrayList<>();
    private List<FriendsDataModels.PendingRequestEntry> outgoingRequests = new ArrayList<>();

    // Servers tab data
    private List<FriendsDataModels.ServerEntry> activeServers = new ArrayList<>();

    /**
     * Created in method_25426; addFriend reads it and clears it after a successful send.
     */
    private class_342 addFriendBox;

    /**
     * Pixels the list content is shifted up. The same value offsets both drawing and hit testing,
     * and method_25401 keeps it at 0 or above.
     */
    private int scrollOffset = 0;
    /**
     * Height of each row slot; rows are filled 38 pixels tall, leaving a 2-pixel gap between
     * neighbours.
     */
    private final int ITEM_HEIGHT = 40;

    /**
     * Both are overwritten by updateStatusMessage and by the friend actions; statusColor is the
     * RGB value passed through ColorUtil.opaque when the status line is drawn.
     */
    private String statusMessage = "§eLoading...";
    private int statusColor = 0xFFFF55;
    /**
     * Changed only by unreadCountListener, which reposts each new count onto field_22787 before
     * touching screen state. The listener is a single final instance so the exact reference
     * subscribed can later be unsubscribed.
     */
    private int unreadMessageCount = 0;

    // Message listener for unread updates
    private final Consumer<Integer> unreadCountListener = count -> field_22787.execute(() -> {
        unreadMessageCount = count;
        updateStatusMessage();
    });

    /**
     * The parent is kept so method_25419 can return to it.
     */
    public UnifiedFriendsScreen(class_437 parent) {
        super(class_2561.method_43470("Friends & Servers"));
        this.parent = parent;
    }

    /**
     * Registers the tab, input and bottom widgets, subscribes the unread listener and starts
     * loading. Widget positions here are mirrored by the drawing and click code.
     */
    @Override
    protected void method_25426() {
        super.method_25426();
        // All x coordinates are offsets from this centre. For example, width 400 gives centerX
        // 200, so the Friends tab spans 45 to 195 and the Servers tab 205 to 355.
        int centerX = this.field_22789 / 2;

        // Tab buttons
        method_37063(class_4185.method_46430(class_2561.method_43470("👥 Friends"), button -> switchTab(Tab.FRIENDS))
            .method_46434(centerX - 155, 35, 150, 20)
            .method_46431());

        // Both tabs sit at y 35 and are 20 high; the gold indicator in method_25394 reuses these x
        // positions.
        method_37063(class_4185.method_46430(class_2561.method_43470("🎮 Servers"), button -> switchTab(Tab.SERVERS))
            .method_46434(centerX + 5, 35, 150, 20)
            .method_46431());

        // Add friend input (bottom area)
        addFriendBox = new class_342(field_22793, centerX - 105, this.field_22790 - 95, 140, 20, class_2561.method_43470("Username"));
        // The 16 matches the 16-character upper bound of the username pattern in addFriend.
        addFriendBox.method_1880(16);
        addFriendBox.method_47404(class_2561.method_43470("Add friend..."));
        method_37063(addFriendBox);

        method_37063(class_4185.method_46430(class_2561.method_43470("+ Add"), button -> addFriend())
            .method_46434(centerX + 40, this.field_22790 - 95, 60, 20)
            .method_46431());

        // Bottom buttons
        method_37063(class_4185.method_46430(class_2561.method_43470("🔄 Refresh"), button -> loadData())
            .method_46434(centerX - 105, this.field_22790 - 50, 100, 20)
            .method_46431());

        // Goes through method_25419 so the unread listener is removed on the way out.
        method_37063(class_4185.method_46430(class_2561.method_43470("Back"), button -> method_25419())
            .method_46434(centerX + 5, this.field_22790 - 50, 100, 20)
            .method_46431());

        // Subscribe to unread message count
        MessageManager.getInstance().subscribeToUnreadCount(unreadCountListener);

        // Starts the first background load; until it finishes, the status reads Loading... and all
        // lists are empty.
        loadData();
    }

    private void switchTab(Tab tab) {
        // Re-selecting the current tab keeps the scroll position.
        if (currentTab != tab) {
            currentTab = tab;
            // Offsets are not kept per tab, so each switch starts at the top.
            scrollOffset = 0;
            updateStatusMessage();
        }
    }

    private void loadData() {
        // Only the text is set here; statusColor keeps whatever value was last assigned.
        statusMessage = "§eLoading...";
        // Friends and servers load one after the other on a single worker thread, and each loader
        // posts its own list swap.
        new Thread(() -> {
            loadFriendsData();
            loadServersData();

            // Queued after the swaps both loaders posted, so the counts it reads include the new
            // lists.
            field_22787.execute(() -> {
                updateStatusMessage();
            });
        }, "Tunnely-LoadData").start();
    }

    /**
     * Fetches accepted friends, incoming requests and outgoing requests, in that order. A section
     * whose result is not successful keeps its previous list. Any exception, such as a missing
     * JSON field, ends the whole method, so later sections are skipped; the exception is only
     * printed.
     */
    private void loadFriendsData() {
        try {
            SupabaseClient supabase = new SupabaseClient();
            // Needed to tell which side of a friendship row is the current player.
            String currentUserId = TunnelConfig.getInstance().getSupabaseUserId();

            // Load accepted friends
            SupabaseClient.FriendListResult friendsResult = supabase.getFriends();
            if (friendsResult.success) {
                List<FriendsDataModels.FriendEntry> newFriends = new ArrayList<>();
                // The data is parsed as a JSON array of row objects; anything else throws into the
                // catch below.
                JsonArray friendsArray = JsonParser.parseString(friendsResult.data).getAsJsonArray();

                for (JsonElement element : friendsArray) {
                    JsonObject friend = element.getAsJsonObject();
                    String id = friend.get("id").getAsString();
                    String userId = friend.get("user_id").getAsString();
                    String friendIdInRow = friend.get("friend_id").getAsString();

                    // Determine which ID is the actual friend (not us)
                    boolean weAreUser = userId.equals(currentUserId);
                    // A friendship row stores both players. Example: current id "A" with row
                    // user_id "A", friend_id "B" gives "B", and row user_id "B", friend_id "A"
                    // also gives "B".
                    String actualFriendId = weAreUser ? friendIdInRow : userId;

                    // The name comes from the nested "friend" profile, or "Unknown" when that
                    // profile is missing.
                    String username = extractUsername(friend, "friend");

                    // Extract presence info
                    PresenceManager.OnlineStatus status = PresenceManager.OnlineStatus.OFFLINE;
                    // Status stays OFFLINE unless the friend profile exists and carries a non-null
                    // last_seen, which PresenceManager.getOnlineStatus turns into a status.
                    if (friend.has("friend") && !friend.get("friend").isJsonNull()) {
                        JsonObject friendProfile = friend.getAsJsonObject("friend");
                        if (friendProfile.has("last_seen") && !friendProfile.get("last_seen").isJsonNull()) {
                            String lastSeen = friendProfile.get("last_seen").getAsString();
                            status = PresenceManager.getOnlineStatus(lastSeen);
                        }
                    }

                    // id is the friendship row id, used by removeFriend; actualFriendId is the
                    // other player's id, used to open ChatScreen.
                    newFriends.add(new FriendsDataModels.FriendEntry(id, actualFriendId, username, status));
                }

                // The swap runs on the client thread; this worker does not touch newFriends again
                // afterwards.
                field_22787.execute(() -> {
                    this.acceptedFriends = newFriends;
                });
            }

            // Load incoming requests
            SupabaseClient.FriendListResult incomingResult = supabase.getPendingFriendRequests();
            if (incomingResult.success) {
                List<FriendsDataModels.PendingRequestEntry> newIncoming = new ArrayList<>();
                JsonArray requestsArray = JsonParser.parseString(incomingResult.data).getAsJsonArray();

                for (JsonElement element : requestsArray) {
                    JsonObject request = element.getAsJsonObject();
                    String id = request.get("id").getAsString();
                    String requestUserId = request.get("user_id").getAsString();
                    // For incoming requests the other player is the row's user_id and the profile
                    // sits under "requester"; the final true marks the entry as incoming.
                    String username = extractUsername(request, "requester");
                    newIncoming.add(new FriendsDataModels.PendingRequestEntry(id, requestUserId, username, true));
                }

                field_22787.execute(() -> {
                    this.incomingRequests = newIncoming;
                });
            }

            // Load outgoing requests
            SupabaseClient.FriendListResult outgoingResult = supabase.getOutgoingFriendRequests();
            if (outgoingResult.success) {
                List<FriendsDataModels.PendingRequestEntry> newOutgoing = new ArrayList<>();
                JsonArray requestsArray = JsonParser.parseString(outgoingResult.data).getAsJsonArray();

                for (JsonElement element : requestsArray) {
                    JsonObject request = element.getAsJsonObject();
                    String id = request.get("id").getAsString();
                    // For outgoing requests the other player is friend_id and the profile sits
                    // under "friend"; false marks the entry as outgoing.
                    String requestFriendId = request.get("friend_id").getAsString();
                    String username = extractUsername(request, "friend");
                    newOutgoing.add(new FriendsDataModels.PendingRequestEntry(id, requestFriendId, username, false));
                }

                field_22787.execute(() -> {
                    this.outgoingRequests = newOutgoing;
                });
            }

        } catch (Exception e) {
            // Failures only reach the console; the on-screen status is not changed here.
            System.err.println("[Tunnely] Error loading friends: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns minecraft_name from the nested profile object named by profileField. It returns
     * "Unknown" when that object is missing or null, or has no minecraft_name key.
     */
    private String extractUsername(JsonObject obj, String profileField) {
        if (obj.has(profileField) && !obj.get(profileField).isJsonNull()) {
            JsonObject profile = obj.getAsJsonObject(profileField);
            if (profile.has("minecraft_name")) {
                return profile.get("minecraft_name").getAsString();
            }
        }
        return "Unknown";
    }

    /**
     * Builds the server list from getFriendServers and checks each server against the running
     * client's compatibility info. On failure or exception the previous list stays; the exception
     * message goes to the console without a stack trace.
     */
    private void loadServersData() {
        try {
            SupabaseClient supabase = new SupabaseClient();
            SupabaseClient.ServerListResult result = supabase.getFriendServers();

            if (result.success) {
                List<FriendsDataModels.ServerEntry> newServers = new ArrayList<>();
                JsonArray serversArray = JsonParser.parseString(result.data).getAsJsonArray();

                // Get current client's compatibility info
                CompatibilityDetector.CompatibilityInfo clientCompat = CompatibilityDetector.detect();

                // The client's info is detected once, before this loop, and compared with every
                // server.
                for (JsonElement element : serversArray) {
                    JsonObject server = element.getAsJsonObject();
                    String serverId = server.get("id").getAsString();
                    String endpoint = (server.has("public_endpoint") && !server.get("public_endpoint").isJsonNull())
                        ? server.get("public_endpoint").getAsString()
                        : null;

                    // Servers without a public_endpoint are dropped because joinServer needs one
                    // to connect; they count toward neither the total nor the compatible number.
                    if (endpoint == null) continue;

                    // Missing keys fall back to "survival" and "Server".
                    String gameMode = server.has("game_mode") ? server.get("game_mode").getAsString() : "survival";
                    String serverName = server.has("server_name") ? server.get("server_name").getAsString() : "Server";
                    // The host's name is shown on the row and used by joinServer as the error
                    // screen's title.
                    String hostName = extractUsername(server, "host");

                    // Extract host compatibility info
                    String mcVersion = getStringOrNull(server, "minecraft_version");
                    // Any of these four may be null. They are wrapped as the host's compatibility
                    // info and compared with the client's through isCompatibleWith.
                    String modLoader = getStringOrNull(server, "mod_loader");
                    String modpackId = getStringOrNull(server, "modpack_id");
                    String modpackVersion = getStringOrNull(server, "modpack_version");

                    CompatibilityDetector.CompatibilityInfo serverCompat = new CompatibilityDetector.CompatibilityInfo(
                        mcVersion, modLoader, modpackId, modpackVersion
                    );

                    boolean isCompatible = clientCompat.isCompatibleWith(serverCompat);

                    // The entry keeps serverCompat so renderServer can draw the version and loader
                    // badge.
                    newServers.add(new FriendsDataModels.ServerEntry(serverId, endpoint, hostName, serverName, gameMode, serverCompat, isCompatible));
                }

                field_22787.execute(() -> {
                    this.activeServers = newServers;
                });
            }

        } catch (Exception e) {
            System.err.println("[Tunnely] Error loading servers: " + e.getMessage());
        }
    }

    /**
     * Returns the field as a string, or null when the key is missing or holds JSON null.
     */
    private String getStringOrNull(JsonObject obj, String field) {
        return (obj.has(field) && !obj.get(field).isJsonNull()) ? obj.get(field).getAsString() : null;
    }

    /**
     * Rebuilds statusMessage and statusColor from the current tab's lists and unreadMessageCount.
     * It is called from switchTab, from the task posted after loadData, and from the unread
     * listener.
     */
    private void updateStatusMessage() {
        if (currentTab == Tab.FRIENDS) {
            int total = acceptedFriends.size();
            int pending = incomingRequests.size();

            StringBuilder sb = new StringBuilder();

            // Show unread message count first
            if (unreadMessageCount > 0) {
                sb.append("§e💬 ").append(unreadMessageCount).append(" unread");
                // A separator is added only when another part will follow. Example: 2 unread, 1
                // pending and 3 friends give "2 unread • 1 pending • 3 friends", each part with
                // its own colour code.
                if (pending > 0 || total > 0) sb.append(" • ");
            }

            if (pending > 0) {
                sb.append("§e").append(pending).append(" pending");
                if (total > 0) sb.append(" • ");
            }

            if (total > 0) {
                // Plural unless total is exactly 1, so 1 gives "1 friend" and 3 gives "3 friends".
                sb.append("§7").append(total).append(" friend").append(total != 1 ? "s" : "");
            }

            // Reached only when unread, pending and friend counts are all 0.
            if (sb.length() == 0) {
                sb.append("§7No friends yet");
            }

            statusMessage = sb.toString();
            // Yellow when there are unread messages or incoming requests, grey otherwise.
            statusColor = (unreadMessageCount > 0 || pending > 0) ? 0xFFFF55 : 0xAAAAAA;
        } else {
            int total = activeServers.size();
            long compatible = activeServers.stream().filter(s -> s.isCompatible).count();
            // Example: 3 servers with 2 compatible give "3 servers • 2 compatible".
            statusMessage = total == 0 ? "§7No active servers" : "§7" + total + " server" + (total != 1 ? "s" : "") + " • §a" + compatible + " compatible";
            statusColor = 0xAAAAAA;
        }
    }

    /**
     * Checks the typed name locally, then sends the request on a worker thread and reports the
     * outcome in the status line.
     */
    private void addFriend() {
        String username = addFriendBox.method_1882().trim();
        // Accepts only 3 to 16 letters, digits or underscores after trimming. For example,
        // "Steve_1" passes, while "ab" or "a-b" fail without any network call.
        if (username.isEmpty() || !username.matches("^[a-zA-Z0-9_]{3,16}$")) {
            statusMessage = "§cInvalid username";
            statusColor = 0xFF5555;
            return;
        }

        // The colour is left unchanged while sending.
        statusMessage = "§eSending...";
        new Thread(() -> {
            SupabaseClient supabase = new SupabaseClient();
            boolean success = supabase.sendFriendRequestByUsername(username);

            field_22787.execute(() -> {
                // On failure the text box keeps the name so it can be sent again.
                statusMessage = success ? "§aRequest sent!" : "§cFailed";
                statusColor = success ? 0x55FF55 : 0xFF5555;
                if (success) {
                    addFriendBox.method_1852("");
                    // The friend reload makes network calls, so it runs on a worker thread and
                    // never blocks rendering. The same applies to the reloads after remove,
                    // accept, reject and cancel.
                    new Thread(this::loadFriendsData, "Tunnely-LoadData").start();
                }
            });
        }, "Tunnely-AddFriend").start();
    }

    /**
     * Remove, accept, reject and cancel share one pattern: a worker thread calls SupabaseClient
     * with the row id, and on success the client thread starts a friend reload. On failure nothing
     * on screen changes.
     */
    private void removeFriend(String id, String username) {
        new Thread(() -> {
            SupabaseClient supabase = new SupabaseClient();
            boolean success = supabase.removeFriend(id);

            field_22787.execute(() -> {
                // The reload replaces the lists but does not call updateStatusMessage, so this
                // text stays until that method next runs, for example on a tab switch.
                if (success) {
                    statusMessage = "§aRemoved " + username;
                    new Thread(this::loadFriendsData, "Tunnely-LoadData").start();
                }
            });
        }, "Tunnely-Remove").start();
    }

    /**
     * The id here is the request row id, not a player id.
     */
    private void acceptRequest(String id, String username) {
        new Thread(() -> {
            SupabaseClient supabase = new SupabaseClient();
            boolean success = supabase.acceptFriendRequest(id);

            field_22787.execute(() -> {
                if (success) {
                    statusMessage = "§aAccepted!";
                    new Thread(this::loadFriendsData, "Tunnely-LoadData").start();
                }
            });
        }, "Tunnely-Accept").start();
    }

    /**
     * Reject and cancel set no status text; the reload simply drops the row from the list.
     */
    private void rejectRequest(String id) {
        new Thread(() -> {
            SupabaseClient supabase = new SupabaseClient();
            boolean success = supabase.rejectFriendRequest(id);

            field_22787.execute(() -> {
                if (success) {
                    new Thread(this::loadFriendsData, "Tunnely-LoadData").start();
                }
            });
        }, "Tunnely-Reject").start();
    }

    private void cancelRequest(String id) {
        new Thread(() -> {
            SupabaseClient supabase = new SupabaseClient();
            boolean success = supabase.cancelFriendRequest(id);

            field_22787.execute(() -> {
                if (success) {
                    new Thread(this::loadFriendsData, "Tunnely-LoadData").start();
                }
            });
        }, "Tunnely-Cancel").start();
    }

    /**
     * Finds the host's name for the error screen title, then connects on a worker thread. Success
     * sets the status line, and failures open ConnectionInfoScreen on top of this screen.
     */
    private void joinServer(String id, String endpoint) {
        // Get server name for display
        String serverName = "Friend's Server";
        // Falls back to "Friend's Server" when the id is no longer in activeServers, for example
        // after a reload removed it.
        for (FriendsDataModels.ServerEntry server : activeServers) {
            if (server.id.equals(id)) {
                serverName = server.hostName + "'s Server";
                break;
            }
        }
        // The lambdas below need an effectively final copy of the name.
        final String finalServerName = serverName;

        new Thread(() -> {
            try {
                ClientTunnelManager manager = ClientTunnelManager.getInstance();
                // The endpoint is split at its last '/', so "a/b/c" passes "a/b" and "c". An
                // endpoint with no '/' makes lastIndexOf return -1, and substring(0, -1) then
                // throws into the catch below.
                manager.connectToServer(endpoint.substring(0, endpoint.lastIndexOf('/')), endpoint.substring(endpoint.lastIndexOf('/') + 1),
                    () -> field_22787.execute(() -> {
                        statusMessage = "§aConnected!";
                    }),
                    (errorMsg) -> field_22787.execute(() -> {
                        // Only FULL and CONNECTION_FAILED get a retry action, which calls
                        // joinServer again with the same id and endpoint.
                        System.err.println("[Tunnely UI] Connection error: " + errorMsg);

                        // Categorize error for better UX
                        String errorType = categorizeError(errorMsg);

                        // Show error screen
                        field_22787.method_1507(
                            new ConnectionInfoScreen(
                                this,
                                finalServerName,
                                errorType,
                                errorMsg,
                                errorType.equals("FULL") || errorType.equals("CONNECTION_FAILED") ?
                                    () -> joinServer(id, endpoint) : null // Retry for transient errors only
                            )
                        );
                    })
                );
            } catch (Exception e) {
                // Exceptions thrown by getInstance or connectToServer themselves, including a bad
                // endpoint split, always get an error screen with no retry.
                field_22787.execute(() -> {
                    // getMessage can return null, which categorizeError maps to GENERIC.
                    String errorType = categorizeError(e.getMessage());
                    field_22787.method_1507(
                        new ConnectionInfoScreen(
                            this,
                            finalServerName,
                            errorType,
                            e.getMessage(),
                            null // No retry for exceptions
                        )
                    );
                });
            }
        }, "Tunnely-Join").start();
    }

    /**
     * Categorizes error messages for better UX.
     */
    private String categorizeError(String error) {
        // Returns FULL, NOT_AUTHORIZED, NOT_FOUND, CONNECTION_FAILED, INCOMPATIBLE or GENERIC by
        // case-insensitive substring checks; null goes straight to GENERIC.
        if (error == null) return "GENERIC";

        String lowerError = error.toLowerCase();

        // Checks run in this order and the first match wins. For example, "server full, connection
        // closed" is FULL, and "version mismatch on connection" is CONNECTION_FAILED rather than
        // INCOMPATIBLE.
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
        }

        // Anything unmatched, including an empty message, ends up here.
        return "GENERIC";
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Draws the title, tab indicator, clipped list for the active tab, status line and label.
        // The superclass call comes last, so the registered widgets are drawn after this screen's
        // own drawing.
        int centerX = this.field_22789 / 2;

        // Title
        context.method_25300(field_22793, "§6§lFriends & Servers", centerX, 15, ColorUtil.opaque(0xFFFFFF));

        // Draw tab indicator
        int tabWidth = 150;
        // Same x offsets as the tab buttons in method_25426, so the gold bar sits under the
        // selected tab.
        int tabStartX = currentTab == Tab.FRIENDS ? centerX - 155 : centerX + 5;
        // ORing in 0xFF000000 makes the gold fully opaque; the bar covers y 54 to 56, just below
        // the 20-pixel tabs starting at y 35.
        context.method_25294(tabStartX, 54, tabStartX + tabWidth, 56, 0xFFD700 | 0xFF000000);

        // List area below the tabs, clipped to the region above the bottom controls
        int topPadding = 10;
        // 35 + 20 + 10 = 65 (tab top, tab height, padding); method_25402 hardcodes the same 65.
        int listTop = 35 + 20 + topPadding;
        // The list stops 110 pixels above the bottom, just above the Add Friend label. Example:
        // height 400 gives listHeight 225, so the list spans y 65 to 290.
        int listHeight = this.field_22790 - 110 - listTop;

        // Enable clipping for this region
        context.method_44379(0, listTop, this.field_22789, listTop + listHeight);

        if (currentTab == Tab.FRIENDS) {
            renderFriendsTab(context, mouseX, mouseY, listTop, listHeight);
        } else {
            renderServersTab(context, mouseX, mouseY, listTop, listHeight);
        }

        // Disable clipping
        context.method_44380();

        // Status message
        context.method_25300(field_22793, statusMessage, centerX, this.field_22790 - 70, ColorUtil.opaque(statusColor));

        // Add friend label
        context.method_25303(field_22793, "§7Add Friend:", centerX - 105, this.field_22790 - 108, ColorUtil.opaque(0xAAAAAA));

        super.method_25394(context, mouseX, mouseY, delta);
    }

    private void renderFriendsTab(class_332 context, int mouseX, int mouseY, int listTop, int listHeight) {
        // y starts scrollOffset above listTop. Sections stack as a 20-pixel header, 40-pixel rows
        // and 10-pixel gaps, and method_25402 repeats exactly these steps to find the clicked row.
        int y = listTop - scrollOffset;
        int centerX = this.field_22789 / 2;

        // Incoming requests section
        if (!incomingRequests.isEmpty()) {
            context.method_25303(field_22793, "§e§lPending Requests (" + incomingRequests.size() + ")", centerX - 150, y, ColorUtil.opaque(0xFFFF55));
            y += 20;

            for (FriendsDataModels.PendingRequestEntry req : incomingRequests) {
                // A row is drawn if any part of it could be visible, and the clip region trims
                // partial rows. y still advances for skipped rows so later sections keep their
                // positions.
                if (y > listTop - ITEM_HEIGHT && y < listTop + listHeight) {
                    renderPendingRequest(context, mouseX, mouseY, centerX, y, req, true);
                }
                y += ITEM_HEIGHT;
            }
            // This gap exists only when the incoming section was drawn.
            y += 10;
        }

        // Accepted friends section
        if (!acceptedFriends.isEmpty()) {
            context.method_25303(field_22793, "§a§lFriends (" + acceptedFriends.size() + ")", centerX - 150, y, ColorUtil.opaque(0x55FF55));
            y += 20;

            for (FriendsDataModels.FriendEntry friend : acceptedFriends) {
                if (y > listTop - ITEM_HEIGHT && y < listTop + listHeight) {
                    renderFriend(context, mouseX, mouseY, centerX, y, friend);
                }
                y += ITEM_HEIGHT;
            }
        }

        // Outgoing requests
        if (!outgoingRequests.isEmpty()) {
            // The 10-pixel gap comes even when no friends section was drawn; method_25402 folds it
            // into its 30-pixel step.
            y += 10;
            context.method_25303(field_22793, "§7§lPending Sent (" + outgoingRequests.size() + ")", centerX - 150, y, ColorUtil.opaque(0xAAAAAA));
            y += 20;

            for (FriendsDataModels.PendingRequestEntry req : outgoingRequests) {
                if (y > listTop - ITEM_HEIGHT && y < listTop + listHeight) {
                    renderPendingRequest(context, mouseX, mouseY, centerX, y, req, false);
                }
                y += ITEM_HEIGHT;
            }
        }

        // Empty state
        if (acceptedFriends.isEmpty() && incomingRequests.isEmpty() && outgoingRequests.isEmpty()) {
            // Drawn at fixed positions that ignore scrollOffset.
            context.method_25300(field_22793, "§7No friends yet", centerX, listTop + 50, ColorUtil.opaque(0xAAAAAA));
            context.method_25300(field_22793, "§7Add a friend using the box below!", centerX, listTop + 65, ColorUtil.opaque(0xAAAAAA));
        }
    }

    private void renderPendingRequest(class_332 context, int mouseX, int mouseY, int centerX, int y,
                                     FriendsDataModels.PendingRequestEntry req, boolean incoming) {
        // Incoming rows get a semi-transparent gold background, outgoing rows a faint grey.
        int bgColor = incoming ? 0x80FFD700 : 0x40555555;
        context.method_25294(centerX - 150, y, centerX + 150, y + ITEM_HEIGHT - 2, bgColor);

        context.method_25303(field_22793, "§f" + req.username, centerX - 140, y + 8, ColorUtil.opaque(0xFFFFFF));

        String subtext = incoming ? "§7wants to be friends" : "§8Waiting...";
        context.method_25303(field_22793, subtext, centerX - 140, y + 20, incoming ? ColorUtil.opaque(0xAAAAAA) : ColorUtil.opaque(0x555555));

        // Buttons
        if (incoming) {
            // These positions must match method_25402: Accept at +40 and Reject at +90, each 45
            // wide; Cancel at +80, 55 wide.
            renderButton(context, mouseX, mouseY, centerX + 40, y + 10, 45, "Accept", 0xFF00AA00, 0xFF00CC00);
            renderButton(context, mouseX, mouseY, centerX + 90, y + 10, 45, "Reject", 0xFFAA0000, 0xFFCC0000);
        } else {
            renderButton(context, mouseX, mouseY, centerX + 80, y + 10, 55, "Cancel", 0xFF774400, 0xFFAA5500);
        }
    }

    private void renderFriend(class_332 context, int mouseX, int mouseY, int centerX, int y, FriendsDataModels.FriendEntry friend) {
        context.method_25294(centerX - 150, y, centerX + 150, y + ITEM_HEIGHT - 2, 0x40555555);

        // Use colored dot indicator for status
        String statusIndicator = friend.onlineStatus.indicator;
        // The status's indicator string is placed before the white name.
        context.method_25303(field_22793, statusIndicator + " §f" + friend.username, centerX - 140, y + 13, ColorUtil.opaque(0xFFFFFF));

        // Chat and remove buttons
        renderButton(context, mouseX, mouseY, centerX + 20, y + 10, 55, "💬 Chat", 0xFF004477, 0xFF0066AA);
        // Chat at +20 and Remove at +80, each 55 wide, are tested at the same spots in
        // method_25402.
        renderButton(context, mouseX, mouseY, centerX + 80, y + 10, 55, "Remove", 0xFF770000, 0xFFCC0000);
    }

    private void renderServersTab(class_332 context, int mouseX, int mouseY, int listTop, int listHeight) {
        int y = listTop - scrollOffset;
        int centerX = this.field_22789 / 2;

        // With no servers, only this message is drawn, at a fixed position.
        if (activeServers.isEmpty()) {
            context.method_25300(field_22793, "§7No active servers", centerX, listTop + 50, ColorUtil.opaque(0xAAAAAA));
            return;
        }

        for (FriendsDataModels.ServerEntry server : activeServers) {
            // Same visibility test as the friend rows; the server list has no section header.
            if (y > listTop - ITEM_HEIGHT && y < listTop + listHeight) {
                renderServer(context, mouseX, mouseY, centerX, y, server);
            }
            y += ITEM_HEIGHT;
        }
    }

    private void renderServer(class_332 context, int mouseX, int mouseY, int centerX, int y, FriendsDataModels.ServerEntry server) {
        // Incompatible servers get a reddish background, a red cross instead of a green check and
        // an orange Join button, but they can still be joined.
        int bgColor = server.isCompatible ? 0x40555555 : 0x40553333;
        context.method_25294(centerX - 150, y, centerX + 150, y + ITEM_HEIGHT - 2, bgColor);

        String icon = server.isCompatible ? "§a✓" : "§c✗";
        context.method_25303(field_22793, icon + " §f" + server.serverName, centerX - 140, y + 6, ColorUtil.opaque(0xFFFFFF));
        context.method_25303(field_22793, "§7" + server.hostName + " • " + server.gameMode, centerX - 140, y + 18, ColorUtil.opaque(0xAAAAAA));

        // Show compatibility badges
        if (server.compatibility.minecraftVersion != null) {
            // The badge appears only when the host reported a Minecraft version. The loader is
            // shown upper-cased: cyan for exactly "fabric", red for any other value.
            String badge = "§e" + server.compatibility.minecraftVersion;
            if (server.compatibility.modLoader != null) {
                String loaderColor = server.compatibility.modLoader.equals("fabric") ? "§b" : "§c";
                badge += " " + loaderColor + server.compatibility.modLoader.toUpperCase();
            }
            context.method_25303(field_22793, badge, centerX - 140, y + 29, ColorUtil.opaque(0xFFFFFF));
        }

        int joinColor = server.isCompatible ? 0xFF00AA00 : 0xFF774400;
        int joinHover = server.isCompatible ? 0xFF00CC00 : 0xFFAA5500;
        // Join at +85, 50 wide, is tested at the same spot in method_25402.
        renderButton(context, mouseX, mouseY, centerX + 85, y + 10, 50, "Join", joinColor, joinHover);
    }

    /**
     * Fills an 18-pixel-high box with centred white text. It switches to hoverColor while the
     * mouse is within the same inclusive bounds that clickInButton tests.
     */
    private void renderButton(class_332 context, int mouseX, int mouseY, int x, int y, int width, String text, int color, int hoverColor) {
        boolean hover = mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + 18;
        context.method_25294(x, y, x + width, y + 18, hover ? hoverColor : color);
        context.method_25300(field_22793, "§f" + text, x + width / 2, y + 5, ColorUtil.opaque(0xFFFFFF));
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Handles left clicks on the drawn list buttons by replaying the drawing layout to find
        // the row and button under the mouse.
        double mouseX = click.comp_4798();
        double mouseY = click.comp_4799();
        int button = click.method_74245();

        // Any button other than 0 goes to the superclass unchanged.
        if (button != 0) return super.method_25402(click, doubled);

        // Must equal listTop in method_25394 (35 + 20 + 10).
        int listTop = 65;
        int listHeight = this.field_22790 - 110 - listTop;
        // Clicks above or below the list go to the superclass; the tabs, text box and bottom
        // buttons all lie in those areas.
        if (mouseY < listTop || mouseY > listTop + listHeight) {
            return super.method_25402(click, doubled);
        }

        int y = listTop - scrollOffset;
        int centerX = this.field_22789 / 2;

        if (currentTab == Tab.FRIENDS) {
            // Check incoming requests
            if (!incomingRequests.isEmpty()) {
                // Skips the 20-pixel header, matching renderFriendsTab.
                y += 20;
                for (FriendsDataModels.PendingRequestEntry req : incomingRequests) {
                    // Rows are tested whether drawn or not; the list-area check above keeps rows
                    // scrolled out of view from matching.
                    if (mouseY >= y && mouseY < y + ITEM_HEIGHT) {
                        if (clickInButton(mouseX, mouseY, centerX + 40, y + 10, 45)) {
                            acceptRequest(req.id, req.username);
                            return true;
                        }
                        if (clickInButton(mouseX, mouseY, centerX + 90, y + 10, 45)) {
                            rejectRequest(req.id);
                            return true;
                        }
                    }
                    y += ITEM_HEIGHT;
                }
                // Same 10-pixel gap as after the drawn incoming section.
                y += 10;
            }

            // Check accepted friends
            if (!acceptedFriends.isEmpty()) {
                // Header offset for the friends section, counted only when that section exists.
                y += 20;
                for (FriendsDataModels.FriendEntry friend : acceptedFriends) {
                    if (mouseY >= y && mouseY < y + ITEM_HEIGHT) {
                        if (clickInButton(mouseX, mouseY, centerX + 20, y + 10, 55)) {
                            this.field_22787.method_1507(new ChatScreen(this, friend.friendId, friend.username));
                            return true;
                        }
                        if (clickInButton(mouseX, mouseY, centerX + 80, y + 10, 55)) {
                            removeFriend(friend.id, friend.username);
                            return true;
                        }
                    }
                    y += ITEM_HEIGHT;
                }
            }

            // Check outgoing requests
            if (!outgoingRequests.isEmpty()) {
                // A 10-pixel gap plus the 20-pixel header, as in renderFriendsTab.
                y += 30;
                for (FriendsDataModels.PendingRequestEntry req : outgoingRequests) {
                    if (mouseY >= y && mouseY < y + ITEM_HEIGHT) {
                        if (clickInButton(mouseX, mouseY, centerX + 80, y + 10, 55)) {
                            cancelRequest(req.id);
                            return true;
                        }
                    }
                    y += ITEM_HEIGHT;
                }
            }
        } else {
            // Servers tab
            for (FriendsDataModels.ServerEntry server : activeServers) {
                // One row per server, with no header to skip.
                if (mouseY >= y && mouseY < y + ITEM_HEIGHT) {
                    if (clickInButton(mouseX, mouseY, centerX + 85, y + 10, 50)) {
                        joinServer(server.id, server.endpoint);
                        return true;
                    }
                }
                y += ITEM_HEIGHT;
            }
        }

        // A left click inside the list that hits no button is not passed to the superclass; it is
        // reported as unhandled.
        return false;
    }

    /**
     * Inclusive bounds, 18 pixels high, the same as renderButton's hover test.
     */
    private boolean clickInButton(double mouseX, double mouseY, int x, int y, int width) {
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + 18;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Positive verticalAmount lowers the offset, at 10 pixels per unit. For example, offset 30
        // with amount 1.0 becomes 20, and with -2.0 becomes 50. Results below 0 clamp to 0, and
        // the event is always reported as handled.
        scrollOffset = Math.max(0, scrollOffset - (int)(verticalAmount * 10));
        return true;
    }

    @Override
    public void method_25419() {
        // Unsubscribes before leaving so the message manager no longer holds this screen's
        // listener. The Back button leaves through this method too.
        MessageManager.getInstance().unsubscribeFromUnreadCount(unreadCountListener);
        // Returns to the screen that opened this one.
        this.field_22787.method_1507(this.parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
