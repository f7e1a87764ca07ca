package br.com.alvolio.entrega;

/** Ordinal lookup table for switches over {@link DeliveryState}. */
public abstract class StateSwitchMap {
    /**
     * Case labels start at 1, so a slot left at 0 marks a constant that has no mapping.
     */
    public static final int[] $SwitchMap$br$com$alvolio$entrega$DeliveryState;

    static {
        // Sized from the enum's current constants. Any ordinal not assigned below stays 0.
        int[] map = new int[DeliveryState.values().length];
        // Each entry has its own guard, so a constant missing at run time zeroes only its own
        // slot.
        try {
            map[DeliveryState.NO_APP.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[DeliveryState.ENTREGA_DO_LOGIN.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[DeliveryState.SESSAO.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            map[DeliveryState.RAIZ.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            map[DeliveryState.DINHEIRO.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            map[DeliveryState.FORA.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            map[DeliveryState.RECUSADO.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$br$com$alvolio$entrega$DeliveryState = map;
    }
}
