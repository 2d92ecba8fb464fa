// Stand-in for Minecraft's GameMenuScreen (intermediary class_433): the pause menu.
package net.minecraft;

public class class_433 extends class_437 {
    private final boolean showMenu;

    public class_433(boolean showMenu) {
        super(class_2561.method_43470(showMenu ? "Game Menu" : "Game Paused"));
        this.showMenu = showMenu;
    }

    @Override
    protected void method_25426() {
        if (!showMenu) return;
        // This stub makes only the Back to Game and quit buttons; Minecraft's pause menu also has
        // options, advancements, statistics and other buttons.
        method_37063(class_4185.method_46430(class_2561.method_43470("Back to Game"), b -> field_22787.method_1507(null))
                .method_46434(field_22789 / 2 - 102, field_22790 / 4 + 8, 204, 20).method_46431());
        class_1132 server = field_22787.method_1576();
        boolean singleplayer = server != null && !server.method_3860();
        String label = singleplayer ? "Save and Quit to Title" : "Disconnect";
        method_37063(class_4185.method_46430(class_2561.method_43470(label), b -> {
            b.field_22763 = false;
            boolean wasLocal = field_22787.method_1576() != null;
            if (field_22787.field_1687 != null) field_22787.field_1687.method_8525(class_2561.method_43470("Quitting"));
            field_22787.standinLeave();
            field_22787.method_1507(wasLocal ? new class_442() : new class_500(new class_442()));
        }).method_46434(field_22789 / 2 - 102, field_22790 / 4 + 104, 204, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(field_22793, field_22785, field_22789 / 2, showMenu ? 40 : 10, 0xFFFFFFFF);
    }
}
