/*
 * Supplies the activity's paradaId intent extra, or an empty string when absent.
 */
package br.com.alvolio.entrega

import kotlin.jvm.internal.Lambda

class ParadaIdProvider(private val activity: ChegadaActivity) : Lambda<String>(0), () -> String {
    override fun invoke(): String = activity.intent.getStringExtra("paradaId") ?: ""
}
