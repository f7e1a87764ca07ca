package br.com.alvolio.entrega

internal class ErrorHandler(
    private val activity: PairingActivity,
    private val entryUrl: String,
) : (Throwable) -> Unit {
    /**
     * Every Throwable is handled the same way; the error itself is never inspected.
     */
    override fun invoke(it: Throwable) {
        // Sem a lista de casas: esquece a casa salva e abre a entrada mesmo assim.
        OriginWhitelist.saveLoginHome(activity, null)
        activity.openEntry(entryUrl)
    }
}
