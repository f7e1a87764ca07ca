/*
 * Static helpers that each set one window flag to true, show-when-locked or turn-screen-on, on
 * ChegadaActivity or MissaoAlarmeActivity. Callers pick which flags to set, and no helper clears a
 * flag.
 */
package br.com.alvolio.entrega;

public abstract class ActivityWindowFlags {
    public static void showChegadaWhenLocked(ChegadaActivity chegadaActivity) {
        chegadaActivity.setShowWhenLocked(true);
    }

    public static void turnChegadaScreenOn(ChegadaActivity chegadaActivity) {
        chegadaActivity.setTurnScreenOn(true);
    }

    public static void showMissaoWhenLocked(MissaoAlarmeActivity missaoAlarmeActivity) {
        missaoAlarmeActivity.setShowWhenLocked(true);
    }

    public static void turnMissaoScreenOn(MissaoAlarmeActivity missaoAlarmeActivity) {
        missaoAlarmeActivity.setTurnScreenOn(true);
    }
}
