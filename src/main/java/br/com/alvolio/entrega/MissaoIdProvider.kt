/*
 * Zero-argument function giving the host intent's missaoId extra, or an empty string when that
 * extra is missing.
 */
package br.com.alvolio.entrega

import kotlin.jvm.internal.Lambda

class MissaoIdProvider(private val host: MissaoAlarmeActivity) : Lambda<String>(0), () -> String {
    override fun invoke(): String = host.intent.getStringExtra("missaoId") ?: ""
}
