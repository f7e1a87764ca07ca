// Stand-in for Play Core's AppUpdateType constants (Play's values).
package com.google.android.play.core.install.model

object AppUpdateType {
    const val FLEXIBLE = 0
    const val IMMEDIATE = 1
}
