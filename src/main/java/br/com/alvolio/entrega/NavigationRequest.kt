package br.com.alvolio.entrega

/** Destino de uma navegação pedida pela página. */
data class NavigationRequest(val lat: Double, val lng: Double, val label: String)
