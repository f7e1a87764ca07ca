package br.com.alvolio.entrega;

import android.widget.TextView;

public final class BlinkRunnable implements Runnable {
    public final TextView view;
    public final MissaoAlarmeActivity activity;
    public boolean visible;

    public BlinkRunnable(TextView tv, MissaoAlarmeActivity alarme) {
        this.view = tv;
        this.activity = alarme;
    }

    /**
     * visible starts false, so the first run fades to 0.35. It reposts every 680 ms until removed
     * from the handler.
     */
    public final void run() {
        this.view.animate().alpha(this.visible ? 1.0F : 0.35F).setDuration(620L).start();
        this.visible = !this.visible;
        this.activity.handler.postDelayed(this, 680L);
    }
}
