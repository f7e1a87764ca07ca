/*
 * Runs one background job picked by an integer task id when executed as a Runnable. Ids 0 to 9
 * hand sync, registration, heartbeat, message pull and pending or tracking flush work to helper
 * objects, and any other id restores the app locales on API 33 and up through AppCompat internals.
 * Several branches share state: the pairing JSON used as each request body, the
 * "hbx_mobile_bridge" preferences guarded by a lock on MobileActionsHelper, and the inProgress
 * flags of PendingFlusher and TrackingScheduler. A 401 from the heartbeat or the pull clears the
 * stored device token.
 */
package app.sync.tasks

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import br.com.alvolio.entrega.DevicePairingStore
import br.com.alvolio.entrega.EntregaHelper
import br.com.alvolio.entrega.HttpStatusException
import br.com.alvolio.entrega.MobileActionsHelper
import br.com.alvolio.entrega.PendingFlusher
import br.com.alvolio.entrega.TrackingScheduler

import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.app.AppCompatDelegateImpl
import androidx.appcompat.app.AppLocalesStorageHelper
import androidx.core.os.LocaleListCompat

import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

/**
 * taskId alone selects the branch in run; ids outside 0 to 9 all fall into the locale branch.
 */
class SyncTask(val context: Context, val taskId: Int) : Runnable {
  override fun run() {
    when (taskId) {
      // тип 0
      0 -> {
        // A new executor is built on each call and task 1 runs on its worker thread, so run
        // returns without waiting for SyncRunner.start; with zero core threads and zero
        // keep-alive, the worker is not kept once the queue is empty.
        ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue<Runnable>())
          .execute(SyncTask(context, 1))
      }

      // тип 1
      1 -> {
        SyncRunner.start(context, SyncListener(0), SyncRunner.defaultMode, false)
      }

      // тип 2
      2 -> {
        // Ids 2 and 5 run the same call.
        MobileActionsHelper.sendRegistration(context)
      }

      // тип 3
      3 -> {
        // Ids 3 and 6 schedule with false, while id 7 schedules with true after its pull.
        MobileActionsHelper.scheduleSync(context, false)
      }

      // тип 4
      4 -> {
        // Without pairing data the heartbeat is skipped entirely; the body is a copy made via
        // toString, so the pairing object itself is not touched.
        val pairing = MobileActionsHelper.getPairingJson(context) ?: return
        // Every failure is caught here; only an HttpStatusException with status 401 triggers the
        // reset below, and any other error is dropped.
        runCatching {
          MobileActionsHelper.postJson("/mobile/devices/heartbeat", JSONObject(pairing.toString()))
        }.onFailure { ex ->
          when {
              (ex as? HttpStatusException)?.statusCode == 401 -> {
                // сброс токена устройства после отказа в авторизации
                val appContext = context.applicationContext
                val prefs = appContext.getSharedPreferences("hbx_mobile_pairing", Context.MODE_PRIVATE)
                File(appContext.filesDir, "hbx_mobile_pairing.installation_id")
                val tokenFile = File(appContext.filesDir, "hbx_mobile_pairing.device_token")
                File(appContext.filesDir, "hbx_mobile_pairing.saiu_de_proposito")
                // Both stores of the token are cleared: the token file gets empty contents and the
                // preference entries holding its iv and cipher are removed, the latter written
                // asynchronously by apply.
                DevicePairingStore.writeFileAtomically(tokenFile, "")
                prefs.edit().remove("device_token_iv").remove("device_token_cipher").apply()
              }
          }
        }
      }

      // тип 5
      5 -> {
        MobileActionsHelper.sendRegistration(context)
      }

      // тип 6
      6 -> {
        MobileActionsHelper.scheduleSync(context, false)
      }

      // тип 7
      7 -> {
        // The pull only happens when the helper is not busy and pairing exists, but sendAnswers
        // and scheduleSync at the end still run on every pass.
        if (!MobileActionsHelper.busy) {
          val pairing = MobileActionsHelper.getPairingJson(context)
          if (pairing != null) {
            runCatching {
              MobileActionsHelper.postJson(
                "/mobile/logistica/recados/pull",
                JSONObject(pairing.toString())
              )
            }
              .onSuccess { pull ->
                val recados = (pull as JSONObject).optJSONArray("recados") ?: JSONArray()
                // A missing or empty "recados" array means nothing is shown and no acknowledgement
                // is sent.
                if (recados.length() != 0) {
                  // Collects ids to acknowledge, including ones already stored earlier, so a
                  // message the server resends is acknowledged again but not shown again.
                  val recebidos = JSONArray()
                  (0 until recados.length()).forEach { index ->
                    val recado = recados.optJSONObject(index) ?: return@forEach
                    // Ids are trimmed before the blank check; entries with a blank id are neither
                    // stored, shown nor acknowledged.
                    val id = recado.optString("id").trim()
                    if (id.isBlank()) return@forEach
                    // уже сохранён ли recado с этим id
                    val jaRecebido = synchronized(MobileActionsHelper) {
                      val stored = context.getSharedPreferences("hbx_mobile_bridge", Context.MODE_PRIVATE)
                        .getString("logistica_recados_recebidos", "[]")
                      // Stored JSON that fails to parse counts as an empty list, so every id looks
                      // new.
                      val armazenados = runCatching { JSONArray(stored ?: "[]") }.getOrElse { JSONArray() }
                      (0 until armazenados.length()).any { i ->
                        armazenados.optJSONObject(i)?.optString("id") == id
                      }
                    }
                    if (!jaRecebido) {
                      // Rewrites the stored list under the same lock used by the check above.
                      synchronized(MobileActionsHelper) {
                        val prefs = context.getSharedPreferences("hbx_mobile_bridge", Context.MODE_PRIVATE)
                        val armazenados = runCatching {
                          JSONArray(prefs.getString("logistica_recados_recebidos", "[]") ?: "[]")
                        }.getOrElse { JSONArray() }
                        val recadoId = recado.optString("id")
                        val lista = ArrayList<JSONObject>()
                        for (i in 0 until armazenados.length()) {
                          val item = armazenados.optJSONObject(i)
                          // Drops any stored entry with the same id, so the new copy replaces it
                          // rather than adding a duplicate.
                          if (item != null && item.optString("id") != recadoId) {
                            lista.add(JSONObject(item.toString()))
                          }
                        }
                        lista.add(
                          JSONObject(recado.toString()).put("recebidoNoAparelhoEm", System.currentTimeMillis())
                        )
                        // храним не более 50 последних recados
                        val atualizados = JSONArray()
                        // Keeps only the newest 50: with 50 stored and one new entry appended, the
                        // list has 51 and takeLast drops the oldest.
                        lista.takeLast(50).forEach { atualizados.put(it) }
                        // commit writes synchronously, so the write has finished before the lock
                        // is released.
                        prefs.edit().putString("logistica_recados_recebidos", atualizados.toString()).commit()
                      }
                      // Level defaults to "normal" and is lowercased, so "ALARME" matches
                      // "alarme".
                      val nivel = recado.optString("nivel", "normal").lowercase()
                      // Control characters are stripped and the text is capped at 500 characters
                      // before it reaches any notification.
                      val texto = recado.optString("texto").filterNot(Char::isISOControl).take(500)
                      val titulo = when {
                          // Text containing "Nova OS" takes this title whatever the level.
                          texto.contains("Nova OS") -> "Nova OS"
                          nivel == "alarme" -> "ALARME · Recado da central"
                          nivel == "urgente" -> "URGENTE · Recado da central"
                          else -> "Recado da central"
                      }
                      when {
                          // For alarms armMission is tried first; a notification with the last
                          // flag true is shown only when it returns false.
                          nivel == "alarme" &&
                            !EntregaHelper.armMission(context, "recado_$id", titulo, texto) -> MobileActionsHelper.showNotification(
                                context,
                                id,
                                titulo,
                                texto,
                                true
                              )
                          // Other levels always notify, with the last flag true only for
                          // "urgente".
                          nivel != "alarme" -> MobileActionsHelper.showNotification(
                              context,
                              id,
                              titulo,
                              texto,
                              nivel == "urgente"
                            )
                      }
                    }
                    // Added even for messages already received, so the server still gets an
                    // acknowledgement.
                    recebidos.put(id)
                  }
                  if (recebidos.length() != 0) {
                    // The acknowledgement body is another pairing copy plus "ids"; its failure is
                    // ignored, and the stored list keeps any resent message from being shown
                    // twice.
                    val corpo = JSONObject(pairing.toString()).put("ids", recebidos)
                    runCatching {
                      MobileActionsHelper.postJson(
                        "/mobile/logistica/recados/recebidos",
                        corpo
                      )
                    }
                  }
                }
              }
              .onFailure { ex ->
                when {
                    (ex as? HttpStatusException)?.statusCode == 401 -> {
                      // сброс токена устройства после отказа в авторизации
                      val appContext = context.applicationContext
                      // Same token reset as the heartbeat branch.
                      val prefs = appContext.getSharedPreferences("hbx_mobile_pairing", Context.MODE_PRIVATE)
                      File(appContext.filesDir, "hbx_mobile_pairing.installation_id")
                      val tokenFile = File(appContext.filesDir, "hbx_mobile_pairing.device_token")
                      File(appContext.filesDir, "hbx_mobile_pairing.saiu_de_proposito")
                      DevicePairingStore.writeFileAtomically(tokenFile, "")
                      prefs.edit().remove("device_token_iv").remove("device_token_cipher").apply()
                    }
                }
              }
          }
        }
        // Stored alarm answers go out with each pull.
        MobileActionsHelper.sendAnswers(context)
        // Runs whether the pull succeeded, failed or was skipped.
        MobileActionsHelper.scheduleSync(context, true)
      }

      // тип 8
      8 -> {
        // The in-progress flag is captured first so the finally block can clear it even when flush
        // throws.
        val store = PendingFlusher.inProgress
        try {
          when {
              // A retry is scheduled only when the result is both pending and retryable; any other
              // result schedules the next regular run.
              PendingFlusher.flush(context).let { result -> result.pending && result.retry } ->
                PendingFlusher.retryLater(context)
              else -> PendingFlusher.scheduleNext(context)
          }
        }
        finally {
          store.set(false)
          // Runs on every exit, including after an exception, so the next flush is always
          // scheduled.
          PendingFlusher.scheduleNext(context)
        }
      }

      // тип 9
      9 -> {
        // Same flag handling as id 8, for tracking.
        val store = TrackingScheduler.inProgress
        try {
          when {
              TrackingScheduler.flush(context).let { result -> result.pending && result.retry } ->
                TrackingScheduler.scheduleRetry(context)
              else -> TrackingScheduler.cancelJob(context)
          }
        }
        finally {
          // The finally step decides last: with a non-blank device token the job is scheduled
          // again, otherwise it is cancelled, whatever the try block chose.
          store.set(false)
          when {
              DevicePairingStore(context).readDeviceToken()?.isNotBlank() == true ->
                TrackingScheduler.scheduleIfSendable(context)
              else -> TrackingScheduler.cancelJob(context)
          }
        }
      }

      // остальные типы
      else -> {
        val sdk = Build.VERSION.SDK_INT
        if (sdk >= 33) {
          // The component is looked up by class name; its enabled state marks that locale restore
          // has already run.
          val componentName = ComponentName(context, "androidx.appcompat.app.AppLocalesMetadataHolderService")
          when {
              // Once enabled below, this block is skipped on later runs.
              context.packageManager.getComponentEnabledSetting(componentName)
                .let { setting -> setting != PackageManager.COMPONENT_ENABLED_STATE_ENABLED } -> {
                val localesCompat = if (sdk >= 33) {
                  // LocaleManager берётся из контекста первого живого делегата
                  var localeService: Any? = null
                  // Takes the locale service from the context of the first delegate that is still
                  // alive and has a context.
                  for (ref in AppCompatDelegate.sActivityDelegates) {
                    // Dead weak references and delegates without mContext are skipped; the first usable
                    // one supplies the service.
                    val delegate = (ref as WeakReference<*>).get() as AppCompatDelegate? ?: continue
                    val delegateContext = (delegate as AppCompatDelegateImpl).mContext ?: continue
                    localeService = delegateContext.getSystemService(Context.LOCALE_SERVICE)
                    break
                  }
                  // With no usable delegate the locale list is empty, which leads to the restore
                  // below.
                  if (localeService != null) LocaleListCompat.wrap(AppCompatDelegate.Api33Impl.localeManagerGetApplicationLocales(localeService)) else LocaleListCompat.getEmptyLocaleList()
                } else {
                  AppCompatDelegate.sRequestedAppLocales ?: LocaleListCompat.getEmptyLocaleList()
                }
                when {
                    // Stored locale tags are applied only when the app has no locales set, so
                    // locales that are already set are kept.
                    localesCompat.isEmpty() -> {
                      val tags = AppLocalesStorageHelper.readLocales(context)
                      // If the system locale service is null, nothing is applied, but the
                      // component is still enabled below.
                      context.getSystemService(Context.LOCALE_SERVICE)?.let { sys -> AppCompatDelegate.Api33Impl.localeManagerSetApplicationLocales(sys, AppCompatDelegate.Api24Impl.localeListForLanguageTags(tags)) }
                    }
                }
                // DONT_KILL_APP keeps the process running.
                context.packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
              }
          }
        }
        // Set on every run of this branch, also below API 33, where the locale step is skipped.
        AppCompatDelegate.sIsFrameworkSyncChecked = true
      }
    }
  }
}
