package br.com.alvolio.entrega

/** Verdadeiro quando a casa salva é "responsavel". */
internal class ResponsavelCheck(private val activity: MainActivity) : () -> Boolean {
    /**
     * Exact, case-sensitive match; any other saved value gives false.
     */
    override fun invoke(): Boolean = OriginWhitelist.readLoginHome(activity) == "responsavel"
}
