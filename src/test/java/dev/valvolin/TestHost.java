package dev.valvolin;

import dev.valvolin.client.mesh.ValvoLinMesh;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import standin.Host;
import standin.RecordingBuffer;

/** Shared set-up for tests: a fresh server with an op player, world filling, holo maps and built frames. */
public final class TestHost {
    private TestHost() {
    }

    /** Loads the mod (once per JVM), starts a fresh server and lets an op player join there. */
    public static Host start(double x, double y, double z, float yRot) {
        Host host = Host.load(ValvoLinMod.class);
        host.startServer();
        host.joinPlayer("Tester", 4, x, y, z, yRot);
        return host;
    }

    public static void fill(Level level, BlockPos from, BlockPos to, Block block) {
        for (int x = Math.min(from.getX(), to.getX()); x <= Math.max(from.getX(), to.getX()); x++) {
            for (int y = Math.min(from.getY(), to.getY()); y <= Math.max(from.getY(), to.getY()); y++) {
                for (int z = Math.min(from.getZ(), to.getZ()); z <= Math.max(from.getZ(), to.getZ()); z++) {
                    level.setBlock(new BlockPos(x, y, z), block.defaultBlockState(), 3);
                }
            }
        }
    }

    /** Sets a holo map facing the given way on the server and returns the server's block entity. */
    public static ValvoLinBlockEntity placeHoloMap(Host host, BlockPos pos, Direction facing) {
        host.serverLevel.setBlock(pos, ValvoLinMod.HOLO_MAP.get().defaultBlockState().setValue(ValvoLinBlock.FACING, facing), 3);
        return (ValvoLinBlockEntity) host.serverLevel.getBlockEntity(pos);
    }

    public static ValvoLinBlockEntity clientMap(Host host, BlockPos pos) {
        return (ValvoLinBlockEntity) host.clientLevel.getBlockEntity(pos);
    }

    /** Renders a frame, waits for the mesh builds it started, then renders the frame that draws them. */
    public static RecordingBuffer renderBuilt(Host host, ValvoLinBlockEntity clientMap) {
        host.renderFrame();
        join(clientMap.meshBuildTask());
        join(clientMap.dynamicMeshBuildTask());
        return host.renderFrame();
    }

    private static void join(CompletableFuture<ValvoLinMesh> task) {
        if (task != null) {
            task.join();
        }
    }
}
