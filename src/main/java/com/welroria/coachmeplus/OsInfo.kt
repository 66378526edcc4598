/*
 * Describes the device OS from Build.PRODUCT and the release version, captured once and cached.
 */
package com.welroria.coachmeplus

import android.os.Build

data class OsInfo(
    val name: String?,
    val version: String?
) {
    companion object {
        val current: OsInfo by lazy {
            OsInfo(
                Build.PRODUCT,
                Build.VERSION.RELEASE
            )
        }
    }
}
