/*
 * Failure subtype carrying the TileLookupResult that explains it in porque.
 */
package br.com.alvolio.entrega

internal class ReasonFailure(val porque: TileLookupResult) : Failure()
