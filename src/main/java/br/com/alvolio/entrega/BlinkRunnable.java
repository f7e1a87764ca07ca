package br.com.alvolio.entrega;

import android.widget.TextView;

public final class BlinkRunnable implements Runnable {
    public final TextView view;
    public final MissaoAlarmeActivity activity;
    public boolean dimmed;

    public BlinkRunnable(TextView view, MissaoAlarmeActivity alarme) {
        this.view = view;
        this.activity = alarme;
    }

    /**
     * dimmed starts false, so the first run fades to 0.35. It reposts every 680 ms until removed
     * from the handler.
     */
    public final void run() {
        this.view.animate().alpha(this.dimmed ? 1.0F : 0.35F).setDuration(620L).start();
        this.dimmed = !this.dimmed;
        this.activity.handler.postDelayed(this, 680L);
    }
}
