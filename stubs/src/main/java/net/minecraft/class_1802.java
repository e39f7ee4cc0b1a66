// Stand-in for Minecraft's Items (class_1802): the items the code names, each registered under its id.
package net.minecraft;

/**
 * Only the items listed are registered here, each under its own id, and any other vanilla item is
 * missing from this registry.
 */
public final class class_1802 {
    public static final class_1792 field_8162 = register("air");
    public static final class_1792 field_8077 = register("barrier");
    public static final class_1792 field_8107 = register("arrow");
    public static final class_1792 field_8131 = register("lime_dye");
    public static final class_1792 field_8157 = register("black_stained_glass_pane");
    public static final class_1792 field_8298 = register("gray_dye");
    public static final class_1792 field_8371 = register("iron_sword");
    public static final class_1792 field_8397 = register("gold_nugget");
    public static final class_1792 field_8407 = register("paper");
    public static final class_1792 field_8494 = register("gold_block");
    public static final class_1792 field_8575 = register("player_head");
    public static final class_1792 field_8581 = register("lime_stained_glass_pane");
    public static final class_1792 field_8695 = register("gold_ingot");
    public static final class_1792 field_8802 = register("diamond_sword");
    public static final class_1792 field_8871 = register("gray_stained_glass_pane");
    public static final class_1792 field_8879 = register("red_stained_glass_pane");
    public static final class_1792 field_8529 = register("book");
    public static final class_1792 field_8137 = register("nether_star");
    public static final class_1792 field_8477 = register("diamond");
    public static final class_1792 field_27070 = register("spyglass");
    public static final class_1792 field_27071 = register("copper_block");
    public static final class_1792 field_8287 = register("experience_bottle");
    public static final class_1792 field_8449 = register("ender_eye");
    public static final class_1792 field_8106 = register("chest");
    public static final class_1792 field_8845 = register("golden_sword");
    public static final class_1792 field_8557 = register("clock");
    public static final class_1792 field_8556 = register("diamond_axe");
    public static final class_1792 field_8857 = register("comparator");
    public static final class_1792 field_8788 = register("oak_sign");
    public static final class_1792 field_8475 = register("iron_axe");
    public static final class_1792 field_8615 = register("structure_void");
    public static final class_1792 field_22022 = register("netherite_sword");
    public static final class_1792 field_8620 = register("iron_ingot");
    public static final class_1792 field_8333 = register("gray_concrete");
    public static final class_1792 field_8733 = register("emerald_block");
    public static final class_1792 field_8793 = register("redstone_block");
    public static final class_1792 field_8687 = register("emerald");
    public static final class_1792 field_8773 = register("iron_block");
    public static final class_1792 field_8839 = register("lime_concrete");
    public static final class_1792 field_8197 = register("red_concrete");
    public static final class_1792 field_8204 = register("map");
    public static final class_1792 field_8703 = register("blaze_rod");
    public static final class_1792 field_8736 = register("bone");
    public static final class_1792 field_8251 = register("writable_book");
    public static final class_1792 field_8238 = register("crafting_table");
    public static final class_1792 field_8619 = register("repeater");
    public static final class_1792 field_8634 = register("enchanted_book");
    public static final class_1792 field_8725 = register("redstone");
    public static final class_1792 field_8626 = register("tnt");

    private class_1802() {}

    private static class_1792 register(String path) {
        class_1792 item = new class_1792(class_2960.method_60656(path));
        class_7923.ITEMS.put(item.id(), item);
        return item;
    }
}
