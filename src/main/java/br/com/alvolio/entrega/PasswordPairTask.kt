/*
 * Sends login, password and device details to /mobile/devices/password-pair through postJson and
 * returns the JSON reply.
 */
package br.com.alvolio.entrega

import org.json.JSONObject

class PasswordPairTask(
    private val activity: PairingActivity,
    private val login: String,
    private val senha: String,
    private val forceScreen: Boolean,
    private val novaSenha: String?,
) : () -> JSONObject {
    /**
     * putOpt omits hardwareId and novaSenha when they are null, so an attempt without a new
     * password sends no novaSenha field. Installation and device values are read on each invoke.
     */
    override fun invoke(): JSONObject {
        return activity.postJson(
            "/mobile/devices/password-pair",
            JSONObject()
                .put("login", login)
                .put("password", senha)
                .put("installationId", activity.credentialStore.getInstallationId())
                .put("deviceName", activity.deviceName())
                .put("platform", "android-logistica")
                .putOpt("hardwareId", activity.credentialStore.getAndroidId())
                .put("forceScreen", forceScreen)
                .putOpt("novaSenha", novaSenha),
        )
    }
}
