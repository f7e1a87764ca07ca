package br.com.alvolio.entrega

import android.app.Dialog

/** Holds the dialog a [DialogClickListener] of kind 2 clears. */
interface DialogHost {
    var dialog: Dialog?
}
