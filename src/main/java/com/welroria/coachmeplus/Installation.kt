/*
 * Pairs a group code with its server base URI, derives OAuth endpoints from that base, and parses
 * group codes from deep links or typed text.
 */
package com.welroria.coachmeplus

import android.net.Uri
import net.openid.appauth.AuthorizationServiceConfiguration

data class Installation(
    val groupCode: String,
    val baseUri: Uri
) {

    val authorizationServiceConfiguration: AuthorizationServiceConfiguration by lazy {
        AuthorizationServiceConfiguration(
            InstallationRouter.OAuth2Authorize.uri(this),
            InstallationRouter.OAuth2Token.uri(this)
        )
    }

    companion object {
        fun parseGroupCode(uri: Uri?): String? {
            return uri?.let {
                when (it.scheme) {
                    "coachmeplus" -> it.host?.let { host -> parseGroupCode(host) }
                    else -> null
                }
            }
        }

        fun parseGroupCode(groupCode: String): String? {
            return groupCode.trim().takeIf {
                // Trimmed text shorter than two characters, such as " a ", gives null.
                it.length >= 2
            }
        }
    }
}
