// Stand-in for the Paper server API: the item and block types the plug-in and the console use.
package org.bukkit;

import java.util.Locale;
import java.util.Set;

public enum Material {
    AIR, CAVE_AIR, VOID_AIR, WATER, LAVA, FIRE,
    BEDROCK, STONE, GRASS_BLOCK, DIRT, SAND, GRAVEL, COBBLESTONE, OAK_PLANKS, OAK_LOG, OBSIDIAN, CRYING_OBSIDIAN,
    GLOWSTONE, RESPAWN_ANCHOR, END_STONE, END_CRYSTAL, COBWEB, SHORT_GRASS, SCAFFOLDING, LADDER, CHEST, BARRIER,
    EMERALD_BLOCK, REDSTONE_BLOCK, DIAMOND_BLOCK, GOLD_BLOCK, IRON_BLOCK, DRAGON_EGG, TNT, ANVIL,
    BLACK_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, PURPLE_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE,
    RED_STAINED_GLASS_PANE, WHITE_STAINED_GLASS_PANE, GLASS, WHITE_WOOL, RED_BED, CACTUS, MAGMA_BLOCK, CAMPFIRE, OAK_SIGN,
    GRAY_DYE, LIME_DYE, RED_DYE, ARROW, SPECTRAL_ARROW, TIPPED_ARROW, BOOK, ENCHANTED_BOOK, PAPER, COMPASS, CLOCK,
    NETHER_STAR, FEATHER, ENDER_EYE, ENDER_PEARL, ECHO_SHARD, EXPERIENCE_BOTTLE, SNOWBALL, EGG, WIND_CHARGE,
    GOLDEN_APPLE, ENCHANTED_GOLDEN_APPLE, GOLDEN_CARROT, COOKED_BEEF, BREAD, CHORUS_FRUIT, TOTEM_OF_UNDYING,
    POTION, SPLASH_POTION, LINGERING_POTION, MILK_BUCKET, WATER_BUCKET, LAVA_BUCKET, BUCKET,
    BOW, CROSSBOW, TRIDENT, MACE, SHIELD, ELYTRA, FISHING_ROD, FLINT_AND_STEEL, FIREWORK_ROCKET, PLAYER_HEAD,
    WOODEN_SWORD, STONE_SWORD, IRON_SWORD, GOLDEN_SWORD, DIAMOND_SWORD, NETHERITE_SWORD,
    WOODEN_AXE, STONE_AXE, IRON_AXE, GOLDEN_AXE, DIAMOND_AXE, NETHERITE_AXE,
    WOODEN_PICKAXE, STONE_PICKAXE, IRON_PICKAXE, GOLDEN_PICKAXE, DIAMOND_PICKAXE, NETHERITE_PICKAXE,
    WOODEN_SHOVEL, STONE_SHOVEL, IRON_SHOVEL, GOLDEN_SHOVEL, DIAMOND_SHOVEL, NETHERITE_SHOVEL,
    LEATHER_HELMET, LEATHER_CHESTPLATE, LEATHER_LEGGINGS, LEATHER_BOOTS,
    CHAINMAIL_HELMET, CHAINMAIL_CHESTPLATE, CHAINMAIL_LEGGINGS, CHAINMAIL_BOOTS,
    IRON_HELMET, IRON_CHESTPLATE, IRON_LEGGINGS, IRON_BOOTS, GOLDEN_HELMET, GOLDEN_CHESTPLATE, GOLDEN_LEGGINGS, GOLDEN_BOOTS,
    DIAMOND_HELMET, DIAMOND_CHESTPLATE, DIAMOND_LEGGINGS, DIAMOND_BOOTS,
    NETHERITE_HELMET, NETHERITE_CHESTPLATE, NETHERITE_LEGGINGS, NETHERITE_BOOTS, TURTLE_HELMET,
    DIAMOND, NETHERITE_INGOT, IRON_INGOT, GOLD_INGOT, EMERALD, REDSTONE, AMETHYST_SHARD, COPPER_INGOT, LAPIS_LAZULI, QUARTZ;

    private static final Set<String> NOT_ITEMS = Set.of("CAVE_AIR", "VOID_AIR", "WATER", "LAVA", "FIRE");
    private static final String[] TIERS = {"WOODEN_", "STONE_", "IRON_", "GOLDEN_", "DIAMOND_", "NETHERITE_", "LEATHER_", "CHAINMAIL_", "TURTLE_"};
    private static final int[] TOOL = {59, 131, 250, 32, 1561, 2031, 0, 0, 0}, ARMOUR = {0, 0, 15, 7, 33, 37, 5, 15, 25};
    private static final String[] PIECES = {"_HELMET", "_CHESTPLATE", "_LEGGINGS", "_BOOTS"};
    private static final int[] PIECE = {11, 16, 15, 13};

    public boolean isAir() { return this == AIR || this == CAVE_AIR || this == VOID_AIR; }
    public boolean isItem() { return !NOT_ITEMS.contains(name()); }
    /**
     * Counts every constant through OAK_SIGN as a block, so END_CRYSTAL is a block in this stub,
     * while Bukkit reports it as an item only.
     */
    public boolean isBlock() { return ordinal() <= OAK_SIGN.ordinal(); }
    public boolean isSolid() { return isBlock() && !isAir() && this != WATER && this != LAVA && this != FIRE && this != COBWEB && this != SHORT_GRASS && this != LADDER; }
    public boolean isArmour() { for (String p : PIECES) if (name().endsWith(p)) return true; return false; }
    public int getMaxStackSize() {
        String n = name();
        // Gives WIND_CHARGE a stack of 16 in this stub, where Minecraft stacks wind charges to 64.
        if (this == ENDER_PEARL || this == SNOWBALL || this == EGG || this == BUCKET || this == OAK_SIGN || this == WIND_CHARGE) return 16;
        if (getMaxDurability() > 0 || n.contains("POTION") || n.endsWith("_BUCKET") || n.endsWith("_BED") || this == TOTEM_OF_UNDYING || this == ENCHANTED_BOOK) return 1;
        return 64;
    }
    public short getMaxDurability() {
        String n = name();
        switch (this) { case BOW: return 384; case CROSSBOW: return 465; case TRIDENT: return 250; case MACE: return 500; case SHIELD: return 336;
            case ELYTRA: return 432; case FISHING_ROD: case FLINT_AND_STEEL: return 64; default: }
        for (int t = 0; t < TIERS.length; t++) if (n.startsWith(TIERS[t])) {
            for (int p = 0; p < PIECES.length; p++) if (n.endsWith(PIECES[p])) return (short) (ARMOUR[t] * PIECE[p]);
            if (n.endsWith("_SWORD") || n.endsWith("_AXE") || n.endsWith("_PICKAXE") || n.endsWith("_SHOVEL")) return (short) TOOL[t];
        }
        return 0;
    }
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        // Trims and turns hyphens into underscores, where Bukkit's matchMaterial strips non-word
        // characters instead, so "diamond-sword" finds DIAMOND_SWORD only in this stub.
        String n = name.trim().toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_').replace('-', '_');
        try { return valueOf(n); } catch (IllegalArgumentException e) { return null; }
    }
}
