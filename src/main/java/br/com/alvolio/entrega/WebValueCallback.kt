/*
 * Handles the string results of WebView JavaScript evaluations, choosing behaviour by kind and
 * casting target to the matching owner. Kind 0 fades ClosingActivity's root in, kind 1 may retry
 * pairing auth, and any other kind runs MainActivity's back-press handling, where a "true" result
 * means the page handled back itself.
 */
package br.com.alvolio.entrega

import android.webkit.ValueCallback
import android.widget.Toast

internal class WebValueCallback(
  private val kind: Int,
  private val target: Any
) : ValueCallback<String?> {
  override fun onReceiveValue(value: String?) {
    when (kind) {
      0 -> {
        val activity = target as ClosingActivity
        activity.root.animate().alpha(1f).setDuration(180).start()
      }
      1 -> {
        val controller = target as PairingController
        // Retries only when the script returned "false" and the controller is neither released nor
        // already waiting on a request.
        if (value == "false" && !controller.released && !controller.requestInFlight) {
          controller.retryAuth(controller.currentPath())
        }
      }
      else -> {
        val activity = target as MainActivity
        if (activity.exitRequested || activity.isFinishing || activity.isDestroyed) {
          return
        }
        if (value == "true") {
          activity.lastBackPressTime = 0L
        } else {
          // When the page did not handle back, the pairing WebView's history is used before a
          // press counts toward exit.
          val controllerView = activity.pairingController?.webView
          if (controllerView != null && controllerView.canGoBack()) {
            controllerView.goBack()
            activity.lastBackPressTime = 0L
            return
          }
          if (!activity.exitRequested && !activity.isFinishing && !activity.isDestroyed) {
            // A second back press within two seconds closes the app
            val now = System.currentTimeMillis()
            // Example: presses at 10000 and 11500 ms differ by 1500, so the second one exits; a
            // gap of 2500 only stores the new time and shows the hint.
            if (now - activity.lastBackPressTime <= 2000L) {
              activity.exitRequested = true
              if (activity.pairingController == null) {
                activity.webView.evaluateJavascript("window.HBXSaida&&window.HBXSaida()", null)
                // Gives the page's exit hook 2.7 seconds before MainActivityTask kind 4 runs.
                activity.webView.postDelayed(MainActivityTask(activity, 4), 2700L)
              } else {
                activity.finish()
              }
            } else {
              activity.lastBackPressTime = now
              Toast.makeText(activity, "Toque em voltar de novo para fechar o app", Toast.LENGTH_SHORT).show()
            }
          }
        }
      }
    }
  }
}
