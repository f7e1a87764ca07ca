/*
 * Handles Firebase Cloud Messaging callbacks and dispatches data messages on their "type" key.
 * Auction notices are recorded as received, may mark a lot as silenced, and are shown through
 * AppNotifier. Sales notices become a high-priority notification that opens
 * OfflineLauncherActivity with the lead id. Token changes, deleted-message callbacks and the
 * actions-available type hand network work to MobileActionsHelper.executor. A refresh also alerts
 * the AppNotifier listener, or marks a pending refresh when no listener is set.
 */
package br.com.alvolio.entrega

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class HbxFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        // A missing or unknown type matches no branch and the message is ignored.
        when (message.data["type"]) {
            "leiloes_aviso" -> {
                val data = message.data
                // The receipt is saved first with the raw tag, or with an empty string when there
                // is no tag.
                ReceiptStore.saveReceipt(applicationContext, data["tag"] ?: "", "recebido")
                // Tag saiu:/encerrou: marca o lote como calado, com a hora do aviso.
                val t = data["tag"] ?: ""
                if (t.startsWith("saiu:") || t.startsWith("encerrou:")) {
                    val loteAviso = data["lote"] ?: ""
                    if (loteAviso.isNotBlank()) {
                        // The key is the lot cut to 40 characters, so two lot ids sharing their
                        // first 40 characters share one entry; the value is the notice time in
                        // milliseconds.
                        applicationContext.getSharedPreferences("hbx_leilao_calados", Context.MODE_PRIVATE).edit()
                            .putLong(loteAviso.take(40), System.currentTimeMillis()).apply()
                    }
                }
                // A blank title falls back to a fixed text, and the alarm argument is true only
                // when canal is exactly "alarme".
                AppNotifier.showAuctionNotification(
                    applicationContext,
                    data["titulo"].orEmpty().ifBlank { "Aviso dos seus salvos" },
                    data["texto"].orEmpty(),
                    data["canal"] == "alarme",
                    data["lote"].orEmpty(),
                    data["tag"].orEmpty(),
                    data["tela"].orEmpty(),
                    data["evento"].orEmpty()
                )
            }
            "vendas_aviso" -> showSalesNotification(message)
            "mobile_actions_available" -> refreshMobileActions()
        }
    }

    override fun onNewToken(token: String) {
        if (token.isNotBlank()) {
            // Only the application context is handed to the background job, not the service
            // itself.
            val appContext = applicationContext.applicationContext
            // Mode 0 makes BackgroundExecutor run the push registration with this token.
            MobileActionsHelper.executor.execute(BackgroundExecutor(0, appContext, token))
        }
    }

    override fun onDeletedMessages() {
        // When pending messages were dropped, a full refresh stands in for whatever they carried.
        refreshMobileActions()
    }

    private fun refreshMobileActions() {
        val appContext = applicationContext.applicationContext
        MobileActionsHelper.executor.execute { MobileActionsHelper.syncPending(appContext) }
        // Sem ouvinte registrado, a atualizacao fica marcada como pendente.
        val listener = synchronized(AppNotifier) {
            AppNotifier.listener.also { if (it == null) AppNotifier.pendingRefresh = true }
        }
        // The callback runs outside the lock.
        listener?.onActionsAvailable()
    }

    // Push de dados de Vendas: mostra a resposta do cliente como notificacao no celular.
    // So aparece com a permissao concedida e as notificacoes do app ligadas; o toque abre
    // o app levando o leadId.
    private fun showSalesNotification(message: RemoteMessage) {
        val data = message.data
        val leadId = data["leadId"] ?: ""
        val tag = data["tag"] ?: ""
        // The title comes from the notification payload, then the data "title", then a fixed text.
        var title = message.notification?.title ?: ""
        if (title.isBlank()) {
            title = data["title"] ?: ""
            if (title.isBlank()) {
                title = "Cliente respondeu"
            }
        }
        // The text falls back to the data "body" and may stay empty.
        var text = message.notification?.body ?: ""
        if (text.isBlank()) {
            text = data["body"] ?: ""
        }
        val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only when it is missing, and this happens before the permission
        // checks, so it exists even when nothing is posted.
        if (manager.getNotificationChannel("hbx_sales_actions") == null) {
            manager.createNotificationChannel(
                NotificationChannel("hbx_sales_actions", "Vendas: cliente respondeu", NotificationManager.IMPORTANCE_HIGH).also {
                    it.description = "Um lead respondeu por e-mail, WhatsApp ou chegou por anúncio"
                    it.enableVibration(true)
                    it.enableLights(true)
                    it.lightColor = Color.parseColor("#2196F3")
                }
            )
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        if (!NotificationManagerCompat.from(applicationContext).areNotificationsEnabled()) return
        val open = Intent(applicationContext, OfflineLauncherActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            if (leadId.isNotBlank()) putExtra("hbxVendasLeadId", leadId)
        }
        // The same id is the PendingIntent request code and the notification id, so a push with
        // the same tag replaces the earlier one. For example, with a blank tag and leadId "42" the
        // key is "vendas_42", and with both blank every such push shares "vendas_".
        val id = (tag.ifBlank { "vendas_$leadId" }).hashCode()
        val pending = PendingIntent.getActivity(
            applicationContext, id, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(applicationContext, "hbx_sales_actions")
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(Color.parseColor("#2196F3"))
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        // A failure to post is swallowed.
        runCatching { NotificationManagerCompat.from(applicationContext).notify(id, notification) }
    }
}
