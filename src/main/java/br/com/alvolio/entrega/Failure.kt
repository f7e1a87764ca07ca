package br.com.alvolio.entrega

/** Falha que a busca de um tile pode lançar (ReasonFailure diz o porquê). */
open class Failure : Exception()
