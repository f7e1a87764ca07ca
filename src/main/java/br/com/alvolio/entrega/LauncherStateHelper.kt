/*
 * Reports whether the offline launcher alias is enabled, reading the runtime component setting
 * first and the manifest-declared flag only when that setting is still default.
 */
package br.com.alvolio.entrega

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

/** Consulta o estado do alias de launcher offline. */
object LauncherStateHelper {

    private val FLAVOR_ALIASES = listOf("logistica", "leiloes")

    private val ALIAS_TARGETS: Map<Class<*>, Class<*>> = mapOf(
        OfflineLauncherActivity::class.java to OfflineBaseActivity::class.java,
        OpeningActivity::class.java to OpeningBaseActivity::class.java,
        PairingActivity::class.java to PairingBaseActivity::class.java,
        MainActivity::class.java to MainBaseActivity::class.java,
        ClosingActivity::class.java to ClosableActivityBase::class.java,
        NotificationPermissionActivity::class.java to NotificationBaseActivity::class.java,
        MobileActionActivity::class.java to MobileBaseActivity::class.java,
    )

    /**
     * Any exception during the lookup, such as a missing component, yields true, so failures count
     * as enabled.
     */
    fun isLauncherEnabled(context: Context): Boolean = runCatching {
        val alias = ComponentName(context, OfflineLauncherActivity::class.java)
        // Only an explicit ENABLED state counts as true; every other non-default state, including
        // user-disabled ones, counts as false.
        when (val estado = context.packageManager.getComponentEnabledSetting(alias)) {
            // Estado padrão: vale o enabled declarado no manifesto.
            PackageManager.COMPONENT_ENABLED_STATE_DEFAULT ->
                context.packageManager.getActivityInfo(alias, PackageManager.MATCH_DISABLED_COMPONENTS).enabled
            else -> estado == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        }
    }.getOrDefault(true)
}
