/*
 * Packages a device-session POST as a no-argument function that callers can run later to get its
 * result.
 */
package br.com.alvolio.entrega

import org.json.JSONObject

internal class DeviceSessionRequest(
  private val activity: PairingActivity,
  private val deviceToken: String
) : () -> Any? {
  override fun invoke(): Any? {
    // Reads the installation id when the request runs, not when this object is built.
    return activity.postJson(
      "/mobile/devices/session",
      JSONObject()
        .put("deviceToken", deviceToken)
        .put("installationId", activity.credentialStore.getInstallationId())
        .put("platform", "android-logistica")
    )
  }
}
