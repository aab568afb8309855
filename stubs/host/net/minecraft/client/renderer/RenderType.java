// Stand-in for Minecraft 1.21.1 (not served here): a named render layer with its GL state.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

public class RenderType {
    public static final String POSITION_COLOR_SHADER = "position_color";
    public static final String TRANSLUCENT_TRANSPARENCY = "translucent_transparency";
    public static final String LEQUAL_DEPTH_TEST = "lequal_depth_test";
    public static final String NO_CULL = "no_cull";
    public static final String COLOR_WRITE = "color_write";
    public static final String COLOR_DEPTH_WRITE = "color_depth_write";

    private static final RenderType TRANSLUCENT = create("translucent", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 786432, true, true,
        CompositeState.builder().setTransparencyState(TRANSLUCENT_TRANSPARENCY).createCompositeState(true));
    private static final RenderType CUTOUT = create("cutout", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 786432, true, false,
        CompositeState.builder().createCompositeState(true));

    private final String name;

    private RenderType(String name) {
        this.name = name;
    }

    /**
     * Only the name is kept and every other argument is dropped, while Minecraft's create builds a
     * render type that applies the format, mode, buffer size and composite state.
     */
    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new RenderType(name);
    }

    public static RenderType translucent() {
        return TRANSLUCENT;
    }

    public static RenderType cutout() {
        return CUTOUT;
    }

    public String name() {
        return this.name;
    }

    @Override
    public String toString() {
        return this.name;
    }

    public record CompositeState(String shader, String transparency, String depthTest, String cull, String writeMask, boolean outline) {
        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private String shader = "";
            private String transparency = "";
            private String depthTest = "";
            private String cull = "";
            private String writeMask = COLOR_DEPTH_WRITE;

            public Builder setShaderState(String shader) {
                this.shader = shader;
                return this;
            }

            public Builder setTransparencyState(String transparency) {
                this.transparency = transparency;
                return this;
            }

            public Builder setDepthTestState(String depthTest) {
                this.depthTest = depthTest;
                return this;
            }

            public Builder setCullState(String cull) {
                this.cull = cull;
                return this;
            }

            public Builder setWriteMaskState(String writeMask) {
                this.writeMask = writeMask;
                return this;
            }

            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(this.shader, this.transparency, this.depthTest, this.cull, this.writeMask, outline);
            }
        }
    }
}
