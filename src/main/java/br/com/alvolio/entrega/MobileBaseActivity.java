/*
 * Empty abstract subclass of MobileActionActivity that adds no members of its own.
 */
package br.com.alvolio.entrega;

public abstract class MobileBaseActivity extends MobileActionActivity {
}
