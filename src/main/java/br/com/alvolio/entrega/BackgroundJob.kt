/*
 * Runs one of two background jobs chosen by mode. Mode 0 sends the push token to the server
 * through MobileActionsHelper and reacts to two HTTP errors: 403 blocks later registrations and
 * 401 wipes the stored device token. Any other mode runs RadarSync.sync and sets a retry 30
 * minutes later when the result is not an accepted outcome or when the call throws. In that mode
 * RadarSync.running is cleared in every case.
 */
package br.com.alvolio.entrega

import android.content.Context
import java.io.File

/**
 * In mode 0 pushToken is the token sent to the server; in other modes it is passed as the third
 * argument to RadarSync.sync.
 */
class BackgroundExecutor(
    @JvmField val mode: Int,
    @JvmField val context: Context,
    @JvmField val pushToken: String
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                // The flag is set after a 403 and lives on MobileActionsHelper, so once set every
                // later executor in the process skips registration.
                if (!MobileActionsHelper.pushRegistrationBlocked) {
                    val body = MobileActionsHelper.baseRequest(context)
                    // When baseRequest returns null, nothing is sent and no error handling runs.
                    if (body != null) {
                        body.put("pushToken", pushToken)
                        body.put("appVersion", "1.0.18 (18)")
                        // runCatching keeps every exception inside this job; only a 403 or 401
                        // HttpStatusException changes state, and other failures are dropped.
                        val error = runCatching {
                            MobileActionsHelper.post("/mobile/actions/register-push", body)
                        }.exceptionOrNull()
                        if (error is HttpStatusException && error.statusCode == 403) {
                            // 403: nao tenta mais registrar o push
                            MobileActionsHelper.pushRegistrationBlocked = true
                        } else if (error is HttpStatusException && error.statusCode == 401) {
                            // 401: apaga o token salvo do pareamento
                            val appContext = context.applicationContext
                            val prefs = appContext.getSharedPreferences("hbx_mobile_pairing", Context.MODE_PRIVATE)
                            File(appContext.filesDir, "hbx_mobile_pairing.installation_id")
                            val tokenFile = File(appContext.filesDir, "hbx_mobile_pairing.device_token")
                            File(appContext.filesDir, "hbx_mobile_pairing.saiu_de_proposito")
                            // Clears the token from both places it is kept: the file is emptied
                            // and the cipher and IV entries are removed from the preferences.
                            tokenFile.writeText("")
                            prefs.edit().remove("device_token_iv").remove("device_token_cipher").apply()
                        }
                    }
                }
            }
            else -> {
                try {
                    val status = RadarSync.sync(RadarClient(), File(context.filesDir, "radares"), pushToken).motivo
                    // Only OK, JA_HOJE and SEM_NOVIDADE count as done; any other motivo sets a
                    // retry.
                    if (status != SyncResult.OK && status != SyncResult.JA_HOJE && status != SyncResult.SEM_NOVIDADE) {
                        // tenta de novo em 30 minutos
                        RadarSync.nextAttemptAt = System.currentTimeMillis() + 1800000L
                    }
                } catch (t: Throwable) {
                    // Catching Throwable also covers errors, so even these are logged and get the
                    // same 30-minute retry.
                    RadarSync.logFailure(t)
                    RadarSync.nextAttemptAt = System.currentTimeMillis() + 1800000L
                } finally {
                    // Done in finally so the flag is cleared on success, on a bad result and on a
                    // throw alike.
                    RadarSync.running.set(false)
                }
            }
        }
    }
}
