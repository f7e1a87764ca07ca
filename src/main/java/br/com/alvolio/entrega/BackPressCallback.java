/*
 * Back-press callback that carries an integer kind fixed at construction. The enabled flag goes to
 * OnBackPressedCallback, which decides whether this callback receives back presses.
 */
package br.com.alvolio.entrega;

import androidx.activity.OnBackPressedCallback;

public final class BackPressCallback extends OnBackPressedCallback {
    public final int kind;

    public BackPressCallback(int kind, boolean enabled) {
        super(enabled);
        this.kind = kind;
    }

    private final void prepare() { }

    private final void cancel() { }

    private final void finish() { }

    @Override
    public final void handleOnBackPressed() {
        int kind = this.kind;
    }
}
