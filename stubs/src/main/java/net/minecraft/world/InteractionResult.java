// Stand-in for net.minecraft.world.InteractionResult (Minecraft 1.21.1, still an enum): the outcome of a use.
package net.minecraft.world;

public enum InteractionResult { SUCCESS, SUCCESS_NO_ITEM_USED, CONSUME, CONSUME_PARTIAL, PASS, FAIL }
