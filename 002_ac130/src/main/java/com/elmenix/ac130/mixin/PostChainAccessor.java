/*
 * Mixin accessor giving read access to a PostChain's passes list; cast a PostChain to this
 * interface to call ac130$getPasses.
 */
package com.elmenix.ac130.mixin;

import java.util.List;

import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * 读取 PostChain.passes。
 */
@Mixin(PostChain.class)
public interface PostChainAccessor {
    @Accessor("passes")
    List<PostPass> ac130$getPasses();
}
