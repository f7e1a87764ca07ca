package br.com.alvolio.entrega

import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Localização, microfone e seletor de comprovante para as páginas da WebView.
 */
class MainWebChromeClient(val activity: MainActivity) : WebChromeClient() {

    override fun onGeolocationPermissionsShowPrompt(
        origin: String?, callback: GeolocationPermissions.Callback?
    ) {
        // Location is granted only to the local assets origin (trailing slash aside), and only while
        // the app already holds location permission. The false means the choice is not retained.
        callback?.invoke(origin, origin?.trimEnd('/') == "https://appassets.androidplatform.net" && activity.hasLocationPermission(), false)
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        activity.onProgress.invoke(newProgress)
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        // all{} is also true for an empty resources array, but the origin check still applies.
        val allAudio = request.resources.all { it == PermissionRequest.RESOURCE_AUDIO_CAPTURE }
        // The trailing slash is removed so the origin can equal the assets origin or siteHostNoWww().
        val origin = request.origin?.toString().orEmpty().trimEnd('/')
        // Só os assets locais ou, com sessão ativa, a origem do site sem "www.".
        val allowed = origin == "https://appassets.androidplatform.net" ||
                (activity.pairingController != null && origin == OriginWhitelist.siteHostNoWww())
        if (allAudio && allowed) {
            // Responde ao pedido na thread de UI.
            activity.runOnUiThread(PermissionGrantTask(activity, request, 0))
        } else {
            request.deny()
        }
    }

    override fun onPermissionRequestCanceled(request: PermissionRequest) {
        // Cancellation also goes through PermissionGrantTask on the UI thread, with mode 1.
        activity.runOnUiThread(PermissionGrantTask(activity, request, 1))
    }

    // Seletor de comprovante: arquivo pelo seletor e, quando aceita imagem,
    // também foto da câmera gravada no cache do app via FileProvider.
    override fun onShowFileChooser(
        view: WebView?,
        callback: ValueCallback<Array<Uri>>?,
        params: WebChromeClient.FileChooserParams?
    ): Boolean {
        // A pending callback is first answered with null, so no earlier chooser is left
        // unanswered.
        activity.fileChooserCallback?.onReceiveValue(null)
        activity.fileChooserCallback = callback
        activity.photoUri = null
        val acceptTypes = params?.acceptTypes
            ?.flatMap { it.split(',') }?.map { it.trim() }?.filter { it.isNotBlank() && '/' in it }
            .orEmpty()
        val fileIntent = android.content.Intent(android.content.Intent.ACTION_GET_CONTENT)
            .addCategory(android.content.Intent.CATEGORY_OPENABLE)
            .setType(if (acceptTypes.size == 1) acceptTypes[0] else "*/*")
        if (acceptTypes.size > 1) fileIntent.putExtra(
            android.content.Intent.EXTRA_MIME_TYPES, acceptTypes.toTypedArray()
        )
        // Foto só quando o seletor aceita qualquer tipo ou imagem.
        var photoIntent: android.content.Intent? = null
        val camera = acceptTypes.isEmpty() ||
            acceptTypes.any { it == "image/*" || it == "image/jpeg" || it == "image/jpg" }
        if (camera) {
            val dir = java.io.File(activity.cacheDir, "comprovantes").apply { mkdirs() }
            val photo = runCatching {
                // If the temporary file cannot be created, the chooser offers files only.
                java.io.File.createTempFile("delivery-foto-", ".jpg", dir)
            }.getOrNull()
            if (photo != null) {
                val uri = androidx.core.content.FileProvider.getUriForFile(
                    activity, activity.packageName + ".fileprovider", photo
                )
                val capture = android.content.Intent(
                    android.provider.MediaStore.ACTION_IMAGE_CAPTURE
                ).putExtra(android.provider.MediaStore.EXTRA_OUTPUT, uri)
                    .apply {
                        // ClipData plus the grant flags give the camera app access to write to the
                        // content URI.
                        clipData = android.content.ClipData.newRawUri("Foto do comprovante", uri)
                        addFlags(
                            android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        )
                    }
                // photoUri is set only when some app handles the capture intent, so it is non-null
                // only when a photo option is offered.
                if (capture.resolveActivity(activity.packageManager) != null) {
                    activity.photoUri = uri
                    photoIntent = capture
                }
            }
        }
        var chosen = android.content.Intent.createChooser(fileIntent, "Selecionar comprovante")
            .apply {
                if (photoIntent != null) {
                    putExtra(android.content.Intent.EXTRA_INITIAL_INTENTS, arrayOf(photoIntent))
                }
            }
        return try {
            // The result arrives with request code 4001.
            activity.startActivityForResult(chosen, 4001)
            true
        } catch (_: Exception) {
            // Sem app que atenda: libera o callback.
            activity.fileChooserCallback = null
            // false tells the WebView that no chooser was shown.
            false
        }
    }
}
