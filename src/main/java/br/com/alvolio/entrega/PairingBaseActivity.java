package br.com.alvolio.entrega;

/**
 * Empty abstract subclass of PairingActivity that adds no members of its own.
 */
public abstract class PairingBaseActivity extends PairingActivity {
}
