/*
 * Moshi model of an OAuth token response, where absent JSON keys decode as null fields.
 */
package com.welroria.coachmeplus

import com.squareup.moshi.Json

data class AccessTokenResponse(
    @field:Json(name = "access_token") val accessToken: String?,
    @field:Json(name = "token_type") val tokenType: String?,
    @field:Json(name = "expires_in") val expiresIn: Int?
)
