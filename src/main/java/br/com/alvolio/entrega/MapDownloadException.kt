package br.com.alvolio.entrega

import java.io.IOException

/** Falha de download do mapa. */
class MapDownloadException(mensagem: String, causa: IOException?) : IOException(mensagem, causa)
