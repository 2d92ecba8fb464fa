// Stand-in for Minecraft's ServerInfo (intermediary class_642), written from the mod's calls.
package net.minecraft;

public class class_642 {
    public String field_3752;
    public String field_3761;
    private final class_8678 type;

    public class_642(String name, String address, class_8678 type) {
        this.field_3752 = name;
        this.field_3761 = address;
        this.type = type;
    }

    /** ServerInfo.ServerType */
    public enum class_8678 {
        field_45612, field_45611
    }
}
