package br.com.alvolio.entrega

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.UnknownHostException
import java.time.LocalDate
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.GZIPInputStream

/**
 * Sincroniza o arquivo de radares uma vez por dia: baixa o gzip, confere o selo, descompacta e
 * guarda em dir/radares.csv (um ponto por linha). O estado do dia fica em dir/estado.txt.
 */
object RadarSync {
    const val ARQUIVO = "radares.csv"
    private const val ESTADO = "estado.txt"
    private const val TETO_TENTATIVAS = 6

    @Volatile var nextAttemptAt = 0L
    val running = AtomicBoolean(false)
    private val baixando = AtomicBoolean(false)
    private val executor = Executors.newSingleThreadExecutor(NamedThreadFactory(4))

    /** Starts one sync on the radar thread, unless today's is done or one is already queued or running. */
    @JvmStatic
    fun start(context: Context, token: String) {
        val feito = ler(File(context.filesDir, "radares"))["sincronizado"] == LocalDate.now().toString()
        if (token.isNotEmpty() && !feito && running.compareAndSet(false, true)) {
            executor.execute(BackgroundExecutor(1, context.applicationContext, token))
        }
    }

    fun sync(client: RadarClient, dir: File, token: String): Resultado {
        if (!baixando.compareAndSet(false, true)) return Resultado(SyncResult.JA_BAIXANDO)
        try {
            val hoje = LocalDate.now().toString()
            val estado = ler(dir)
            if (estado["sincronizado"] == hoje) return Resultado(SyncResult.JA_HOJE)
            if (System.currentTimeMillis() < nextAttemptAt) return Resultado(SyncResult.PAUSADO)
            val tentativas = if (estado["dia"] == hoje) estado["tentativas"]?.toIntOrNull() ?: 0 else 0
            if (tentativas >= TETO_TENTATIVAS) return Resultado(SyncResult.TETO_DIA)
            // What estado.txt holds from here on, so it is not read back.
            val tentado = estado + mapOf("dia" to hoje, "tentativas" to "${tentativas + 1}")
            try {
                gravar(dir, tentado)
            } catch (e: IOException) {
                return Resultado(SyncResult.FALHA_DISCO, erro = OfflineMapManager.errorMessage(e))
            }
            val gz: ByteArray
            val selo: String
            try {
                selo = client.selo(token)
                if (selo == estado["selo"] && File(dir, ARQUIVO).isFile) {
                    gravar(dir, tentado + ("sincronizado" to hoje))
                    return Resultado(SyncResult.SEM_NOVIDADE)
                }
                gz = client.arquivo(token)
            } catch (e: UnknownHostException) {
                return Resultado(SyncResult.SEM_REDE, erro = OfflineMapManager.errorMessage(e))
            } catch (e: Exception) {
                return Resultado(SyncResult.FALHA_REDE, erro = OfflineMapManager.errorMessage(e))
            }
            val conferido = OperationalOutbox.sha256(gz)
            val crus = (if (conferido != selo.lowercase()) null else runCatching { GZIPInputStream(gz.inputStream()).use { it.readBytes() } }.getOrNull())
                ?: return Resultado(SyncResult.FALHA_SELO, gz.size.toLong(), erro = "O selo do arquivo de radares não confere.")
            val pontos = String(crus, Charsets.UTF_8).lines().count { it.isNotBlank() }
            try {
                val temp = File(dir, "$ARQUIVO.tmp")
                temp.writeBytes(crus)
                if (!temp.renameTo(File(dir, ARQUIVO))) throw IOException("Não consegui renomear ${temp.path}.")
                gravar(dir, tentado + mapOf("sincronizado" to hoje, "selo" to selo, "pontos" to "$pontos"))
            } catch (e: IOException) {
                return Resultado(SyncResult.FALHA_DISCO, gz.size.toLong(), crus.size.toLong(), erro = OfflineMapManager.errorMessage(e))
            }
            return Resultado(SyncResult.OK, gz.size.toLong(), crus.size.toLong(), pontos)
        } finally {
            baixando.set(false)
        }
    }

    fun logFailure(t: Throwable) {
        Log.w("RadarSync", "Falha na sincronização dos radares", t)
    }

    private fun ler(dir: File): Map<String, String> =
        runCatching { File(dir, ESTADO).readLines().filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') } }
            .getOrDefault(emptyMap())

    @Throws(IOException::class)
    private fun gravar(dir: File, estado: Map<String, String>) {
        if (!dir.isDirectory && !dir.mkdirs() && !dir.isDirectory) throw IOException("Não consegui criar ${dir.path}.")
        File(dir, ESTADO).writeText(estado.entries.joinToString("") { "${it.key}=${it.value}\n" })
    }
}
