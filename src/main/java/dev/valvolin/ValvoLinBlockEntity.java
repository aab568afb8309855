/*
 * Holds the settings of one placed map-display block and keeps them saved and in step with
 * clients. The settings cover scan area, display size, opacity, offsets, several modes, and an
 * optional custom block or entity center. Every setter clamps or defaults its input, then calls
 * changedAndSync to mark the block dirty and send a block update. Setters for values the mesh
 * content depends on also call invalidateMesh first. The transient fields cache two meshes, their
 * build ticks and in-flight build futures, which shouldRebuild* compare against game time.
 * saveAdditional and loadAdditional round-trip the settings through NBT, and getUpdateTag reuses
 * saveAdditional so clients receive the same keys as disk.
 */
package dev.valvolin;

import dev.valvolin.client.mesh.ValvoLinMesh;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class ValvoLinBlockEntity extends BlockEntity {
	/**
	 * Defaults used both by the field initializers and by loadAdditional when a key is absent from
	 * the tag.
	 */
	private static final int DEFAULT_SCAN_SIZE = 64;
	private static final int DEFAULT_SCAN_HEIGHT = 0;
	private static final int DEFAULT_DISPLAY_SIZE = 3;
	private static final int DEFAULT_UPDATE_RATE = 3;
	private static final int DEFAULT_RESOLUTION = 10;
	/**
	 * Fixed gap in ticks for shouldRebuildWorldMesh, independent of updatesPerSecond; it measures
	 * from the same lastMeshBuildTick as shouldRebuildMesh.
	 */
	private static final int WORLD_MESH_UPDATE_INTERVAL = 100;

	public enum RotationMode {
		BLOCK,
		NORTH
	}

	public enum OffsetMode {
		BLOCK,
		WORLD
	}

	public enum RenderMode {
		GRID,
		FREE
	}

	public enum TextureMode {
		OFF,
		PER_BLOCK,
		TILED,
		STRETCHED,
		TOP_LAYER,
		TOP_LAYER_TEXTURED,
		SUN_TOUCHED
	}

	public enum SamplingFix {
		AUTO
	}

	public enum PowerMode {
		POWERED,
		UNPOWERED
	}

	/**
	 * Stored as a fraction; every write path goes through a whole-percent clamp, so it stays
	 * between 0.1 and 1.0.
	 */
	private float opacity = 0.7F;
	private int scanSize = DEFAULT_SCAN_SIZE;
	private int scanHeight = DEFAULT_SCAN_HEIGHT;
	private int displaySize = DEFAULT_DISPLAY_SIZE;
	private int updatesPerSecond = DEFAULT_UPDATE_RATE;
	private int resolution = DEFAULT_RESOLUTION;
	private float offsetX = 0.0F;
	private float offsetY = 0.0F;
	private float offsetZ = 0.0F;
	private TextureMode textureMode = TextureMode.OFF;
	private boolean uprightLock = false;
	private PowerMode powerMode = PowerMode.UNPOWERED;
	private OffsetMode offsetMode = OffsetMode.BLOCK;
	private RenderMode renderMode = RenderMode.GRID;
	private SamplingFix samplingFix = SamplingFix.AUTO;
	private RotationMode rotationMode = RotationMode.BLOCK;
	private boolean serverHologramsEnabled = true;
	private boolean customCenter = false;
	private BlockPos customCenterPos = BlockPos.ZERO;
	/**
	 * Double-precision center kept next to customCenterPos; 0.5 on each axis is the reset value
	 * used whenever no custom center is set.
	 */
	private double customProjectedCenterX = 0.5D;
	private double customProjectedCenterY = 0.5D;
	private double customProjectedCenterZ = 0.5D;
	/**
	 * Only counts as active together with a non-null entityCenterUuid, as hasEntityCenter and
	 * saveAdditional both check.
	 */
	private boolean entityCenter = false;
	private @Nullable UUID entityCenterUuid = null;
	private String entityCenterName = "";

	/**
	 * These fields are not written by saveAdditional. After invalidateMesh the rebuild is driven
	 * by the null mesh check in shouldRebuild*, which is evaluated before the tick subtraction.
	 */
	private transient long lastMeshBuildTick = Long.MIN_VALUE;
	private transient long lastDynamicMeshBuildTick = Long.MIN_VALUE;
	private transient ValvoLinMesh mesh;
	private transient ValvoLinMesh dynamicMesh;
	private transient CompletableFuture<ValvoLinMesh> meshBuildTask;
	private transient CompletableFuture<ValvoLinMesh> dynamicMeshBuildTask;

	public ValvoLinBlockEntity(BlockPos pos, BlockState state) {
		super(ValvoLinMod.HOLO_MAP_BLOCK_ENTITY.get(), pos, state);
	}

	public float opacity() {
		return this.opacity;
	}

	/**
	 * Converts back to whole percent, e.g. 0.7 gives 70, matching the unit setOpacityPercent
	 * accepts.
	 */
	public int opacityPercent() {
		return Math.round(this.opacity * 100.0F);
	}

	public void setOpacityPercent(int percent) {
		// Out-of-range percents are pinned, e.g. 5 becomes 10 and stores 0.1, while 150 becomes
		// 100 and stores 1.0.
		this.opacity = clamp(percent, 10, 100) / 100.0F;
		this.changedAndSync();
	}

	public int scanSize() {
		return this.scanSize;
	}

	public void setScanSize(int scanSize) {
		// Scan size changes what the mesh covers, so cached meshes are dropped; display size,
		// opacity and offsets below only resync.
		this.scanSize = clamp(scanSize, 1, 1024);
		this.invalidateMesh();
		this.changedAndSync();
	}

	public int scanHeight() {
		return this.scanHeight;
	}

	public void setScanHeight(int scanHeight) {
		// Zero is allowed here, unlike scan size, and is the default.
		this.scanHeight = clamp(scanHeight, 0, 1024);
		this.invalidateMesh();
		this.changedAndSync();
	}

	public int displaySize() {
		return this.displaySize;
	}

	public void setDisplaySize(int displaySize) {
		this.displaySize = clamp(displaySize, 1, 1024);
		this.changedAndSync();
	}

	public int updatesPerSecond() {
		return this.updatesPerSecond;
	}

	public void setUpdatesPerSecond(int updatesPerSecond) {
		// Range 1 to 10 keeps the divisor in shouldRebuildMesh and shouldRebuildDynamicMesh
		// nonzero.
		this.updatesPerSecond = clamp(updatesPerSecond, 1, 10);
		this.changedAndSync();
	}

	public int resolution() {
		return this.resolution;
	}

	public void setResolution(int resolution) {
		this.resolution = DEFAULT_RESOLUTION;
		this.invalidateMesh();
		this.changedAndSync();
	}

	public boolean textureRender() {
		return this.textureMode != TextureMode.OFF;
	}

	public void setTextureRender(boolean textureRender) {
		// True always selects PER_BLOCK, so any other non-OFF mode currently set is replaced.
		this.setTextureMode(textureRender ? TextureMode.PER_BLOCK : TextureMode.OFF);
	}

	public TextureMode textureMode() {
		return this.textureMode;
	}

	public void setTextureMode(TextureMode textureMode) {
		// Null falls back to OFF instead of being stored.
		this.textureMode = textureMode == null ? TextureMode.OFF : textureMode;
		this.invalidateMesh();
		this.changedAndSync();
	}

	public float offsetX() {
		return this.offsetX;
	}

	public float offsetY() {
		return this.offsetY;
	}

	public float offsetZ() {
		return this.offsetZ;
	}

	public void setOffsets(float offsetX, float offsetY, float offsetZ) {
		// Each axis is clamped on its own, e.g. (100, -3.5, -80) becomes (64, -3.5, -64).
		this.offsetX = clamp(offsetX, -64.0F, 64.0F);
		this.offsetY = clamp(offsetY, -64.0F, 64.0F);
		this.offsetZ = clamp(offsetZ, -64.0F, 64.0F);
		this.changedAndSync();
	}

	public OffsetMode offsetMode() {
		return this.offsetMode;
	}

	public void setOffsetMode(OffsetMode offsetMode) {
		this.offsetMode = offsetMode == null ? OffsetMode.BLOCK : offsetMode;
		this.changedAndSync();
	}

	public RenderMode renderMode() {
		return this.renderMode;
	}

	public void setRenderMode(RenderMode renderMode) {
		this.renderMode = renderMode == null ? RenderMode.GRID : renderMode;
		this.invalidateMesh();
		this.changedAndSync();
	}

	public SamplingFix samplingFix() {
		return this.samplingFix;
	}

	public void setSamplingFix(SamplingFix samplingFix) {
		this.samplingFix = samplingFix == null ? SamplingFix.AUTO : samplingFix;
		this.invalidateMesh();
		this.changedAndSync();
	}

	public boolean uprightLock() {
		return this.uprightLock;
	}

	public void setUprightLock(boolean uprightLock) {
		this.uprightLock = uprightLock;
		this.changedAndSync();
	}

	public PowerMode powerMode() {
		return this.powerMode;
	}

	public void setPowerMode(PowerMode powerMode) {
		this.powerMode = powerMode == null ? PowerMode.UNPOWERED : powerMode;
		this.changedAndSync();
	}

	public RotationMode rotationMode() {
		return this.rotationMode;
	}

	public void setRotationMode(RotationMode rotationMode) {
		this.rotationMode = rotationMode == null ? RotationMode.BLOCK : rotationMode;
		this.changedAndSync();
	}

	public boolean serverHologramsEnabled() {
		return this.serverHologramsEnabled;
	}

	public void setServerHologramsEnabled(boolean enabled) {
		// Acts only on an actual change, so repeated calls with the same value neither drop meshes
		// nor send updates.
		if (this.serverHologramsEnabled != enabled) {
			this.serverHologramsEnabled = enabled;
			this.invalidateMesh();
			this.changedAndSync();
		}
	}

	public boolean hasCustomCenter() {
		return this.customCenter;
	}

	public boolean hasEntityCenter() {
		// Requires both the flag and a UUID, since setEntityCenter accepts a null UUID.
		return this.entityCenter && this.entityCenterUuid != null;
	}

	public @Nullable UUID entityCenterUuid() {
		return this.entityCenterUuid;
	}

	public String entityCenterName() {
		return this.entityCenterName;
	}

	public BlockPos customCenterPos() {
		return this.customCenterPos;
	}

	/**
	 * Falls back to the block's own position when no custom center is set; an entity center is not
	 * considered here.
	 */
	public BlockPos scanSourcePos() {
		return this.customCenter ? this.customCenterPos : this.worldPosition;
	}

	/**
	 * Sets a custom center and clears any entity center, so the two centers never coexist.
	 * immutable() ensures a mutable position passed in cannot later move the stored center.
	 */
	public void setCustomCenter(BlockPos centerPos, Vec3 projectedCenter) {
		this.customCenter = true;
		this.customCenterPos = centerPos.immutable();
		this.customProjectedCenterX = projectedCenter.x;
		this.customProjectedCenterY = projectedCenter.y;
		this.customProjectedCenterZ = projectedCenter.z;
		this.entityCenter = false;
		this.entityCenterUuid = null;
		this.entityCenterName = "";
		this.invalidateMesh();
		this.changedAndSync();
	}

	/**
	 * Clears the custom center position but leaves the projected center values as they were. A
	 * null name is stored as an empty string.
	 */
	public void setEntityCenter(UUID uuid, String name) {
		this.entityCenter = true;
		this.entityCenterUuid = uuid;
		this.entityCenterName = name == null ? "" : name;
		this.customCenter = false;
		this.customCenterPos = BlockPos.ZERO;
		this.invalidateMesh();
		this.changedAndSync();
	}

	/**
	 * Restores every center field to the same values as the field initializers.
	 */
	public void clearCustomCenter() {
		this.customCenter = false;
		this.customCenterPos = BlockPos.ZERO;
		this.customProjectedCenterX = 0.5D;
		this.customProjectedCenterY = 0.5D;
		this.customProjectedCenterZ = 0.5D;
		this.entityCenter = false;
		this.entityCenterUuid = null;
		this.entityCenterName = "";
		this.invalidateMesh();
		this.changedAndSync();
	}

	public ValvoLinMesh mesh() {
		return this.mesh;
	}

	public ValvoLinMesh dynamicMesh() {
		return this.dynamicMesh;
	}

	/**
	 * Interval is 20 divided by the rate with integer division, e.g. 3 per second gives 6 ticks
	 * and 10 per second gives 2. A null mesh forces a rebuild regardless of time.
	 */
	public boolean shouldRebuildMesh(long gameTime) {
		int interval = Math.max(1, 20 / this.updatesPerSecond);
		return this.mesh == null || gameTime - this.lastMeshBuildTick >= interval;
	}

	/**
	 * Uses the fixed 100-tick gap instead of the rate-based one, but the same mesh and timestamp.
	 */
	public boolean shouldRebuildWorldMesh(long gameTime) {
		return this.mesh == null || gameTime - this.lastMeshBuildTick >= WORLD_MESH_UPDATE_INTERVAL;
	}

	public boolean shouldRebuildDynamicMesh(long gameTime) {
		int interval = Math.max(1, 20 / this.updatesPerSecond);
		return this.dynamicMesh == null || gameTime - this.lastDynamicMeshBuildTick >= interval;
	}

	/**
	 * The tick passed here is what later shouldRebuildMesh and shouldRebuildWorldMesh calls
	 * measure from.
	 */
	public void setMesh(ValvoLinMesh mesh, long gameTime) {
		this.mesh = mesh;
		this.lastMeshBuildTick = gameTime;
	}

	public void setDynamicMesh(ValvoLinMesh dynamicMesh, long gameTime) {
		this.dynamicMesh = dynamicMesh;
		this.lastDynamicMeshBuildTick = gameTime;
	}

	public CompletableFuture<ValvoLinMesh> meshBuildTask() {
		return this.meshBuildTask;
	}

	public CompletableFuture<ValvoLinMesh> dynamicMeshBuildTask() {
		return this.dynamicMeshBuildTask;
	}

	/**
	 * The future is only stored; invalidateMesh later drops the reference without cancelling it.
	 */
	public void setMeshBuildTask(CompletableFuture<ValvoLinMesh> meshBuildTask) {
		this.meshBuildTask = meshBuildTask;
	}

	public void setDynamicMeshBuildTask(CompletableFuture<ValvoLinMesh> dynamicMeshBuildTask) {
		this.dynamicMeshBuildTask = dynamicMeshBuildTask;
	}

	/**
	 * Resets both meshes, their timestamps and their task references together, so the next
	 * shouldRebuild* check sees a null mesh and reports a rebuild.
	 */
	public void invalidateMesh() {
		this.mesh = null;
		this.dynamicMesh = null;
		this.lastMeshBuildTick = Long.MIN_VALUE;
		this.lastDynamicMeshBuildTick = Long.MIN_VALUE;
		this.meshBuildTask = null;
		this.dynamicMeshBuildTask = null;
	}

	/**
	 * Applies a whole settings set in one call, with a single dirty mark and block update instead
	 * of one per field.
	 */
	public void applyClientSettings(
		int opacityPercent,
		int scanSize,
		int scanHeight,
		int displaySize,
		int updatesPerSecond,
		int resolution,
		float offsetX,
		float offsetY,
		float offsetZ,
		OffsetMode offsetMode,
		RenderMode renderMode,
		SamplingFix samplingFix,
		TextureMode textureMode,
		boolean uprightLock,
		RotationMode rotationMode,
		PowerMode powerMode
	) {
		int clampedScanSize = clamp(scanSize, 1, 1024);
		int clampedScanHeight = clamp(scanHeight, 0, 1024);
		int clampedResolution = DEFAULT_RESOLUTION;
		RenderMode clampedRenderMode = renderMode == null ? RenderMode.GRID : renderMode;
		SamplingFix clampedSamplingFix = samplingFix == null ? SamplingFix.AUTO : samplingFix;
		TextureMode clampedTextureMode = textureMode == null ? TextureMode.OFF : textureMode;
		// Compares the clamped new values with the current fields before any of them are
		// overwritten below; doing the assignments first would always make this false.
		boolean needsMeshRebuild = this.scanSize != clampedScanSize
			|| this.scanHeight != clampedScanHeight
			|| this.resolution != clampedResolution
			|| this.renderMode != clampedRenderMode
			|| this.samplingFix != clampedSamplingFix
			|| this.textureMode != clampedTextureMode;

		this.opacity = clamp(opacityPercent, 10, 100) / 100.0F;
		this.scanSize = clampedScanSize;
		this.scanHeight = clampedScanHeight;
		this.displaySize = clamp(displaySize, 1, 1024);
		this.updatesPerSecond = clamp(updatesPerSecond, 1, 10);
		this.resolution = clampedResolution;
		this.offsetX = clamp(offsetX, -64.0F, 64.0F);
		this.offsetY = clamp(offsetY, -64.0F, 64.0F);
		this.offsetZ = clamp(offsetZ, -64.0F, 64.0F);
		this.offsetMode = offsetMode == null ? OffsetMode.BLOCK : offsetMode;
		this.renderMode = clampedRenderMode;
		this.samplingFix = clampedSamplingFix;
		this.textureMode = clampedTextureMode;
		this.uprightLock = uprightLock;
		this.rotationMode = rotationMode == null ? RotationMode.BLOCK : rotationMode;
		this.powerMode = powerMode == null ? PowerMode.UNPOWERED : powerMode;
		// Only scan size, scan height, resolution, render mode, sampling mode and texture mode
		// drop the meshes; opacity, offsets, display size and rotation keep the current mesh.
		if (needsMeshRebuild) {
			this.invalidateMesh();
		}
		this.changedAndSync();
	}

	public void sync() {
		// Only a server-side level sends updates; with no level yet, for example before placement,
		// this is a no-op. The same state is passed as old and new because only the block entity
		// data changed.
		if (this.level == null || this.level.isClientSide()) {
			return;
		}

		this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 3);
	}

	/**
	 * setChanged marks the block entity for saving, and sync pushes the new data to clients.
	 */
	private void changedAndSync() {
		this.setChanged();
		this.sync();
	}

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		// Custom center coordinates are written only when a custom center is set, and entity keys
		// only when the flag and UUID are both present. TextureRender is written beside
		// TextureMode and is read back only when TextureMode is missing.
		super.saveAdditional(tag, registries);
		tag.putFloat("Opacity", this.opacity);
		tag.putInt("ScanSize", this.scanSize);
		tag.putInt("ScanHeight", this.scanHeight);
		tag.putInt("DisplaySize", this.displaySize);
		tag.putInt("UpdatesPerSecond", this.updatesPerSecond);
		tag.putInt("Resolution", this.resolution);
		tag.putInt("ResolutionTenths", this.resolution);
		tag.putFloat("OffsetX", this.offsetX);
		tag.putFloat("OffsetY", this.offsetY);
		tag.putFloat("OffsetZ", this.offsetZ);
		tag.putBoolean("TextureRender", this.textureMode != TextureMode.OFF);
		tag.putString("TextureMode", this.textureMode.name());
		tag.putString("OffsetMode", this.offsetMode.name());
		tag.putString("RenderMode", this.renderMode.name());
		tag.putString("SamplingFix", this.samplingFix.name());
		tag.putBoolean("UprightLock", this.uprightLock);
		tag.putString("RotationMode", this.rotationMode.name());
		tag.putString("PowerMode", this.powerMode.name());
		tag.putBoolean("ServerHologramsEnabled", this.serverHologramsEnabled);
		tag.putBoolean("CustomCenter", this.customCenter);
		tag.putBoolean("EntityCenter", this.entityCenter && this.entityCenterUuid != null);
		if (this.customCenter) {
			tag.putInt("CustomCenterX", this.customCenterPos.getX());
			tag.putInt("CustomCenterY", this.customCenterPos.getY());
			tag.putInt("CustomCenterZ", this.customCenterPos.getZ());
			tag.putDouble("CustomProjectedCenterX", this.customProjectedCenterX);
			tag.putDouble("CustomProjectedCenterY", this.customProjectedCenterY);
			tag.putDouble("CustomProjectedCenterZ", this.customProjectedCenterZ);
		}
		if (this.entityCenter && this.entityCenterUuid != null) {
			tag.putUUID("EntityCenterUuid", this.entityCenterUuid);
			tag.putString("EntityCenterName", this.entityCenterName);
		}
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		// Absent keys take the defaults; range checks on the loaded numbers happen together near
		// the end of the method.
		this.opacity = tag.contains("Opacity") ? tag.getFloat("Opacity") : 0.7F;
		this.scanSize = tag.contains("ScanSize") ? tag.getInt("ScanSize") : DEFAULT_SCAN_SIZE;
		this.scanHeight = tag.contains("ScanHeight") ? tag.getInt("ScanHeight") : DEFAULT_SCAN_HEIGHT;
		this.displaySize = tag.contains("DisplaySize") ? tag.getInt("DisplaySize") : DEFAULT_DISPLAY_SIZE;
		this.updatesPerSecond = tag.contains("UpdatesPerSecond") ? tag.getInt("UpdatesPerSecond") : DEFAULT_UPDATE_RATE;
		// ResolutionTenths is preferred over Resolution when both exist.
		if (tag.contains("ResolutionTenths")) {
			this.resolution = tag.getInt("ResolutionTenths");
		} else if (tag.contains("Resolution")) {
			this.resolution = tag.getInt("Resolution");
		} else {
			this.resolution = DEFAULT_RESOLUTION;
		}
		this.offsetX = tag.contains("OffsetX") ? tag.getFloat("OffsetX") : 0.0F;
		this.offsetY = tag.contains("OffsetY") ? tag.getFloat("OffsetY") : 0.0F;
		this.offsetZ = tag.contains("OffsetZ") ? tag.getFloat("OffsetZ") : 0.0F;
		// An unknown enum name raises IllegalArgumentException and falls back to the default. For
		// the other mode keys below, an absent key leaves the field's current value unchanged.
		if (tag.contains("TextureMode")) {
			try {
				this.textureMode = TextureMode.valueOf(tag.getString("TextureMode"));
			} catch (IllegalArgumentException ignored) {
				this.textureMode = TextureMode.OFF;
			}
		} else {
			// Without TextureMode, the TextureRender boolean maps true to PER_BLOCK and anything
			// else to OFF.
			this.textureMode = tag.contains("TextureRender") && tag.getBoolean("TextureRender") ? TextureMode.PER_BLOCK : TextureMode.OFF;
		}
		if (tag.contains("OffsetMode")) {
			try {
				this.offsetMode = OffsetMode.valueOf(tag.getString("OffsetMode"));
			} catch (IllegalArgumentException ignored) {
				this.offsetMode = OffsetMode.BLOCK;
			}
		}
		if (tag.contains("RenderMode")) {
			try {
				this.renderMode = RenderMode.valueOf(tag.getString("RenderMode"));
			} catch (IllegalArgumentException ignored) {
				this.renderMode = RenderMode.GRID;
			}
		}
		if (tag.contains("SamplingFix")) {
			try {
				this.samplingFix = SamplingFix.valueOf(tag.getString("SamplingFix"));
			} catch (IllegalArgumentException ignored) {
				this.samplingFix = SamplingFix.AUTO;
			}
		}
		this.uprightLock = tag.contains("UprightLock") && tag.getBoolean("UprightLock");
		if (tag.contains("RotationMode")) {
			try {
				this.rotationMode = RotationMode.valueOf(tag.getString("RotationMode"));
			} catch (IllegalArgumentException ignored) {
				this.rotationMode = RotationMode.BLOCK;
			}
		}
		if (tag.contains("PowerMode")) {
			try {
				this.powerMode = PowerMode.valueOf(tag.getString("PowerMode"));
			} catch (IllegalArgumentException ignored) {
				this.powerMode = PowerMode.UNPOWERED;
			}
		}
		// An absent key counts as enabled, matching the field default.
		this.serverHologramsEnabled = !tag.contains("ServerHologramsEnabled") || tag.getBoolean("ServerHologramsEnabled");
		this.customCenter = tag.contains("CustomCenter") && tag.getBoolean("CustomCenter");
		if (this.customCenter) {
			// Missing coordinates fall back to the block's own position. Missing projected values
			// use the block center, e.g. center (10, 64, -3) gives (10.5, 64.5, -2.5).
			this.customCenterPos = new BlockPos(
				tag.contains("CustomCenterX") ? tag.getInt("CustomCenterX") : this.worldPosition.getX(),
				tag.contains("CustomCenterY") ? tag.getInt("CustomCenterY") : this.worldPosition.getY(),
				tag.contains("CustomCenterZ") ? tag.getInt("CustomCenterZ") : this.worldPosition.getZ()
			);
			this.customProjectedCenterX = tag.contains("CustomProjectedCenterX") ? tag.getDouble("CustomProjectedCenterX") : this.customCenterPos.getX() + 0.5D;
			this.customProjectedCenterY = tag.contains("CustomProjectedCenterY") ? tag.getDouble("CustomProjectedCenterY") : this.customCenterPos.getY() + 0.5D;
			this.customProjectedCenterZ = tag.contains("CustomProjectedCenterZ") ? tag.getDouble("CustomProjectedCenterZ") : this.customCenterPos.getZ() + 0.5D;
		} else {
			this.customCenterPos = BlockPos.ZERO;
			this.customProjectedCenterX = 0.5D;
			this.customProjectedCenterY = 0.5D;
			this.customProjectedCenterZ = 0.5D;
		}
		// Needs the flag and a stored UUID. When loaded, the entity center overrides any custom
		// center read above, while the projected values read above are kept.
		this.entityCenter = tag.contains("EntityCenter") && tag.getBoolean("EntityCenter") && tag.hasUUID("EntityCenterUuid");
		if (this.entityCenter) {
			this.entityCenterUuid = tag.getUUID("EntityCenterUuid");
			this.entityCenterName = tag.contains("EntityCenterName") ? tag.getString("EntityCenterName") : "";
			this.customCenter = false;
			this.customCenterPos = BlockPos.ZERO;
		} else {
			this.entityCenterUuid = null;
			this.entityCenterName = "";
		}
		// Clamping through whole percents also rounds, e.g. 0.734 becomes 73 and stores 0.73,
		// while 0.05 becomes 10 and stores 0.1.
		this.opacity = clamp(Math.round(this.opacity * 100.0F), 10, 100) / 100.0F;
		this.scanSize = clamp(this.scanSize, 1, 1024);
		this.scanHeight = clamp(this.scanHeight, 0, 1024);
		this.displaySize = clamp(this.displaySize, 1, 1024);
		this.updatesPerSecond = clamp(this.updatesPerSecond, 1, 10);
		this.resolution = DEFAULT_RESOLUTION;
		this.offsetX = clamp(this.offsetX, -64.0F, 64.0F);
		this.offsetY = clamp(this.offsetY, -64.0F, 64.0F);
		this.offsetZ = clamp(this.offsetZ, -64.0F, 64.0F);
		// Every load drops cached meshes and task references, so nothing built from earlier
		// settings survives.
		this.invalidateMesh();
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// Adds the full saved settings to the base update tag so the receiving side loads the same
		// keys as from disk.
		CompoundTag tag = super.getUpdateTag(registries);
		this.saveAdditional(tag, registries);
		return tag;
	}

	@Override
	public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
		// The packet is built from this block entity, so its data comes from getUpdateTag above.
		return ClientboundBlockEntityDataPacket.create(this);
	}

	/**
	 * Integer and float overloads share the same pin-to-range logic used by every setter and by
	 * loadAdditional.
	 */
	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	private static float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}
}
