/*
 * Shows a scrollable list of publicly hosted servers fetched through SupabaseClient, narrowed by a
 * compatible-only checkbox and a region button, and connects to a chosen one through
 * ClientTunnelManager. method_25426 builds the controls and calls loadPublicServers, which fetches
 * on a worker thread and hands the JSON back through field_22787.execute. The parsed objects stay
 * in cachedServers, so a filter change only reruns applyFiltersAndRender, which rebuilds the
 * ServerRow snapshots and counters. method_25394 draws those rows, and the mouse handlers scroll
 * and hit-test them with the same geometry. A static flag keeps the missing-modpack warning from
 * opening again once any instance has set it.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_4280;
import net.minecraft.class_4286;
import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;
import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.tunnel.ClientTunnelManager;
import org.braretec.tunnelyrefab.ui.ColorUtil;
import org.braretec.tunnelyrefab.util.CompatibilityDetector;
import org.braretec.tunnelyrefab.util.SafeDisconnect;

/**
 * Screen displaying all active public hosted servers with compatibility and region filters.
 */
public class PublicLobbiesScreen extends class_437 {
    /**
     * Screen opened again by the Back button and by method_25419, and handed to the warning popup
     * together with the follow-up instance.
     */
    private final class_437 parent;
    private ServerListWidget serverList;
    /**
     * Carries § formatting codes for the text itself, while statusColor is passed separately
     * through ColorUtil.opaque; every path that changes one also changes the other.
     */
    private String statusMessage = "§eLoading public servers...";
    private int statusColor = 0xFFFF00;

    /**
     * Read through method_20372 in applyFiltersAndRender; while it is still null, before
     * method_25426 has built it, the filter counts as unchecked.
     */
    private class_4286 compatibleOnlyCheckbox;
    /**
     * Detected once per instance in the constructor; its modpackId decides whether the warning
     * opens, and its isCompatibleWith judges every listed server.
     */
    private CompatibilityDetector.CompatibilityInfo clientCompatibility;

    // Region filter state and UI
    private String regionFilter = "ALL"; // ALL or a specific region
    private class_4185 regionButton;
    private class_4185 refreshButton;
    private class_4185 backButton;
    /**
     * Rebuilt on every filter pass from all cached servers, including ones the current filters
     * hide, so the region button can still cycle to them; the "Unknown" fallback is never added.
     */
    private Set<String> availableRegions = new HashSet<>();
    /**
     * Set when a fetch starts and cleared only inside the closures posted through
     * field_22787.execute, so it guards against overlapping fetches and tells the filter handlers
     * whether the cache can be trusted.
     */
    private volatile boolean isLoading = false;
    /**
     * Raw JSON objects from the latest successful fetch; cleared at the start of every load, so
     * after a failed load it stays empty and filter clicks fall back to refetching.
     */
    private List<JsonObject> cachedServers = new ArrayList<>();
    private int totalServersCount = 0; // Total from server
    private int compatibleServersCount = 0; // Compatible ones
    private int totalPlayersOnline = 0; // Players across all listed servers
    // Custom lightweight list rendering (scrollable, flicker-free)
    private final List<ServerRow> rows = new ArrayList<>();
    /**
     * Pixels the rows are shifted upward; the wheel, the drag handler and every filter pass clamp
     * it to the range 0 to maxScroll.
     */
    private int scrollOffset = 0;
    /**
     * Row pitch shared by drawing, click hit-testing and all scroll math; ServerEntry.ROW_HEIGHT
     * uses the same 62.
     */
    private final int ITEM_HEIGHT = 62;
    /**
     * Set when a left press lands on the scrollbar track, cleared by the next release; while it is
     * set, drag events move the list instead of going to super.
     */
    private boolean draggingScrollbar = false;
    private int dragThumbOffsetY = 0; // distance from top of thumb when drag started
    
    // Track if warning has been shown this session
    private static boolean warningShownThisSession = false;

    /**
     * Leaves the warning check to method_25426 by passing skipWarning as false.
     */
    public PublicLobbiesScreen(class_437 parent) {
        this(parent, false);
    }
    
    /**
     * With skipWarning true the static flag is set before method_25426 runs, so this instance goes
     * straight to building its controls; that is how the instance handed to WarningPopupScreen is
     * created.
     */
    public PublicLobbiesScreen(class_437 parent, boolean skipWarning) {
        super(class_2561.method_43470("Public Lobbies"));
        this.parent = parent;
        this.clientCompatibility = CompatibilityDetector.detect();
        if (skipWarning) {
            warningShownThisSession = true;
        }
        System.out.println("[Tunnely] Client compatibility: " + clientCompatibility.toString());
    }
    
    /**
     * Steps through ALL followed by the known regions in sorted order and wraps around; with
     * regions {us, eu} the order is ALL, eu, us, and from us the index (2 + 1) % 3 = 0 returns to
     * ALL.
     */
    private void cycleRegionFilter() {
        // Build list: ALL + all discovered regions (sorted)
        List<String> regions = new ArrayList<>();
        regions.add("ALL");
        List<String> sortedRegions = new ArrayList<>(availableRegions);
        Collections.sort(sortedRegions);
        regions.addAll(sortedRegions);
        // indexOf is an exact, case-sensitive match; a filter value no longer among the regions
        // after a reload gives -1 and resets the filter to ALL rather than advancing.
        int currentIndex = regions.indexOf(regionFilter);
        if (currentIndex == -1) {
            regionFilter = "ALL";
        } else {
            int nextIndex = (currentIndex + 1) % regions.size();
            regionFilter = regions.get(nextIndex);
        }
    }
    
    /**
     * While no regions are known the label reads ALL even if regionFilter still holds an older
     * value from before a reload.
     */
    private String regionButtonLabel() {
        // Show ALL when no data; otherwise show current filter value
        if (availableRegions.isEmpty()) return "Region: ALL";
        return "Region: " + regionFilter;
    }

    /**
     * Either opens the warning and returns before any widget exists, or lays out the four bottom
     * controls and starts the first fetch.
     */
    @Override
    protected void method_25426() {
        super.method_25426();

        // Show warning popup if no modpack detected and not shown this session
        if (!warningShownThisSession && (clientCompatibility.modpackId == null || clientCompatibility.modpackId.isEmpty())) {
            System.out.println("[Tunnely] No modpack detected - showing compatibility warning popup");
            // Set before the popup opens so the follow-up instance, and any instance built later,
            // skips this branch.
            warningShownThisSession = true;

            // Create screen instance and open warning popup
            PublicLobbiesScreen screenAfterWarning = new PublicLobbiesScreen(this.parent, true); // skipWarning=true
            // The replacement instance is built with skipWarning true, so whichever screen the
            // popup opens next does not open the warning again; this instance returns without
            // building controls or loading.
            this.field_22787.method_1507(new WarningPopupScreen(
                screenAfterWarning,
                this.parent,
                "Warning: No Modpack Detected",
                "§7You don't have a modpack file detected.\n\n" +
                "§7This means you're §chighly likely to be incompatible§7\n" +
                "§7with most public servers.\n\n" +
                "§7Most public servers use modpacks from:\n" +
                "§8• §7CurseForge\n" +
                "§8• §7Modrinth\n" +
                "§8• §7Custom modpacks\n\n" +
                "§7You can still browse, but check compatibility carefully!",
                0xFFAA00,
                null
            ));
            return;
        }

        // Calculate centered positions for buttons
        int buttonWidth = 100;
        int buttonSpacing = 8;
        // The extra 140 is the checkbox slot; with width 854 the span is 300 + 16 + 140 = 456 and
        // startX is (854 - 456) / 2 = 199.
        int totalButtonsWidth = (buttonWidth * 3) + (buttonSpacing * 2) + 140; // 3 buttons + 2 gaps + checkbox
        int startX = (this.field_22789 - totalButtonsWidth) / 2;
        // Puts the controls 40 pixels above the bottom edge, inside the translucent bar that
        // method_25394 draws from height minus 55.
        int buttonY = this.field_22790 - 40;

        // Add compatible-only checkbox
    this.compatibleOnlyCheckbox = class_4286.method_54787(
        class_2561.method_43470("Compatible Only"),
        this.field_22793
    )
    .method_54789(startX, buttonY)
    .method_54794(false)
        .method_54791((cb, selected) -> {
            // serverList is never assigned, so this guard keeps the checkbox
            // handler from dereferencing null.
            if (serverList != null) {
                // Clear selection to avoid stale selection highlight; visual refresh occurs on redraw
                serverList.method_25313(null);
            }
            // No refetch; just rebuild with new filter if we have cache
            if (!isLoading && !cachedServers.isEmpty()) {
                // With cached data the checkbox only re-filters; with an empty cache, or while a
                // load runs, it goes to loadPublicServers, which returns at once if isLoading is
                // set.
                applyFiltersAndRender();
            } else {
                // If nothing cached yet, trigger a load
                loadPublicServers();
            }
        })
        .method_54788();
        this.method_37063(this.compatibleOnlyCheckbox);

        // Add region filter button (ALL or specific region)
    this.regionButton = class_4185.method_46430(
        class_2561.method_43470(regionButtonLabel()),
        button -> {
            // The label is set right after cycling so it shows the new filter before the list is
            // rebuilt.
            cycleRegionFilter();
            button.method_25355(class_2561.method_43470(regionButtonLabel()));
            // Same rule as the checkbox: re-filter the cache if it is usable, otherwise fetch.
            if (!isLoading && !cachedServers.isEmpty()) {
                applyFiltersAndRender();
            } else {
                loadPublicServers();
            }
        }
    ).method_46434(startX + 140 + buttonSpacing, buttonY, buttonWidth, 20)
    .method_46431();
        this.method_37063(this.regionButton);

        // With startX 199 this button sits at x 455, after the checkbox slot (199 to 339), a gap,
        // and the region button at 347.
        this.refreshButton = class_4185.method_46430(
            class_2561.method_43470("⟳ Refresh"),
            button -> loadPublicServers()
        ).method_46434(startX + 140 + buttonSpacing + buttonWidth + buttonSpacing, buttonY, buttonWidth, 20)
        .method_46431();
        this.method_37063(this.refreshButton);

        // Goes to the parent without touching the tunnel or any cached state.
        this.backButton = class_4185.method_46430(
            class_2561.method_43470("Back"),
            button -> this.field_22787.method_1507(this.parent)
        ).method_46434(startX + 140 + buttonSpacing + (buttonWidth + buttonSpacing) * 2, buttonY, buttonWidth, 20)
        .method_46431();
        this.method_37063(this.backButton);
        
        // Load servers
        loadPublicServers();
    }

    /**
     * Starts a fetch unless one is already running; the four controls get field_22763 false at the
     * start and true again on every completion path, and each path also clears isLoading.
     */
    private void loadPublicServers() {
        // Prevent concurrent loads
        if (isLoading) {
            System.out.println("[Tunnely UI] Load already in progress; skipping new request");
            return;
        }
        // Set on the calling thread before the worker starts, so a second click before the worker
        // runs is already rejected.
        isLoading = true;
        System.out.println("[Tunnely UI] ===== LOADING PUBLIC SERVERS =====");
        statusMessage = "§eLoading public servers...";
    statusColor = 0xFFFF00;

        // Disable interactive controls while loading (clear list for fullscreen status rendering)
        rows.clear();
        availableRegions.clear();
        cachedServers.clear();
        totalServersCount = 0;
        compatibleServersCount = 0;
        totalPlayersOnline = 0;

        // The null checks let this run even when a control has not been assigned.
        if (this.compatibleOnlyCheckbox != null) this.compatibleOnlyCheckbox.field_22763 = false;
        if (this.regionButton != null) this.regionButton.field_22763 = false;
        if (this.refreshButton != null) this.refreshButton.field_22763 = false;
        if (this.backButton != null) this.backButton.field_22763 = false;

        // Load in background thread
        new Thread(() -> {
            try {
                // A new client is built for every load; construction and the fetch both run on the
                // worker thread, so any exception they throw lands in the outer catch below.
                SupabaseClient client = new SupabaseClient();
                SupabaseClient.ServerListResult result = client.getPublicServers();

                // Update UI on main thread
                this.field_22787.execute(() -> {
                    // From here on the code runs in the closure posted through
                    // field_22787.execute, which is where the UI fields are changed.
                    if (result.success) {
                        try {
                            // Parse JSON response
                            System.out.println("[Tunnely UI] Parsing public server data...");
                            // Throws if the payload is not a JSON array; the catch below turns
                            // that into the parse-failure status and re-enables the controls.
                            JsonArray servers = JsonParser.parseString(result.data).getAsJsonArray();
                            System.out.println("[Tunnely UI] Found " + servers.size() + " public server(s)");

                            // Store raw servers for later manual rebuilds (e.g., region filter)
                            cachedServers.clear();
                            // getAsJsonObject throws for any element that is not an object, which
                            // also ends in the parse-failure branch with cachedServers partly
                            // filled.
                            for (JsonElement element : servers) {
                                cachedServers.add(element.getAsJsonObject());
                            }

                            // Now render based on current filter flags
                            applyFiltersAndRender();

                            // Update region button label to reflect discovered or current filter
                            if (this.regionButton != null) {
                                // applyFiltersAndRender already sets this label; setting it again
                                // here keeps the label current even though that call returns early
                                // on error.
                                this.regionButton.method_25355(class_2561.method_43470(regionButtonLabel()));
                            }

                            // Re-enable controls
                            if (this.compatibleOnlyCheckbox != null) this.compatibleOnlyCheckbox.field_22763 = true;
                            if (this.regionButton != null) this.regionButton.field_22763 = true;
                            if (this.refreshButton != null) this.refreshButton.field_22763 = true;
                            if (this.backButton != null) this.backButton.field_22763 = true;
                            // Cleared only after the controls are back on, so a filter click in
                            // between still sees the load as running and does not read a
                            // half-built cache.
                            isLoading = false;

                        } catch (Exception e) {
                            statusMessage = "§cFailed to parse server list";
                            statusColor = 0xFF0000;
                            System.err.println("[Tunnely UI] ✗ Exception parsing public servers: " + e.getMessage());
                            e.printStackTrace();
                            if (this.compatibleOnlyCheckbox != null) this.compatibleOnlyCheckbox.field_22763 = true;
                            if (this.regionButton != null) this.regionButton.field_22763 = true;
                            if (this.refreshButton != null) this.refreshButton.field_22763 = true;
                            if (this.backButton != null) this.backButton.field_22763 = true;
                            isLoading = false;
                        }
                    } else {
                        // The error text from the result is shown as-is after the red code.
                        statusMessage = "§c" + result.error;
                        statusColor = 0xFF0000;
                        System.err.println("[Tunnely UI] ✗ Failed to load public servers: " + result.error);
                        if (this.compatibleOnlyCheckbox != null) this.compatibleOnlyCheckbox.field_22763 = true;
                        if (this.regionButton != null) this.regionButton.field_22763 = true;
                        if (this.refreshButton != null) this.refreshButton.field_22763 = true;
                        if (this.backButton != null) this.backButton.field_22763 = true;
                        isLoading = false;
                    }
                });

            } catch (Exception e) {
                // Reached only for exceptions on the worker thread; the message is logged there
                // and the status change is posted to field_22787.execute like the normal result.
                System.err.println("[Tunnely UI] ✗ Exception loading public servers: " + e.getMessage());
                e.printStackTrace();

                this.field_22787.execute(() -> {
                    statusMessage = "§cError: " + e.getMessage();
                    statusColor = 0xFF0000;
                    if (this.compatibleOnlyCheckbox != null) this.compatibleOnlyCheckbox.field_22763 = true;
                    if (this.regionButton != null) this.regionButton.field_22763 = true;
                    if (this.refreshButton != null) this.refreshButton.field_22763 = true;
                    if (this.backButton != null) this.backButton.field_22763 = true;
                    isLoading = false;
                });
            }
        }, "Tunnely-LoadPublic").start();
    }

    /**
     * Apply compatibility and region filters to cached server list and (re)build rows.
     */
    private void applyFiltersAndRender() {
        // Any exception in the pass, such as a server without "id", drops to the catch, which
        // empties rows and shows the parse-failure status.
        try {
            // Clear existing rows and recollect regions
            rows.clear();
            availableRegions.clear();
            // Read fresh on every pass, so toggling the checkbox needs only this call and no
            // refetch.
            boolean filterCompatible = this.compatibleOnlyCheckbox != null && this.compatibleOnlyCheckbox.method_20372();
            String region = regionFilter; // current selection

            // displayedCount counts rows that pass both filters; totalServersCount and
            // compatibleServersCount count every cached server and feed the stats line.
            int displayedCount = 0;
            totalServersCount = 0;
            compatibleServersCount = 0;
            totalPlayersOnline = 0;
            // An empty cache shows a neutral message; scrollOffset is still clamped below, which
            // puts it back to 0.
            if (cachedServers.isEmpty()) {
                statusMessage = "§7No public servers available";
                statusColor = 0xAAAAAA;
            } else {
                // Populate rows after applying filters and collecting regions
                for (JsonObject server : cachedServers) {
                    // Extract server data
                    String serverId = server.get("id").getAsString();
                    // Each optional field follows the same rule: a missing key or a JSON null
                    // gives the fallback, here "Unnamed Server"; a present value of the wrong type
                    // makes getAsString throw.
                    String serverName = server.has("server_name") && !server.get("server_name").isJsonNull()
                        ? server.get("server_name").getAsString()
                        : "Unnamed Server";

                    // "N/A" marks a server without an endpoint; joinServer checks for it and shows
                    // a NOT_FOUND info screen instead of connecting.
                    String endpoint = server.has("public_endpoint") && !server.get("public_endpoint").isJsonNull()
                        ? server.get("public_endpoint").getAsString()
                        : "N/A";

                    String gameMode = server.has("game_mode") && !server.get("game_mode").isJsonNull()
                        ? server.get("game_mode").getAsString()
                        : "survival";

                    // Rows never get a null region from here; missing regions become "Unknown",
                    // which only the ALL filter shows because the region button never offers it.
                    String relayRegion = server.has("relay_region") && !server.get("relay_region").isJsonNull()
                        ? server.get("relay_region").getAsString()
                        : "Unknown";

                    // Track regions present in the dataset (even if filtered out later)
                    if (relayRegion != null && !relayRegion.equals("Unknown")) {
                        // Collected before any filter runs, so a server hidden by the
                        // compatible-only box still adds its region to the choices.
                        availableRegions.add(relayRegion);
                    }

                    // Parse compatibility data
                    String minecraftVersion = server.has("minecraft_version") && !server.get("minecraft_version").isJsonNull()
                        ? server.get("minecraft_version").getAsString()
                        : null;

                    // Missing compatibility fields stay null; in the rows a null modLoader draws
                    // the VANILLA badge and a null version or modpack draws nothing.
                    String modLoader = server.has("mod_loader") && !server.get("mod_loader").isJsonNull()
                        ? server.get("mod_loader").getAsString()
                        : null;

                    String modpackId = server.has("modpack_id") && !server.get("modpack_id").isJsonNull()
                        ? server.get("modpack_id").getAsString()
                        : null;

                    String modpackVersion = server.has("modpack_version") && !server.get("modpack_version").isJsonNull()
                        ? server.get("modpack_version").getAsString()
                        : null;

                    // Parse player data
                    int currentPlayers = server.has("current_players") && !server.get("current_players").isJsonNull()
                        ? server.get("current_players").getAsInt()
                        : 0;
                    // A missing capacity counts as 20, so the row reads for example 0/20.
                    int maxPlayers = server.has("max_players") && !server.get("max_players").isJsonNull()
                        ? server.get("max_players").getAsInt()
                        : 20;

                    // Add to total player count
                    totalPlayersOnline += currentPlayers;

                    // Build server compatibility
                    CompatibilityDetector.CompatibilityInfo serverCompat =
                        new CompatibilityDetector.CompatibilityInfo(minecraftVersion, modLoader, modpackId, modpackVersion);

                    // Check compatibility
                    boolean isCompatible = clientCompatibility.isCompatibleWith(serverCompat);

                    // Tally totals regardless of filters
                    totalServersCount++;
                    // Tallied before the filters below, so "Compatible: 4/10" describes the whole
                    // fetch, not what is shown.
                    if (isCompatible) compatibleServersCount++;

                    // Filters (after counting totals)
                    if (filterCompatible && !isCompatible) continue;
                    // Region matching ignores case, so a filter "eu" matches a server reporting
                    // "EU"; ALL also ignores case.
                    if (!"ALL".equalsIgnoreCase(region) && (relayRegion == null || !relayRegion.equalsIgnoreCase(region))) {
                        continue;
                    }

                    // Only rows that survive both filters are counted here and turned into
                    // ServerRow entries.
                    displayedCount++;

                    // Lookup order: host.minecraft_name, else the top-level host_name, else
                    // "Unknown"; a host object without minecraft_name leaves "Unknown" and does
                    // not fall back to host_name.
                    String hostName = "Unknown";
                    if (server.has("host") && !server.get("host").isJsonNull()) {
                        // This throws if "host" is present but not a JSON object. The catch below
                        // logs it, drops the half-built rows and shows the failure.
                        JsonObject hostProfile = server.getAsJsonObject("host");
                        if (hostProfile.has("minecraft_name") && !hostProfile.get("minecraft_name").isJsonNull()) {
                            hostName = hostProfile.get("minecraft_name").getAsString();
                        }
                    } else if (server.has("host_name") && !server.get("host_name").isJsonNull()) {
                        hostName = server.get("host_name").getAsString();
                    }

                    // Each row is a fixed snapshot of this fetch; player counts in it change only
                    // after the next load.
                    rows.add(new ServerRow(serverId, serverName, hostName, endpoint, gameMode, relayRegion, serverCompat, isCompatible, currentPlayers, maxPlayers));
                }

                // The compatible-only message wins whenever nothing is shown and that box is
                // checked, even if the region filter also hid rows.
                if (displayedCount == 0 && filterCompatible) {
                    statusMessage = "§7No compatible servers found";
                    statusColor = 0xAAAAAA;
                } else if (displayedCount == 0) {
                    statusMessage = "§7No servers match filters";
                    statusColor = 0xAAAAAA;
                } else {
                    // For example 3 rows kept out of 10 cached gives "Showing 3 of 10 server(s)".
                    statusMessage = "§aShowing " + displayedCount + " of " + totalServersCount + " server(s)";
                    statusColor = 0x00FF00;
                }
            }

            // Fewer rows may remain, so the offset is clamped to the new content height.
            scrollOffset = Math.max(0, Math.min(scrollOffset, rows.size() * ITEM_HEIGHT - (this.field_22790 - 60 - 70)));

            // Update region button text
            if (this.regionButton != null) {
                // Kept in step with the regions just collected, which may have emptied and turned
                // the label back to ALL.
                this.regionButton.method_25355(class_2561.method_43470(regionButtonLabel()));
            }
        } catch (Exception e) {
            // Only rows and totalServersCount are reset here; the regions gathered before the
            // failure stay for the region button.
            System.err.println("[Tunnely UI] Error while applying filters: " + e.getMessage());
            rows.clear();
            totalServersCount = 0;
            statusMessage = "§cFailed to parse server list";
            statusColor = 0xFF0000;
        }
    }

    /**
     * Draws the header band, the clipped row viewport, the scrollbar, the widgets, then the title,
     * status and stats on top, and finally the bottom bar.
     */
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Background
        graphics.method_25294(0, 0, this.field_22789, 68, 0x99000000);

        // Custom viewport sizing (must match mouse interaction)
        int contentTop = 70;
        // contentTop 70 and contentBottom height minus 60 are repeated in the wheel, click and
        // drag handlers; a change here must be made there too or clicks stop matching what is
        // drawn.
        int contentBottom = this.field_22790 - 60;
        int viewHeight = contentBottom - contentTop;
        // Rows are at most 600 wide and centered: at width 854 rowWidth is 600 and rowLeft 127; at
        // width 400 rowWidth is 360 and rowLeft 20.
        int rowWidth = Math.min(600, this.field_22789 - 40);
        int rowLeft = (this.field_22789 - rowWidth) / 2;

        // Scissor area for list viewport
        graphics.method_44379(0, contentTop, this.field_22789, contentBottom);

        // Render visible rows
        int y = contentTop - scrollOffset;
        // y starts at contentTop minus scrollOffset, so with scrollOffset 124 the first two rows
        // start above the viewport.
        for (ServerRow r : rows) {
            // Rows lying wholly outside the viewport are skipped but still advance y; with
            // contentTop 70 a row at y 8 (fully above, since 8 <= 70 - 62) is skipped, while one
            // at y 9 is drawn and clipped.
            if (y <= contentTop - ITEM_HEIGHT || y >= contentBottom) { y += ITEM_HEIGHT; continue; }

            // Row background
            graphics.method_25294(rowLeft + 2, y + 2, rowLeft + rowWidth - 2, y + ITEM_HEIGHT - 2, 0x22000000);

            // Compatibility indicator
            String compatIcon = r.isCompatible ? "§a✓" : "§c✗";
            // The § codes color the check or cross themselves, so the white color argument is
            // overridden by them.
            graphics.method_25303(this.field_22793, compatIcon, rowLeft + 8, y + 8, ColorUtil.opaque(0xFFFFFF));

            // Server name
            String displayName = r.serverName.length() > 30 ? r.serverName.substring(0, 27) + "..." : r.serverName;
            // Names over 30 characters are cut to 27 plus "...", so a 31-character name is shown
            // as 30 characters.
            graphics.method_25303(this.field_22793, "§f§l" + displayName, rowLeft + 28, y + 8, ColorUtil.opaque(0xFFFFFF));

            // Host and player count info on same line
            String hostInfo = "§7Host: §f" + (r.hostName.length() > 15 ? r.hostName.substring(0, 12) + "..." : r.hostName);
            // Host names over 15 characters become 12 plus "...", which keeps the player count
            // that follows at a bounded offset.
            graphics.method_25303(this.field_22793, hostInfo, rowLeft + 28, y + 20, ColorUtil.opaque(0xAAAAAA));

            // Player count with color based on how full (next to host name)
            String playerText = "§7Players: ";
            // A maxPlayers of 0 gives ratio 0 instead of dividing by zero, so such a row is drawn
            // green.
            float playerRatio = r.maxPlayers > 0 ? (float) r.currentPlayers / r.maxPlayers : 0;
            // 18/20 = 0.9 turns red, 14/20 = 0.7 turns yellow, and anything below 0.7 stays green.
            String playerColor = playerRatio >= 0.9f ? "§c" : (playerRatio >= 0.7f ? "§e" : "§a");
            playerText += playerColor + r.currentPlayers + "§7/§f" + r.maxPlayers;

            // Calculate position after host name
            int hostWidth = this.field_22793.method_1727(hostInfo);
            // Placed 15 pixels after the measured host text, so it moves with the host name's
            // width.
            graphics.method_25303(this.field_22793, playerText, rowLeft + 28 + hostWidth + 15, y + 20, ColorUtil.opaque(0xAAAAAA));

            // Compatibility info + details with smart wrapping
            int badgeX = rowLeft + 28;
            int badgeY = y + 32;
            // Badges stay left of the join button with room to spare: with rowLeft 127 and
            // rowWidth 600 the limit is 127 + 600 - 90 = 637.
            int maxBadgeX = rowLeft + rowWidth - 70 - 20; // Leave space for join button + padding
            int lineStartX = rowLeft + 28; // Reset x for new lines

            // Each badge wraps the same way: if it would pass maxBadgeX it moves down 10 pixels
            // and back to lineStartX, and every badge is followed by an 8-pixel gap.
            if (r.compatibility.minecraftVersion != null) {
                String versionText = "§e" + r.compatibility.minecraftVersion;
                int textWidth = this.field_22793.method_1727(versionText);
                if (badgeX + textWidth > maxBadgeX) {
                    badgeY += 10;
                    badgeX = lineStartX;
                }
                graphics.method_25303(this.field_22793, versionText, badgeX, badgeY, ColorUtil.opaque(0xFFFFFF));
                badgeX += textWidth + 8;
            }

            if (r.compatibility.modLoader != null) {
                // Loader colors use exact, case-sensitive matches; "Fabric" with a capital letter
                // falls to the magenta default.
                String loaderColor = r.compatibility.modLoader.equals("fabric") ? "§b" :
                                   (r.compatibility.modLoader.equals("forge") ? "§c" : "§d");
                String loaderText = loaderColor + r.compatibility.modLoader.toUpperCase();
                int textWidth = this.field_22793.method_1727(loaderText);
                if (badgeX + textWidth > maxBadgeX) {
                    badgeY += 10;
                    badgeX = lineStartX;
                }
                graphics.method_25303(this.field_22793, loaderText, badgeX, badgeY, ColorUtil.opaque(0xFFFFFF));
                badgeX += textWidth + 8;
            } else {
                // A null modLoader is shown as VANILLA, so every row has a loader badge.
                String vanillaText = "§7VANILLA";
                int textWidth = this.field_22793.method_1727(vanillaText);
                if (badgeX + textWidth > maxBadgeX) {
                    badgeY += 10;
                    badgeX = lineStartX;
                }
                graphics.method_25303(this.field_22793, vanillaText, badgeX, badgeY, ColorUtil.opaque(0xFFFFFF));
                badgeX += textWidth + 8;
            }

            // Rows built by applyFiltersAndRender always carry a region, so this badge is always
            // drawn, as UNKNOWN when the server sent none.
            if (r.relayRegion != null) {
                String regionText = "§6" + r.relayRegion.toUpperCase();
                int textWidth = this.field_22793.method_1727(regionText);
                if (badgeX + textWidth > maxBadgeX) {
                    badgeY += 10;
                    badgeX = lineStartX;
                }
                graphics.method_25303(this.field_22793, regionText, badgeX, badgeY, ColorUtil.opaque(0xFFFFFF));
                badgeX += textWidth + 8;
            }

            // The default "survival" only covers a missing or null field, so an empty game_mode
            // string draws an empty badge.
            String gameModeText = "§9" + (r.gameMode.isEmpty() ? "" : r.gameMode.substring(0, 1).toUpperCase() + r.gameMode.substring(1));
            // The game-mode badge uses the same wrap rule but is the last one, so badgeX is not
            // advanced after it.
            int gameModeWidth = this.field_22793.method_1727(gameModeText);
            if (badgeX + gameModeWidth > maxBadgeX) {
                badgeY += 10;
                badgeX = lineStartX;
            }
            graphics.method_25303(this.field_22793, gameModeText, badgeX, badgeY, ColorUtil.opaque(0xFFFFFF));

            // Modpack info on separate line below
            if (r.compatibility.modpackId != null) {
                // Modpack ids over 20 characters become 17 plus "...", and the version is added
                // only when present; this text has its own line at y plus 44 and does not wrap.
                String modpackText = "§d📦 " + (r.compatibility.modpackId.length() > 20 ? r.compatibility.modpackId.substring(0, 17) + "..." : r.compatibility.modpackId);
                if (r.compatibility.modpackVersion != null) {
                    modpackText += " §7v" + r.compatibility.modpackVersion;
                }
                graphics.method_25303(this.field_22793, modpackText, rowLeft + 28, y + 44, ColorUtil.opaque(0xFFFFFF));
            }

            // Join button (manually rendered)
            int joinX = rowLeft + rowWidth - 65;
            // A 20-pixel button inside a 62-pixel row at y plus 21 leaves 21 pixels above and
            // below it.
            int joinY = y + 31 - 10;
            int joinW = 60;
            int joinH = 20;
            int border = 0xFF404040;
            int fill = 0xFF808080;
            int textColor = 0xFFFFFFFF;
            // The fill covers the button rectangle, and the four 1-pixel strips are drawn just
            // outside it as the border.
            graphics.method_25294(joinX, joinY, joinX + joinW, joinY + joinH, fill);
            graphics.method_25294(joinX - 1, joinY - 1, joinX + joinW + 1, joinY, border);
            graphics.method_25294(joinX - 1, joinY + joinH, joinX + joinW + 1, joinY + joinH + 1, border);
            graphics.method_25294(joinX - 1, joinY, joinX, joinY + joinH, border);
            graphics.method_25294(joinX + joinW, joinY, joinX + joinW + 1, joinY + joinH, border);
            // The label is centered on joinX + 30, 6 pixels below the button's top edge.
            graphics.method_25300(this.field_22793, "Join", joinX + joinW / 2, joinY + 6, textColor);

            // y advances for every row, drawn or not, so later rows keep their place in the
            // scrolled list.
            y += ITEM_HEIGHT;
        }

        // Pairs with the scissor call before the row loop, so the scrollbar, title, status and
        // stats below are not clipped to the viewport.
        graphics.method_44380();

        // Scrollbar
        int totalHeight = rows.size() * ITEM_HEIGHT;
        // With height 480 the view is 350 pixels tall; 10 rows give 620 pixels of content and a
        // maxScroll of 270, while 5 rows (310) give 0 and no scrollbar.
        int maxScroll = Math.max(0, totalHeight - viewHeight);
        if (maxScroll > 0) {
            int trackX = rowLeft + rowWidth + 8;
            int trackTop = contentTop;
            int trackBottom = contentBottom;
            int trackHeight = trackBottom - trackTop;

            // The thumb shrinks with the viewport's share of the content but never below 20
            // pixels: 350 * 350 / 620 gives 197 in the 10-row example.
            int thumbHeight = Math.max(20, (trackHeight * trackHeight) / totalHeight);
            int thumbMaxTravel = trackHeight - thumbHeight;
            // The thumb's share of its travel matches scrollOffset's share of maxScroll: offset
            // 135 of 270 with travel 153 puts the thumb at 70 + 76 = 146.
            int thumbY = trackTop + (scrollOffset * thumbMaxTravel) / maxScroll;

            // Track and thumb
            graphics.method_25294(trackX, trackTop, trackX + 6, trackBottom, 0x40000000);
            graphics.method_25294(trackX, thumbY, trackX + 6, thumbY + thumbHeight, 0x80FFFFFF);
        }

        // Widgets are drawn after the rows, so the bottom controls sit above any row content that
        // reaches them.
        super.method_25394(graphics, mouseX, mouseY, partialTick);

        // Title
        graphics.method_25300(this.field_22793, "§6§lPublic Lobbies", this.field_22789 / 2, 12, ColorUtil.opaque(0xFFFFFF));

        // Status message
        graphics.method_25300(this.field_22793, statusMessage, this.field_22789 / 2, 28, ColorUtil.opaque(statusColor));

        // Total player count display (right under status message)
        if (!isLoading && totalServersCount > 0) {
            // Hidden while loading and when nothing was fetched; both numbers cover every cached
            // server, not only the rows shown.
            String statsLeft = "§7Players Online: §f" + totalPlayersOnline;
            String statsRight = "§7Compatible: §a" + compatibleServersCount + "§7/§f" + totalServersCount;

            // Left aligned
            graphics.method_25303(this.field_22793, statsLeft, 10, 48, ColorUtil.opaque(0xAAAAAA));

            // Right aligned
            int rightWidth = this.field_22793.method_1727(statsRight);
            graphics.method_25303(this.field_22793, statsRight, this.field_22789 - rightWidth - 10, 48, ColorUtil.opaque(0xAAAAAA));
        }

        // Bottom bar
        graphics.method_25294(0, this.field_22790 - 55, this.field_22789, this.field_22790, 0x99000000);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Custom scrolling logic
        int contentTop = 70;
        int contentBottom = this.field_22790 - 60;
        int viewHeight = contentBottom - contentTop;
        int totalHeight = rows.size() * ITEM_HEIGHT;
        int maxScroll = Math.max(0, totalHeight - viewHeight);
        // Each wheel step moves 10 pixels: scrollY 1.0 lowers the offset by 10 and -1.0 raises it,
        // and the cast to int turns fractions below 1 into 0.
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (int)(scrollY * 10)));
        return true;
    }

    @Override
    public boolean method_25402(class_11909 event, boolean isDouble) {
        // Only button 0 is handled here; any other button goes straight to super.
        if (event.method_74245() != 0) return super.method_25402(event, isDouble);
        int mx = (int)event.comp_4798();
        int my = (int)event.comp_4799();
        int contentTop = 70;
        int contentBottom = this.field_22790 - 60;
        // Presses above 70 or below height minus 60 reach the widgets through super without
        // touching the rows.
        if (my < contentTop || my > contentBottom) return super.method_25402(event, isDouble);

        int rowWidth = Math.min(600, this.field_22789 - 40);
        int rowLeft = (this.field_22789 - rowWidth) / 2;
        int trackX = rowLeft + rowWidth + 8;
        int trackTop = contentTop;
        int trackBottom = contentBottom;
        int trackHeight = trackBottom - trackTop;
        int totalHeight = rows.size() * ITEM_HEIGHT;
        int viewHeight = trackHeight;
        int maxScroll = Math.max(0, totalHeight - viewHeight);
        // The hit area is the whole 6-pixel track, not just the thumb, and only when the content
        // is taller than the view.
        if (maxScroll > 0 && mx >= trackX && mx <= trackX + 6 && my >= trackTop && my <= trackBottom) {
            // Start drag
            int thumbHeight = Math.max(20, (trackHeight * trackHeight) / totalHeight);
            int thumbMaxTravel = trackHeight - thumbHeight;
            int thumbY = trackTop + (scrollOffset * thumbMaxTravel) / maxScroll;
            draggingScrollbar = true;
            // Stores where on the thumb the press landed; a press on the track below the thumb
            // gives an offset larger than the thumb, which the drag clamp then absorbs.
            dragThumbOffsetY = my - thumbY;
            return true;
        }

        // Join button clicks: find the row under the cursor
        int y = contentTop - scrollOffset;
        // Rows are walked with the same y as in method_25394 to find the one under the cursor;
        // rows hidden above the viewport still count.
        for (ServerRow r : rows) {
            if (my < y || my >= y + ITEM_HEIGHT) { y += ITEM_HEIGHT; continue; }
            // Join button hit-box
            int joinX = rowLeft + rowWidth - 65;
            int joinY = y + 31 - 10;
            int joinW = 60;
            int joinH = 20;
            // Same numbers as the drawn button, inclusive on all four edges; only a press on the
            // button joins, a press elsewhere in the row does nothing here.
            if (mx >= joinX && mx <= joinX + joinW && my >= joinY && my <= joinY + joinH) {
                joinServer(r);
                return true;
            }
            // Once the row under the cursor is found and its button missed, the search stops and
            // the press goes to super.
            break;
        }
        return super.method_25402(event, isDouble);
    }

    @Override
    public boolean method_25403(class_11909 event, double deltaX, double deltaY) {
        if (draggingScrollbar) {
            int contentTop = 70;
            int contentBottom = this.field_22790 - 60;
            int trackHeight = contentBottom - contentTop;
            int totalHeight = rows.size() * ITEM_HEIGHT;
            int viewHeight = trackHeight;
            int maxScroll = Math.max(0, totalHeight - viewHeight);
            // If rows shrank while dragging and no longer overflow, the drag keeps swallowing
            // events without moving anything.
            if (maxScroll <= 0) return true;
            int thumbHeight = Math.max(20, (trackHeight * trackHeight) / totalHeight);
            int thumbMaxTravel = trackHeight - thumbHeight;
            int mouseY = (int)event.comp_4799();
            // The thumb's top stays between contentTop and the lowest spot where the whole thumb
            // still fits.
            int newThumbY = Math.max(contentTop, Math.min(contentBottom - thumbHeight, mouseY - dragThumbOffsetY));
            int travel = newThumbY - contentTop;
            // The long product avoids int overflow, and Math.max(1, ...) keeps the divisor
            // positive; thumb travel 76 of 153 with maxScroll 270 gives offset 76 * 270 / 153 =
            // 134.
            scrollOffset = Math.max(0, Math.min(maxScroll, (int)((long)travel * maxScroll / Math.max(1, thumbMaxTravel))));
            return true;
        }
        return super.method_25403(event, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(class_11909 event) {
        // Consumes the release that ends a scrollbar drag so super does not also treat it as a
        // click release.
        if (draggingScrollbar) {
            draggingScrollbar = false;
            return true;
        }
        return super.method_25406(event);
    }

    /**
     * Splits the row's endpoint into a relay URL and a session id, then connects through
     * ClientTunnelManager once SafeDisconnect has run its callback; endpoints that cannot be split
     * open a ConnectionInfoScreen instead.
     */
    private void joinServer(ServerRow row) {
        // "N/A" is the fallback applyFiltersAndRender stores when the server sent no endpoint.
        if (row.endpoint == null || row.endpoint.equals("N/A")) {
            this.field_22787.method_1507(new ConnectionInfoScreen(this, row.serverName, "NOT_FOUND", "Server endpoint not available"));
            return;
        }
        String relayUrl;
        String sessionId;
        if (row.endpoint.contains("://")) {
            int lastSlash = row.endpoint.lastIndexOf('/');
            // A last slash at position 0 or as the final character would leave an empty relay URL
            // or session, so both are rejected.
            if (lastSlash <= 0 || lastSlash >= row.endpoint.length() - 1) {
                this.field_22787.method_1507(new ConnectionInfoScreen(this, row.serverName, "GENERIC", "Invalid endpoint format: " + row.endpoint));
                return;
            }
            relayUrl = row.endpoint.substring(0, lastSlash);
            sessionId = row.endpoint.substring(lastSlash + 1);
        } else if (row.endpoint.contains("/")) {
            // Without a scheme only the first slash splits, so "host:port/a/b" gives the session
            // "a/b".
            String[] parts = row.endpoint.split("/", 2);
            String relayHostPort = parts[0];
            sessionId = parts[1];
            // The schemeless form always gets wss in front.
            relayUrl = "wss://" + relayHostPort;
        } else {
            this.field_22787.method_1507(new ConnectionInfoScreen(this, row.serverName, "GENERIC", "Invalid endpoint format: " + row.endpoint));
            return;
        }
        // The connection attempt is passed as the callback to SafeDisconnect.disconnectAndThen, so
        // it does not start in this click handler.
        SafeDisconnect.disconnectAndThen(() -> {
            ClientTunnelManager manager = ClientTunnelManager.getInstance();
            manager.connectToServer(relayUrl, sessionId,
                () -> System.out.println("[Tunnely UI] ✓ Connection successful"),
                error -> this.field_22787.execute(() -> {
                    // The error is categorized on the execute queue, and only FULL and
                    // CONNECTION_FAILED get a retry action, which calls joinServer again with the
                    // same row and parses the endpoint anew.
                    String errorType = categorizeError(error);
                    this.field_22787.method_1507(new ConnectionInfoScreen(this, row.serverName, errorType, error,
                            (errorType.equals("FULL") || errorType.equals("CONNECTION_FAILED")) ? () -> joinServer(row) : null));
                })
            );
        });
    }

    /**
     * Keywords are tried in a fixed order and the first match wins: "Server is full (version
     * mismatch)" gives FULL, "timeout" gives CONNECTION_FAILED, and null or unmatched text gives
     * GENERIC.
     */
    private String categorizeError(String error) {
        if (error == null) return "GENERIC";
        String lowerError = error.toLowerCase();
        if (lowerError.contains("full") || lowerError.contains("capacity")) return "FULL";
        else if (lowerError.contains("not authorized") || lowerError.contains("unauthorized")) return "NOT_AUTHORIZED";
        else if (lowerError.contains("not found") || lowerError.contains("session not found")) return "NOT_FOUND";
        else if (lowerError.contains("connection") || lowerError.contains("timeout") || lowerError.contains("failed to connect")) return "CONNECTION_FAILED";
        else if (lowerError.contains("incompatible") || lowerError.contains("version")) return "INCOMPATIBLE";
        else return "GENERIC";
    }

    /**
     * Immutable per-row snapshot built in applyFiltersAndRender and read by method_25394 and the
     * click handler.
     */
    private static class ServerRow {
        final String id, serverName, hostName, endpoint, gameMode, relayRegion;
        final CompatibilityDetector.CompatibilityInfo compatibility;
        final boolean isCompatible; final int currentPlayers, maxPlayers;
        ServerRow(String id, String serverName, String hostName, String endpoint, String gameMode, String relayRegion,
                  CompatibilityDetector.CompatibilityInfo compatibility,
                  boolean isCompatible, int currentPlayers, int maxPlayers) {
            this.id = id; this.serverName = serverName; this.hostName = hostName; this.endpoint = endpoint; this.gameMode = gameMode;
            this.relayRegion = relayRegion; this.compatibility = compatibility; this.isCompatible = isCompatible;
            this.currentPlayers = currentPlayers; this.maxPlayers = maxPlayers;
        }
    }

    @Override
    public void method_25419() {
        // Goes back to the parent, the same way the Back button does.
        this.field_22787.method_1507(this.parent);
    }

    // Do not pause and keep rendering during gameplay
    @Override
    public boolean method_25421() { return false; }

    /**
     * Server list widget
     */
    private class ServerListWidget extends class_4280<ServerListWidget.ServerEntry> {
        /**
         * The list spans top to bottom; height is not used.
         */
        public ServerListWidget(class_310 minecraft, int width, int height, int top, int bottom, int itemHeight) {
            // The list's height argument is computed as bottom minus top, and the passed height is
            // dropped.
            super(minecraft, width, bottom - top, top, itemHeight);
        }

        @Override
        public int method_25322() {
            // Same width rule as rowWidth in the screen's method_25394: at most 600, otherwise 40
            // less than the list width.
            return Math.min(600, this.field_22758 - 40);
        }

        @Override
        public int method_25342() {
            // Centers the rows with the same rule as rowLeft in the screen's method_25394.
            return (this.field_22758 - this.method_25322()) / 2;
        }

        protected int getScrollbarPosition() {
            // Position the scrollbar just to the right of the content area
            return this.method_25342() + this.method_25322() + 8;
        }

        /**
         * method_25339 runs first and method_25313 is then called with null.
         */
        public void clear() {
            this.method_25339();
            this.method_25313(null);
        }

        /**
         * Builds a ServerEntry from the same fields ServerRow holds and passes it to method_25321.
         */
        public void addServer(String id, String name, String host, String endpoint, String gameMode, String region,
                             CompatibilityDetector.CompatibilityInfo compat, boolean isCompatible,
                             int currentPlayers, int maxPlayers) {
            this.method_25321(new ServerEntry(id, name, host, endpoint, gameMode, region, compat, isCompatible, currentPlayers, maxPlayers));
        }

        @Nullable
        public class_364 method_25399() {
            // Returns whatever super.method_25336 returns, which may be null.
            return super.method_25336();
        }

        /**
         * Entry that draws one server row with the same layout as the screen's method_25394 and
         * hit-tests its own join button; its join, error-category and narration code mirror the
         * screen's.
         */
        class ServerEntry extends class_4280.class_4281<ServerEntry> {
            /**
             * Matches the screen's ITEM_HEIGHT of 62.
             */
            private static final int ROW_HEIGHT = 62;

            private final String id;
            private final String serverName;
            private final String hostName;
            private final String endpoint;
            private final String gameMode;
            private final String relayRegion;
            private final CompatibilityDetector.CompatibilityInfo compatibility;
            private final boolean isCompatible;
            private final int currentPlayers;
            private final int maxPlayers;

            // Join button geometry for manual hit-testing
            private int joinX;
            /**
             * joinX and joinY are written on every method_25343 call, so method_25402 tests
             * against the position from the latest draw; before the first draw both are 0.
             */
            private int joinY;
            private int joinW = 60;
            private int joinH = 20;

            /**
             * Stores the row values unchanged; nothing in the entry changes them later.
             */
            public ServerEntry(String id, String name, String host, String endpoint, String gameMode, String region,
                             CompatibilityDetector.CompatibilityInfo compat, boolean isCompatible,
                             int currentPlayers, int maxPlayers) {
                this.id = id;
                this.serverName = name;
                this.hostName = host;
                this.endpoint = endpoint;
                this.gameMode = gameMode;
                this.relayRegion = region;
                this.compatibility = compat;
                this.isCompatible = isCompatible;
                this.currentPlayers = currentPlayers;
                this.maxPlayers = maxPlayers;
            }

            /**
             * Checks for an endpoint, then for a full server, then parses the endpoint with the
             * same rules as the screen's joinServer before connecting.
             */
            private void joinServer() {
                System.out.println("[Tunnely UI] Joining server: " + id + " (" + serverName + ")");

                // "N/A" is the value applyFiltersAndRender stores when no endpoint was sent.
                if (endpoint == null || endpoint.equals("N/A")) {
                    System.err.println("[Tunnely UI] Cannot join - no endpoint available");
                    PublicLobbiesScreen.this.field_22787.method_1507(
                        new ConnectionInfoScreen(PublicLobbiesScreen.this, serverName,
                            "NOT_FOUND", "Server endpoint not available")
                    );
                    return;
                }

                // Check if server is full
                if (currentPlayers >= maxPlayers) {
                    // Compares the counts stored at creation: 20 of 20 counts as full and opens a
                    // FULL info screen whose retry runs this method again.
                    System.err.println("[Tunnely UI] Cannot join - server is full");
                    PublicLobbiesScreen.this.field_22787.method_1507(
                        new ConnectionInfoScreen(PublicLobbiesScreen.this, serverName,
                            "FULL", "Server is full",
                            this::joinServer)
                    );
                    return;
                }

                // Parse endpoint: full WebSocket URL "scheme://host/SESSION" or legacy "host/SESSION"
                String relayUrl;
                String sessionId;

                // Same split as the screen's joinServer: text before the last slash is the relay
                // URL and the rest is the session.
                if (endpoint.contains("://")) {
                    // Full URL format with scheme
                    int lastSlash = endpoint.lastIndexOf('/');
                    // Rejects an endpoint whose last slash is at position 0 or at the end, since
                    // one part would be empty.
                    if (lastSlash <= 0 || lastSlash >= endpoint.length() - 1) {
                        System.err.println("[Tunnely UI] Invalid endpoint format: " + endpoint);
                        PublicLobbiesScreen.this.field_22787.method_1507(
                            new ConnectionInfoScreen(PublicLobbiesScreen.this, serverName,
                                "GENERIC", "Invalid endpoint format: " + endpoint)
                        );
                        return;
                    }

                    relayUrl = endpoint.substring(0, lastSlash);
                    sessionId = endpoint.substring(lastSlash + 1);
                } else if (endpoint.contains("/")) {
                    // Legacy format without scheme - assume WSS
                    String[] parts = endpoint.split("/", 2);
                    // Only the first slash splits here; the session keeps any further slashes and
                    // the relay gets a wss prefix.
                    String relayHostPort = parts[0];
                    sessionId = parts[1];
                    relayUrl = "wss://" + relayHostPort;
                    System.out.println("[Tunnely UI] Legacy endpoint format detected, assuming WSS");
                } else {
                    System.err.println("[Tunnely UI] Invalid endpoint format: " + endpoint);
                    PublicLobbiesScreen.this.field_22787.method_1507(
                        new ConnectionInfoScreen(PublicLobbiesScreen.this, serverName,
                            "GENERIC", "Invalid endpoint format: " + endpoint)
                    );
                    return;
                }

                System.out.println("[Tunnely UI] Parsed relay URL: " + relayUrl);
                System.out.println("[Tunnely UI] Session ID: " + sessionId);

                // Disconnect from any existing server first
                SafeDisconnect.disconnectAndThen(() -> {
                    // Connect to server via ClientTunnelManager
                    ClientTunnelManager manager = ClientTunnelManager.getInstance();
                    // The success callback only logs; the failure callback below opens the info
                    // screen.
                    manager.connectToServer(
                        relayUrl,
                        sessionId,
                        () -> {
                            System.out.println("[Tunnely UI] ✓ Connection successful");
                        },
                        error -> {
                            // Connection failed - show error screen with categorized type
                            System.err.println("[Tunnely UI] ✗ Connection failed: " + error);
                            // Error handling is posted through field_22787.execute before the
                            // screen changes; only FULL and CONNECTION_FAILED get a retry, which
                            // reruns this method.
                            PublicLobbiesScreen.this.field_22787.execute(() -> {
                                String errorType = categorizeError(error);
                                PublicLobbiesScreen.this.field_22787.method_1507(
                                    new ConnectionInfoScreen(PublicLobbiesScreen.this, serverName,
                                        errorType, error,
                                        (errorType.equals("FULL") ||
                                         errorType.equals("CONNECTION_FAILED"))
                                            ? this::joinServer : null)
                                );
                            });
                        }
                    );
                });
            }

            /**
             * Same keyword order as the screen's categorizeError, so both give the same category
             * for the same message.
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

            /**
             * Lays out background, icon, name, host, players, badges, modpack line and join button
             * at the same offsets as the screen's method_25394, except that the background here is
             * 60 pixels tall rather than 62.
             */
            public void method_25343(class_332 graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
                int top = this.method_46427(); // the game passes the mouse position here, not the row's top
                int left = ServerListWidget.this.method_25342();
                int width = ServerListWidget.this.method_25322();
                // The background spans 60 pixels while ROW_HEIGHT is 62, leaving the last 2 pixels
                // of the slot uncovered.
                int height = 60;

                // Background - no highlight
                graphics.method_25294(left + 2, top + 2, left + width - 2, top + height - 2, 0x22000000);

                // Compatibility indicator
                String compatIcon = isCompatible ? "§a✓" : "§c✗";
                graphics.method_25303(PublicLobbiesScreen.this.field_22793, compatIcon, left + 8, top + 8, ColorUtil.opaque(0xFFFFFF));

                // Server name
                String displayName = serverName.length() > 30 ? serverName.substring(0, 27) + "..." : serverName;
                graphics.method_25303(PublicLobbiesScreen.this.field_22793, "§f§l" + displayName, left + 28, top + 8, ColorUtil.opaque(0xFFFFFF));

                // Host and player count info on same line
                String hostInfo = "§7Host: §f" + (hostName.length() > 15 ? hostName.substring(0, 12) + "..." : hostName);
                graphics.method_25303(PublicLobbiesScreen.this.field_22793, hostInfo, left + 28, top + 20, ColorUtil.opaque(0xAAAAAA));

                // Player count with color based on how full (next to host name)
                String playerText = "§7Players: ";
                // Same coloring as the screen: 90 percent full or more is red, 70 percent or more
                // yellow, else green, and 0 capacity gives green.
                float playerRatio = maxPlayers > 0 ? (float) currentPlayers / maxPlayers : 0;
                String playerColor = playerRatio >= 0.9f ? "§c" : (playerRatio >= 0.7f ? "§e" : "§a");
                playerText += playerColor + currentPlayers + "§7/§f" + maxPlayers;

                // Calculate position after host name
                int hostWidth = PublicLobbiesScreen.this.field_22793.method_1727(hostInfo);
                graphics.method_25303(PublicLobbiesScreen.this.field_22793, playerText, left + 28 + hostWidth + 15, top + 20, ColorUtil.opaque(0xAAAAAA));

                // Compatibility info + details with smart wrapping
                int joinButtonStartX = left + width - 70;
                // The wrap limit is 90 pixels left of the row's right edge, the same as maxBadgeX
                // in the screen's method_25394.
                int maxBadgeX = joinButtonStartX - 20; // Leave space plus padding
                int badgeX = left + 28;
                int badgeY = top + 32;
                int lineStartX = left + 28; // Reset x for new lines

                if (compatibility.minecraftVersion != null) {
                    String versionText = "§e" + compatibility.minecraftVersion;
                    int textWidth = PublicLobbiesScreen.this.field_22793.method_1727(versionText);
                    if (badgeX + textWidth > maxBadgeX) {
                        badgeY += 10;
                        badgeX = lineStartX;
                    }
                    graphics.method_25303(PublicLobbiesScreen.this.field_22793, versionText, badgeX, badgeY, ColorUtil.opaque(0xFFFFFF));
                    badgeX += textWidth + 8;
                }

                if (compatibility.modLoader != null) {
                    String loaderColor = compatibility.modLoader.equals("fabric") ? "§b" :
                                       (compatibility.modLoader.equals("forge") ? "§c" : "§d");
                    String loaderText = loaderColor + compatibility.modLoader.toUpperCase();
                    int textWidth = PublicLobbiesScreen.this.field_22793.method_1727(loaderText);
                    if (badgeX + textWidth > maxBadgeX) {
                        badgeY += 10;
                        badgeX = lineStartX;
                    }
                    graphics.method_25303(PublicLobbiesScreen.this.field_22793, loaderText, badgeX, badgeY, ColorUtil.opaque(0xFFFFFF));
                    badgeX += textWidth + 8;
                } else {
                    String vanillaText = "§7VANILLA";
                    int textWidth = PublicLobbiesScreen.this.field_22793.method_1727(vanillaText);
                    if (badgeX + textWidth > maxBadgeX) {
                        badgeY += 10;
                        badgeX = lineStartX;
                    }
                    graphics.method_25303(PublicLobbiesScreen.this.field_22793, vanillaText, badgeX, badgeY, ColorUtil.opaque(0xFFFFFF));
                    badgeX += textWidth + 8;
                }

                if (relayRegion != null) {
                    String regionText = "§6" + relayRegion.toUpperCase();
                    int textWidth = PublicLobbiesScreen.this.field_22793.method_1727(regionText);
                    if (badgeX + textWidth > maxBadgeX) {
                        badgeY += 10;
                        badgeX = lineStartX;
                    }
                    graphics.method_25303(PublicLobbiesScreen.this.field_22793, regionText, badgeX, badgeY, ColorUtil.opaque(0xFFFFFF));
                    badgeX += textWidth + 8;
                }

                // Capitalizes the first letter, so "survival" is drawn as "Survival".
                String gameModeText = "§9" + gameMode.substring(0, 1).toUpperCase() + gameMode.substring(1);
                int gameModeWidth = PublicLobbiesScreen.this.field_22793.method_1727(gameModeText);
                if (badgeX + gameModeWidth > maxBadgeX) {
                    badgeY += 10;
                    badgeX = lineStartX;
                }
                graphics.method_25303(PublicLobbiesScreen.this.field_22793, gameModeText, badgeX, badgeY, ColorUtil.opaque(0xFFFFFF));

                // Modpack info on separate line below
                if (compatibility.modpackId != null) {
                    String modpackText = "§d📦 " + (compatibility.modpackId.length() > 20 ? compatibility.modpackId.substring(0, 17) + "..." : compatibility.modpackId);
                    if (compatibility.modpackVersion != null) {
                        modpackText += " §7v" + compatibility.modpackVersion;
                    }
                    graphics.method_25303(PublicLobbiesScreen.this.field_22793, modpackText, left + 28, top + 44, ColorUtil.opaque(0xFFFFFF));
                }

                // Custom Join button (manually rendered)
                this.joinX = left + width - 65;
                // Saved into the fields so the next method_25402 tests the button where it was
                // just drawn.
                this.joinY = top + 31 - 10; // Center the button vertically
                int border = 0xFF404040;   // darker outline for contrast
                int fill = 0xFF808080;
                int textColor = 0xFFFFFFFF;
                graphics.method_25294(joinX, joinY, joinX + joinW, joinY + joinH, fill);
                graphics.method_25294(joinX - 1, joinY - 1, joinX + joinW + 1, joinY, border);
                graphics.method_25294(joinX - 1, joinY + joinH, joinX + joinW + 1, joinY + joinH + 1, border);
                graphics.method_25294(joinX - 1, joinY, joinX, joinY + joinH, border);
                graphics.method_25294(joinX + joinW, joinY, joinX + joinW + 1, joinY + joinH, border);
                graphics.method_25300(PublicLobbiesScreen.this.field_22793, "Join", joinX + joinW / 2, joinY + 6, textColor);
            }

            /**
             * Consumes only left presses inside the last drawn button rectangle and returns false
             * for everything else.
             */
            public boolean method_25402(class_11909 click, boolean doubleClick) {
                if (click.method_74245() == 0) { // left mouse button
                    int mx = (int) click.comp_4798();
                    int my = (int) click.comp_4799();
                    // Edges are inclusive, so a press exactly on the right or bottom edge still
                    // counts.
                    if (mx >= joinX && mx <= joinX + joinW && my >= joinY && my <= joinY + joinH) {
                        joinServer();
                        return true; // consume click
                    }
                }
                return false;
            }

            /**
             * Builds a line such as "Name by Host (3/20 players) Compatible" from the stored
             * values.
             */
            public class_2561 method_37006() {
                return class_2561.method_43470(serverName + " by " + hostName + " (" + currentPlayers + "/" + maxPlayers + " players)" +
                    (isCompatible ? " Compatible" : " Incompatible"));
            }

            /**
             * Returns ROW_HEIGHT, so every entry reports 62 pixels.
             */
            public int method_25364() {
                return ROW_HEIGHT;
            }
        }
    }
}
