/*
 * Declares the Retrofit calls to the control panel. One looks up an installation by code or domain
 * and sends an Authorization header. The other fetches an access token with client credentials.
 * The companion reads the base URL and credentials from system properties on every access and
 * falls back to fixed defaults when a property is unset. It builds one shared client lazily, with
 * Moshi conversion.
 */
package com.welroria.coachmeplus

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query

interface ControlPanelService {

    @GET("1.0/installations/{identifier}")
    fun getInstallation(
        @Header("Authorization") authorizationHeader: String,
        @Path("identifier") codeOrDomain: String
    ): Call<EntityResponseContainer<InstallationResponse>>

    @GET("oauth/v2/token?grant_type=client_credentials")
    fun getAccessTokenWithClientCredentials(
        @Query("client_id") clientId: String,
        @Query("client_secret") clientSecret: String
    ): Call<AccessTokenResponse>

    companion object {
        /**
         * Settings: system properties point a run at another control panel and credentials.
         */
        val baseUrl: String
            get() = System.getProperty("coachmeplus.controlPanelUrl", "https://cp.vendor.example")
        val clientId: String
            get() = System.getProperty("coachmeplus.controlPanelClientId", "YOUR_CONTROL_PANEL_CLIENT_ID")
        val clientSecret: String
            get() = System.getProperty("coachmeplus.controlPanelClientSecret", "YOUR_CONTROL_PANEL_CLIENT_SECRET")

        // The base URL is read only once, on first use. Changing the property later does not
        // affect this client.
        val client: ControlPanelService by lazy {
            val retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(MoshiConverterFactory.create().withNullSerialization())
                .build()

            retrofit.create(ControlPanelService::class.java)
        }
    }

}
