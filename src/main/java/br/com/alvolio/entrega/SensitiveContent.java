/*
 * Marks a view's content as not sensitive through View.setContentSensitivity.
 */
package br.com.alvolio.entrega;

import android.view.View;

public abstract class SensitiveContent {
    public static void markNotSensitive(View view) {
        view.setContentSensitivity(View.CONTENT_SENSITIVITY_NOT_SENSITIVE);
    }
}
