// Stand-in for Minecraft 1.21.1 (not served here): a player with two hands and the messages shown to it.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final String name;
    private final Map<InteractionHand, ItemStack> hands = new EnumMap<>(InteractionHand.class);
    private final List<Component> actionBarMessages = new ArrayList<>();

    protected Player(Level level, String name) {
        super(EntityType.PLAYER, level);
        this.name = name;
        this.setCustomName(Component.literal(name));
    }

    public String getScoreboardName() {
        return this.name;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return this.hands.getOrDefault(hand, ItemStack.EMPTY);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        this.hands.put(hand, stack);
    }

    public ItemStack getMainHandItem() {
        return this.getItemInHand(InteractionHand.MAIN_HAND);
    }

    /**
     * Chat messages (actionBar false) are dropped here, and action-bar ones are only kept in a
     * list, unlike Minecraft, which shows them to the player.
     */
    public void displayClientMessage(Component message, boolean actionBar) {
        if (actionBar) {
            this.actionBarMessages.add(message);
        }
    }

    public List<Component> actionBarMessages() {
        return this.actionBarMessages;
    }

}
