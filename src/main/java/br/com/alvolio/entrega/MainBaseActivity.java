/*
 * Empty abstract subclass of MainActivity that adds no members of its own.
 */
package br.com.alvolio.entrega;

public abstract class MainBaseActivity extends MainActivity {
}
