package br.com.alvolio.entrega

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

// Tela de saída: com next_pairing volta ao pareamento; sem ele fecha o app.
open class ClosingActivity : AppCompatActivity() {
    lateinit var root: View
    private var web: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pairing = intent.getBooleanExtra("next_pairing", false)
        val frame = FrameLayout(this)
        frame.setBackgroundColor(Color.parseColor("#080D17"))
        frame.alpha = 0f
        val text = TextView(this)
        text.text = if (pairing) "Desconectando…" else "Até logo"
        text.textSize = 22f
        text.setTextColor(Color.parseColor("#EEF3FB"))
        frame.addView(text, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        root = frame
        setContentView(frame)
        // The screen fades in once the WebView engine answers a script, so the storage work
        // queued before (e.g. WebStorage.deleteAllData) has been taken in.
        web = WebView(this).also { it.evaluateJavascript("1", WebValueCallback(0, this)) }
        frame.postDelayed({
            if (isFinishing || isDestroyed) return@postDelayed
            if (pairing) {
                replaceWith(
                    Intent(this, PairingActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
                )
            } else {
                // Closes every screen of the app's task.
                finishAffinity()
            }
        }, 600L)
    }

    override fun onDestroy() {
        web?.destroy()
        super.onDestroy()
    }

    companion object {
        @JvmStatic
        fun open(activity: Activity, nextPairing: Boolean) {
            activity.startActivity(Intent(activity, ClosingActivity::class.java).putExtra("next_pairing", nextPairing))
            activity.overridePendingTransition(0, 0)
        }
    }
}
