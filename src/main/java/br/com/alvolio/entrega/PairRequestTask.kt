/*
 * Builds the code-pairing request body, posts it to /mobile/devices/pair through
 * PairingActivity.postJson, and returns the JSON reply.
 */
package br.com.alvolio.entrega

import org.json.JSONObject

class PairRequestTask(
    private val activity: PairingActivity,
    private val code: String,
    private val forceScreen: Boolean,
) : () -> JSONObject {
    /**
     * putOpt omits hardwareId when getAndroidId gives null. Installation ID and device name are
     * read on each invoke, not at construction.
     */
    override fun invoke(): JSONObject {
        return activity.postJson(
            "/mobile/devices/pair",
            JSONObject()
                .put("code", code)
                .put("installationId", activity.credentialStore.getInstallationId())
                .put("deviceName", activity.deviceName())
                .put("platform", "android-logistica")
                .putOpt("hardwareId", activity.credentialStore.getAndroidId())
                .put("forceScreen", forceScreen),
        )
    }
}
