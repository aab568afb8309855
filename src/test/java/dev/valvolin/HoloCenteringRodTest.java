/*
 * Tests the centering rod. Each test writes a [centeringRod] section into the server config, then
 * starts a host with a holo map at the origin, stone 200 blocks east, and the rod in the player's
 * hand. The rod is used on a block or an entity to save a center, then on the map to apply it.
 * Checks cover action bar text, both block entities, tooltips and rendered quads. A rod saved on a
 * default server is copied into a restricted one, to check that the rules apply both when saving
 * and when applying.
 */
package dev.valvolin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.Test;

import standin.Host;

class HoloCenteringRodTest {
    /**
     * MAP and TARGET lie exactly 200 blocks apart along x, which is the limit used in the last
     * test.
     */
    private static final BlockPos MAP = new BlockPos(0, 64, 0);
    private static final BlockPos TARGET = new BlockPos(200, 64, 0);

    /** A fresh server with the given centering rod rules, a holo map, and the player holding the rod. */
    private static Host start(String rules) throws Exception {
        Files.createDirectories(Host.serverConfigDir());
        // The rules go under the [centeringRod] header, and an empty string keeps every rule at
        // its default. The file must exist before TestHost.start so that the server reads it.
        Files.writeString(Host.serverConfigDir().resolve("valvolin-server.toml"), "[centeringRod]\n" + rules + "\n");
        Host host = TestHost.start(0.5D, 64.0D, 4.5D, 180.0F);
        TestHost.placeHoloMap(host, MAP, Direction.SOUTH);
        host.serverLevel.setBlock(TARGET, Blocks.STONE.defaultBlockState(), 3);
        host.setHeldItem(new ItemStack(ValvoLinMod.HOLO_CENTERING_ROD.get()));
        return host;
    }

    private static String use(Host host, BlockPos pos) {
        host.useItemOn(pos, Direction.UP);
        return lastMessage(host);
    }

    private static String lastMessage(Host host) {
        List<Component> messages = host.serverPlayer.actionBarMessages();
        // Returns the newest action bar message, or "" when the player has none.
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1).getString();
    }

    private static String tooltip(Host host) {
        // Index 1 is the tooltip line after the item name, where the rod shows its saved center.
        return host.clientPlayer.getMainHandItem().getTooltipLines(Item.TooltipContext.EMPTY, TooltipFlag.NORMAL).get(1).getString();
    }

    private static Entity pig(Host host) {
        Entity pig = EntityType.PIG.create(host.serverLevel);
        pig.moveTo(3.5D, 64.0D, 3.5D, 0.0F);
        host.serverLevel.addFreshEntity(pig);
        return pig;
    }

    private static ValvoLinBlockEntity map(Host host) {
        return (ValvoLinBlockEntity) host.serverLevel.getBlockEntity(MAP);
    }

    private static boolean saved(Host host) {
        // A saved center shows up as CUSTOM_DATA on the held stack.
        return host.serverPlayer.getMainHandItem().has(DataComponents.CUSTOM_DATA);
    }

    private static ItemStack savedRod(Host host, Consumer<Host> save) {
        save.accept(host);
        // Copies the stack after saving so that it can be handed to a player on another host.
        return host.serverPlayer.getMainHandItem().copy();
    }

    private static int hologramQuads(Host host) {
        return TestHost.renderBuilt(host, TestHost.clientMap(host, MAP)).quads("valvolin_hologram_quads");
    }

    @Test
    void savedBlockCentersTheMapsHologramOnIt() throws Exception {
        Host host = start("");
        // Adds a second stone 8 blocks past the target. The hologram centered there then has more
        // to draw than the one around the map, so centering must raise the quad count.
        host.serverLevel.setBlock(TARGET.offset(8, 0, 0), Blocks.STONE.defaultBlockState(), 3);
        int uncentered = hologramQuads(host);

        assertEquals("Saved center 200, 64, 0", use(host, TARGET));
        assertEquals("Holo map centered on 200, 64, 0", use(host, MAP));

        assertEquals(TARGET, map(host).scanSourcePos());
        assertEquals(TARGET, TestHost.clientMap(host, MAP).scanSourcePos());
        assertTrue(hologramQuads(host) > uncentered);
        // Using the rod on the map opens no screen. Its messages reach only the server player's
        // action bar, and the client's list stays empty.
        assertNull(host.minecraft.screen);
        assertTrue(host.clientPlayer.actionBarMessages().isEmpty());
    }

    @Test
    void rodFollowsAnEntityClearsTheMapAndNamesItsCenterInTheTooltip() throws Exception {
        Host host = start("");
        assertEquals("No center saved", tooltip(host));
        assertEquals("No center saved on this rod", use(host, MAP));

        Entity pig = pig(host);
        assertEquals(InteractionResult.SUCCESS, host.interactEntity(pig));
        assertEquals("Saved entity center Pig", lastMessage(host));
        assertEquals("Center: Pig", tooltip(host));
        assertEquals("Holo map now follows Pig", use(host, MAP));
        assertEquals(pig.getUUID(), TestHost.clientMap(host, MAP).entityCenterUuid());

        // Using the rod on the map while sneaking clears the entity center and returns the scan
        // source to the map's own position.
        host.setShiftKeyDown(true);
        assertEquals("Holo map center cleared", use(host, MAP));
        assertFalse(TestHost.clientMap(host, MAP).hasEntityCenter());
        assertEquals(MAP, map(host).scanSourcePos());
        host.setShiftKeyDown(false);

        // Saving a block center replaces the earlier entity center, and the tooltip now names
        // coordinates.
        use(host, TARGET);
        assertEquals("Center: 200, 64, 0", tooltip(host));
        assertNull(host.minecraft.screen);
    }

    @Test
    void disabledBlockCenteringNeitherSavesNorApplies() throws Exception {
        // The rod is saved on a default server, then carried into a server with block centering
        // off. There, saving is refused and so is applying, and the map keeps its own position.
        ItemStack rod = savedRod(start(""), host -> use(host, TARGET));
        Host host = start("allowBlockCentering = false");
        assertEquals("Block centering is disabled on this server", use(host, TARGET));
        assertFalse(saved(host));

        host.setHeldItem(rod);
        assertEquals("Block centering is disabled on this server", use(host, MAP));
        assertEquals(MAP, map(host).scanSourcePos());
    }

    @Test
    void disabledEntityCenteringRefusesAtInteractAndAtApply() throws Exception {
        ItemStack rod = savedRod(start(""), host -> host.interactEntity(pig(host)));
        Host host = start("allowEntityCentering = false");
        Entity pig = pig(host);
        // The item interaction still returns SUCCESS while refusing. Posting the event directly
        // shows it canceled, which is why two refusal messages appear: one from each path.
        assertEquals(InteractionResult.SUCCESS, host.interactEntity(pig));
        PlayerInteractEvent.EntityInteract interact = NeoForge.EVENT_BUS.post(
                new PlayerInteractEvent.EntityInteract(host.serverPlayer, InteractionHand.MAIN_HAND, pig));
        assertTrue(interact.isCanceled());
        assertEquals(List.of("Entity centering is disabled on this server", "Entity centering is disabled on this server"),
                host.serverPlayer.actionBarMessages().stream().map(Component::getString).toList());
        assertFalse(saved(host));

        host.setHeldItem(rod);
        assertEquals("Entity centering is disabled on this server", use(host, MAP));
        assertFalse(map(host).hasEntityCenter());
    }

    @Test
    void centerFartherThanTheServerLimitIsTooFar() throws Exception {
        // With maxCenterDistance 200, a center one block off in z beyond the target is refused,
        // while the target at exactly 200 along x is accepted, so a distance equal to the limit
        // passes.
        Host host = start("maxCenterDistance = 200");
        host.serverLevel.setBlock(TARGET.offset(0, 0, 1), Blocks.STONE.defaultBlockState(), 3);
        use(host, TARGET.offset(0, 0, 1));
        assertEquals("That center is too far from this holo map", use(host, MAP));
        assertEquals(MAP, map(host).scanSourcePos());

        use(host, TARGET);
        assertEquals("Holo map centered on 200, 64, 0", use(host, MAP));
    }
}
