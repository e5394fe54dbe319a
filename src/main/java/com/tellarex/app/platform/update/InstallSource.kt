/*
 * Reports whether this app was installed by the Play Store installer, reading the install source
 * through the API 30 call or the older deprecated one.
 */
package com.tellarex.app.platform.update

import android.content.Context
import android.os.Build

private const val PLAY_STORE_INSTALLER = "com.android.vending"

internal fun isInstalledFromGooglePlay(context: Context): Boolean = runCatching {
    // Any exception from either lookup, or a null installer name, gives false.
    if (Build.VERSION.SDK_INT >= 30) {
        context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
    } else {
        @Suppress("DEPRECATION")
        context.packageManager.getInstallerPackageName(context.packageName)
    } == PLAY_STORE_INSTALLER
}.getOrDefault(false)
