/*
 * Declares a final class with no fields or methods beyond those of Object.
 */
package br.com.alvolio.entrega;

public final class TileConstants {}
