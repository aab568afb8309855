// Stand-in host for Minecraft 1.21.1 and NeoForge 21.1: plays the game's part around one mod in a
// single JVM. It loads the mod once, starts an integrated server with one level and its client copy,
// lets a player join, runs the use and interact flows on both sides, ticks, renders frames and runs
// commands.
package standin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Path;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.gui.ModListScreen;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class Host {
    public static final int FULL_BRIGHT = 0xF000F0;
    private static Host instance;
    public final ModContainer container;
    public final Minecraft minecraft = Minecraft.getInstance();
    public MinecraftServer server;
    public ServerLevel serverLevel;
    public ClientLevel clientLevel;
    public ServerPlayer serverPlayer;
    public LocalPlayer clientPlayer;

    private Host(ModContainer container) {
        this.container = container;
    }

    /** Loads the mod once per JVM and returns the host around it. */
    public static synchronized Host load(Class<?> modClass) {
        if (instance == null) {
            instance = new Host(ModLoader.load(modClass));
        }
        return instance;
    }

    public static Path gameDir() {
        return FMLPaths.GAMEDIR.get();
    }

    public static Path serverConfigDir() {
        return gameDir().resolve("world").resolve("serverconfig");
    }

    /** Starts a server with a fresh level and its client copy, loads the server configs and registers the commands. */
    public MinecraftServer startServer() {
        this.serverLevel = new ServerLevel();
        this.clientLevel = new ClientLevel();
        this.serverLevel.linkClient(this.clientLevel);
        this.server = new MinecraftServer(this.serverLevel);
        this.minecraft.level = this.clientLevel;
        this.minecraft.player = null;
        this.minecraft.setScreen(null);
        for (ModConfig config : this.container.getConfigs()) {
            if (config.getType() == ModConfig.Type.SERVER) {
                config.getSpec().load(serverConfigDir().resolve(config.getFileName()));
            }
        }
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(this.server.getCommands()));
        return this.server;
    }

    /** A player joins at a position, looking along a yaw; the client is that player's. */
    public ServerPlayer joinPlayer(String name, int permissionLevel, double x, double y, double z, float yRot) {
        ServerPlayer player = new ServerPlayer(this.serverLevel, name, permissionLevel);
        player.moveTo(x, y, z, yRot);
        LocalPlayer local = new LocalPlayer(this.clientLevel, name);
        local.setUUID(player.getUUID());
        local.moveTo(x, y, z, yRot);
        this.serverLevel.addFreshEntity(player);
        this.clientLevel.addFreshEntity(local);
        this.server.getPlayerList().add(player);
        this.serverPlayer = player;
        this.clientPlayer = local;
        this.minecraft.player = local;
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public void setHeldItem(ItemStack stack) {
        this.serverPlayer.setItemInHand(InteractionHand.MAIN_HAND, stack);
        this.clientPlayer.setItemInHand(InteractionHand.MAIN_HAND, stack.copy());
    }

    public void setShiftKeyDown(boolean down) {
        this.serverPlayer.setShiftKeyDown(down);
        this.clientPlayer.setShiftKeyDown(down);
    }

    /** The player uses its main hand on a block face: first on the client, then on the server. */
    public InteractionResult useItemOn(BlockPos pos, Direction face) {
        useItemOn(this.clientPlayer, this.clientLevel, pos, face);
        InteractionResult result = useItemOn(this.serverPlayer, this.serverLevel, pos, face);
        this.clientPlayer.setItemInHand(InteractionHand.MAIN_HAND, this.serverPlayer.getMainHandItem().copy());
        return result;
    }

    private static InteractionResult useItemOn(Player player, Level level, BlockPos pos, Direction face) {
        InteractionHand hand = InteractionHand.MAIN_HAND;
        Vec3 location = Vec3.atCenterOf(pos).add(face.getStepX() * 0.5D, face.getStepY() * 0.5D, face.getStepZ() * 0.5D);
        BlockHitResult hit = new BlockHitResult(location, face, pos, false);
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit));
        if (event.isCanceled()) {
            return event.getCancellationResult();
        }
        ItemStack stack = player.getItemInHand(hand);
        // Vanilla 1.21.1 first tries the block state's useItemOn with the held stack and also
        // looks at the off hand; this path skips both and goes straight to useWithoutItem.
        if (!player.isShiftKeyDown() || stack.isEmpty()) {
            InteractionResult result = level.getBlockState(pos).useWithoutItem(level, player, hit);
            if (result.consumesAction()) {
                return result;
            }
        }
        return stack.isEmpty() ? InteractionResult.PASS : stack.getItem().useOn(new UseOnContext(player, hand, hit));
    }

    /** The player uses its main hand on an entity of the server level: first on the client, then on the server. */
    public InteractionResult interactEntity(Entity serverTarget) {
        Entity clientTarget = this.clientLevel.getEntity(serverTarget.getUUID());
        if (clientTarget != null) {
            interactEntity(this.clientPlayer, clientTarget);
        }
        InteractionResult result = interactEntity(this.serverPlayer, serverTarget);
        this.clientPlayer.setItemInHand(InteractionHand.MAIN_HAND, this.serverPlayer.getMainHandItem().copy());
        return result;
    }

    private static InteractionResult interactEntity(Player player, Entity target) {
        InteractionHand hand = InteractionHand.MAIN_HAND;
        Vec3 localPos = new Vec3(0.0D, target.getType().getHeight() / 2.0D, 0.0D);
        PlayerInteractEvent.EntityInteractSpecific specific = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(player, hand, target, localPos));
        if (specific.isCanceled()) {
            return specific.getCancellationResult();
        }
        PlayerInteractEvent.EntityInteract interact = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, hand, target));
        // When no handler cancels, the game goes on to the entity's own interaction and the held
        // item; here the result is simply PASS.
        return interact.isCanceled() ? interact.getCancellationResult() : InteractionResult.PASS;
    }

    public int runCommand(String command, CommandSourceStack source) throws CommandSyntaxException {
        return this.server.getCommands().execute(command, source);
    }

    /** Opens the mod list, then this mod's config screen from it. */
    public ModListScreen openModListConfig() {
        ModListScreen modList = new ModListScreen();
        this.minecraft.setScreen(modList);
        modList.openConfig(this.container);
        return modList;
    }

    /**
     * Only advances the game time and calls syncEntities, while a real server tick also ticks
     * entities and block entities.
     */
    public void tick() {
        this.serverLevel.setGameTime(this.serverLevel.getGameTime() + 1);
        this.serverLevel.syncEntities();
    }

    /** Renders every client block entity that has a renderer, seen from the client player's eyes. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RecordingBuffer renderFrame() {
        RecordingBuffer buffer = new RecordingBuffer();
        // 1.62 is a standing player's eye height, and a crouch does not lower this camera as it
        // would in the game.
        Vec3 camera = this.clientPlayer == null ? Vec3.ZERO : this.clientPlayer.position().add(0.0D, 1.62D, 0.0D);
        for (BlockEntity blockEntity : this.clientLevel.blockEntities()) {
            BlockEntityRendererProvider provider = BlockEntityRenderers.get(blockEntity.getType());
            if (provider == null) {
                continue;
            }
            // Builds a fresh renderer every frame and draws with full light, a partial tick of 1
            // and no distance check, whereas the game keeps one renderer per type and skips block
            // entities its renderer says are out of range.
            BlockEntityRenderer renderer = provider.create(new BlockEntityRendererProvider.Context());
            PoseStack poseStack = new PoseStack();
            BlockPos pos = blockEntity.getBlockPos();
            poseStack.translate(pos.getX() - camera.x, pos.getY() - camera.y, pos.getZ() - camera.z);
            renderer.render(blockEntity, 1.0F, poseStack, buffer, FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        }
        return buffer;
    }

    /** Ticks and renders frames until one satisfies the condition, waiting a little between frames. */
    public RecordingBuffer renderUntil(Predicate<RecordingBuffer> condition, int maxFrames) {
        RecordingBuffer frame = this.renderFrame();
        for (int i = 0; i < maxFrames && !condition.test(frame); i++) {
            try {
                Thread.sleep(5L);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return frame;
            }
            this.tick();
            frame = this.renderFrame();
        }
        return frame;
    }
}
