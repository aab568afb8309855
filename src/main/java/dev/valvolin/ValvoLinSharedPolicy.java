/*
 * Holds the client's copy of the hologram toggle in one static flag, which is true until set.
 */
package dev.valvolin;

public final class ValvoLinSharedPolicy {
    private static boolean clientHologramsEnabled = true;

    private ValvoLinSharedPolicy() {
    }

    public static boolean clientHologramsEnabled() {
        return clientHologramsEnabled;
    }

    public static void setClientHologramsEnabled(boolean enabled) {
        clientHologramsEnabled = enabled;
    }
}
