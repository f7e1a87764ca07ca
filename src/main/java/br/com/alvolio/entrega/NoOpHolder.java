/*
 * Final class with no fields or methods, so its instances carry no state.
 */
package br.com.alvolio.entrega;

public final class NoOpHolder {
}
