// Stand-in for Minecraft's TitleScreen (intermediary class_442): "Singleplayer" and "Multiplayer".
package net.minecraft;

public class class_442 extends class_437 {
    public class_442() {
        super(class_2561.method_43470("Title Screen"));
    }

    @Override
    protected void method_25426() {
        int y = field_22790 / 4 + 48;
        // Singleplayer loads the world named by the standin.world property at once, where
        // Minecraft opens its world-selection screen. None of Minecraft's other title buttons are
        // made.
        method_37063(class_4185.method_46430(class_2561.method_43470("Singleplayer"),
                b -> field_22787.standinLoadWorld(System.getProperty("standin.world", "New World")))
                .method_46434(field_22789 / 2 - 100, y, 200, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Multiplayer"), b -> field_22787.method_1507(new class_500(this)))
                .method_46434(field_22789 / 2 - 100, y + 24, 200, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25300(field_22793, "MINECRAFT", field_22789 / 2, 30, 0xFFFFFFFF);
        context.method_25303(field_22793, "Minecraft " + class_155.method_16673().comp_4025() + "/Fabric", 2, field_22790 - 10, 0xFFFFFFFF);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25422() {
        return false;
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
