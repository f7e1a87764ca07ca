/*
 * Walks through the whole start flow instead of asserting. It builds the first activity from the
 * chosen input, lets it run, then prints and snapshots what is on screen. It then builds whichever
 * activity was started next, using that intent. The walk stops when nothing more is started, when
 * a started intent names no component, or after eight screens. The stub server lives for the whole
 * walk and is stopped at the end.
 */
package br.com.alvolio.entrega

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import server.StubServer
import server.TestKeyStore
import java.io.File

/**
 * The start (README command 2): runs the server stand-in, points entrega.site at it and launches
 * OfflineLauncherActivity the way Android would, with the input of -Dentrega.entrada (a shared link or
 * text). Follows each activity started, printing its visible texts and saving it as target/tela-N.png.
 * -Dentrega.codigo=CODE makes the server issue that pairing code and types it on the pairing screen;
 * -Dentrega.casaInicial=VALUE sets the server's casaInicial.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = StubServer.start()
        System.setProperty("entrega.site", server.origin())
        TestKeyStore.install()
        val codigo = System.getProperty("entrega.codigo")?.takeIf { it.isNotBlank() }
        codigo?.let { server.pairing.addCode(it) }
        System.getProperty("entrega.casaInicial")?.let { server.pairing.casaInicial = it }
        val entrada = System.getProperty("entrega.entrada").orEmpty().trim()
        val intent = when {
            entrada.isEmpty() -> Intent(Intent.ACTION_MAIN)
            Regex("^[a-z]+:\\S*$").matches(entrada) -> Intent(Intent.ACTION_VIEW, Uri.parse(entrada))
            else -> Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, entrada)
        }
        var activity: Activity = Robolectric.buildActivity(OfflineLauncherActivity::class.java, intent).setup().get()
        var typed = false
        for (n in 1..8) {
            val next = settle(activity)
            show(activity, n)
            // When the pairing screen has started nothing and a code was given, the code is typed
            // once and confirmed with Done; continue then settles the same screen again so its
            // result is seen.
            if (next == null && activity is PairingActivity && codigo != null && !typed) {
                typed = true
                val field = views(activity.window.decorView).filterIsInstance<EditText>().first()
                field.setText(codigo)
                field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE)
                continue
            }
            next ?: break
            println("-> inicia ${next.component?.className ?: next}")
            // An intent without a component ends the walk after it has been printed.
            val cls = Class.forName(next.component?.className ?: break).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(cls, next).setup().get()
        }
        server.stop()
    }

    /** Runs the main looper until the activity starts another one, or gives up after a while. */
    private fun settle(activity: Activity): Intent? {
        // Up to 100 rounds 50 ms apart, about five seconds, so work on background threads can
        // finish and post back.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(activity).nextStartedActivity?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    /**
     * Flattens the view tree depth first, each view before its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun show(activity: Activity, n: Int) {
        val root = activity.window.decorView
        println("== Tela $n: ${activity.javaClass.simpleName}${if (activity.isFinishing) " (encerrando)" else ""}")
        views(root).filter { it.isShown && it is TextView && it.text.isNotBlank() }
            .forEach { println("   " + (it as TextView).text.toString().replace('\n', ' ')) }
        views(root).filterIsInstance<WebView>().forEach { println("   [WebView] ${shadowOf(it).lastLoadedUrl}") }
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { dialog ->
            println("   [Diálogo] " + views(dialog.window!!.decorView).filter { it.isShown && it is TextView }
                .joinToString(" | ") { (it as TextView).text })
        }
        // A view that was never laid out has no size and cannot be drawn into a bitmap, so no
        // picture is saved for it.
        if (root.width > 0 && root.height > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/tela-$n.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
