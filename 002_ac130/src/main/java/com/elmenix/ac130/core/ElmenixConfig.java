/*
 * Defines the mod's common weapon, flight, flight-time and rendering settings as a NeoForge
 * ModConfigSpec built in one static initializer, with comment text chosen in Chinese or English
 * from the detected game language. Section headers come from addSection, which carries the lines
 * queued by setPendingComments plus separator lines into the next header, so sections must be
 * added in order and queued notes land only in the following header. Getters turn stored seconds
 * and TNT units into ticks, rates and blast power. A second path manages the file:
 * correctConfigFile rewrites it through the spec and then tidies the comment layout, while
 * applyConfigText hot-loads TOML text into memory without touching disk and sets reloadPending so
 * that applyPendingReload can later restore the values on disk.
 */
package com.elmenix.ac130.core;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.elmenix.ac130.AC130Mod;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * 武器参数的 COMMON 配置。文件 {@code config/ac130-common.toml}。
 *
 * <h3>分组顺序</h3>
 * explosion → flight → ammo → reload → fireRate → damage → speed → accuracy →
 * zoom → recoil → flightTime → flightPlan → render。
 */
public final class ElmenixConfig {

    /** 分组之间的分隔线。 */
    private static final String SEPARATOR = "--------------------------------------------------";

    /**
     * Assigned once at the end of the static block; the hot-load methods walk its value tree to
     * find every ConfigValue field below.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Resolved against the config directory by every file-handling method, and also used in the
     * error text those methods return.
     */
    public static final String FILE_NAME = "ac130-common.toml";

    /** 注释随游戏语言切换。 */
    private static final boolean chinese = detectChineseLocale();

    // ---- 爆炸 ----
    private static final ModConfigSpec.BooleanValue destroyBlocks;
    /**
     * Read through isLegacyEffect, which falls back to false if reading the value throws.
     */
    private static final ModConfigSpec.BooleanValue legacyEffect;
    private static final ModConfigSpec.BooleanValue legacyEffectThermal;

    /** 博福斯速射炮的爆炸威力，单位 TNT 当量；只管破坏方块，不管伤害。 */
    private static final ModConfigSpec.DoubleValue bofors40mmTnt;
    /**
     * Same unit as bofors40mmTnt (TNT, 0 to 10); getBlastPower multiplies it by 4.
     */
    private static final ModConfigSpec.DoubleValue hellfireTnt;

    // ---- 飞行 ----
    private static final ModConfigSpec.DoubleValue spawnAltitude;
    /**
     * Blocks per tick; at 20 ticks per second the default 0.25 is 5 blocks/s.
     */
    private static final ModConfigSpec.DoubleValue flightSpeed;

    // ---- 换弹时间（秒）----
    private static final ModConfigSpec.DoubleValue gatling25mmReload;
    /**
     * Stored in seconds; the matching getter converts to ticks with a floor of one tick.
     */
    private static final ModConfigSpec.DoubleValue bofors40mmReload;
    /**
     * Default 8.0 s becomes 160 ticks in getHellfireReloadTicks.
     */
    private static final ModConfigSpec.DoubleValue hellfireReload;

    // ---- 弹匣容量（打空会自动换弹）----
    private static final ModConfigSpec.IntValue gatling25mmCapacity;
    /**
     * Minimum 1, so a magazine is never configured as empty.
     */
    private static final ModConfigSpec.IntValue bofors40mmCapacity;
    private static final ModConfigSpec.IntValue hellfireCapacity;

    // ---- 伤害（半颗心 = 1）----
    private static final ModConfigSpec.DoubleValue gatling25mm;
    /** 25mm 的伤害范围，单位格。 */
    private static final ModConfigSpec.DoubleValue gatling25mmRadius;
    /**
     * Damage in half-hearts; the getter narrows it to float.
     */
    private static final ModConfigSpec.DoubleValue bofors40mm;
    private static final ModConfigSpec.DoubleValue bofors40mmRadius;
    private static final ModConfigSpec.DoubleValue hellfire;
    private static final ModConfigSpec.DoubleValue hellfireRadius;

    // ---- 弹速(格/tick)----
    private static final ModConfigSpec.DoubleValue gatling25mmSpeed;
    /**
     * Blocks per tick, range 0.5 to 200.
     */
    private static final ModConfigSpec.DoubleValue bofors40mmSpeed;
    private static final ModConfigSpec.DoubleValue hellfireSpeed;

    // ---- 开镜倍率 ----
    private static final ModConfigSpec.DoubleValue gatling25mmZoom;
    /**
     * Minimum 1.0, where 1 means no magaznification.
     */
    private static final ModConfigSpec.DoubleValue bofors40mmZoom;
    private static final ModConfigSpec.DoubleValue hellfireZoom;

    // ---- 后坐力(度)----
    private static final ModConfigSpec.DoubleValue gatling25mmRecoil;
    /**
     * Degrees of upward kick per shot; 0 disables it.
     */
    private static final ModConfigSpec.DoubleValue bofors40mmRecoil;
    private static final ModConfigSpec.DoubleValue hellfireRecoil;

    /** 回正速度：每 tick 收掉多少比例的后坐力。1 = 一 tick 就回正。 */
    private static final ModConfigSpec.DoubleValue recoilRecovery;

    // ---- 飞行时长（总开关之下的独立开关）----
    private static final ModConfigSpec.BooleanValue masterEnabled;
    /**
     * Has effect only together with masterEnabled, as combined in isEndAtRouteEndActive.
     */
    private static final ModConfigSpec.BooleanValue endAtRouteEnd;
    /**
     * Combined with masterEnabled in isTimeLimitActive; the limit itself comes from totalSeconds.
     */
    private static final ModConfigSpec.BooleanValue timeLimitEnabled;
    /** 总飞行时长（秒）。 */
    private static final ModConfigSpec.IntValue totalSeconds;
    /** 提前多少秒开始提示返航；不小于总时长时不提示。 */
    private static final ModConfigSpec.IntValue warnSeconds;
    /** 航线最多能设几个转折点。 */
    private static final ModConfigSpec.IntValue maxWaypoints;

    // ---- 渲染 ----
    /** 炮艇视角下不按距离剔除实体。 */
    private static final ModConfigSpec.BooleanValue noEntityCulling;
    /** 爆炸冲击波扭曲；开着光影包时自动跳过。 */
    private static final ModConfigSpec.BooleanValue shockwave;

    // ---- 射击间隔(秒)----
    /** 加特林是秒/发：0.04 = 每秒 25 发。其它武器同此口径。 */
    private static final ModConfigSpec.DoubleValue gatling25mmInterval;
    /**
     * Seconds between shots, rounded to whole ticks by getBofors40mmFireTicks.
     */
    private static final ModConfigSpec.DoubleValue bofors40mmInterval;
    private static final ModConfigSpec.DoubleValue hellfireInterval;
    // ---- 弹丸散射 ----
    /** 单位弧度。0 = 弹弹打在准星上。加特林默认 0.012 ≈ 0.7 度。 */
    private static final ModConfigSpec.DoubleValue gatling25mmSpread;

    /**
     * Lines queued for the next section header; addSection writes them ahead of that header's
     * separator and then clears the array, so only the next addSection call consumes them.
     */
    private static String[] pendingComments = new String[0];

    /**
     * Makes the first header skip the pending lines, separator and blank lines, so the file does
     * not open with a closing separator.
     */
    private static boolean firstSection = true;

    static {
        // One builder collects every section; each addSection(...).push(name) is paired with
        // b.pop() so the next section starts again at the top level.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        addSection(b, localize("爆炸", "Explosions"), localize("威力单位是TNT", "Blast power is measured in TNT"))
                .push("explosion");
        destroyBlocks = b.comment(localize("关闭后爆炸不破坏方块", "Explosions do not break blocks when disabled"))
                .define("destroyBlocks", true);
        legacyEffect = b.comment(localize("正常视角的爆炸效果是否使用旧版本", "Use the old explosion effect in normal view"))
                .define("legacyEffect", false);
        legacyEffectThermal = b
                .comment(localize("热成像中的爆炸效果是否使用旧版本", "Use the old explosion effect in thermal view"))
                .define("legacyEffectThermal", false);
        // The default 0.8 TNT becomes 3.2 blast power in getBlastPower (0.8 × 4), the same value
        // that getter returns as its fallback.
        bofors40mmTnt = b.comment(localize(
                "博福斯速射炮的爆炸威力，单位「几个 TNT」。管的是炸掉多少方块，不是伤害",
                "40mm Bofors L/60 blast power, in TNT. Controls terrain damage, not entity damage"))
                .defineInRange("bofors40mmTnt", 0.8, 0.0, 10.0);
        // Default 3.0 TNT becomes 12.0 through getBlastPower, matching its fallback.
        hellfireTnt = b
                .comment(localize("地狱火导弹的爆炸威力，单位「几个 TNT」", "AGM-114 Hellfire blast power, in TNT"))
                .defineInRange("hellfireTnt", 3.0, 0.0, 10.0);
        // 参照表写在下一个分组标题之前
        setPendingComments(localize("", ""),
                localize("参照：  1个 TNT = 1　·　苦力怕 = 0.75　·　闪电苦力怕 = 1.5",
                        "Reference:  1 TNT = 1  ·  creeper = 0.75  ·  charged creeper = 1.5"),
                localize("　　　　末影水晶 = 1.5　·　床/重生锚炸 = 1.25　·　恶魂火球 = 0.25",
                        "            end crystal = 1.5  ·  bed/anchor = 1.25  ·  ghast fireball = 0.25"),
                localize("　　　　凋灵头颅 = 0.25　·　召唤凋灵 = 1.75",
                        "            wither skull = 0.25  ·  wither spawning = 1.75"));
        // The reference lines just queued are emitted by the next addSection call, so they sit at
        // the end of this explosion block, before the separator that opens the flight section.
        b.pop();

        // No extra description lines are passed, so this header holds just the pending notes,
        // separators and title.
        addSection(b, localize("飞行", "Flight")).push("flight");
        spawnAltitude = b.comment(localize("飞机生成高度，单位格", "Spawn altitude, in blocks"))
                .defineInRange("spawnAltitude", 150.0, 20.0, 1000.0);
        flightSpeed = b.comment(localize("炮艇飞行速度，单位格每tick。0.25 = 5格每秒", "Cruise speed in blocks per tick. 0.25 = 5 blocks/s"))
                .defineInRange("flightSpeed", 0.25, 0.02, 10.0);
        b.pop();

        // Capacities range from 1 to 100000 rounds.
        addSection(b, localize("弹匣容量", "Magazine size"),
                localize("打空会自动换弹，R 键可以随时手动换弹", "Auto-reloads when empty; press R to reload manually"))
                .push("ammo");
        gatling25mmCapacity = b.comment(localize("加特林机枪弹匣容量", "25mm GAU-12/U magazine"))
                .defineInRange("gatling25mmCapacity", 50, 1, 100000);
        bofors40mmCapacity = b.comment(localize("博福斯速射炮弹匣容量", "40mm Bofors L/60 magazine"))
                .defineInRange("bofors40mmCapacity", 10, 1, 100000);
        hellfireCapacity = b.comment(localize("地狱火导弹挂载数量", "AGM-114 Hellfire missiles carried"))
                .defineInRange("hellfireCapacity", 1, 1, 100000);
        b.pop();

        // The 0.1 s minimum converts to 2 ticks, so reload ticks stay positive even before the
        // getter's floor.
        addSection(b, localize("换弹时间", "Reload time"), localize("单位：秒", "Unit: seconds"))
                .push("reload");
        gatling25mmReload = b.comment(localize("加特林机枪换弹时间", "25mm GAU-12/U reload"))
                .defineInRange("gatling25mmReload", 2.5, 0.1, 300.0);
        bofors40mmReload = b.comment(localize("博福斯速射炮换弹时间", "40mm Bofors L/60 reload"))
                .defineInRange("bofors40mmReload", 5.0, 0.1, 300.0);
        hellfireReload = b.comment(localize("地狱火导弹换弹时间", "AGM-114 Hellfire reload"))
                .defineInRange("hellfireReload", 8.0, 0.1, 300.0);
        b.pop();

        // 射速：填得越小打得越快。单位是秒。
        addSection(b, localize("射击间隔", "Fire interval"), localize("单位秒，填得越小打得越快", "In seconds. Lower = faster")).push("fireRate");
        // 加特林是秒/发——填 0.04 就是每秒 25 发。
        gatling25mmInterval = b
                .comment(localize("加特林机枪射击间隔，0.04 = 每秒25发", "25mm GAU-12/U interval. 0.04 = 25 rounds/s"))
                .defineInRange("gatling25mmInterval", 0.04, 0.01, 5.0);
        // Default 0.5 s rounds to 10 ticks, the same value getBofors40mmFireTicks returns as
        // fallback.
        bofors40mmInterval = b.comment(localize("博福斯速射炮射击间隔", "40mm Bofors L/60 interval"))
                .defineInRange("bofors40mmInterval", 0.5, 0.05, 10.0);
        // 单发——不是连发枪；按住不放不会循环
        hellfireInterval = b.comment(localize("地狱火导弹射击间隔。导弹是单发的，按住不放不会连发", "AGM-114 Hellfire interval. Single-shot: holding fire will not repeat"))
                .defineInRange("hellfireInterval", 1.0, 0.05, 30.0);
        // Closes fireRate before damage opens; a missing pop would nest the next section inside
        // this one.
        b.pop();

        // 伤害：1 = 半颗心。
        addSection(b, localize("伤害", "Damage"), localize("血量以半颗心为准", "1 point = half a heart")).push("damage");
        // Default 20 half-hearts, range 0 to 10000.
        gatling25mm = b.comment(localize("加特林机枪伤害", "25mm GAU-12/U damage")).defineInRange("gatling25mm", 20.0, 0.0, 10000.0);
        // Radii for all three weapons are capped at 64 blocks.
        gatling25mmRadius = b.comment(localize("加特林机枪伤害范围，单位格", "25mm GAU-12/U damage radius, in blocks")).defineInRange("gatling25mmRadius", 1.0, 0.0, 64.0);
        bofors40mm = b.comment(localize("博福斯速射炮伤害", "40mm Bofors L/60 damage")).defineInRange("bofors40mm", 24.0, 0.0, 10000.0);
        bofors40mmRadius = b.comment(localize("博福斯速射炮爆炸范围，单位格", "40mm Bofors L/60 blast radius, in blocks"))
                .defineInRange("bofors40mmRadius", 6.4, 0.0, 64.0);
        hellfire = b.comment(localize("地狱火导弹伤害", "AGM-114 Hellfire damage")).defineInRange("hellfire", 60.0, 0.0, 10000.0);
        hellfireRadius = b.comment(localize("地狱火导弹爆炸范围，单位格", "AGM-114 Hellfire blast radius, in blocks"))
                .defineInRange("hellfireRadius", 12.0, 0.0, 64.0);
        // Ends the damage table.
        b.pop();

        // ======== 弹速（格/tick，20 tick = 1 秒）========
        addSection(b, localize("弹速", "Projectile speed"), localize("单位格每tick，20tick = 1秒", "Blocks per tick. 20 ticks = 1 second")).push("speed");
        // Defaults are 10, 3 and 4.2 blocks per tick, i.e. 200, 60 and 84 blocks per second.
        gatling25mmSpeed = b.comment(localize("加特林机枪弹速", "25mm GAU-12/U muzzle velocity")).defineInRange("gatling25mmSpeed", 10.0, 0.5, 200.0);
        bofors40mmSpeed = b.comment(localize("博福斯速射炮弹速，调快后爆炸音会比落地晚", "40mm Bofors L/60 velocity. Faster shells land before the blast audio")).defineInRange("bofors40mmSpeed", 3.0, 0.5, 200.0);
        hellfireSpeed = b.comment(localize("地狱火导弹飞行速度", "AGM-114 Hellfire flight speed")).defineInRange("hellfireSpeed", 4.2, 0.5, 200.0);
        b.pop();

        // 0.012 rad ≈ 0.7 度。
        addSection(b, localize("子弹散射", "Bullet spread"), localize("单位弧度，0 = 弹弹打在准星上", "In radians. 0 = every round hits the crosshair")).push("accuracy");
        // Capped at 0.2 radians; only the gatling has a spread setting.
        gatling25mmSpread = b.comment(localize("加特林机枪散布，0.012 约等于 0.7 度", "25mm GAU-12/U spread. 0.012 is about 0.7 degrees"))
                .defineInRange("gatling25mmSpread", 0.012, 0.0, 0.2);
        b.pop();

        // 1 = 不放大。
        addSection(b, localize("开镜倍率", "Zoom"), localize("按住右键放大，1 = 不放大", "Hold right-click to zoom. 1 = no zoom")).push("zoom");
        // All three zoom factors default to 4 within 1 to 32.
        gatling25mmZoom = b.comment(localize("加特林机枪放大倍率", "25mm GAU-12/U zoom")).defineInRange("gatling25mmZoom", 4.0, 1.0, 32.0);
        bofors40mmZoom = b.comment(localize("博福斯速射炮放大倍率", "40mm Bofors L/60 zoom")).defineInRange("bofors40mmZoom", 4.0, 1.0, 32.0);
        hellfireZoom = b.comment(localize("地狱火导弹放大倍率", "AGM-114 Hellfire zoom")).defineInRange("hellfireZoom", 4.0, 1.0, 32.0);
        b.pop();

        // Recoil values range from 0 to 45 degrees.
        addSection(b, localize("后坐力", "Recoil"), localize("开火时镜头往上弹的角度，单位度，0 = 没有后坐力", "Upward camera kick per shot, in degrees. 0 = no recoil")).push("recoil");
        gatling25mmRecoil = b.comment(localize("加特林机枪后坐力，每发累加", "25mm GAU-12/U recoil, accumulates per round"))
                .defineInRange("gatling25mmRecoil", 0.0, 0.0, 45.0);
        bofors40mmRecoil = b.comment(localize("博福斯速射炮后坐力", "40mm Bofors L/60 recoil")).defineInRange("bofors40mmRecoil", 1.2, 0.0, 45.0);
        hellfireRecoil = b.comment(localize("地狱火导弹后坐力", "AGM-114 Hellfire recoil")).defineInRange("hellfireRecoil", 2.5, 0.0, 45.0);
        // Fraction of recoil removed per tick; the 0.02 minimum keeps recovery from ever stopping,
        // and 1 clears it within one tick.
        recoilRecovery = b.comment(localize("回正速度，每tick收掉的比例。1 = 一tick就回正，越小回得越慢", "Recovery rate per tick. 1 = instant, lower = slower"))
                .defineInRange("recoilRecovery", 0.45, 0.02, 1.0);
        b.pop();

        // ======== 飞行时长限制 ========
        addSection(b, localize("飞行时长限制", "Flight time limit")).push("flightTime");
        // The TOML key is "enabled" while the field name differs; isEndAtRouteEndActive and
        // isTimeLimitActive both require it.
        masterEnabled = b.comment(localize("总开关，关着下面四项都不生效", "Master switch. The four options below do nothing while this is off")).define("enabled", false);
        endAtRouteEnd = b.comment(localize("直线航线飞到头就返航", "Return to base at the end of a waypoint route")).define("endAtRouteEnd", false);
        timeLimitEnabled = b.comment(localize("开启总飞行时长限制", "Enable the total flight time limit")).define("timeLimitEnabled", false);
        // Default 300 s is 6000 ticks in getTotalFlightTicks.
        totalSeconds = b.comment(localize("总飞行时长，单位秒", "Total flight time, in seconds")).defineInRange("totalSeconds", 300, 5, 36000);
        // 填得比总时长还大，就等于不提示。
        warnSeconds = b.comment(localize("提前多少秒开始提示返航，填得比总时长还大就不提示", "Warn this many seconds before RTB. Larger than the total = no warning"))
                .defineInRange("warnSeconds", 10, 1, 36000);
        b.pop();

        addSection(b, localize("航线", "Flight plan")).push("flightPlan");
        // Between 2 and 64 waypoints.
        maxWaypoints = b.comment(localize("直线航线最多能设几个转折点", "Max waypoints on a route")).defineInRange("maxWaypoints", 8, 2, 64);
        b.pop();

        addSection(b, localize("画面", "Rendering")).push("render");
        // Defaults to on.
        noEntityCulling = b
                .comment(localize("炮艇视角下不按距离剔除实体，修高空看不见玩家和生物的问题。可能增加渲染压力", "Disable distance culling in elmenix view; fixes players and mobs being invisible from high altitude. May cost some performance"))
                .define("noEntityCulling", true);
        shockwave = b.comment(localize("爆炸的冲击波扭曲。开着光影包时会自动跳过，不用手动关",
                        "Shock-front refraction. Automatically skipped while a shader pack is on"))
                .define("shockwave", true);
        b.pop();

        // Every value has been defined by now; the spec is fixed from here on.
        SPEC = b.build();
    }

    /** 判定当前语言是否是中文，决定注释的语言。 */
    private static boolean detectChineseLocale() {
        // Reads options.txt in the game directory first; the first line starting with "lang:"
        // decides, e.g. "lang:zh_cn" gives true and "lang:en_us" gives false.
        try {
            Path options = FMLPaths.GAMEDIR.get().resolve("options.txt");
            if (Files.exists(options)) {
                for (String line : Files.readAllLines(options, StandardCharsets.UTF_8)) {
                    if (line.startsWith("lang:")) {
                        // substring(5) drops the "lang:" prefix; returning here means the JVM
                        // locale is never consulted once a lang line exists.
                        return line.substring(5).trim().toLowerCase(Locale.ROOT).startsWith("zh");
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        // Reached when options.txt is missing, has no lang line, or could not be read; falls back
        // to the JVM default locale.
        try {
            return Locale.getDefault().getLanguage().toLowerCase(Locale.ROOT).startsWith("zh");
        } catch (Throwable t) {
            return false;
        }
    }

    /** 按当前 language 选取注释文本。 */
    private static String localize(String zh, String en) {
        // Works inside the static block because chinese is declared above it and Java runs static
        // initializers in textual order.
        return chinese ? zh : en;
    }

    /**
     * 开始一个新分组，返回挂好分组标题注释的 builder。
     * 除第一组外，先写上一组留下的待写注释、分隔线和两行空行。
     */
    private static ModConfigSpec.Builder addSection(ModConfigSpec.Builder b, String title, String... lines) {
        // Header lines are collected first and attached as one multi-line comment.
        List<String> out = new ArrayList<>();
        // For every section after the first, the header also closes the previous one: queued
        // notes, a separator, then two empty lines.
        if (!firstSection) {
            for (String line : pendingComments) out.add(line);
            out.add(SEPARATOR);
            out.add("");
            out.add("");
        }
        // Cleared here so only the first call skips the closing lines.
        firstSection = false;
        // Queued notes are consumed exactly once.
        pendingComments = new String[0];
        // The leading space keeps the title apart from the "#" that prefixes each comment line in
        // the written file.
        out.add(" " + title);
        for (String line : lines) out.add(" " + line);
        out.add(SEPARATOR);
        // Returns the builder with the comment attached so the caller's push(...) puts it on that
        // section's table.
        return b.comment(out.toArray(new String[0]));
    }

    /**
     * Replaces any earlier queued lines rather than appending to them.
     */
    private static void setPendingComments(String... lines) {
        pendingComments = lines;
    }

    /**
     * Only static members; no instances.
     */
    private ElmenixConfig() {
    }

    public static boolean isDestroyBlocks() {
        // Plain read with no fallback, unlike several getters below.
        return destroyBlocks.get();
    }

    /**
     * TNT 当量换成实际爆炸威力：× 4。
     */
    public static float getBlastPower(boolean hellfire) {
        // Blast power is TNT × 4: hellfire 3.0 gives 12.0f and bofors 0.8 gives 3.2f.
        try {
            double tnt = (hellfire ? hellfireTnt : bofors40mmTnt).get();
            return (float) (tnt * 4.0);
        } catch (Throwable t) {
            // If reading the value throws, returns the converted defaults for the chosen weapon.
            return hellfire ? 12.0f : 3.2f;
        }
    }

    /** 常规视角的爆炸效果是否使用旧版本。 */
    public static boolean isLegacyEffect() {
        try {
            // Fallback false matches the defined default.
            return legacyEffect.get();
        } catch (Throwable t) {
            return false;
        }
    }

    /** 热成像中的爆炸效果是否使用旧版本。 */
    public static boolean isLegacyEffectThermal() {
        try {
            // Same pattern as isLegacyEffect, for the thermal view.
            return legacyEffectThermal.get();
        } catch (Throwable t) {
            return false;
        }
    }

    public static double getSpawnAltitude() {
        // Blocks; range 20 to 1000.
        return spawnAltitude.get();
    }

    public static double getFlightSpeed() {
        // Blocks per tick.
        return flightSpeed.get();
    }

    public static int getGatling25mmReloadTicks() {
        // Seconds × 20 rounded: the default 2.5 s gives 50 ticks; Math.max keeps the result at
        // least 1.
        return Math.max(1, (int) Math.round(gatling25mmReload.get() * 20));
    }

    public static int getBofors40mmReloadTicks() {
        // Default 5.0 s gives 100 ticks.
        return Math.max(1, (int) Math.round(bofors40mmReload.get() * 20));
    }

    public static int getHellfireReloadTicks() {
        // Default 8.0 s gives 160 ticks.
        return Math.max(1, (int) Math.round(hellfireReload.get() * 20));
    }

    public static int getGatling25mmCapacity() {
        // Fallback 50 equals the defined default.
        try { return gatling25mmCapacity.get(); } catch (Exception e) { return 50; }
    }

    public static int getBofors40mmCapacity() {
        // Fallback 10 equals the defined default.
        try { return bofors40mmCapacity.get(); } catch (Exception e) { return 10; }
    }

    public static int getHellfireCapacity() {
        // Fallback 1 equals the defined default.
        try { return hellfireCapacity.get(); } catch (Exception e) { return 1; }
    }

    public static float getGatling25mmDamage() {
        // Stored as double, returned narrowed to float.
        return gatling25mm.get().floatValue();
    }

    public static double getGatling25mmRadius() {
        // Blocks.
        return gatling25mmRadius.get();
    }

    public static float getBofors40mmDamage() {
        // Half-hearts as float.
        return bofors40mm.get().floatValue();
    }

    public static double getBofors40mmRadius() {
        // Blocks; default 6.4.
        return bofors40mmRadius.get();
    }

    public static float getHellfireDamage() {
        // Half-hearts as float; default 60.
        return hellfire.get().floatValue();
    }

    public static double getHellfireRadius() {
        // Blocks; default 12.
        return hellfireRadius.get();
    }

    public static double getGatling25mmSpeed() {
        // Blocks per tick.
        return gatling25mmSpeed.get();
    }

    public static double getBofors40mmSpeed() {
        // Blocks per tick.
        return bofors40mmSpeed.get();
    }

    public static double getHellfireSpeed() {
        // Blocks per tick.
        return hellfireSpeed.get();
    }

    /** 开镜倍率。1 = 不放大。 */
    public static float getGatling25mmZoom() {
        // Never below 1 because of the spec range.
        return gatling25mmZoom.get().floatValue();
    }

    public static float getBofors40mmZoom() {
        // Same range as the gatling zoom.
        return bofors40mmZoom.get().floatValue();
    }

    public static float getHellfireZoom() {
        // Same range as the gatling zoom.
        return hellfireZoom.get().floatValue();
    }

    public static float getGatling25mmRecoil() {
        // Degrees per shot; default 0.
        return gatling25mmRecoil.get().floatValue();
    }

    public static float getBofors40mmRecoil() {
        // Default 1.2 degrees.
        return bofors40mmRecoil.get().floatValue();
    }

    public static float getHellfireRecoil() {
        // Default 2.5 degrees.
        return hellfireRecoil.get().floatValue();
    }

    public static float getRecoilRecovery() {
        // Fraction per tick, 0.02 to 1.
        return recoilRecovery.get().floatValue();
    }

    /** 总开关和“航线飞到头就返航”都开着时为 true。 */
    public static boolean isEndAtRouteEndActive() {
        return masterEnabled.get() && endAtRouteEnd.get();
    }

    /**
     * True only when both the master switch and the time-limit switch are on.
     */
    public static boolean isTimeLimitActive() {
        return masterEnabled.get() && timeLimitEnabled.get();
    }

    public static int getTotalFlightTicks() {
        // Seconds × 20; the maximum 36000 s is 720000 ticks, well inside int range.
        return totalSeconds.get() * 20;
    }

    /** 提前提示返航的 tick 数；不小于总时长时为 0（不提示）。 */
    public static int getWarnTicks() {
        // E.g. 10 s warning becomes 200 ticks against a 300 s total of 6000 ticks, so 200 is
        // returned.
        int warn = warnSeconds.get() * 20;
        // Equal counts as too large: warnSeconds 300 with totalSeconds 300 gives 6000 >= 6000, so
        // 0.
        return warn >= getTotalFlightTicks() ? 0 : warn;
    }

    /**
     * 2 to 64.
     */
    public static int getMaxWaypoints() {
        return maxWaypoints.get();
    }

    public static boolean isNoEntityCulling() {
        // Plain read of the render switch.
        return noEntityCulling.get();
    }

    /** 冲击波扭曲的开关。 */
    public static boolean isShockwaveEnabled() {
        try {
            // Fallback true matches the defined default.
            return shockwave.get();
        } catch (Throwable t) {
            return true;
        }
    }

    /** 加特林每 tick 的发射数（射击间隔换成 tick 后的倒数）。 */
    public static double getGatling25mmFireInterval() {
        // Returns a rate, not an interval: 0.04 s × 20 = 0.8 ticks per shot, so 1 / 0.8 = 1.25
        // rounds per tick, also the fallback; the 0.01 s minimum gives 0.2 ticks, i.e. 5 rounds
        // per tick.
        try { return 1.0 / Math.max(0.01, gatling25mmInterval.get() * 20.0); } catch (Exception e) { return 1.25; }
    }

    public static int getBofors40mmFireTicks() {
        // Default 0.5 s × 20 = 10 ticks, floored at 1.
        try { return Math.max(1, (int) Math.round(bofors40mmInterval.get() * 20.0)); } catch (Exception e) { return 10; }
    }

    public static int getHellfireFireTicks() {
        // Default 1.0 s × 20 = 20 ticks, also the fallback.
        try { return Math.max(1, (int) Math.round(hellfireInterval.get() * 20.0)); } catch (Exception e) { return 20; }
    }

    public static double getGatling25mmSpread() {
        // Radians; fallback equals the default.
        try { return gatling25mmSpread.get(); } catch (Exception e) { return 0.012; }
    }

    /**
     * 整理配置文件里的注释排版：单独的 "#" 行改成空行，文件尾补分隔线，
     * 文件头补空行，再缩进分组之间的注释块。出错时静默放弃。
     */
    public static void fixCommentLayout() {
        try {
            // Same path as correctConfigFile and readConfigText use.
            Path file = FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
            if (!Files.exists(file)) return;
            // Copied into an ArrayList because lines are inserted below.
            List<String> lines = new ArrayList<>(Files.readAllLines(file, StandardCharsets.UTF_8));
            boolean changed = false;
            // 单独一个 "#" 的行改成空行。
            for (int i = 0; i < lines.size(); i++) {
                // A line that trims to "#", e.g. "#" or "\t#", becomes an empty line.
                if (lines.get(i).trim().equals("#") && !lines.get(i).isEmpty()) {
                    lines.set(i, "");
                    changed = true;
                }
            }
            // 最后一个非空行不是分隔线时，在它后面补一条。
            {
                // Walks back over trailing blank lines to the last line with content.
                int last = lines.size() - 1;
                while (last >= 0 && lines.get(last).trim().isEmpty()) last--;
                // Compared after trimming, so an indented separator also counts and is not
                // duplicated.
                if (last >= 0 && !lines.get(last).trim().equals("#" + SEPARATOR)) {
                    // Inserted right after the last content line, ahead of any trailing blanks.
                    lines.add(last + 1, "#" + SEPARATOR);
                    changed = true;
                }
            }
            // 文件开头补一行空行。
            if (!lines.isEmpty() && !lines.get(0).trim().isEmpty()) {
                lines.add(0, "");
                changed = true;
            }
            // Runs last, so it sees the blank lines produced by the steps above.
            if (indentCommentBlocks(lines)) changed = true;
            // Writes only when something changed; a second run on a tidied file finds nothing to
            // change and does not write.
            if (changed) Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (Throwable ignored) {
        }
    }

    /**
     * 把空行之后、以分隔线结尾的注释块整体缩进一个 tab；分隔线后紧跟 [section] 的不动。
     */
    private static boolean indentCommentBlocks(List<String> lines) {
        // Matches only an unindented separator; indented lines start with a tab and are not seen
        // as comments here.
        String dashes = "#" + SEPARATOR;
        boolean changed = false;
        // Starts at 1 so every candidate line has a previous line to test for blankness.
        for (int i = 1; i < lines.size(); i++) {
            if (!lines.get(i - 1).trim().isEmpty()) continue; // 上一行必须是空行，此行才是段首
            int j = i;
            // Scans forward over comment lines until the exact separator line or the first
            // non-comment line.
            while (j < lines.size() && lines.get(j).startsWith("#") && !lines.get(j).equals(dashes)) {
                j++;
            }
            if (j == i) continue; // 段首不是注释
            // Skips blocks that run out before a separator and blocks whose separator is directly
            // followed by a "[table]" line, so section titles stay flush while notes such as the
            // TNT reference table, which end in a separator followed by blank lines, are indented.
            if (j >= lines.size() || !lines.get(j).equals(dashes)
                    || (j + 1 < lines.size() && lines.get(j + 1).startsWith("["))) continue; // 只缩进以分隔线结尾、且后面不紧跟分组的块
            // The separator at j is excluded (k < j) and stays flush.
            for (int k = i; k < j; k++) lines.set(k, "\t" + lines.get(k));
            changed = true;
            // The loop's i++ then moves past the separator.
            i = j; // 跳过已缩进的块
        }
        return changed;
    }

    /**
     * 用 SPEC 校正磁盘上的配置文件并保存，再整理注释排版。
     *
     * @return null=成功；否则错误信息
     */
    public static String correctConfigFile() {
        // Fails early with a message instead of creating the file.
        Path file = FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
        if (!Files.exists(file)) return "config/" + FILE_NAME + " 不存在";
        
        // Synchronous file config that keeps key order, so saving does not reorder sections.
        CommentedFileConfig config =
                CommentedFileConfig.builder(file, TomlFormat.instance())
                        .sync().preserveInsertionOrder().build();
                        
        try {
            config.load();
            // Lets the spec correct entries it finds wrong or missing, only when the loaded file
            // does not already pass.
            if (!SPEC.isCorrect(config)) SPEC.correct(config);
            config.save();
        } catch (Exception e) {
            // Errors are returned as text, never thrown; a null message becomes "null".
            return String.valueOf(e.getMessage());
        } finally {
            // Closed in finally so the file handle is released on success and failure alike.
            config.close();
        }
        // Layout is tidied only after a successful save, since saving rewrites the comments.
        fixCommentLayout();
        // Null signals success to the caller.
        return null;
    }

    // ---- 配置文本下发与内存热加载 ----

    /** 读取磁盘上 {@code ac130-common.toml} 的原文，供下发使用。不存在或出错返回 null。 */
    public static String readConfigText() {
        try {
            Path file = FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
            if (!Files.exists(file)) return null;
            // Raw bytes decoded as UTF-8, returned untouched with comments and layout.
            return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Logged as a warning and turned into null, which callers share with the file-missing
            // case.
            AC130Mod.LOGGER.warn("[AC130] 读取配置准备下发时出错：{}", String.valueOf(e.getMessage()));
            return null;
        }
    }

    /**
     * 把 TOML 原文热加载进运行内存，不写磁盘。
     * 成功后置 reloadPending，之后 {@link #applyPendingReload()} 会从磁盘读回本地配置。
     *
     * @param protect 点分隔路径前缀（如 {@code flightTime}），匹配的值跳过不覆盖。
     * @return null=成功；否则错误信息
     */
    public static String applyConfigText(String tomlText, String[] protect) {
        // Null and empty input are rejected before parsing.
        if (tomlText == null || tomlText.isEmpty()) return "空内容";
        try {
            // Parsed from a string, so the file on disk is neither read nor written.
            CommentedConfig toml = TomlFormat.instance().createParser().parse(new StringReader(tomlText));
            // Corrects the parsed copy in memory, so values outside the spec ranges are brought
            // back before they are applied.
            if (!SPEC.isCorrect(toml)) SPEC.correct(toml);
            Set<String> protectSet = new HashSet<>();
            // A null protect array means no paths are protected.
            if (protect != null) Collections.addAll(protectSet, protect);
            // The count of applied values is not used here.
            applyValues(toml, protectSet);
            // Drops cached readings so the getters return the values just set.
            SPEC.afterReload();
        } catch (Exception e) {
            return String.valueOf(e.getMessage());
        }
        // Set only after everything succeeded; a parse or apply failure leaves the flag as it was.
        reloadPending = true;
        return null;
    }

    /**
     * 若运行内存里是热加载的值，从磁盘重新读取配置并应用到运行内存；不写磁盘。
     *
     * @return null=成功（无待应用则为 null）；否则错误信息
     */
    public static String applyPendingReload() {
        // Nothing to do unless applyConfigText succeeded earlier.
        if (!reloadPending) return null;
        // Cleared before the restore attempt, so a failed restore is reported once and not
        // retried.
        reloadPending = false;
        try {
            // Null means the file is gone, reported with the same message as correctConfigFile.
            CommentedConfig toml = readConfigFile();
            if (toml == null) return "config/" + FILE_NAME + " 不存在";
            if (!SPEC.isCorrect(toml)) SPEC.correct(toml);
            // No protected paths, so every value present on disk replaces the hot-loaded one.
            applyValues(toml, Collections.emptySet());
            // Refreshes the getters' cached readings after restoring.
            SPEC.afterReload();
        } catch (Exception e) {
            return String.valueOf(e.getMessage());
        }
        return null;
    }

    /**
     * True between a successful applyConfigText and the next applyPendingReload.
     */
    public static boolean isReloadPending() { return reloadPending; }

    /** 配置加载或热重载后调用：让各配置值丢掉缓存的读数，之后的 getter 读到新值。 */
    public static void refresh() {
        // Same call the hot-load methods make after writing values.
        SPEC.afterReload();
    }

    /** 磁盘当前的解析配置（不写盘）。不存在返回 null。 */
    private static CommentedConfig readConfigFile() throws IOException {
        // Reads the text and parses it in memory, leaving the file as it is.
        Path file = FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
        if (!Files.exists(file)) return null;
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        // Unlike correctConfigFile, no file config is opened, so nothing can be saved back.
        return TomlFormat.instance().createParser().parse(new StringReader(text));
    }

    /** true = 运行内存里是热加载的值，待 {@link #applyPendingReload()} 换回磁盘上的配置。 */
    private static boolean reloadPending = false;

    /** 把 toml 值写进对应 ConfigValue。返回成功条数。路径落在 protect 里的一律跳过。 */
    private static int applyValues(CommentedConfig toml, Set<String> protect) {
        // Flattened list of every value so each can be matched by its full path.
        List<ModConfigSpec.ConfigValue<?>> values = new ArrayList<>();
        // Starts from the spec's top-level value tree.
        collectValues(SPEC.getValues(), values);
        int applied = 0;
        for (ModConfigSpec.ConfigValue<?> value : values) {
            List<String> path = value.getPath();
            // Protected values keep whatever they currently hold.
            if (isExcludedPath(path, protect)) continue;
            // Looked up by the value's full path, e.g. ["flightTime", "totalSeconds"].
            Object tomlVal = toml.get(path);
            // A path with no entry in the TOML leaves the current value unchanged.
            if (tomlVal == null) continue;
            // Only successful sets are counted.
            if (setConfigValue(value, tomlVal)) applied++;
        }
        return applied;
    }

    /** 递归收集所有 ConfigValue，顺序与 SPEC 定义一致。 */
    private static void collectValues(UnmodifiableConfig cfg, List<ModConfigSpec.ConfigValue<?>> out) {
        // Each entry is either a leaf value or a nested table for a section.
        for (Object v : cfg.valueMap().values()) {
            // Nested tables are walked recursively so values from every section are collected.
            if (v instanceof ModConfigSpec.ConfigValue<?> cv) out.add(cv);
            else if (v instanceof UnmodifiableConfig sub) collectValues(sub, out);
        }
    }

    /** 前缀匹配：路径任一非空前缀 ∈ protect → true。 */
    private static boolean isExcludedPath(List<String> path, Set<String> protect) {
        // The empty set, as passed by applyPendingReload, short-circuits to false.
        if (protect.isEmpty()) return false;
        // Builds dot-joined prefixes one segment at a time.
        StringBuilder prefix = new StringBuilder();
        for (String part : path) {
            if (prefix.length() > 0) prefix.append('.');
            prefix.append(part);
            // For path ["flightTime", "totalSeconds"], "flightTime" matches at the first step;
            // "flight" would not, because only whole segments are compared.
            if (protect.contains(prefix.toString())) return true;
        }
        return false;
    }

    /**
     * Raw ConfigValue is needed to call set with an Object argument.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean setConfigValue(ModConfigSpec.ConfigValue<?> value, Object tomlVal) {
        try {
            Object sanitized = tomlVal;
            // Numbers are narrowed or widened to the exact type each value holds, e.g. a Long 50
            // read from TOML becomes Integer 50 for an IntValue.
            if (value instanceof ModConfigSpec.IntValue && tomlVal instanceof Number) {
                sanitized = ((Number) tomlVal).intValue();
            } else if (value instanceof ModConfigSpec.LongValue && tomlVal instanceof Number) {
                sanitized = ((Number) tomlVal).longValue();
            } else if (value instanceof ModConfigSpec.DoubleValue && tomlVal instanceof Number) {
                sanitized = ((Number) tomlVal).doubleValue();
            }
            ((ModConfigSpec.ConfigValue) value).set(sanitized);
            return true;
        } catch (Exception e) {
            // Any failure counts as not applied and does not stop the remaining values.
            return false;
        }
    }
}
