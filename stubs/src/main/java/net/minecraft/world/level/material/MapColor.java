// Stand-in for net.minecraft.world.level.material.MapColor (Minecraft 1.21.1): the 62 map base colours and their shaded ABGR form.
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor NONE = new MapColor(0, 0), GRASS = new MapColor(1, 0x7FB238), SAND = new MapColor(2, 0xF7E9A3),
            WOOL = new MapColor(3, 0xC7C7C7), FIRE = new MapColor(4, 0xFF0000), ICE = new MapColor(5, 0xA0A0FF),
            METAL = new MapColor(6, 0xA7A7A7), PLANT = new MapColor(7, 0x007C00), SNOW = new MapColor(8, 0xFFFFFF),
            CLAY = new MapColor(9, 0xA4A8B8), DIRT = new MapColor(10, 0x976D4D), STONE = new MapColor(11, 0x707070),
            WATER = new MapColor(12, 0x4040FF), WOOD = new MapColor(13, 0x8F7748), QUARTZ = new MapColor(14, 0xFFFCF5),
            COLOR_ORANGE = new MapColor(15, 0xD87F33), COLOR_MAGENTA = new MapColor(16, 0xB24CD8), COLOR_LIGHT_BLUE = new MapColor(17, 0x6699D8),
            COLOR_YELLOW = new MapColor(18, 0xE5E533), COLOR_LIGHT_GREEN = new MapColor(19, 0x7FCC19), COLOR_PINK = new MapColor(20, 0xF27FA5),
            COLOR_GRAY = new MapColor(21, 0x4C4C4C), COLOR_LIGHT_GRAY = new MapColor(22, 0x999999), COLOR_CYAN = new MapColor(23, 0x4C7F99),
            COLOR_PURPLE = new MapColor(24, 0x7F3FB2), COLOR_BLUE = new MapColor(25, 0x334CB2), COLOR_BROWN = new MapColor(26, 0x664C33),
            COLOR_GREEN = new MapColor(27, 0x667F33), COLOR_RED = new MapColor(28, 0x993333), COLOR_BLACK = new MapColor(29, 0x191919),
            GOLD = new MapColor(30, 0xFAEE4D), DIAMOND = new MapColor(31, 0x5CDBD5), LAPIS = new MapColor(32, 0x4A80FF),
            EMERALD = new MapColor(33, 0x00D93A), PODZOL = new MapColor(34, 0x815631), NETHER = new MapColor(35, 0x700200),
            TERRACOTTA_WHITE = new MapColor(36, 0xD1B1A1), TERRACOTTA_ORANGE = new MapColor(37, 0x9F5224), TERRACOTTA_MAGENTA = new MapColor(38, 0x95576C),
            TERRACOTTA_LIGHT_BLUE = new MapColor(39, 0x706C8A), TERRACOTTA_YELLOW = new MapColor(40, 0xBA8524), TERRACOTTA_LIGHT_GREEN = new MapColor(41, 0x677535),
            TERRACOTTA_PINK = new MapColor(42, 0xA04D4E), TERRACOTTA_GRAY = new MapColor(43, 0x392923), TERRACOTTA_LIGHT_GRAY = new MapColor(44, 0x876B62),
            TERRACOTTA_CYAN = new MapColor(45, 0x575C5C), TERRACOTTA_PURPLE = new MapColor(46, 0x7A4958), TERRACOTTA_BLUE = new MapColor(47, 0x4C3E5C),
            TERRACOTTA_BROWN = new MapColor(48, 0x4C3223), TERRACOTTA_GREEN = new MapColor(49, 0x4C522A), TERRACOTTA_RED = new MapColor(50, 0x8E3C2E),
            TERRACOTTA_BLACK = new MapColor(51, 0x251610), CRIMSON_NYLIUM = new MapColor(52, 0xBD3031), CRIMSON_STEM = new MapColor(53, 0x943F61),
            CRIMSON_HYPHAE = new MapColor(54, 0x5C191D), WARPED_NYLIUM = new MapColor(55, 0x167E86), WARPED_STEM = new MapColor(56, 0x3A8E8C),
            WARPED_HYPHAE = new MapColor(57, 0x562C3E), WARPED_WART_BLOCK = new MapColor(58, 0x14B485), DEEPSLATE = new MapColor(59, 0x646464),
            RAW_IRON = new MapColor(60, 0xD8AF93), GLOW_LICHEN = new MapColor(61, 0x7FA796);

    /**
     * There is no byId or getPackedId here; Minecraft packs a map byte as id shifted left by two,
     * or'd with the brightness id, and looks colours up by id.
     */
    public final int col;
    public final int id;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
    }

    /** The colour shaded by the brightness, packed as 0xFF<<24 | b<<16 | g<<8 | r (0 for NONE). */
    public int calculateRGBColor(Brightness brightness) {
        if (this == NONE) return 0;
        int m = brightness.modifier;
        int r = (col >> 16 & 0xFF) * m / 255, g = (col >> 8 & 0xFF) * m / 255, b = (col & 0xFF) * m / 255;
        return 0xFF000000 | b << 16 | g << 8 | r;
    }

    public enum Brightness {
        LOW(0, 180), NORMAL(1, 220), HIGH(2, 255), LOWEST(3, 135);

        public final int id, modifier;

        Brightness(int id, int modifier) { this.id = id; this.modifier = modifier; }
    }
}
