/*
 * Empty abstract subclass of ClosingActivity that adds no members of its own.
 */
package br.com.alvolio.entrega;

public abstract class ClosableActivityBase extends ClosingActivity {
}
