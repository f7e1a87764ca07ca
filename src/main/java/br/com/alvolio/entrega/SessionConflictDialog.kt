/*
 * Shows a dialog that cannot be dismissed by tapping outside it, saying the account is in use on
 * another screen. The message lists devices from the JSON's "derruba" array and states the screen
 * limit. "Usar aqui" runs onUse, and the negative button runs onCancel.
 */
package br.com.alvolio.entrega

import android.app.Activity
import android.app.AlertDialog
import org.json.JSONObject

class SessionConflictDialog(private val activity: Activity) {
    /**
     * Keeps the dialog that was last shown so a later call can dismiss it before showing a new
     * one.
     */
    private var dialog: AlertDialog? = null

    // onExtra is accepted but not used by this dialog
    fun show(
        json: JSONObject?,
        lado: PlanChoice,
        onUse: () -> Unit,
        onCancel: () -> Unit,
        onExtra: () -> Unit
    ) {
        // Nothing is shown for a finishing or destroyed activity, because a dialog cannot be
        // attached to its window.
        if (activity.isFinishing || activity.isDestroyed) return
        val isPlanos = lado == PlanChoice.PLANOS
        // A missing array gives an empty list, entries that are not objects are skipped, and
        // missing "nome" or "vistoEm" keys become empty strings.
        val devices = json?.optJSONArray("derruba")?.let { arr ->
            (0 until arr.length()).mapNotNull { idx ->
                arr.optJSONObject(idx)?.let { Pair(it.optString("nome"), it.optString("vistoEm")) }
            }
        } ?: emptyList()

        // With no JSON, the message is built from an empty device list and a null plan line.
        val message = if (json == null) {
            HbxTrackingHelper.buildUsageMessage(emptyList(), null)
        } else {
            val conta = json.optString("conta")
            // limite defaults to 1. Example: conta "loja1" with limite 3 gives "A conta loja1 usa
            // até 3 telas ao mesmo tempo.", while limite 0 or 1 gives "usa 1 tela por vez."
            val limite = json.optInt("limite", 1)
            val prefixo = if (conta.isBlank()) "Sua conta" else "A conta ${conta.trim()}"
            val plano = if (limite <= 1) "$prefixo usa 1 tela por vez." else "$prefixo usa até $limite telas ao mesmo tempo."
            HbxTrackingHelper.buildUsageMessage(devices, plano, isPlanos)
        }
        val builder = AlertDialog.Builder(activity)
            .setTitle("Sua conta está em uso em outra tela")
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("Usar aqui", DialogClickListener(onUse, 0))
        // The negative button reads "Cancelar" only for PlanChoice.CANCELAR and "Fechar" for any
        // other choice.
        builder.setNegativeButton(if (lado == PlanChoice.CANCELAR) "Cancelar" else "Fechar", DialogClickListener(onCancel, 1))
        // Dismissing the earlier dialog first means only one conflict dialog is ever shown at a
        // time.
        dialog?.dismiss()
        dialog = builder.show()
    }
}
