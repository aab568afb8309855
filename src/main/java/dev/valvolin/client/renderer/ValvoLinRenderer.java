/*
 * Draws a scaled-down hologram of a scanned region above a ValvoLin block. On each call, render()
 * checks several enable switches and the redstone mode. It then polls or launches asynchronous
 * mesh builds through the block entity: one task for the scanned mesh and, in FREE mode, a second
 * for moving contraptions. Next it stacks position, upright, yaw and offset transforms and emits
 * coloured box quads, cached textured model quads, fluid quads and, optionally, nearby entities.
 * Textured quads pulled from block models are cached per mesh instance in a static weak map, and a
 * static deadline pauses all holograms for a while after a low frame-rate reading.
 */
package dev.valvolin.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.valvolin.ValvoLinBlock;
import dev.valvolin.ValvoLinBlockEntity;
import dev.valvolin.ValvoLinSharedPolicy;
import dev.valvolin.client.config.ValvoLinEntityConfig;
import dev.valvolin.client.mesh.ValvoLinMesh;
import dev.valvolin.compat.SableCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Renders a ValvoLin block entity's meshes as holographic quads. */
public class ValvoLinRenderer implements BlockEntityRenderer<ValvoLinBlockEntity> {

    /**
     * A measured frame rate above zero but below this value starts the low-FPS pause in
     * temporarilyDisabledForLowFps.
     */
    private static final int MIN_SAFE_FPS = 20;
    /**
     * Textured rebuilds may only start on one tick out of every 20 game ticks, at a phase derived
     * from the block position; see shouldWaitForTextureRebuildSlot.
     */
    private static final int TEXTURE_REBUILD_INTERVAL_TICKS = 20;
    /**
     * Length of the low-FPS pause in milliseconds, measured against Util.getMillis().
     */
    private static final long LOW_FPS_DISABLE_MS = 5000L;

    /** Alpha used for all fluid voxels so they read as translucent water. */
    private static final float FLUID_ALPHA = 0.28f;

    /**
     * Translucent position/colour quads for the hologram. This variant writes colour only; the opaque
     * variant below also writes depth.
     */
    private static final RenderType HOLOGRAM_QUADS = RenderType.create("valvolin_hologram_quads",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536,
            false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderType.POSITION_COLOR_SHADER)
                    .setTransparencyState(RenderType.TRANSLUCENT_TRANSPARENCY)
                    .setDepthTestState(RenderType.LEQUAL_DEPTH_TEST)
                    .setCullState(RenderType.NO_CULL)
                    .setWriteMaskState(RenderType.COLOR_WRITE)
                    .createCompositeState(false));

    /**
     * Same state as HOLOGRAM_QUADS except for the write mask; renderMesh picks it when the opacity
     * is at least 0.999.
     */
    private static final RenderType OPAQUE_HOLOGRAM_QUADS = RenderType.create("valvolin_opaque_hologram_quads",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536,
            false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderType.POSITION_COLOR_SHADER)
                    .setTransparencyState(RenderType.TRANSLUCENT_TRANSPARENCY)
                    .setDepthTestState(RenderType.LEQUAL_DEPTH_TEST)
                    .setCullState(RenderType.NO_CULL)
                    .setWriteMaskState(RenderType.COLOR_DEPTH_WRITE)
                    .createCompositeState(false));

    /**
     * Lazily extracted textured-block quads, rebuilt only when the BE's mesh instance changes.
     * Avoids calling {@code getQuads} every frame for every terrain block.
     * Weak keys so the entry is automatically GC'd when the mesh is no longer referenced.
     */
    private static final Map<ValvoLinMesh, CachedTexturedMesh> TEXTURED_CACHE = new WeakHashMap<>();

    /**
     * Static, so one low-FPS reading hides every ValvoLin hologram until this millisecond deadline
     * passes. It starts at 0, so nothing is suppressed until the first slow reading.
     */
    private static long disabledUntilMs;

    /**
     * The context is not kept: the renderer has no per-instance fields, and all shared state lives
     * in the static cache and deadline.
     */
    public ValvoLinRenderer(BlockEntityRendererProvider.Context context) {
    }

    /**
     * Order matters here: the gating checks come first, then mesh rebuild polling, then the pose
     * transforms, then entities, and finally the static and dynamic meshes. Each early return
     * happens before pushPose, so the pose stack stays balanced on every path.
     */
    @Override
    public void render(ValvoLinBlockEntity blockEntity,
                       float partialTick,
                       PoseStack poseStack,
                       MultiBufferSource buffer,
                       int packedLight,
                       int packedOverlay) {
        // A block entity not yet attached to a level has nothing to scan, and the power check
        // below needs the level.
        Level level = blockEntity.getLevel();
        if (level == null) {
            return;
        }

        // The && short-circuits, so with FPS safety off the timer is neither read nor armed.
        if (ValvoLinEntityConfig.fpsSafety() && temporarilyDisabledForLowFps()) {
            return;
        }
        // Any one of three switches hides the hologram: the local client config, the shared
        // policy, or the flag carried by the block entity.
        if (ValvoLinEntityConfig.disableHolograms()
                || !ValvoLinSharedPolicy.clientHologramsEnabled() || !blockEntity.serverHologramsEnabled()) {
            return;
        }

        // Depends on the block's power mode and whether it currently receives a redstone signal.
        if (!isPoweredStateActive(blockEntity, level)) {
            return;
        }

        // Polled before reading the meshes, so a build that finished since the last frame is
        // adopted and drawn in this same frame.
        rebuildMeshIfNeeded(blockEntity, level);

        ValvoLinMesh mesh = blockEntity.mesh();
        // The contraption mesh exists only in FREE mode; otherwise it stays null, and renderMesh
        // skips a null mesh.
        ValvoLinMesh dynamicMesh = blockEntity.renderMode() == ValvoLinBlockEntity.RenderMode.FREE
                ? blockEntity.dynamicMesh() : null;
        // Entities are placed against the dynamic mesh's bounds when there is one, and otherwise
        // against the static mesh.
        ValvoLinMesh entityBoundsMesh = dynamicMesh == null ? mesh : dynamicMesh;
        // Reads as: no mesh at all, or (no geometry in either mesh and entity rendering off). For
        // example, an empty static mesh with every entity type disabled returns here, while an
        // empty mesh with entities enabled still goes on to draw entities.
        if (entityBoundsMesh == null || !hasRenderableGeometry(mesh) && !hasRenderableGeometry(dynamicMesh)
                && !hasEntityRenderEnabled(blockEntity)) {
            return;
        }

        // Everything below is undone by the matching popPose at the end of the method.
        poseStack.pushPose();
        // Anchors the hologram at the block's horizontal centre, 1.15 blocks above the block
        // origin, which is 0.15 above its top face.
        poseStack.translate(0.5D, 1.15D, 0.5D);

        // The block's facing drives both the default yaw and the BLOCK offset rotation.
        Direction facing = blockEntity.getBlockState().getValue(ValvoLinBlock.FACING);
        // BLOCK offsets are applied before any rotation, but applyBlockOffset turns them by the
        // facing yaw itself, so they stay relative to the block's front.
        if (blockEntity.offsetMode() == ValvoLinBlockEntity.OffsetMode.BLOCK) {
            applyBlockOffset(poseStack, facing,
                    blockEntity.offsetX(),
                    blockEntity.offsetY(),
                    blockEntity.offsetZ());
        }
        // Applied before the yaw so that the later yaw turns about true up and cannot reintroduce
        // tilt.
        if (blockEntity.uprightLock()) {
            applyUprightLock(poseStack);
        }
        // NORTH mode cancels the inherited yaw so the model's north points to north; otherwise the
        // model turns with the block.
        if (blockEntity.rotationMode() == ValvoLinBlockEntity.RotationMode.NORTH) {
            applyNorthLock(poseStack);
        } else {
            // Turns by the negated facing yaw. A facing whose toYRot is 90 gives a rotation of -90
            // degrees about Y.
            poseStack.mulPose(new Quaternionf().rotationY((float) Math.toRadians(-facing.toYRot())));
        }

        // WORLD offsets come after the rotations; applyWorldOffset maps them back through the
        // inverse rotation so they move along the base axes.
        if (blockEntity.offsetMode() == ValvoLinBlockEntity.OffsetMode.WORLD) {
            applyWorldOffset(poseStack,
                    blockEntity.offsetX(),
                    blockEntity.offsetY(),
                    blockEntity.offsetZ());
        }

        // Passed to every coloured and textured quad; fluid quads override it with FLUID_ALPHA.
        float alpha = blockEntity.opacity();
        // Entities get their own push/pop because applyMeshTransform scales the pose. Popping
        // returns to the un-meshed pose so that renderMesh can apply its own transform from the
        // same base.
        if (hasEntityRenderEnabled(blockEntity)) {
            poseStack.pushPose();
            applyMeshTransform(blockEntity, entityBoundsMesh, poseStack);
            renderEntities(blockEntity, entityBoundsMesh, partialTick, poseStack, buffer, packedLight);
            poseStack.popPose();
        }
        // The static mesh is drawn first and the contraption mesh second; each call pushes and
        // pops its own transform.
        renderMesh(blockEntity, mesh, poseStack, buffer, packedLight, packedOverlay, alpha);
        renderMesh(blockEntity, dynamicMesh, poseStack, buffer, packedLight, packedOverlay, alpha);

        poseStack.popPose();
    }

    /**
     * A null mesh counts as empty. Otherwise any one of the seven geometry lists being non-empty
     * is enough.
     */
    private static boolean hasRenderableGeometry(ValvoLinMesh mesh) {
        return mesh != null && (!mesh.boxes().isEmpty()
                || !mesh.fluidBoxes().isEmpty()
                || !mesh.orientedBoxes().isEmpty()
                || !mesh.orientedFluidBoxes().isEmpty()
                || !mesh.texturedBlocks().isEmpty()
                || !mesh.texturedBoxes().isEmpty()
                || !mesh.orientedTexturedBlocks().isEmpty());
    }

    /**
     * Returns true while the deadline is in the future; after that it measures again. Example: at
     * now = 10000 with 15 FPS, the deadline becomes 15000 and calls return true until then. A
     * reading of 0 never starts a pause.
     */
    private static boolean temporarilyDisabledForLowFps() {
        long now = Util.getMillis();
        if (now < disabledUntilMs) {
            return true;
        }

        int fps = Minecraft.getInstance().getFps();
        if (fps > 0 && fps < MIN_SAFE_FPS) {
            disabledUntilMs = now + LOW_FPS_DISABLE_MS;
            return true;
        }
        return false;
    }

    /**
     * Draw order inside one mesh: solid boxes, oriented boxes, textured geometry, then fluid
     * boxes. Fluid quads use a fixed alpha and only the faces turned toward the camera.
     */
    private static void renderMesh(ValvoLinBlockEntity blockEntity,
                                   ValvoLinMesh mesh,
                                   PoseStack poseStack,
                                   MultiBufferSource buffer,
                                   int packedLight,
                                   int packedOverlay,
                                   float alpha) {
        // Covers the dynamic mesh outside FREE mode and any mesh that has not been built yet.
        if (mesh == null) {
            return;
        }

        // Keeps this mesh's scale and centring from leaking into the next renderMesh call.
        poseStack.pushPose();
        applyMeshTransform(blockEntity, mesh, poseStack);

        // Fully opaque holograms use the depth-writing variant.
        RenderType coloredRenderType = alpha >= 0.999f ? OPAQUE_HOLOGRAM_QUADS : HOLOGRAM_QUADS;
        // The pose matrix is captured once; the box helpers transform vertices through it rather
        // than through the stack.
        VertexConsumer consumer = buffer.getBuffer(coloredRenderType);
        Matrix4f matrix = poseStack.last().pose();
        // Solid faces are culled only against solid neighbours and skip the camera test, since the
        // render type disables back-face culling.
        for (ValvoLinMesh.Box box : mesh.boxes()) {
            addBox(mesh, consumer, matrix, box, alpha, false);
        }

        for (ValvoLinMesh.OrientedBox box : mesh.orientedBoxes()) {
            addOrientedBox(consumer, matrix, box, alpha);
        }

        // Textured geometry switches buffers, so the coloured buffer is fetched again afterwards.
        if (!mesh.texturedBlocks().isEmpty() || !mesh.texturedBoxes().isEmpty()
                || !mesh.orientedTexturedBlocks().isEmpty()) {
            addCachedTexturedMesh(mesh, poseStack, buffer, packedLight, packedOverlay, alpha);
            consumer = buffer.getBuffer(coloredRenderType);
            // addCachedTexturedMesh pops every pose it pushes, so this returns the same matrix as
            // before; it is re-read alongside the refetched buffer.
            matrix = poseStack.last().pose();
        }

        // Fluid boxes ignore the block entity's opacity and use FLUID_ALPHA, with faces culled
        // against fluid occupancy only.
        for (ValvoLinMesh.Box box : mesh.fluidBoxes()) {
            addBox(mesh, consumer, matrix, box, FLUID_ALPHA, true);
        }
        for (ValvoLinMesh.OrientedBox box : mesh.orientedFluidBoxes()) {
            addOrientedBox(consumer, matrix, box, FLUID_ALPHA);
        }
        poseStack.popPose();
    }

    /**
     * Vertices are given in cell coordinates. Because PoseStack operations post-multiply, a vertex
     * first has the mesh centre subtracted, then is scaled to blocks by cellSize, then shrunk by
     * display/scan size. Example: cell 10 with centre 8, cellSize 2, display 3 and scan 48 gives
     * (10-8)*2*0.0625 = 0.25 blocks from the anchor.
     */
    private static void applyMeshTransform(ValvoLinBlockEntity blockEntity, ValvoLinMesh mesh, PoseStack poseStack) {
        // Scale the scanned area down to the display size, then to mesh cells, centred on the mesh.
        float scale = (float) blockEntity.displaySize() / blockEntity.scanSize();
        poseStack.scale(scale, scale, scale);
        poseStack.scale(mesh.cellSize(), mesh.cellSize(), mesh.cellSize());
        poseStack.translate(-mesh.centerLocalX(), -mesh.centerLocalY(), -mesh.centerLocalZ());
    }

    /**
     * The result depends only on the client entity config, so every block entity gets the same
     * answer.
     */
    private static boolean hasEntityRenderEnabled(ValvoLinBlockEntity blockEntity) {
        return ValvoLinEntityConfig.hasAnyEnabled();
    }

    /**
     * POWERED shows the hologram only while a neighbour signal is present; any other power mode
     * shows it only while there is none.
     */
    private static boolean isPoweredStateActive(ValvoLinBlockEntity blockEntity, Level level) {
        boolean powered = level.hasNeighborSignal(blockEntity.getBlockPos());
        return blockEntity.powerMode() == ValvoLinBlockEntity.PowerMode.POWERED ? powered : !powered;
    }

    /**
     * Draws live, config-enabled entities whose boxes touch the mesh's world bounds, placed inside
     * the hologram. The caller has already applied applyMeshTransform, so positions here are
     * converted to cell units measured from the mesh minimum.
     */
    private static void renderEntities(ValvoLinBlockEntity blockEntity,
                                       ValvoLinMesh mesh,
                                       float partialTick,
                                       PoseStack poseStack,
                                       MultiBufferSource buffer,
                                       int packedLight) {
        // Only a client level offers entitiesForRendering; any other level draws no entities.
        if (!(blockEntity.getLevel() instanceof ClientLevel level)) {
            return;
        }

        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        // World-space bounds of the mesh: minimum corner plus cell count times cellSize. Example:
        // minX 100, width 16, cellSize 2 spans x 100 to 132.
        AABB bounds = new AABB(mesh.minX(), mesh.minY(), mesh.minZ(),
                mesh.minX() + mesh.width() * mesh.cellSize(),
                mesh.minY() + mesh.height() * mesh.cellSize(),
                mesh.minZ() + mesh.depth() * mesh.cellSize());

        // Walks every renderable entity on each frame and filters each one by aliveness, overlap
        // and per-entity config.
        for (Entity entity : level.entitiesForRendering()) {
            if (!entity.isAlive() || !bounds.intersects(entity.getBoundingBox())
                    || !ValvoLinEntityConfig.isEnabled(entity)) {
                continue;
            }

            // Interpolated world position turned into cell units. Example: minX 100, cellSize 2,
            // entity at x 110 gives x = 5 cells.
            double x = (lerp(entity.xOld, entity.getX(), partialTick) - mesh.minX()) / mesh.cellSize();
            double y = (lerp(entity.yOld, entity.getY(), partialTick) - mesh.minY()) / mesh.cellSize();
            double z = (lerp(entity.zOld, entity.getZ(), partialTick) - mesh.minZ()) / mesh.cellSize();
            poseStack.pushPose();
            poseStack.translate(x, y, z);
            // Entity models are sized in blocks, so dividing by cellSize here cancels the cellSize
            // scale in the mesh transform and leaves only the display/scan shrink.
            poseStack.scale(1.0f / mesh.cellSize(), 1.0f / mesh.cellSize(), 1.0f / mesh.cellSize());
            // The entity is drawn at the pose origin, since the translation is already on the
            // stack. It uses the hologram block's packed light rather than the entity's own.
            dispatcher.render(entity, 0.0D, 0.0D, 0.0D, entity.getYRot(), partialTick,
                    poseStack, buffer, packedLight);
            poseStack.popPose();
        }
    }

    /**
     * Linear blend: partialTick 0 gives start and 1 gives end. For example, 10 to 12 at 0.25 gives
     * 10.5.
     */
    private static double lerp(double start, double end, float partialTick) {
        return start + (end - start) * partialTick;
    }

    /**
     * Non-FREE modes keep at most one build task. A finished task is harvested and cleared; a
     * running one is left alone; with no task, a new build starts only when the texture slot and
     * the block entity's schedule allow. Rendering never waits on a build.
     */
    private static void rebuildMeshIfNeeded(ValvoLinBlockEntity blockEntity, Level level) {
        if (blockEntity.renderMode() == ValvoLinBlockEntity.RenderMode.FREE) {
            rebuildFreeMeshesIfNeeded(blockEntity, level);
            return;
        }

        ValvoLinBlockEntity.TextureMode textureMode = effectiveTextureMode(blockEntity);
        // Triggered when the config's effective texture mode differs from the one the current mesh
        // was built with.
        if (meshTextureMismatch(blockEntity.mesh(), textureMode)) {
            blockEntity.invalidateMesh();
        }

        CompletableFuture<ValvoLinMesh> task = blockEntity.meshBuildTask();
        if (task != null) {
            // Still running, so the old mesh keeps being drawn this frame.
            if (!task.isDone()) {
                return;
            }
            try {
                // On a done future, getNow returns the value, or throws a CompletionException or
                // CancellationException, both caught below.
                ValvoLinMesh result = task.getNow(null);
                if (result != null) {
                    blockEntity.setMesh(result, level.getGameTime());
                } else {
                    // A null result means the builder threw inside the task. The old mesh is kept,
                    // but it is re-stamped with the current tick.
                    blockEntity.setMesh(blockEntity.mesh(), level.getGameTime());
                }
            } catch (RuntimeException ignored) {
                blockEntity.setMesh(blockEntity.mesh(), level.getGameTime());
            } finally {
                // Cleared on every harvest outcome, so the next frame is free to schedule again.
                blockEntity.setMeshBuildTask(null);
            }
            // A frame that harvests a result does not also launch a new build.
            return;
        }

        long gameTime = level.getGameTime();
        // Both gates must pass. The texture slot check lets the very first build through because
        // there is no current mesh yet.
        if (shouldWaitForTextureRebuildSlot(blockEntity, blockEntity.mesh(), textureMode, gameTime)
                || !blockEntity.shouldRebuildMesh(gameTime)) {
            return;
        }

        // All inputs are read on the render thread before going async, so the task sees a fixed
        // snapshot of the settings.
        ScanTarget target = scanTarget(blockEntity, level);
        BlockPos scanCenter = BlockPos.containing(target.center());
        BlockPos sourcePos = target.sourcePos();
        int scanSize = blockEntity.scanSize();
        int scanHeight = blockEntity.scanHeight();
        int resolution = blockEntity.resolution();
        ValvoLinBlockEntity.RenderMode renderMode = blockEntity.renderMode();
        ValvoLinBlockEntity.SamplingFix samplingFix = blockEntity.samplingFix();
        // Stamps the current mesh with this tick at launch, using the same call the harvest path
        // uses.
        blockEntity.setMesh(blockEntity.mesh(), gameTime);
        // supplyAsync without an executor runs on the common fork-join pool. Exceptions become
        // null, which the harvest path treats as keep-the-old-mesh.
        blockEntity.setMeshBuildTask(CompletableFuture.supplyAsync(() -> {
            try {
                return ValvoLinMesh.build(level, scanCenter, sourcePos, scanSize, scanHeight, resolution,
                        renderMode, samplingFix, textureMode);
            } catch (RuntimeException ignored) {
                return null;
            }
        }));
    }

    /**
     * FREE mode runs two independent pipelines with the same harvest-or-launch pattern: the world
     * mesh in meshBuildTask and the contraption mesh in dynamicMeshBuildTask. Unlike the non-FREE
     * path, harvesting one does not return early, so both are checked on every frame.
     */
    private static void rebuildFreeMeshesIfNeeded(ValvoLinBlockEntity blockEntity, Level level) {
        ScanTarget target = scanTarget(blockEntity, level);
        BlockPos scanCenter = BlockPos.containing(target.center());
        BlockPos sourcePos = target.sourcePos();
        int scanSize = blockEntity.scanSize();
        int scanHeight = blockEntity.scanHeight();
        int resolution = blockEntity.resolution();
        ValvoLinBlockEntity.SamplingFix samplingFix = blockEntity.samplingFix();
        ValvoLinBlockEntity.TextureMode textureMode = effectiveTextureMode(blockEntity);

        // A mismatch in either mesh invalidates the block entity's mesh state.
        if (meshTextureMismatch(blockEntity.mesh(), textureMode)
                || meshTextureMismatch(blockEntity.dynamicMesh(), textureMode)) {
            blockEntity.invalidateMesh();
        }

        // The world pipeline.
        CompletableFuture<ValvoLinMesh> worldTask = blockEntity.meshBuildTask();
        long gameTime = level.getGameTime();
        if (worldTask != null) {
            if (worldTask.isDone()) {
                try {
                    ValvoLinMesh result = worldTask.getNow(null);
                    if (result != null) {
                        blockEntity.setMesh(result, level.getGameTime());
                    } else {
                        blockEntity.setMesh(blockEntity.mesh(), level.getGameTime());
                    }
                } catch (RuntimeException ignored) {
                    blockEntity.setMesh(blockEntity.mesh(), level.getGameTime());
                } finally {
                    blockEntity.setMeshBuildTask(null);
                }
            }
        } else if (!shouldWaitForTextureRebuildSlot(blockEntity, blockEntity.mesh(), textureMode, gameTime)
                && (blockEntity.hasEntityCenter() && blockEntity.shouldRebuildMesh(gameTime)
                || !blockEntity.hasEntityCenter() && blockEntity.shouldRebuildWorldMesh(gameTime))) {
            // Reached only with no world task pending and the texture slot open. The schedule
            // consulted depends on the centre kind: shouldRebuildMesh when following an entity,
            // shouldRebuildWorldMesh otherwise.
            blockEntity.setMesh(blockEntity.mesh(), gameTime);
            blockEntity.setMeshBuildTask(CompletableFuture.supplyAsync(() -> {
                try {
                    // The world build takes only the scan centre; sourcePos is passed to the
                    // contraption build alone.
                    return ValvoLinMesh.buildFreeWorld(level, scanCenter, scanSize, scanHeight, resolution,
                            samplingFix, textureMode);
                } catch (RuntimeException ignored) {
                    return null;
                }
            }));
        }

        // The contraption pipeline has its own task, schedule and texture slot check, each based
        // on the dynamic mesh.
        CompletableFuture<ValvoLinMesh> dynamicTask = blockEntity.dynamicMeshBuildTask();
        if (dynamicTask != null) {
            if (dynamicTask.isDone()) {
                try {
                    ValvoLinMesh result = dynamicTask.getNow(null);
                    if (result != null) {
                        blockEntity.setDynamicMesh(result, level.getGameTime());
                    } else {
                        blockEntity.setDynamicMesh(blockEntity.dynamicMesh(), level.getGameTime());
                    }
                } catch (RuntimeException ignored) {
                    blockEntity.setDynamicMesh(blockEntity.dynamicMesh(), level.getGameTime());
                } finally {
                    blockEntity.setDynamicMeshBuildTask(null);
                }
            }
        } else if (!shouldWaitForTextureRebuildSlot(blockEntity, blockEntity.dynamicMesh(), textureMode, gameTime)
                && blockEntity.shouldRebuildDynamicMesh(gameTime)) {
            blockEntity.setDynamicMesh(blockEntity.dynamicMesh(), gameTime);
            blockEntity.setDynamicMeshBuildTask(CompletableFuture.supplyAsync(() -> {
                try {
                    return ValvoLinMesh.buildFreeContraptions(level, scanCenter, sourcePos, scanSize, scanHeight,
                            resolution, samplingFix, textureMode);
                } catch (RuntimeException ignored) {
                    return null;
                }
            }));
        }
    }

    /**
     * Priority is entity centre, then custom centre, then the block itself. A missing or dead
     * tracked entity falls back to the block's own position, not to the custom centre.
     */
    private static ScanTarget scanTarget(ValvoLinBlockEntity blockEntity, Level level) {
        if (blockEntity.hasEntityCenter()) {
            Entity entity = findEntity(level, blockEntity.entityCenterUuid());
            if (entity != null && entity.isAlive()) {
                Vec3 center = entity.getBoundingBox().getCenter();
                // The centre is the entity's bounding-box centre, passed through SableCompat; the
                // source position is the block the entity occupies.
                return new ScanTarget(SableCompat.projectedPosition(level, center), entity.blockPosition());
            }

            return new ScanTarget(SableCompat.projectedPosition(blockEntity), blockEntity.getBlockPos());
        }

        if (blockEntity.hasCustomCenter()) {
            return new ScanTarget(SableCompat.projectedBlockCenter(level, blockEntity.customCenterPos()),
                    blockEntity.customCenterPos());
        }

        return new ScanTarget(SableCompat.projectedPosition(blockEntity), blockEntity.getBlockPos());
    }

    /**
     * A linear search of the client's renderable entities, run every frame while an entity centre
     * is set. A null UUID or a non-client level yields null.
     */
    private static Entity findEntity(Level level, UUID uuid) {
        if (uuid == null || !(level instanceof ClientLevel clientLevel)) {
            return null;
        }
        for (Entity entity : clientLevel.entitiesForRendering()) {
            if (uuid.equals(entity.getUUID())) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Precedence is config-forced mode, then forceNonTexture (meaning OFF), then the block
     * entity's own setting.
     */
    private static ValvoLinBlockEntity.TextureMode effectiveTextureMode(ValvoLinBlockEntity blockEntity) {
        ValvoLinBlockEntity.TextureMode forcedMode = ValvoLinEntityConfig.forcedTextureMode();
        if (forcedMode != null) {
            return forcedMode;
        }
        return ValvoLinEntityConfig.forceNonTexture() ? ValvoLinBlockEntity.TextureMode.OFF
                : blockEntity.textureMode();
    }

    /**
     * A null mesh never mismatches, so nothing is invalidated before the first build.
     */
    private static boolean meshTextureMismatch(ValvoLinMesh mesh, ValvoLinBlockEntity.TextureMode textureMode) {
        return mesh != null && mesh.textureMode() != textureMode;
    }

    /**
     * Untextured meshes and the first build never wait.
     */
    private static boolean shouldWaitForTextureRebuildSlot(ValvoLinBlockEntity blockEntity,
                                                           ValvoLinMesh currentMesh,
                                                           ValvoLinBlockEntity.TextureMode textureMode,
                                                           long gameTime) {
        if (textureMode == ValvoLinBlockEntity.TextureMode.OFF || currentMesh == null) {
            return false;
        }

        // Textured rebuilds are the expensive path, so spread them across stable per-map ticks.
        int phase = Math.floorMod(blockEntity.getBlockPos().getX() * 31
                + blockEntity.getBlockPos().getY() * 17
                + blockEntity.getBlockPos().getZ() * 13, TEXTURE_REBUILD_INTERVAL_TICKS);
        // Example: a block at (10, 64, -3) gives phase 1359 mod 20 = 19, so textured rebuilds may
        // start only when the game time mod 20 is 1, such as tick 21. floorMod keeps the value in
        // 0..19 even when the sum or the int cast of the time is negative.
        return Math.floorMod((int) gameTime + phase, TEXTURE_REBUILD_INTERVAL_TICKS) != 0;
    }

    /**
     * center is the projected world point the scan is built around; sourcePos is the block
     * position handed to the mesh builders.
     */
    private record ScanTarget(Vec3 center, BlockPos sourcePos) {
    }

    /**
     * Maps local north into the pose's base frame, flattens it onto the horizontal plane and turns
     * by its yaw so that local north lines up with base north. Example: local north pointing base
     * east gives yaw pi/2, and the turn brings it back to north.
     */
    private static void applyNorthLock(PoseStack poseStack) {
        Matrix3f normal = new Matrix3f(poseStack.last().normal());
        Vector3f localNorth = new Vector3f(0.0f, 0.0f, -1.0f);
        normal.transform(localNorth);
        localNorth.y = 0.0f;
        // Local north is almost vertical, so no yaw can be derived; the pose is left unchanged.
        if (localNorth.lengthSquared() < 0.00001f) {
            return;
        }

        localNorth.normalize();
        float yaw = (float) Math.atan2(localNorth.x, -localNorth.z);
        poseStack.mulPose(new Quaternionf().rotationY(yaw));
    }

    /**
     * Uses the inverse normal matrix to express base up in local axes, then rotates local +Y onto
     * it, removing any inherited tilt.
     */
    private static void applyUprightLock(PoseStack poseStack) {
        Matrix3f normal = new Matrix3f(poseStack.last().normal());
        if (normal.invert() == null) {
            return;
        }

        // Express world up in the current local space and rotate local +Y onto it.
        Vector3f targetLocalUp = new Vector3f(0.0f, 1.0f, 0.0f);
        normal.transform(targetLocalUp);
        // A near-zero vector has no direction to rotate toward, so the pose is left as is.
        if (targetLocalUp.lengthSquared() < 0.00001f) {
            return;
        }
        targetLocalUp.normalize();
        poseStack.mulPose(new Quaternionf().rotationTo(new Vector3f(0.0f, 1.0f, 0.0f), targetLocalUp));
    }

    /**
     * The inverse rotation turns a base-axis offset into local axes, so the translation moves
     * along the base axes whatever rotation the pose already has.
     */
    private static void applyWorldOffset(PoseStack poseStack, float x, float y, float z) {
        Matrix3f normal = new Matrix3f(poseStack.last().normal());
        if (normal.invert() == null) {
            // Falls back to a plain local translation.
            poseStack.translate(x, y, z);
            return;
        }

        Vector3f localOffset = new Vector3f(x, y, z);
        normal.transform(localOffset);
        poseStack.translate(localOffset.x, localOffset.y, localOffset.z);
    }

    /**
     * Rotates the offset by the same yaw used for the facing, then translates in the current,
     * still unrotated frame. The offset therefore follows the block's front: a facing with toYRot
     * 0 leaves it unchanged.
     */
    private static void applyBlockOffset(PoseStack poseStack, Direction facing, float x, float y, float z) {
        Vector3f localOffset = new Vector3f(x, y, z);
        new Quaternionf()
                .rotationY((float) Math.toRadians(-facing.toYRot()))
                .transform(localOffset);
        poseStack.translate(localOffset.x, localOffset.y, localOffset.z);
    }

    /**
     * Unpacks the low 24 bits of the colour as RGB and ignores the top byte. For example, 0x3366CC
     * gives 0.2, 0.4 and 0.8. Each face helper emits one quad per unit cell, not one per box face.
     */
    private static void addBox(ValvoLinMesh mesh, VertexConsumer consumer, Matrix4f matrix, ValvoLinMesh.Box box,
                               float alpha, boolean fluidLayer) {
        float r = ((box.color() >> 16) & 0xff) / 255.0f;
        float g = ((box.color() >> 8) & 0xff) / 255.0f;
        float b = (box.color() & 0xff) / 255.0f;

        addTopFaces(mesh, consumer, matrix, box, r, g, b, alpha, fluidLayer);
        addBottomFaces(mesh, consumer, matrix, box, r, g, b, alpha, fluidLayer);
        addNorthFaces(mesh, consumer, matrix, box, r, g, b, alpha, fluidLayer);
        addSouthFaces(mesh, consumer, matrix, box, r, g, b, alpha, fluidLayer);
        addWestFaces(mesh, consumer, matrix, box, r, g, b, alpha, fluidLayer);
        addEastFaces(mesh, consumer, matrix, box, r, g, b, alpha, fluidLayer);
    }

    /**
     * Draws all six faces of an eight-corner box without occupancy culling. Corner i holds its x
     * step in bit 0, its z step in bit 1 and its y step in bit 2, matching orientedBlockTransform,
     * so 4, 5, 7, 6 is the +Y face and 0, 2, 3, 1 the -Y face.
     */
    private static void addOrientedBox(VertexConsumer consumer, Matrix4f matrix, ValvoLinMesh.OrientedBox box,
                                       float alpha) {
        float r = ((box.color() >> 16) & 0xff) / 255.0f;
        float g = ((box.color() >> 8) & 0xff) / 255.0f;
        float b = (box.color() & 0xff) / 255.0f;
        float[] v = box.vertices();

        orientedQuad(consumer, matrix, r, g, b, alpha, v, 4, 5, 7, 6);
        orientedQuad(consumer, matrix, r, g, b, alpha, v, 0, 2, 3, 1);
        orientedQuad(consumer, matrix, r, g, b, alpha, v, 0, 1, 5, 4);
        orientedQuad(consumer, matrix, r, g, b, alpha, v, 2, 6, 7, 3);
        orientedQuad(consumer, matrix, r, g, b, alpha, v, 0, 4, 6, 2);
        orientedQuad(consumer, matrix, r, g, b, alpha, v, 1, 3, 7, 5);
    }

    /**
     * Renders the mesh's textured blocks, boxes and oriented blocks from cached model quads, or from
     * the block's particle sprite for tiled boxes.
     */
    private static void addCachedTexturedMesh(ValvoLinMesh mesh, PoseStack poseStack, MultiBufferSource buffer,
                                              int packedLight, int packedOverlay, float alpha) {
        // Quads are extracted once per mesh instance; a rebuilt mesh is a new key and gets a fresh
        // entry. Tint colours are still looked up every frame.
        CachedTexturedMesh cached = TEXTURED_CACHE.computeIfAbsent(mesh, ValvoLinRenderer::buildTexturedCache);
        // Textured quads go to the vanilla translucent layer rather than the hologram buffer.
        VertexConsumer consumer = buffer.getBuffer(RenderType.translucent());
        BlockColors blockColors = Minecraft.getInstance().getBlockColors();
        ClientLevel level = Minecraft.getInstance().level;

        for (CachedBlockQuads block : cached.blocks()) {
            poseStack.pushPose();
            // Model quads span 0..1, so translating to the cell's coordinates makes one block fill
            // one cell.
            poseStack.translate(block.x(), block.y(), block.z());
            for (CachedQuad quad : block.quads()) {
                putTintedQuad(quad.state(), quad.quad(), poseStack, consumer, blockColors, level, quad.tintPos(), packedLight, packedOverlay, alpha);
            }
            poseStack.popPose();
        }

        for (CachedTexturedBoxQuads box : cached.boxes()) {
            if (box.textureMode() == ValvoLinBlockEntity.TextureMode.TILED) {
                // Without a level the tint falls back to white; otherwise tint index 0 is used for
                // the whole tiled box.
                int color = level == null ? 0xFFFFFF : blockColors.getColor(box.state(), level, box.tintPos(), 0);
                addTiledTexturedBox(mesh, consumer, poseStack.last().pose(), box.box(), box.sprite(), color,
                        packedLight, packedOverlay, alpha);
                continue;
            }

            // Non-tiled boxes stretch the block model's quads over the whole box.
            poseStack.pushPose();
            poseStack.translate(box.box().x(), box.box().y(), box.box().z());
            // Scaling by the box size stretches a single model across width by height by depth
            // cells.
            poseStack.scale(box.box().width(), box.box().height(), box.box().depth());
            for (CachedQuad quad : box.quads()) {
                putTintedQuad(quad.state(), quad.quad(), poseStack, consumer, blockColors, level, quad.tintPos(),
                        packedLight, packedOverlay, alpha);
            }
            poseStack.popPose();
        }

        for (CachedOrientedBlockQuads block : cached.orientedBlocks()) {
            poseStack.pushPose();
            // The transform maps the unit cube onto the oriented corners, so the model fills the
            // oriented block.
            poseStack.mulPose(block.transform());
            for (CachedQuad quad : block.quads()) {
                putTintedQuad(quad.state(), quad.quad(), poseStack, consumer, blockColors, level, quad.tintPos(), packedLight, packedOverlay, alpha);
            }
            poseStack.popPose();
        }
    }

    /**
     * Runs once per mesh through computeIfAbsent. Tiled boxes store no quads because they draw
     * from the particle sprite; the sprite is stored for every box.
     */
    private static CachedTexturedMesh buildTexturedCache(ValvoLinMesh mesh) {
        Minecraft minecraft = Minecraft.getInstance();
        BlockRenderDispatcher blockRenderer = minecraft.getBlockRenderer();

        // Lists are presized to the mesh's counts, giving one cache entry per source element.
        List<CachedBlockQuads> blocks = new ArrayList<>(mesh.texturedBlocks().size());
        for (ValvoLinMesh.TexturedBlock block : mesh.texturedBlocks()) {
            BakedModel model = blockRenderer.getBlockModel(block.state());
            blocks.add(new CachedBlockQuads(block.x(), block.y(), block.z(), collectModelQuads(mesh, block, model)));
        }

        List<CachedTexturedBoxQuads> boxes = new ArrayList<>(mesh.texturedBoxes().size());
        for (ValvoLinMesh.TexturedBox box : mesh.texturedBoxes()) {
            BakedModel model = blockRenderer.getBlockModel(box.state());
            List<CachedQuad> quads = box.textureMode() == ValvoLinBlockEntity.TextureMode.TILED
                    ? List.of()
                    : collectAllModelQuads(box.state(), box.tintPos(), model);
            boxes.add(new CachedTexturedBoxQuads(box.box(), box.state(), box.tintPos(), box.textureMode(),
                    model.getParticleIcon(), quads));
        }

        List<CachedOrientedBlockQuads> orientedBlocks = new ArrayList<>(mesh.orientedTexturedBlocks().size());
        for (ValvoLinMesh.OrientedTexturedBlock block : mesh.orientedTexturedBlocks()) {
            BakedModel model = blockRenderer.getBlockModel(block.state());
            orientedBlocks.add(new CachedOrientedBlockQuads(orientedBlockTransform(block.vertices()),
                    collectAllModelQuads(block.state(), block.tintPos(), model)));
        }

        return new CachedTexturedMesh(blocks, boxes, orientedBlocks);
    }

    /**
     * Keeps a face's culled quads only when the neighbouring cell in that direction is empty, and
     * always keeps the unculled (null direction) quads.
     */
    private static List<CachedQuad> collectModelQuads(ValvoLinMesh mesh, ValvoLinMesh.TexturedBlock block, BakedModel model) {
        List<CachedQuad> quads = new ArrayList<>();
        // Reseeding with 42 before each getQuads call makes random-variant models return the same
        // variant on every call and every rebuild.
        RandomSource random = RandomSource.create(42L);
        // Tint position in world blocks: minimum plus cell index times cellSize. Example: minX
        // 100, x 3, cellSize 2 gives 106.
        BlockPos tintPos = BlockPos.containing(mesh.minX() + block.x() * mesh.cellSize(),
                mesh.minY() + block.y() * mesh.cellSize(),
                mesh.minZ() + block.z() * mesh.cellSize());
        for (Direction direction : Direction.values()) {
            if (!isNeighborOccupied(mesh, block, direction)) {
                random.setSeed(42L);
                for (BakedQuad quad : model.getQuads(block.state(), direction, random)) {
                    quads.add(new CachedQuad(block.state(), tintPos, quad));
                }
            }
        }
        random.setSeed(42L);
        for (BakedQuad quad : model.getQuads(block.state(), null, random)) {
            quads.add(new CachedQuad(block.state(), tintPos, quad));
        }
        return quads;
    }

    /**
     * Same extraction as collectModelQuads but with no neighbour culling, for stretched boxes and
     * oriented blocks whose cells are not checked.
     */
    private static List<CachedQuad> collectAllModelQuads(BlockState state, BlockPos tintPos, BakedModel model) {
        List<CachedQuad> quads = new ArrayList<>();
        RandomSource random = RandomSource.create(42L);
        for (Direction direction : Direction.values()) {
            random.setSeed(42L);
            for (BakedQuad quad : model.getQuads(state, direction, random)) {
                quads.add(new CachedQuad(state, tintPos, quad));
            }
        }
        random.setSeed(42L);
        for (BakedQuad quad : model.getQuads(state, null, random)) {
            quads.add(new CachedQuad(state, tintPos, quad));
        }
        return quads;
    }

    /**
     * Untinted quads, or any quad when no level is loaded, are drawn white. Tinted quads use the
     * block colour for their own tint index. An overlay of 0 is replaced with NO_OVERLAY before
     * the vertices are written.
     */
    private static void putTintedQuad(BlockState state, BakedQuad quad, PoseStack poseStack, VertexConsumer consumer,
                                      BlockColors blockColors, ClientLevel level, BlockPos tintPos,
                                      int packedLight, int packedOverlay, float alpha) {
        float r = 1.0f;
        float g = 1.0f;
        float b = 1.0f;
        if (quad.isTinted() && level != null) {
            int color = blockColors.getColor(state, level, tintPos, quad.getTintIndex());
            r = ((color >> 16) & 0xff) / 255.0f;
            g = ((color >> 8) & 0xff) / 255.0f;
            b = (color & 0xff) / 255.0f;
        }
        consumer.putBulkData(poseStack.last(), quad, r, g, b, alpha, packedLight,
                packedOverlay == 0 ? OverlayTexture.NO_OVERLAY : packedOverlay);
    }

    /**
     * Puts the whole particle sprite on each unit cell face. A face is skipped when its outside
     * neighbour is solid-occupied or when it turns away from the camera. The bottom plane sits at
     * box.y while its neighbour check uses box.y - 1.
     */
    private static void addTiledTexturedBox(ValvoLinMesh mesh, VertexConsumer consumer, Matrix4f matrix,
                                            ValvoLinMesh.Box box, TextureAtlasSprite sprite, int tintColor,
                                            int packedLight, int packedOverlay, float alpha) {
        float r = ((tintColor >> 16) & 0xff) / 255.0f;
        float g = ((tintColor >> 8) & 0xff) / 255.0f;
        float b = (tintColor & 0xff) / 255.0f;
        int overlay = packedOverlay == 0 ? OverlayTexture.NO_OVERLAY : packedOverlay;
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();

        int topY = box.y() + box.height();
        for (int dz = 0; dz < box.depth(); dz++) {
            for (int dx = 0; dx < box.width(); dx++) {
                int x = box.x() + dx;
                int z = box.z() + dz;
                // Top neighbours are checked at y + height, the same height as the face plane.
                if (mesh.isOccupied(x, topY, z) || !isFaceTowardCamera(matrix, x + 0.5f, topY, z + 0.5f, 0, 1, 0)) continue;
                texturedQuad(consumer, matrix, r, g, b, alpha, packedLight, overlay, u0, v0, u1, v1,
                        x, topY, z, x + 1, topY, z, x + 1, topY, z + 1, x, topY, z + 1, 0, 1, 0);
            }
        }

        int bottomY = box.y() - 1;
        float bottomPlaneY = box.y();
        for (int dz = 0; dz < box.depth(); dz++) {
            for (int dx = 0; dx < box.width(); dx++) {
                int x = box.x() + dx;
                int z = box.z() + dz;
                if (mesh.isOccupied(x, bottomY, z) || !isFaceTowardCamera(matrix, x + 0.5f, bottomPlaneY, z + 0.5f, 0, -1, 0)) continue;
                texturedQuad(consumer, matrix, r, g, b, alpha, packedLight, overlay, u0, v0, u1, v1,
                        x, bottomPlaneY, z + 1, x + 1, bottomPlaneY, z + 1, x + 1, bottomPlaneY, z, x, bottomPlaneY, z, 0, -1, 0);
            }
        }

        addTiledSideFaces(mesh, consumer, matrix, box, sprite, r, g, b, alpha, packedLight, overlay, Direction.NORTH);
        addTiledSideFaces(mesh, consumer, matrix, box, sprite, r, g, b, alpha, packedLight, overlay, Direction.SOUTH);
        addTiledSideFaces(mesh, consumer, matrix, box, sprite, r, g, b, alpha, packedLight, overlay, Direction.WEST);
        addTiledSideFaces(mesh, consumer, matrix, box, sprite, r, g, b, alpha, packedLight, overlay, Direction.EAST);
    }

    /**
     * Covers one side of the box. The loop runs along the width for north and south and along the
     * depth for west and east. The neighbour coordinate lies just outside the box, while the face
     * plane lies on its boundary. Example: a north face of a box at z 5 checks cells at z 4 and
     * draws at z 5.
     */
    private static void addTiledSideFaces(ValvoLinMesh mesh, VertexConsumer consumer, Matrix4f matrix,
                                          ValvoLinMesh.Box box, TextureAtlasSprite sprite,
                                          float r, float g, float b, float alpha,
                                          int packedLight, int overlay, Direction direction) {
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();
        for (int dy = 0; dy < box.height(); dy++) {
            for (int offset = 0; offset < (direction.getAxis() == Direction.Axis.X ? box.depth() : box.width()); offset++) {
                int x = direction == Direction.WEST ? box.x() - 1 : direction == Direction.EAST ? box.x() + box.width() : box.x() + offset;
                int y = box.y() + dy;
                int z = direction == Direction.NORTH ? box.z() - 1 : direction == Direction.SOUTH ? box.z() + box.depth() : box.z() + offset;
                if (mesh.isOccupied(x, y, z)) continue;
                float faceX = direction == Direction.WEST ? box.x() : direction == Direction.EAST ? box.x() + box.width() : x;
                float faceZ = direction == Direction.NORTH ? box.z() : direction == Direction.SOUTH ? box.z() + box.depth() : z;
                // The centre point is moved by half a cell only along the axis that lies in the
                // face plane; the normal axis stays on the plane.
                if (!isFaceTowardCamera(matrix, faceX + (direction.getAxis() == Direction.Axis.X ? 0 : 0.5f), y + 0.5f,
                        faceZ + (direction.getAxis() == Direction.Axis.Z ? 0 : 0.5f), direction.getStepX(), direction.getStepY(), direction.getStepZ())) {
                    continue;
                }

                switch (direction) {
                    case NORTH -> texturedQuad(consumer, matrix, r, g, b, alpha, packedLight, overlay, u0, v0, u1, v1,
                            faceX, y, faceZ, faceX + 1, y, faceZ, faceX + 1, y + 1, faceZ, faceX, y + 1, faceZ, 0, 0, -1);
                    case SOUTH -> texturedQuad(consumer, matrix, r, g, b, alpha, packedLight, overlay, u0, v0, u1, v1,
                            faceX + 1, y, faceZ, faceX, y, faceZ, faceX, y + 1, faceZ, faceX + 1, y + 1, faceZ, 0, 0, 1);
                    case WEST -> texturedQuad(consumer, matrix, r, g, b, alpha, packedLight, overlay, u0, v0, u1, v1,
                            faceX, y, faceZ + 1, faceX, y, faceZ, faceX, y + 1, faceZ, faceX, y + 1, faceZ + 1, -1, 0, 0);
                    case EAST -> texturedQuad(consumer, matrix, r, g, b, alpha, packedLight, overlay, u0, v0, u1, v1,
                            faceX, y, faceZ, faceX, y, faceZ + 1, faceX, y + 1, faceZ + 1, faceX, y + 1, faceZ, 1, 0, 0);
                    // Only the four horizontal directions are passed in, so this branch emits
                    // nothing.
                    default -> {
                    }
                }
            }
        }
    }

    /**
     * The corners get UVs (u0,v0), (u1,v0), (u1,v1) and (u0,v1) in that order, so each quad shows
     * the full sprite, and all four share one normal.
     */
    private static void texturedQuad(VertexConsumer consumer, Matrix4f matrix,
                                     float r, float g, float b, float alpha,
                                     int light, int overlay,
                                     float u0, float v0, float u1, float v1,
                                     float x1, float y1, float z1,
                                     float x2, float y2, float z2,
                                     float x3, float y3, float z3,
                                     float x4, float y4, float z4,
                                     float normalX, float normalY, float normalZ) {
        texturedVertex(consumer, matrix, x1, y1, z1, r, g, b, alpha, u0, v0, light, overlay, normalX, normalY, normalZ);
        texturedVertex(consumer, matrix, x2, y2, z2, r, g, b, alpha, u1, v0, light, overlay, normalX, normalY, normalZ);
        texturedVertex(consumer, matrix, x3, y3, z3, r, g, b, alpha, u1, v1, light, overlay, normalX, normalY, normalZ);
        texturedVertex(consumer, matrix, x4, y4, z4, r, g, b, alpha, u0, v1, light, overlay, normalX, normalY, normalZ);
    }

    private static void texturedVertex(VertexConsumer consumer, Matrix4f matrix, float x, float y, float z,
                                       float r, float g, float b, float alpha, float u, float v,
                                       int light, int overlay, float normalX, float normalY, float normalZ) {
        // Every attribute of the block vertex format is set, in the order this chain writes them.
        consumer.addVertex(matrix, x, y, z)
                .setColor(r, g, b, alpha)
                .setUv(u, v)
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(normalX, normalY, normalZ);
    }

    /**
     * Treats the origin of the matrix's output space as the camera. It transforms the face centre
     * and centre plus normal, and tests the resulting normal against the direction back to the
     * origin. Degenerate vectors count as facing, so the face is drawn.
     */
    private static boolean isFaceTowardCamera(Matrix4f matrix, float centerX, float centerY, float centerZ,
                                              float normalX, float normalY, float normalZ) {
        Vector3f center = matrix.transformPosition(centerX, centerY, centerZ, new Vector3f());
        Vector3f normalEnd = matrix.transformPosition(centerX + normalX, centerY + normalY, centerZ + normalZ,
                new Vector3f());
        Vector3f normal = normalEnd.sub(center, new Vector3f());
        if (normal.lengthSquared() < 0.000001f || center.lengthSquared() < 0.000001f) {
            return true;
        }

        normal.normalize();
        Vector3f toCamera = center.negate(new Vector3f()).normalize();
        return normal.dot(toCamera) > 0;
    }

    /**
     * JOML's sixteen-argument constructor is column-major, so the columns are the x, y and z edge
     * vectors and the origin. Model point (1,0,0) lands on corner 1, (0,1,0) on corner 4 and
     * (0,0,1) on corner 2.
     */
    private static Matrix4f orientedBlockTransform(float[] vertices) {
        Vector3f origin = vertexAt(vertices, 0);
        Vector3f xAxis = vertexAt(vertices, 1).sub(origin, new Vector3f());
        Vector3f zAxis = vertexAt(vertices, 2).sub(origin, new Vector3f());
        Vector3f yAxis = vertexAt(vertices, 4).sub(origin, new Vector3f());
        return new Matrix4f(
                xAxis.x, xAxis.y, xAxis.z, 0,
                yAxis.x, yAxis.y, yAxis.z, 0,
                zAxis.x, zAxis.y, zAxis.z, 0,
                origin.x, origin.y, origin.z, 1);
    }

    /**
     * Vertices are packed as flat xyz triples; corner 4 reads elements 12 to 14.
     */
    private static Vector3f vertexAt(float[] vertices, int index) {
        int offset = index * 3;
        return new Vector3f(vertices[offset], vertices[offset + 1], vertices[offset + 2]);
    }

    /**
     * Checks solid occupancy of the cell one step in the given direction.
     */
    private static boolean isNeighborOccupied(ValvoLinMesh mesh, ValvoLinMesh.TexturedBlock block, Direction direction) {
        return mesh.isOccupied(block.x() + direction.getStepX(), block.y() + direction.getStepY(), block.z() + direction.getStepZ());
    }

    /**
     * Per-mesh cache value, holding one list per textured geometry kind.
     */
    private record CachedTexturedMesh(List<CachedBlockQuads> blocks, List<CachedTexturedBoxQuads> boxes,
                                      List<CachedOrientedBlockQuads> orientedBlocks) {
    }

    /**
     * Cell coordinates plus the quads already culled against neighbours.
     */
    private record CachedBlockQuads(int x, int y, int z, List<CachedQuad> quads) {
    }

    /**
     * Keeps the state and tint position so tiled boxes can be tinted each frame; quads is empty
     * for tiled boxes.
     */
    private record CachedTexturedBoxQuads(ValvoLinMesh.Box box, BlockState state,
                                          BlockPos tintPos, ValvoLinBlockEntity.TextureMode textureMode,
                                          TextureAtlasSprite sprite, List<CachedQuad> quads) {
    }

    /**
     * Unit-cube-to-corners matrix plus the unculled model quads.
     */
    private record CachedOrientedBlockQuads(Matrix4f transform, List<CachedQuad> quads) {
    }

    /**
     * Each quad keeps its own state and tint position for per-frame tinting.
     */
    private record CachedQuad(BlockState state, BlockPos tintPos, BakedQuad quad) {
    }

    /**
     * Each index selects a corner triple in the flat array; a quad's four vertices come out in the
     * order given.
     */
    private static void orientedQuad(VertexConsumer consumer, Matrix4f matrix, float r, float g, float b, float alpha,
                                     float[] vertices, int i1, int i2, int i3, int i4) {
        vertex(consumer, matrix, vertices[i1 * 3], vertices[i1 * 3 + 1], vertices[i1 * 3 + 2], r, g, b, alpha);
        vertex(consumer, matrix, vertices[i2 * 3], vertices[i2 * 3 + 1], vertices[i2 * 3 + 2], r, g, b, alpha);
        vertex(consumer, matrix, vertices[i3 * 3], vertices[i3 * 3 + 1], vertices[i3 * 3 + 2], r, g, b, alpha);
        vertex(consumer, matrix, vertices[i4 * 3], vertices[i4 * 3 + 1], vertices[i4 * 3 + 2], r, g, b, alpha);
    }

    /**
     * Example: a box at y 2 with height 3 has its face at y 5 and checks cells at y 5 for cover.
     * Only fluid faces run the camera test.
     */
    private static void addTopFaces(ValvoLinMesh mesh,
                                    VertexConsumer consumer,
                                    Matrix4f matrix,
                                    ValvoLinMesh.Box box,
                                    float r,
                                    float g,
                                    float b,
                                    float alpha,
                                    boolean fluidLayer) {
        int y = box.y() + box.height();
        for (int dz = 0; dz < box.depth(); dz++) {
            for (int dx = 0; dx < box.width(); dx++) {
                int x = box.x() + dx;
                int z = box.z() + dz;
                if (isLayerOccupied(mesh, x, y, z, fluidLayer)) {
                    continue;
                }
                if (!fluidLayer || isFaceTowardCamera(matrix, x + 0.5f, y, z + 0.5f, 0, 1, 0)) {
                    quad(consumer, matrix, r, g, b, alpha,
                            x, y, z,
                            x + 1, y, z,
                            x + 1, y, z + 1,
                            x, y, z + 1);
                }
            }
        }
    }

    /**
     * The face plane is the box's bottom at box.y, while cover is checked one cell lower.
     */
    private static void addBottomFaces(ValvoLinMesh mesh,
                                       VertexConsumer consumer,
                                       Matrix4f matrix,
                                       ValvoLinMesh.Box box,
                                       float r,
                                       float g,
                                       float b,
                                       float alpha,
                                       boolean fluidLayer) {
        // Occupancy is checked at box.y - 1, one cell below the box.
        int y = box.y() - 1;
        float faceY = box.y();
        for (int dz = 0; dz < box.depth(); dz++) {
            for (int dx = 0; dx < box.width(); dx++) {
                int x = box.x() + dx;
                int z = box.z() + dz;
                if (isLayerOccupied(mesh, x, y, z, fluidLayer)) {
                    continue;
                }
                if (!fluidLayer || isFaceTowardCamera(matrix, x + 0.5f, faceY, z + 0.5f, 0, -1, 0)) {
                    quad(consumer, matrix, r, g, b, alpha,
                            x, faceY, z + 1,
                            x + 1, faceY, z + 1,
                            x + 1, faceY, z,
                            x, faceY, z);
                }
            }
        }
    }

    /**
     * The face plane lies at box.z and cover is checked at box.z - 1, across a height by width
     * grid of cells.
     */
    private static void addNorthFaces(ValvoLinMesh mesh,
                                      VertexConsumer consumer,
                                      Matrix4f matrix,
                                      ValvoLinMesh.Box box,
                                      float r,
                                      float g,
                                      float b,
                                      float alpha,
                                      boolean fluidLayer) {
        int z = box.z() - 1;
        float faceZ = box.z();
        for (int dy = 0; dy < box.height(); dy++) {
            for (int dx = 0; dx < box.width(); dx++) {
                int x = box.x() + dx;
                int y = box.y() + dy;
                if (isLayerOccupied(mesh, x, y, z, fluidLayer)) {
                    continue;
                }
                if (!fluidLayer || isFaceTowardCamera(matrix, x + 0.5f, y + 0.5f, faceZ, 0, 0, -1)) {
                    quad(consumer, matrix, r, g, b, alpha,
                            x, y, faceZ,
                            x + 1, y, faceZ,
                            x + 1, y + 1, faceZ,
                            x, y + 1, faceZ);
                }
            }
        }
    }

    /**
     * The neighbour cells and the face plane share the same z, one past the box's far edge.
     */
    private static void addSouthFaces(ValvoLinMesh mesh,
                                      VertexConsumer consumer,
                                      Matrix4f matrix,
                                      ValvoLinMesh.Box box,
                                      float r,
                                      float g,
                                      float b,
                                      float alpha,
                                      boolean fluidLayer) {
        int z = box.z() + box.depth();
        float faceZ = box.z() + box.depth();
        for (int dy = 0; dy < box.height(); dy++) {
            for (int dx = 0; dx < box.width(); dx++) {
                int x = box.x() + dx;
                int y = box.y() + dy;
                if (isLayerOccupied(mesh, x, y, z, fluidLayer)) {
                    continue;
                }
                if (!fluidLayer || isFaceTowardCamera(matrix, x + 0.5f, y + 0.5f, faceZ, 0, 0, 1)) {
                    quad(consumer, matrix, r, g, b, alpha,
                            x + 1, y, faceZ,
                            x, y, faceZ,
                            x, y + 1, faceZ,
                            x + 1, y + 1, faceZ);
                }
            }
        }
    }

    /**
     * The face plane lies at box.x and cover is checked at box.x - 1, across a height by depth
     * grid.
     */
    private static void addWestFaces(ValvoLinMesh mesh,
                                     VertexConsumer consumer,
                                     Matrix4f matrix,
                                     ValvoLinMesh.Box box,
                                     float r,
                                     float g,
                                     float b,
                                     float alpha,
                                     boolean fluidLayer) {
        int x = box.x() - 1;
        float faceX = box.x();
        for (int dy = 0; dy < box.height(); dy++) {
            for (int dz = 0; dz < box.depth(); dz++) {
                int y = box.y() + dy;
                int z = box.z() + dz;
                if (isLayerOccupied(mesh, x, y, z, fluidLayer)) {
                    continue;
                }
                if (!fluidLayer || isFaceTowardCamera(matrix, faceX, y + 0.5f, z + 0.5f, -1, 0, 0)) {
                    quad(consumer, matrix, r, g, b, alpha,
                            faceX, y, z + 1,
                            faceX, y, z,
                            faceX, y + 1, z,
                            faceX, y + 1, z + 1);
                }
            }
        }
    }

    /**
     * The neighbour cells and the face plane share x = box.x + width.
     */
    private static void addEastFaces(ValvoLinMesh mesh,
                                     VertexConsumer consumer,
                                     Matrix4f matrix,
                                     ValvoLinMesh.Box box,
                                     float r,
                                     float g,
                                     float b,
                                     float alpha,
                                     boolean fluidLayer) {
        int x = box.x() + box.width();
        float faceX = box.x() + box.width();
        for (int dy = 0; dy < box.height(); dy++) {
            for (int dz = 0; dz < box.depth(); dz++) {
                int y = box.y() + dy;
                int z = box.z() + dz;
                if (isLayerOccupied(mesh, x, y, z, fluidLayer)) {
                    continue;
                }
                if (!fluidLayer || isFaceTowardCamera(matrix, faceX, y + 0.5f, z + 0.5f, 1, 0, 0)) {
                    quad(consumer, matrix, r, g, b, alpha,
                            faceX, y, z,
                            faceX, y, z + 1,
                            faceX, y + 1, z + 1,
                            faceX, y + 1, z);
                }
            }
        }
    }

    /**
     * In QUADS mode every four vertices form one face, so corners must be given in perimeter
     * order.
     */
    private static void quad(VertexConsumer consumer, Matrix4f matrix,
                             float r, float g, float b, float alpha,
                             float x1, float y1, float z1,
                             float x2, float y2, float z2,
                             float x3, float y3, float z3,
                             float x4, float y4, float z4) {
        vertex(consumer, matrix, x1, y1, z1, r, g, b, alpha);
        vertex(consumer, matrix, x2, y2, z2, r, g, b, alpha);
        vertex(consumer, matrix, x3, y3, z3, r, g, b, alpha);
        vertex(consumer, matrix, x4, y4, z4, r, g, b, alpha);
    }

    /**
     * Fluid faces are culled only by fluid cells and solid faces only by solid cells, so a fluid
     * face next to a solid cell is still emitted, and the reverse also holds.
     */
    private static boolean isLayerOccupied(ValvoLinMesh mesh, int x, int y, int z, boolean fluidLayer) {
        return fluidLayer ? mesh.isFluidOccupied(x, y, z) : mesh.isOccupied(x, y, z);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f matrix,
                               float x, float y, float z,
                               float r, float g, float b, float alpha) {
        // The position-colour format needs only these two attributes per vertex.
        consumer.addVertex(matrix, x, y, z).setColor(r, g, b, alpha);
    }
}
