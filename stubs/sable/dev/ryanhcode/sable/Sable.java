// Stand-in for the Sable mod (not served here): the entry class that holds the sub-level helper.
package dev.ryanhcode.sable;

public final class Sable {
    public static final SubLevelHelper HELPER = new SubLevelHelper();

    private Sable() {
    }
}
