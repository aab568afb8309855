// Stand-in for Minecraft 1.21.1 (not served here): the game clock. The host may replace the clock.
package net.minecraft;

import java.util.function.LongSupplier;

public final class Util {
    public static LongSupplier timeSource = () -> System.nanoTime() / 1_000_000L;

    private Util() {
    }

    public static long getMillis() {
        return timeSource.getAsLong();
    }
}
