package com.tellarex.core.update

import kotlinx.serialization.Serializable

/**
 * The version info advertised by the server:
 *
 *  - `versionCode` is the latest available version code.
 *  - `apkUrl` is the download link for the APK, empty when absent.
 *  - `playStore` tells whether the update goes through the Play Store
 *    instead of the APK link.
 */
@Serializable
public data class RemoteAppVersion(
  val versionCode: Int,
  val apkUrl: String = "",
  val playStore: Boolean = false,
)
