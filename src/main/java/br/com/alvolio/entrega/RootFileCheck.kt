package br.com.alvolio.entrega

import java.io.File

// Verifica se o tile (z, x, y) existe sob a raiz informada.
internal class RootFileCheck(private val raiz: File) : (Int, Int, Int) -> Boolean {
    /**
     * True only when existingTile returns a non-null file.
     */
    override fun invoke(z: Int, x: Int, y: Int): Boolean = OfflineMapManager.existingTile(raiz, z, x, y) != null
}
