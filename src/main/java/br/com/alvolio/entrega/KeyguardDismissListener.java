/*
 * Keyguard dismiss callback for MissaoAlarmeActivity. A cancelled dismissal finishes the activity,
 * while success and error both continue through proceedAfterUnlock.
 */
package br.com.alvolio.entrega;

import android.app.KeyguardManager;

public final class KeyguardDismissListener extends KeyguardManager.KeyguardDismissCallback {
    public final MissaoAlarmeActivity activity;

    public KeyguardDismissListener(MissaoAlarmeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismissCancelled() {
        activity.finish();
    }

    @Override
    public final void onDismissError() {
        activity.proceedAfterUnlock();
    }

    @Override
    public final void onDismissSucceeded() {
        activity.proceedAfterUnlock();
    }
}
