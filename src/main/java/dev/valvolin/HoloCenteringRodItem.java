/*
 * Lets a player record a target in the rod's custom data and then apply it to a hologram block
 * entity. Right-clicking any other block on the server stores that position plus a projected
 * center from SableCompat, while right-clicking an entity stores its UUID and name. Each save
 * rewrites the whole tag, so the rod holds one kind of target at a time. Right-clicking a
 * ValvoLinBlockEntity applies the stored entity if there is one, and otherwise applies the stored
 * block center; sneaking clears the hologram's center instead. The static handlers route NeoForge
 * interaction events into this logic and cancel them, and the server config toggles are read again
 * on every use.
 */
package dev.valvolin;

import dev.valvolin.compat.SableCompat;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Saves a block or entity center on the item and applies it to holo map blocks.
 */
public class HoloCenteringRodItem extends Item {
    /**
     * Keys inside the item's custom data tag. Block fields and entity fields share one tag, and
     * the HAS_CENTER and HAS_ENTITY flags mark which set is meaningful.
     */
    private static final String HAS_CENTER = "HasHoloCenter";
    private static final String CENTER_X = "HoloCenterX";
    private static final String CENTER_Y = "HoloCenterY";
    private static final String CENTER_Z = "HoloCenterZ";
    private static final String PROJECTED_X = "HoloProjectedCenterX";
    private static final String PROJECTED_Y = "HoloProjectedCenterY";
    private static final String PROJECTED_Z = "HoloProjectedCenterZ";
    private static final String HAS_ENTITY = "HasHoloEntityCenter";
    private static final String ENTITY_UUID = "HoloEntityCenterUuid";
    private static final String ENTITY_NAME = "HoloEntityCenterName";

    public HoloCenteringRodItem(Properties properties) {
        super(properties);
    }

    /**
     * Any held item other than the rod leaves the event untouched. With the rod, the click goes
     * straight to useOn and the event is cancelled with useOn's result, so that result stands in
     * for the rest of the click handling.
     */
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        ItemStack stack = event.getItemStack();

        if (!(stack.getItem() instanceof HoloCenteringRodItem item)) {
            return;
        }

        // The context is rebuilt from the event's player, hand and hit result, so useOn sees the
        // same clicked block the event reported.
        InteractionResult result = item.useOn(new UseOnContext(
                event.getEntity(),
                event.getHand(),
                event.getHitVec()
        ));

        event.setCanceled(true);
        event.setCancellationResult(result);
    }

    /**
     * Both entity interaction event kinds share one handler, and cancelEntityEvent later tells
     * them apart by type.
     */
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        handleEntityInteract(event, event.getTarget());
    }

    public static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        handleEntityInteract(event, event.getTarget());
    }

    private static void handleEntityInteract(PlayerInteractEvent event, Entity target) {
        ItemStack stack = event.getItemStack();

        if (!(stack.getItem() instanceof HoloCenteringRodItem)) {
            return;
        }

        // When entity centering is off, the event is still cancelled, so the click on the entity
        // is consumed rather than passed on to the entity's own interaction.
        if (!ValvoLinServerConfig.allowEntityCenteringRod()) {
            if (!event.getLevel().isClientSide) {
                event.getEntity().displayClientMessage(
                        Component.translatable("item.valvolin.holo_centering_rod.disabled_entity")
                                .withStyle(ChatFormatting.RED),
                        true
                );
            }

            cancelEntityEvent(event);
            return;
        }

        // The target is written and announced only on the server. The client falls through to the
        // same cancellation, so both sides treat the interaction as handled.
        if (!event.getLevel().isClientSide) {
            saveEntityTarget(stack, target);

            event.getEntity().displayClientMessage(
                    Component.translatable(
                            "item.valvolin.holo_centering_rod.saved_entity",
                            target.getName()
                    ).withStyle(ChatFormatting.GREEN),
                    true
            );
        }

        cancelEntityEvent(event);
    }

    /**
     * Every path returns SUCCESS, including refusals and client-side calls, so a click with the
     * rod is always consumed.
     */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        ItemStack stack = context.getItemInHand();
        Player player = context.getPlayer();
        BlockEntity blockEntity = level.getBlockEntity(pos);

        if (blockEntity instanceof ValvoLinBlockEntity hologramBlock) {
            // Sneaking clears the hologram's custom center before any stored data is read, so it
            // works even with an empty rod or with centering disabled.
            if (player != null && player.isShiftKeyDown()) {
                if (!level.isClientSide) {
                    hologramBlock.clearCustomCenter();

                    player.displayClientMessage(
                            Component.translatable("item.valvolin.holo_centering_rod.cleared")
                                    .withStyle(ChatFormatting.YELLOW),
                            true
                    );
                }

                return InteractionResult.SUCCESS;
            }

            // centerTag returns a copy, so this branch only reads the rod's data and never changes
            // the stack.
            CompoundTag tag = centerTag(stack);

            // A stored entity takes priority over a block center. The hasUUID check keeps a set
            // flag without an id from reaching setEntityCenter.
            if (tag.getBoolean(HAS_ENTITY) && tag.hasUUID(ENTITY_UUID)) {
                // Only the entity toggle gates this branch; the block toggle is not consulted when
                // an entity is stored.
                if (!ValvoLinServerConfig.allowEntityCenteringRod()) {
                    if (!level.isClientSide && player != null) {
                        player.displayClientMessage(
                                Component.translatable("item.valvolin.holo_centering_rod.disabled_entity")
                                        .withStyle(ChatFormatting.RED),
                                true
                        );
                    }

                    return InteractionResult.SUCCESS;
                }

                if (!level.isClientSide) {
                    hologramBlock.setEntityCenter(
                            tag.getUUID(ENTITY_UUID),
                            tag.getString(ENTITY_NAME)
                    );

                    if (player != null) {
                        player.displayClientMessage(
                                Component.translatable(
                                        "item.valvolin.holo_centering_rod.applied_entity",
                                        tag.getString(ENTITY_NAME)
                                ).withStyle(ChatFormatting.AQUA),
                                true
                        );
                    }
                }

                return InteractionResult.SUCCESS;
            }

            // This also refuses an empty rod when block centering is off, because the toggle is
            // checked before the empty check.
            if (!ValvoLinServerConfig.allowBlockCenteringRod()) {
                if (!level.isClientSide && player != null) {
                    player.displayClientMessage(
                            Component.translatable("item.valvolin.holo_centering_rod.disabled_block")
                                    .withStyle(ChatFormatting.RED),
                            true
                    );
                }

                return InteractionResult.SUCCESS;
            }

            // A missing key reads as false, so a rod with no custom data lands here.
            if (!tag.getBoolean(HAS_CENTER)) {
                if (!level.isClientSide && player != null) {
                    player.displayClientMessage(
                            Component.translatable("item.valvolin.holo_centering_rod.empty")
                                    .withStyle(ChatFormatting.RED),
                            true
                    );
                }

                return InteractionResult.SUCCESS;
            }

            if (!level.isClientSide) {
                BlockPos center = new BlockPos(
                        tag.getInt(CENTER_X),
                        tag.getInt(CENTER_Y),
                        tag.getInt(CENTER_Z)
                );

                // The limit is measured from the hologram block to the stored block position, not
                // to the projected point.
                if (!isCenterWithinServerLimit(hologramBlock.getBlockPos(), center)) {
                    if (player != null) {
                        player.displayClientMessage(
                                Component.translatable("item.valvolin.holo_centering_rod.too_far")
                                        .withStyle(ChatFormatting.RED),
                                true
                        );
                    }

                    return InteractionResult.SUCCESS;
                }

                // The projected point comes from save time and is not recomputed here. If the keys
                // are absent, each coordinate reads as 0.0.
                Vec3 projected = new Vec3(
                        tag.getDouble(PROJECTED_X),
                        tag.getDouble(PROJECTED_Y),
                        tag.getDouble(PROJECTED_Z)
                );

                hologramBlock.setCustomCenter(center, projected);

                if (player != null) {
                    player.displayClientMessage(
                            Component.translatable(
                                    "item.valvolin.holo_centering_rod.applied",
                                    center.getX(),
                                    center.getY(),
                                    center.getZ()
                            ).withStyle(ChatFormatting.AQUA),
                            true
                    );
                }
            }

            return InteractionResult.SUCCESS;
        }

        // Saving happens only on the server; on the client the click just returns SUCCESS.
        if (!level.isClientSide) {
            if (!ValvoLinServerConfig.allowBlockCenteringRod()) {
                if (player != null) {
                    player.displayClientMessage(
                            Component.translatable("item.valvolin.holo_centering_rod.disabled_block")
                                    .withStyle(ChatFormatting.RED),
                            true
                    );
                }

                return InteractionResult.SUCCESS;
            }

            // The projected center is stored next to the raw block position, while messages and
            // the tooltip show only the integer position.
            Vec3 projected = SableCompat.projectedBlockCenter(level, pos);
            // A fresh tag replaces all of the stack's custom data, discarding any saved entity.
            // HAS_ENTITY is written false explicitly so the entity branch in useOn and the tooltip
            // skips it.
            CompoundTag tag = new CompoundTag();
            tag.putBoolean(HAS_CENTER, true);
            tag.putInt(CENTER_X, pos.getX());
            tag.putInt(CENTER_Y, pos.getY());
            tag.putInt(CENTER_Z, pos.getZ());
            tag.putDouble(PROJECTED_X, projected.x);
            tag.putDouble(PROJECTED_Y, projected.y);
            tag.putDouble(PROJECTED_Z, projected.z);
            tag.putBoolean(HAS_ENTITY, false);

            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));

            if (player != null) {
                player.displayClientMessage(
                        Component.translatable(
                                "item.valvolin.holo_centering_rod.saved",
                                pos.getX(),
                                pos.getY(),
                                pos.getZ()
                        ).withStyle(ChatFormatting.GREEN),
                        true
                );
            }
        }

        return InteractionResult.SUCCESS;
    }

    /**
     * The tooltip checks fields in the same order as useOn: entity first, then block center, then
     * empty.
     */
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        CompoundTag tag = centerTag(stack);

        if (tag.getBoolean(HAS_ENTITY) && tag.hasUUID(ENTITY_UUID)) {
            tooltip.add(
                    Component.translatable(
                            "item.valvolin.holo_centering_rod.tooltip.saved_entity",
                            tag.getString(ENTITY_NAME)
                    ).withStyle(ChatFormatting.GRAY)
            );
        } else if (tag.getBoolean(HAS_CENTER)) {
            tooltip.add(
                    Component.translatable(
                            "item.valvolin.holo_centering_rod.tooltip.saved",
                            tag.getInt(CENTER_X),
                            tag.getInt(CENTER_Y),
                            tag.getInt(CENTER_Z)
                    ).withStyle(ChatFormatting.GRAY)
            );
        } else {
            tooltip.add(
                    Component.translatable("item.valvolin.holo_centering_rod.tooltip.empty")
                            .withStyle(ChatFormatting.GRAY)
            );
        }
    }

    /**
     * A stack without custom data yields an empty tag, which all getters read as false, zero or an
     * empty string.
     */
    private static CompoundTag centerTag(ItemStack stack) {
        CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        return data.copyTag();
    }

    /**
     * Like the block save, this overwrites the whole tag, and HAS_CENTER is set false so old block
     * coordinates cannot be applied.
     */
    private static void saveEntityTarget(ItemStack stack, Entity target) {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean(HAS_ENTITY, true);
        tag.putUUID(ENTITY_UUID, target.getUUID());
        tag.putString(ENTITY_NAME, target.getName().getString());
        tag.putBoolean(HAS_CENTER, false);

        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Each event subtype is cancelled with SUCCESS through its own type; any other
     * PlayerInteractEvent passed in is left unchanged.
     */
    private static void cancelEntityEvent(PlayerInteractEvent event) {
        if (event instanceof PlayerInteractEvent.EntityInteract entityEvent) {
            entityEvent.setCanceled(true);
            entityEvent.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }

        if (event instanceof PlayerInteractEvent.EntityInteractSpecific specificEvent) {
            specificEvent.setCanceled(true);
            specificEvent.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /**
     * The check compares squared distances to avoid a square root. For example, with a limit of 64
     * the bound is 4096, and a center 40 blocks off on X and 50 on Z gives 1600 + 2500 = 4100, so
     * it is rejected. The cast to double keeps a large limit from overflowing int when squared.
     */
    private static boolean isCenterWithinServerLimit(BlockPos holoPos, BlockPos center) {
        int maxDistance = ValvoLinServerConfig.maxCenterDistance();
        return holoPos.distSqr(center) <= (double) maxDistance * maxDistance;
    }
}
