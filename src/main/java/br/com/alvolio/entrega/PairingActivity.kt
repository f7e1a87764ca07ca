package br.com.alvolio.entrega

import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import app.coroutines.DelegatingFunction
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.Executors
import org.json.JSONObject

// Tela de pareamento: vincula o aparelho por código ou por login e senha, guarda o DeviceToken e
// abre a sessão do aparelho. A tela é montada em código.
open class PairingActivity : AppCompatActivity() {
    val credentialStore by lazy { DevicePairingStore(this) }
    var tempPasswordInput: EditText? = null
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "pareamento") }
    private val conflictDialog by lazy { SessionConflictDialog(this) }
    private lateinit var codeInput: EditText
    private lateinit var loginInput: EditText
    private lateinit var codePanel: LinearLayout
    private lateinit var panel: LinearLayout
    private lateinit var submitButton: Button
    private lateinit var busyBar: ProgressBar
    private lateinit var messageView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val form = LinearLayout(this)
        form.orientation = LinearLayout.VERTICAL
        form.setPadding(dp(24), dp(40), dp(24), dp(24))
        val title = text(form, "Vincular este aparelho", 24f)
        title.setTypeface(title.typeface, Typeface.BOLD)
        codePanel = column(form)
        text(codePanel, "Digite o código de vínculo que aparece no painel, no computador.", 15f)
        codeInput = createInputField(codePanel, "Código")
        codeInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        codeInput.setOnEditorActionListener(EditorActionListener(this, 0))
        link(codePanel, "Entrar com login e senha") { setPanelVisible(true) }
        panel = column(form)
        loginInput = createInputField(panel, "Login")
        loginInput.inputType = InputType.TYPE_CLASS_TEXT
        loginInput.imeOptions = EditorInfo.IME_ACTION_NEXT
        val password = createInputField(panel, "Senha")
        password.setOnEditorActionListener(EditorActionListener(this, 1))
        tempPasswordInput = password
        link(panel, "Esqueci minha senha", ResetPasswordAction(this))
        link(panel, "Vincular com código", PairingHideAction(this))
        submitButton = Button(this)
        submitButton.isAllCaps = false
        submitButton.setOnClickListener(PairingClickListener(1, this))
        form.addView(submitButton)
        busyBar = ProgressBar(this)
        busyBar.visibility = View.GONE
        form.addView(busyBar)
        messageView = text(form, "", 15f)
        link(form, "Política de privacidade", PairingPrivacyAction(this))
        link(form, "Termos de uso", PairingTermsAction(this))
        val scroll = ScrollView(this)
        scroll.setBackgroundColor(Color.parseColor("#0B1020"))
        scroll.addView(form)
        setContentView(scroll)
        window.decorView.viewTreeObserver.addOnGlobalLayoutListener(KeyboardLayoutListener(this))
        val token = credentialStore.readDeviceToken()
        if (token == null) {
            startPairing()
        } else {
            // Aparelho já vinculado: segue direto para a sessão do aparelho.
            setPanelVisible(false)
            setBusy(true)
            openSession(token)
        }
    }

    override fun onDestroy() {
        executor.shutdownNow()
        super.onDestroy()
    }

    private fun column(parent: LinearLayout): LinearLayout {
        val column = LinearLayout(this)
        column.orientation = LinearLayout.VERTICAL
        parent.addView(column)
        return column
    }

    private fun text(parent: LinearLayout, value: String, size: Float): TextView {
        val view = TextView(this)
        view.text = value
        view.textSize = size
        view.setTextColor(Color.parseColor("#EEF3FB"))
        view.setPadding(0, dp(8), 0, dp(8))
        parent.addView(view)
        return view
    }

    private fun link(parent: LinearLayout, value: String, action: () -> Any?) {
        val view = text(parent, value, 15f)
        view.setTextColor(Color.parseColor("#9EDE2A"))
        view.paintFlags = view.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        view.setOnClickListener { action() }
    }

    /** Adds a password field with [hint] to [parent]; IME Done closes the form. */
    fun createInputField(parent: LinearLayout, hint: String): EditText {
        val field = EditText(this)
        field.hint = hint
        field.isSingleLine = true
        field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        field.imeOptions = EditorInfo.IME_ACTION_DONE
        parent.addView(field, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        return field
    }

    fun deviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    /** Blocking POST; a non-2xx answer throws ApiException. */
    fun postJson(path: String, body: JSONObject): JSONObject = ApiClient(null, null).postJson(path, body)

    /** Shows the login form (true) or the code form (false). */
    fun setPanelVisible(visible: Boolean) {
        panel.visibility = if (visible) View.VISIBLE else View.GONE
        codePanel.visibility = if (visible) View.GONE else View.VISIBLE
        submitButton.text = if (visible) "Entrar" else "Vincular"
    }

    fun startPairing() {
        setPanelVisible(false)
        setBusy(false)
        codeInput.requestFocus()
    }

    /** Turns the pairing attempt on (busy) or off. */
    fun setPairingEnabled(enabled: Boolean) = setBusy(enabled)

    fun setBusy(busy: Boolean) {
        busyBar.visibility = if (busy) View.VISIBLE else View.GONE
        submitButton.isEnabled = !busy
        codeInput.isEnabled = !busy
        loginInput.isEnabled = !busy
        tempPasswordInput?.isEnabled = !busy
    }

    /** A message ends the attempt, so the form is usable again. */
    fun showMessage(text: String) {
        messageView.text = text
        setBusy(false)
    }

    fun handlePayload(value: String?) {
        if (!value.isNullOrBlank()) showMessage(value)
    }

    fun submit() {
        if (panel.visibility == View.VISIBLE) submitCredentials(null, false) else submitCode(false)
    }

    fun submitCode(forceScreen: Boolean) {
        val code = codeInput.text.toString().trim()
        setBusy(true)
        launch(PairRequestTask(this, code, forceScreen), pairingResult(), PairErrorHandler(this))
    }

    fun submitCredentials(novaSenha: String?, forceScreen: Boolean) {
        val login = loginInput.text.toString().trim()
        val senha = tempPasswordInput?.text?.toString().orEmpty()
        setBusy(true)
        launch(PasswordPairTask(this, login, senha, forceScreen, novaSenha), pairingResult(), PasswordPairErrorHandler(this, novaSenha))
    }

    /** A 409 (screen limit) asks whether to use this screen; "Usar aqui" repeats with forceScreen. */
    fun tryRecover(retry: (Boolean) -> Unit, error: Throwable): Boolean {
        if (error !is ApiException || error.status != 409) return false
        conflictDialog.show(error.corpo, PlanChoice.CANCELAR, ResendAction(retry), PairingDisableAction(this), PairingCallbackAction(this))
        return true
    }

    private fun pairingResult(): (Any?) -> Any? = DelegatingFunction(
        1, this, PairingActivity::class.java, "onPairingResult",
        "onPairingResult(Lbr/com/alvolio/entrega/PairingActivity;Lorg/json/JSONObject;)V", 0, 8,
    )

    private fun openSession(token: String) =
        launch(DeviceSessionRequest(this, token), PairingResponseHandler(this), PairingErrorHandler(this))

    /** Casas check before the entry: "leiloes" belongs to another app. */
    fun openEntryUrl(url: String) {
        setBusy(true)
        launch(CasasFetcher(this), CasaSelectionHandler(this, url), ErrorHandler(this, url))
    }

    fun openEntry(url: String) {
        OfflineSessionStore.getInstance(this).save(url)
        replaceWith(Intent(this, MainActivity::class.java).setData(Uri.parse(url)).putExtras(intent))
    }

    /** Runs [loader] off the UI thread through ActionRunnable; the handlers run on the UI thread. */
    private fun launch(loader: () -> Any?, onSuccess: Any, onError: (Throwable) -> Unit) {
        executor.execute(ActionRunnable(loader, this, oneArg(onSuccess), oneArg(onError)))
    }

    @Suppress("UNCHECKED_CAST")
    private fun oneArg(f: Any) = f as (Any?) -> Any?

    companion object {
        /** Stores the device token the server handed out, then opens the device session. */
        @JvmStatic
        fun onPairingResult(activity: PairingActivity, json: JSONObject) {
            val token = json.optString("deviceToken")
            runCatching { activity.credentialStore.writeDeviceToken(token) }
            MobileActionsHelper.startSync(activity)
            activity.openSession(token)
        }

        /** The conflict dialog's extra action: the attempt ends. */
        @JvmStatic
        fun handleCallback(activity: PairingActivity) = activity.setBusy(false)

        /** Opens a page of the site outside the app. */
        @JvmStatic
        fun openSitePath(activity: PairingActivity, path: String) {
            runCatching {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(OriginWhitelist.siteHostNoWww() + path)))
            }
        }

        /** Keeps the form above the keyboard: the content gets the keyboard's height as padding. */
        @JvmStatic
        fun adjustDecorLayout(decor: View) {
            val visible = Rect()
            decor.getWindowVisibleDisplayFrame(visible)
            val content = decor.findViewById<View>(android.R.id.content) ?: return
            if (visible.bottom <= 0) return
            val keyboard = (decor.rootView.height - visible.bottom).coerceAtLeast(0)
            if (content.paddingBottom != keyboard) content.setPadding(0, 0, 0, keyboard)
        }
    }
}
