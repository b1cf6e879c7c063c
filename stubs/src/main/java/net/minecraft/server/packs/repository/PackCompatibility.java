// Stand-in for net.minecraft.server.packs.repository.PackCompatibility (Minecraft 1.21.1): a pack's format against the game's.
package net.minecraft.server.packs.repository;

import net.minecraft.util.InclusiveRange;

public enum PackCompatibility {
    TOO_OLD, TOO_NEW, COMPATIBLE;

    public static PackCompatibility forVersion(InclusiveRange<Integer> range, int current) {
        if (range.maxInclusive() < current) return TOO_OLD;
        return current < range.minInclusive() ? TOO_NEW : COMPATIBLE;
    }
}
