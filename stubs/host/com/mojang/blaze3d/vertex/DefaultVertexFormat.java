// Stand-in for Minecraft 1.21.1 (not served here): the vertex layouts in use.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color");
    public static final VertexFormat BLOCK = new VertexFormat("block");
    public static final VertexFormat NEW_ENTITY = new VertexFormat("new_entity");

    private DefaultVertexFormat() {
    }
}
