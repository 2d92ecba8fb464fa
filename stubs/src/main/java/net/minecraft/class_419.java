// Stand-in for Minecraft's DisconnectedScreen (intermediary class_419): shows why a connection ended.
package net.minecraft;

public class class_419 extends class_437 {
    private final class_437 parent;
    private final String reason;

    public class_419(class_437 parent, String title, String reason) {
        super(class_2561.method_43470(title));
        this.parent = parent;
        this.reason = reason;
    }

    @Override
    protected void method_25426() {
        method_37063(class_4185.method_46430(class_2561.method_43470("Back to Server List"), b -> field_22787.method_1507(parent))
                .method_46434(field_22789 / 2 - 100, field_22790 / 2 + 30, 200, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(field_22793, field_22785, field_22789 / 2, field_22790 / 2 - 30, 0xFFAAAAAA);
        class_5489.method_30890(field_22793, class_2561.method_43470(reason), field_22789 - 50)
                .method_73212(context, class_5489.class_11735.field_62010, field_22789 / 2, field_22790 / 2 - 10, 9, false, 0xFFFFFFFF);
    }

    /**
     * Escape reaches this and returns to the parent, because method_25422 keeps the default true
     * here; in Minecraft this screen does not close on Escape.
     */
    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }
}
