// Stand-in for Minecraft's CookieStorage (intermediary class_9112), written from the mod's calls (only passed as null).
package net.minecraft;

public final class class_9112 {
}
