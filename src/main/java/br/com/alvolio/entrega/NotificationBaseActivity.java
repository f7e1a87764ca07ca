package br.com.alvolio.entrega;

/**
 * Empty abstract subclass of NotificationPermissionActivity that adds no members.
 */
public abstract class NotificationBaseActivity extends NotificationPermissionActivity {
}
