/*
 * Moshi-parsed reply to a token update, in which every field may be null.
 */
package com.welroria.coachmeplus

import com.squareup.moshi.Json

data class UpdateDeviceTokenResponse(
    val token : String?,
    @Json(name="token_type")
    val tokenType: String?,
    val device: DeviceIdentifier?
)
