package br.com.alvolio.entrega;

/**
 * Empty abstract subclass of OpeningActivity that adds no members of its own.
 */
public abstract class OpeningBaseActivity extends OpeningActivity {
}
