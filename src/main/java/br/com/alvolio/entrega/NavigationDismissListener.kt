package br.com.alvolio.entrega

import android.content.DialogInterface

/** Forgets the picker's dialog once it is gone. */
class NavigationDismissListener(private val picker: NavigationAppPicker) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        picker.dialog = null
    }
}
