/*
 * Builds an int array indexed by NavigationApp ordinal that maps WAZE to 1, GOOGLE_MAPS to 2 and
 * leaves any other constant at 0.
 */
package br.com.alvolio.entrega;

/** Ordinal lookup table for switches over {@link NavigationApp}. */
public abstract class NavigationAppSwitchMap {
    public static final int[] $SwitchMap$br$com$alvolio$entrega$NavigationApp;

    static {
        int[] map = new int[NavigationApp.values().length];
        // Each assignment sits in its own try, so a missing constant only leaves its own slot at
        // 0.
        try {
            map[NavigationApp.WAZE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[NavigationApp.GOOGLE_MAPS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$br$com$alvolio$entrega$NavigationApp = map;
    }
}
