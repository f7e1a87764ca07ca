/*
 * Wraps a single NativeAppBridge call as a Runnable so it can be handed off and run later. The
 * action code fixed at construction selects which bridge method run invokes.
 */
package br.com.alvolio.entrega

class NativeBridgeRunnable(
    private val bridge: NativeAppBridge,
    private val action: Int
) : Runnable {

    override fun run() {
        when (action) {
            0 -> bridge.solicitarFocoDeAudio()
            1 -> bridge.pararLeitura()
            2 -> bridge.iniciarRastreamento()
            3 -> bridge.pararRastreamento()
            4 -> bridge.abrirConfiguracoes()
            5 -> bridge.recarregarPagina()
            6 -> bridge.vibrar()
            7 -> bridge.mostrarNotificacao()
            8 -> bridge.esconderNotificacao()
            9 -> bridge.iniciarCaptura()
            10 -> bridge.pararCaptura()
            11 -> bridge.atualizarEstado()
            // Codes outside 0–12 make the same call as code 12.
            12 -> bridge.devolverFocoDeAudio()
            else -> bridge.devolverFocoDeAudio()
        }
    }
}
