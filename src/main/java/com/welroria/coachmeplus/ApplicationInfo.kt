/*
 * Moshi model of application version info; current is built once, lazily, with both fields set to
 * the same version string.
 */
package com.welroria.coachmeplus

import com.squareup.moshi.Json

data class ApplicationInfo(
    @field:Json(name = "full_version") val fullVersion: String?,
    val version: String?
)
{

    companion object {
        val current: ApplicationInfo by lazy {
            val versionName = "1.44.1"
            ApplicationInfo(fullVersion = versionName, version = versionName)
        }
    }


}
