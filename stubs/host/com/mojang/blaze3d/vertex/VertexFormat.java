// Stand-in for Minecraft 1.21.1 (not served here): a vertex layout.
package com.mojang.blaze3d.vertex;

public final class VertexFormat {
    private final String name;

    public VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }

    public enum Mode {
        LINES,
        TRIANGLES,
        QUADS
    }
}
