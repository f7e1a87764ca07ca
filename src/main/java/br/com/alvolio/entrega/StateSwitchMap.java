/*
 * Builds an int array indexed by BlockReason ordinal that maps NO_APP, ENTREGA_DO_LOGIN, SESSAO,
 * RAIZ, DINHEIRO, FORA and RECUSADO to 1 through 7 in that order.
 */
package br.com.alvolio.entrega;

/** Ordinal lookup table for switches over {@link BlockReason}. */
public abstract class StateSwitchMap {
    public static final int[] $SwitchMap$br$com$alvolio$entrega$BlockReason;

    static {
        // Sized from values(), so any BlockReason constant not listed below keeps slot value 0.
        int[] map = new int[BlockReason.values().length];
        // Every assignment has its own try, so one missing constant leaves only its slot at 0 and
        // the rest are still filled.
        try {
            map[BlockReason.NO_APP.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[BlockReason.ENTREGA_DO_LOGIN.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[BlockReason.SESSAO.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            map[BlockReason.RAIZ.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            map[BlockReason.DINHEIRO.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            map[BlockReason.FORA.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            map[BlockReason.RECUSADO.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$br$com$alvolio$entrega$BlockReason = map;
    }
}
