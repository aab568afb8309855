/*
 * Registers the /valvolin toggle on|off command for sources at permission level 2 or higher. Each
 * branch stores the hologram flag in the server config, sends the new policy to all players, and
 * reports success. "toggle" alone has no executes, so it does not run.
 */
package dev.valvolin;

import dev.valvolin.network.ValvoLinNetwork;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * The admin command: /valvolin toggle on|off, for ops only.
 */
public final class ValvoLinCommands {
    private ValvoLinCommands() {
    }

    public static void register(RegisterCommandsEvent event) {
        // Placing requires on the root literal puts every subcommand behind the permission check.
        event.getDispatcher().register(Commands.literal("valvolin")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("toggle")
                        .then(Commands.literal("on").executes(context -> toggle(context.getSource(), true)))
                        .then(Commands.literal("off").executes(context -> toggle(context.getSource(), false)))));
    }

    private static int toggle(CommandSourceStack source, boolean enabled) {
        ValvoLinServerConfig.setHologramsEnabled(enabled);
        ValvoLinNetwork.sendPolicyToAll();
        // The true argument broadcasts the feedback to other admins. The return value of 1 counts
        // as a single success.
        source.sendSuccess(() -> Component.translatable(enabled ? "commands.valvolin.toggle.on" : "commands.valvolin.toggle.off"), true);
        return 1;
    }
}
