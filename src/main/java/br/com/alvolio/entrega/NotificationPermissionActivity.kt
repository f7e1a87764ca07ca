package br.com.alvolio.entrega

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

// Pede a permissão de notificações; negada, explica e oferece as configurações do app.
open class NotificationPermissionActivity : AppCompatActivity() {
    lateinit var permissionHelper: ActivityResultLauncher<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        permissionHelper = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted == true) finish() else ask(
                "Notificações desligadas",
                "Sem notificações você não vê os recados da central nem o aviso da rota em andamento. Ative em Configurações > Notificações.",
                "Abrir configurações",
                1,
            )
        }
        if (isGranted(this)) {
            finish()
            return
        }
        ask(
            "Permitir notificações",
            "O app avisa por notificação os recados da central, os alarmes e a rota em andamento.",
            "Permitir",
            0,
        )
    }

    private fun ask(title: String, message: String, button: String, kind: Int) {
        if (isFinishing || isDestroyed) return
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(button, PermissionDialogClickListener(this, kind))
            .setNegativeButton("Agora não") { _, _ -> finish() }
            .show()
    }

    fun openAppSettings() {
        runCatching {
            startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    companion object {
        /** Whether the app may post notifications: always below API 33, else POST_NOTIFICATIONS granted. */
        @JvmStatic
        fun isGranted(context: Context): Boolean =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    }
}
