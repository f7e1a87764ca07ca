package br.com.alvolio.entrega

/**
 * With accessOrder true, reads count as use, so the least recently used list is dropped when a
 * 33rd key is added.
 */
class LruListCache(
    initialCapacity: Int,
    loadFactor: Float,
    accessOrder: Boolean
) : LinkedHashMap<Long, List<MobileActionPayload>>(initialCapacity, loadFactor, accessOrder) {
    // Guarda no maximo 32 entradas; a mais antiga sai primeiro.
    public override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, List<MobileActionPayload>>): Boolean =
        size > 32
}
