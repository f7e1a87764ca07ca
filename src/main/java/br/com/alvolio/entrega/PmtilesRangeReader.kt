package br.com.alvolio.entrega

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Leitura remota do arquivo `brasil-20260804.pmtiles` por range request HTTP,
 * sem baixar o arquivo inteiro.
 */
class PmtilesRangeReader {

    /** Tamanho total do arquivo, lido do Content-Range; -1 enquanto desconhecido. */
    @Volatile
    var totalLength: Long = -1L

    /** Lê [length] bytes a partir de [offset]. */
    @Throws(IOException::class)
    fun readRange(length: Int, offset: Long): ByteArray {
        // A zero or negative length returns an empty array without any request.
        if (length <= 0) return ByteArray(0)
        // The Range end is inclusive. For example, offset 100 with length 16 asks for
        // bytes=100-115.
        val fim = offset + length.toLong() - 1
        val conexao = (URL(mapUrl()).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 20_000
            requestMethod = "GET"
            // Pede os bytes sem compressão.
            setRequestProperty("Accept-Encoding", "identity")
            setRequestProperty("User-Agent", "Entrega-logistica")
            setRequestProperty("Range", "bytes=$offset-$fim")
            instanceFollowRedirects = true
        }
        val status = conexao.responseCode
        // A 200 means the whole file would follow. The stream is closed unread and the call fails.
        if (status == HttpURLConnection.HTTP_OK) {
            // O servidor ignorou o Range: fecha sem ler.
            conexao.inputStream.use { /* fecha sem ler */ }
            throw IOException(
                "O servidor devolveu o arquivo INTEIRO (HTTP 200) em vez do trecho " +
                    "pedido — sem Range request não dá pra ler o mapa. " +
                    "Endereço: https://mapa.portal.example/brasil-20260804.pmtiles"
            )
        }
        if (status != HttpURLConnection.HTTP_PARTIAL) {
            throw IOException(
                "HTTP $status ao pedir os bytes $offset-$fim de https://mapa.portal.example/brasil-20260804.pmtiles."
            )
        }
        // The total is parsed only once. For "bytes 0-15/5000" it becomes 5000. A missing header
        // or a non-numeric total such as "*" leaves -1.
        if (totalLength <= 0) {
            // "Content-Range: bytes início-fim/total"
            val contentRange = conexao.getHeaderField("Content-Range") ?: ""
            val barra = contentRange.lastIndexOf('/')
            if (barra >= 0) {
                contentRange.substring(barra + 1)
                    .trim()
                    .toLongOrNull()
                    ?.let { totalLength = it }
            }
        }
        return conexao.inputStream.use { it.readBytes() }
    }

    companion object {
        /** The map file's URL: the entrega.mapa setting, else the code's file. */
        @JvmStatic
        fun mapUrl(): String = System.getProperty("entrega.mapa", "https://mapa.portal.example/brasil-20260804.pmtiles")
    }
}
