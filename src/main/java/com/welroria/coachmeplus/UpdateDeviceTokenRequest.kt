/*
 * Request body for a device-token update that Moshi serializes into JSON.
 */
package com.welroria.coachmeplus

import com.squareup.moshi.Json

/**
 * Only token and device are required; every other field has a default, and tokenType defaults to
 * "fcm".
 */
data class UpdateDeviceTokenRequest(
    val token: String,
    val device: DeviceInfo,
    @Json(name = "previous_token")
    val previousToken: String? = null,
    @Json(name = "token_type")
    val tokenType: String = "fcm",
    val os: OsInfo = OsInfo.current,
    val app: ApplicationInfo = ApplicationInfo.current
)
