/*
 * Retrofit API for one installation's server, which fetches mobile feature toggles and posts a
 * device push token with an Authorization header; build makes a client rooted at that
 * installation's base URI.
 */
package com.welroria.coachmeplus

import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface InstallationService {

    @GET("features/mobile_application.json")
    fun getFeatures(): Call<InstallationFeaturesResponse>

    @POST("api/account/notification/push_token")
    fun updateNotificationPushToken(
        @Header("Authorization") authorization: String,
        @Body updateDeviceTokenRequest: UpdateDeviceTokenRequest
    ): Call<UpdateDeviceTokenResponse>

    companion object {
        fun build(installation: Installation): InstallationService {
            return Retrofit.Builder()
                .baseUrl(installation.baseUri.toString())
                .addConverterFactory(MoshiConverterFactory.create().withNullSerialization())
                .client(OkHttpClient.Builder().build())
                .build()
                .create(InstallationService::class.java)
        }
    }
}
