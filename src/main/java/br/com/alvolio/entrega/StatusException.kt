package br.com.alvolio.entrega

// Erro que carrega o código de status associado.
class StatusException(message: String, val statusCode: Int) : IllegalStateException(message)
