package br.com.alvolio.entrega;

/**
 * Empty abstract subclass of OfflineLauncherActivity that adds no members of its own.
 */
public abstract class OfflineBaseActivity extends OfflineLauncherActivity {
}
