// Stand-in for com.mojang.blaze3d.shaders.AbstractUniform (Minecraft 1.21.1): a shader uniform; values are taken and nothing is uploaded.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;

public class AbstractUniform {
    public void set(float x) {}

    public void set(float x, float y, float z, float w) {}

    public void set(Matrix4f matrix) {}
}
