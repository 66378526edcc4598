/*
 * Wraps an Installation in a session that asks the network for that installation's features as
 * soon as the session is built. The companion holds one process-wide current session: registerNew
 * replaces it and endCurrentSession clears it. loadFromPreferences rebuilds a session from a
 * stored group code and URL, and returns null if either is missing. The request runs
 * asynchronously, so lastFeaturesResponse stays null until the first successful response arrives.
 */
package com.welroria.coachmeplus

import android.net.Uri
import android.preference.PreferenceManager
import android.util.Log
import android.content.Context

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CMPSession(val installation: Installation) {
    val installationService by lazy { InstallationService.build(installation) }

    var lastFeaturesResponse: InstallationFeaturesResponse? = null

    /**
     * Construction itself starts the request, so building a session, including inside
     * loadFromPreferences, triggers network traffic.
     */
    init {
        refreshSession()
    }

    fun refreshSession() {
        installationService.getFeatures().enqueue(object : Callback<InstallationFeaturesResponse> {
            override fun onFailure(call: Call<InstallationFeaturesResponse>, t: Throwable) {
                Log.e("CMPSession","Failed to retrieve Installation Features.", t)
            }

            override fun onResponse(
                call: Call<InstallationFeaturesResponse>,
                response: Response<InstallationFeaturesResponse>
            ) {
                // A response without a body, such as a non-2xx status, keeps the previous value.
                // Failures are only logged.
                response.body()?.let { lastFeaturesResponse = it }
            }
        })
    }

    companion object Manager {
        var current: CMPSession? = null

        const val GROUP_CODE_PREFS_KEY = "installation_group_code"
        const val INSTALLATION_URL_PREFS_KEY = "installation_url"

        fun registerNew(session: CMPSession) {
            endCurrentSession()
            current = session
        }

        fun endCurrentSession() {
            current = null
        }

        fun loadFromPreferences(context: Context): CMPSession? {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val groupCode = prefs.getString(GROUP_CODE_PREFS_KEY, null)
            val url = prefs.getString(INSTALLATION_URL_PREFS_KEY, null)

            return if (groupCode != null && url != null) {
                val installation = Installation(groupCode, Uri.parse(url))

                CMPSession(installation)
            } else {
                Log.w("CMPSession","No Group Code or URL in Preferences")
                null
            }
        }

    }
}
