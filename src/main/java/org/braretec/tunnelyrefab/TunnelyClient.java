/*
 * Registers the key binding, then hooks two client events. At the end of each tick, presses of
 * OPEN_MENU open TunnelyMainScreen. After any screen is set up, a button is added to screens of
 * type class_433 or class_500, and each button hands the screen it sits on to the screen it opens.
 */
package org.braretec.tunnelyrefab;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_433;
import net.minecraft.class_500;

import org.braretec.tunnelyrefab.ui.TunnelyKeybinds;
import org.braretec.tunnelyrefab.ui.screens.TunnelyMainScreen;
import org.braretec.tunnelyrefab.ui.screens.TunnelyMultiplayerScreen;

/**
 * Client entrypoint: the U key and a "Tunnely" button in the pause menu open the main screen, and
 * one on the multiplayer screen opens the multiplayer screen.
 */
public class TunnelyClient implements ClientModInitializer {
    /**
     * Called once by the loader at client start; both handlers stay registered for the whole
     * session.
     */
    @Override
    public void onInitializeClient() {
        TunnelyKeybinds.register();

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // A while rather than an if, so the check repeats until method_1436 stops returning
            // true within the same tick.
            while (TunnelyKeybinds.OPEN_MENU.method_1436()) {
                // The screen shown at this moment, client.field_1755, goes to the new screen's
                // constructor.
                client.method_1507(new TunnelyMainScreen(client.field_1755));
            }
        });

        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            if (screen instanceof class_433) {
                // Centred: a 204-wide button at half the width minus 102, so a width of 428 puts
                // it at x 112; y is a quarter of the height plus 152.
                Screens.getButtons(screen).add(class_4185.method_46430(class_2561.method_43470("Tunnely"),
                                b -> client.method_1507(new TunnelyMainScreen(screen)))
                        .method_46434(scaledWidth / 2 - 102, scaledHeight / 4 + 152, 204, 20).method_46431());
            } else if (screen instanceof class_500) {
                // Pinned 105 from the right edge with width 100, which leaves a 5-pixel margin on
                // the right, matching the 5 at the top.
                Screens.getButtons(screen).add(class_4185.method_46430(class_2561.method_43470("Tunnely"),
                                b -> client.method_1507(new TunnelyMultiplayerScreen(screen)))
                        .method_46434(scaledWidth - 105, 5, 100, 20).method_46431());
            }
        });

        System.out.println("[Tunnely] Client initialized");
    }
}
