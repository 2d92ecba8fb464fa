package org.braretec.tunnelyrefab.util;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_442;

/**
 * Utility for safely disconnecting from current world/server.
 * Disconnects the current world/server connection and shows the title screen.
 */
public class SafeDisconnect {

    /**
     * Check if currently in a world or connected to server
     */
    public static boolean isInWorldOrServer() {
        class_310 minecraft = class_310.method_1551();
        // True when either the level or the player exists.
        return minecraft.field_1687 != null || minecraft.field_1724 != null;
    }

    /**
     * Check if currently connected to multiplayer server
     */
    public static boolean isInMultiplayer() {
        class_310 minecraft = class_310.method_1551();
        // Non-null current server info is treated as multiplayer.
        return minecraft.method_1558() != null;
    }

    /**
     * Check if currently in singleplayer world
     */
    public static boolean isInSingleplayer() {
        class_310 minecraft = class_310.method_1551();
        return minecraft.field_1687 != null
            && minecraft.method_1558() == null
            && minecraft.method_1496();
    }

    /**
     * Safely disconnect from current world/server and show the title screen.
     *
     * @param returnScreen currently unused; the title screen is always shown
     * @return True if disconnect was initiated, false if not in a world/server
     */
    public static boolean disconnect(class_437 returnScreen) {
        class_310 minecraft = class_310.method_1551();

        if (!isInWorldOrServer()) {
            System.out.println("[Tunnely SafeDisconnect] Not in world or server, no disconnect needed");
            return false;
        }

        System.out.println("[Tunnely SafeDisconnect] Disconnecting from current world/server...");

        if (isInSingleplayer()) {
            // Singleplayer - exit the world
            System.out.println("[Tunnely SafeDisconnect] In singleplayer world - saving and exiting");

            // Disconnect the level
            minecraft.field_1687.method_8525(class_2561.method_43473());

            // Clear the level and show the title screen
            minecraft.method_52703(new class_442());

        } else if (isInMultiplayer()) {
            // Multiplayer - disconnect from server
            System.out.println("[Tunnely SafeDisconnect] In multiplayer server - disconnecting");

            minecraft.field_1687.method_8525(class_2561.method_43473());
            minecraft.method_52703(new class_442());

        } else {
            // Edge case - in world but not sure what state
            System.out.println("[Tunnely SafeDisconnect] Unknown state - clearing level");
            // No level disconnect here, since the level may be null in this state.
            minecraft.method_52703(new class_442());
        }

        return true;
    }

    /**
     * Disconnect and then execute an action.
     * This is useful when you want to disconnect first, then do something else.
     *
     * @param action Action to execute after disconnecting
     */
    public static void disconnectAndThen(Runnable action) {
        class_310 minecraft = class_310.method_1551();

        if (!isInWorldOrServer()) {
            // Not in world - execute action immediately
            System.out.println("[Tunnely SafeDisconnect] Not in world, running callback immediately");
            action.run();
            return;
        }

        System.out.println("[Tunnely SafeDisconnect] Disconnecting, will run callback after disconnect");

        // Disconnect and schedule callback to run after world is cleared
        boolean disconnected = disconnect(null);

        if (disconnected) {
            // Use a short delay to let the state settle, then run the callback on the client thread
            new Thread(() -> {
                try {
                    Thread.sleep(500); // Wait for disconnect to complete
                    // The action is queued on the client thread, so it may touch screens.
                    minecraft.execute(action);
                    System.out.println("[Tunnely SafeDisconnect] Callback executed after disconnect");
                } catch (InterruptedException e) {
                    System.err.println("[Tunnely SafeDisconnect] Error waiting for disconnect: " + e.getMessage());
                    e.printStackTrace();
                }
            }, "Tunnely-SafeDisconnect").start();
        } else {
            // Reached only if the state changed between the check above and disconnect.
            action.run();
        }
    }

    /**
     * Get a user-friendly description of current world/server state
     */
    public static String getConnectionStateDescription() {
        // Singleplayer is tested before multiplayer because a world with no server info could
        // satisfy isInWorldOrServer too.
        if (isInSingleplayer()) {
            return "singleplayer world";
        } else if (isInMultiplayer()) {
            return "multiplayer server";
        } else if (isInWorldOrServer()) {
            return "world";
        } else {
            return "none";
        }
    }
}
