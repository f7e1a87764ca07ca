package br.com.alvolio.entrega

// Destino extraído de um link de mapa: coordenada (se houver), rótulo e o link original.
data class Destination(
    /** Coordenada extraída do link, se houver. */
    val lat: Double?,
    val lng: Double?,
    /** Texto do ?q= (ou ?destination=) sem a coordenada (<=120 chars). Vazio se não houver. */
    val label: String,
    /** O link ORIGINAL (<=2048 chars) quando não há coordenada válida; senão vazio. */
    val link: String,
) {
    /**
     * Não há nada para abrir: sem link algum e sem coordenada.
     */
    val isUnresolved: Boolean
        get() = (lat == null || lng == null) && link.isBlank()

    /**
     * Prints the raw link, which can be up to 2048 characters.
     */
    override fun toString(): String = "Destino(lat=$lat, lng=$lng, rotulo=$label, link=$link)"
}
