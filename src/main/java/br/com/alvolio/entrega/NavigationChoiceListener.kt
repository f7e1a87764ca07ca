package br.com.alvolio.entrega

import android.content.DialogInterface

/** Item escolhido no seletor: vira o navegador padrão e abre o destino pendente. */
class NavigationChoiceListener(
    private val apps: List<NavigationApp>,
    private val picker: NavigationAppPicker,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val app = apps.getOrNull(which) ?: return
        picker.preferences.edit().putString("hbx_navigation_app", app.preferenceValue).apply()
        val request = picker.pendingRequest
        picker.pendingRequest = null
        dialog?.dismiss()
        if (request != null) picker.launch(app, request)
    }
}
