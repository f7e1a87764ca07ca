/*
 * Runs the click action for one of MainActivity's dialogs, using the action code fixed at
 * construction; the clicked button index is ignored. The codes finish an app update, open this
 * app's details settings through one of two result launchers, recheck permissions, or record the
 * tracking disclosure and then request location or start tracking. Any other code calls the
 * activity's decline handler.
 */
package br.com.alvolio.entrega

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings

class MainActivityClickListener(private val activity: MainActivity, private val action: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        when (action) {
            0 -> {
                // This does nothing when appUpdateManager is null.
                activity.appUpdateManager?.completeUpdate()
            }
            // Cases 1 and 2 build the same details-settings intent and differ only in which
            // launcher receives the result.
            1 -> try {
                activity.appDetailsLauncher.launch(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${activity.packageName}")
                    )
                )
            } catch (error: ActivityNotFoundException) {
                // Sem tela de detalhes do app disponivel; nada a fazer.
            }
            2 -> try {
                activity.settingsLauncher.launch(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${activity.packageName}")
                    )
                )
            } catch (error: ActivityNotFoundException) {
                // Sem tela de detalhes do app disponivel; nada a fazer.
            }
            3 -> activity.recheckPermissions(true, true)
            4 -> {
                // The acceptance flag is saved before the permission check, so it is recorded on
                // both paths below.
                activity.getSharedPreferences("hbx_tracking_disclosure", android.content.Context.MODE_PRIVATE).edit()
                    .putBoolean("accepted_v1", true)
                    .apply()
                if (!activity.hasLocationPermission()) {
                    // The request time comes from the monotonic clock, which is unaffected by
                    // changes to the wall clock.
                    activity.locationRequestedAt = android.os.SystemClock.elapsedRealtime()
                    activity.locationPermissionLauncher.launch(arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION))
                } else {
                    activity.startLocationTracking()
                }
            }
            else -> activity.onDialogDeclined()
        }
    }
}
