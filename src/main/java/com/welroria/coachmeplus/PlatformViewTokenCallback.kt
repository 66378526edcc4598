/*
 * Receives a token refresh result and either loads the platform URL in the activity's web view
 * with the access token, or sends the user back to login.
 */
package com.welroria.coachmeplus

import net.openid.appauth.AuthorizationException

internal class PlatformViewTokenCallback(
    private val platformUrl: String,
    private val activity: PlatformViewActivity
) : (String?, AuthorizationException?) -> Unit {

    override fun invoke(
        accessToken: String?,
        exception: AuthorizationException?
    ) {
        exception?.let {
            PlatformViewActivity.logger.info("Exception while refreshing tokens. " + exception)
            activity.showLogin()
        } ?: run {
            accessToken?.let {
                PlatformViewActivity.logger.info("Loading Platform since we are Authorized.")
                activity.webViewFragment?.loadPlatform(platformUrl, accessToken)
                // Yields Unit so that a null webViewFragment does not fall through to the login
                // branch.
                Unit
            } ?: run {
                PlatformViewActivity.logger.info("No Access Token after refreshing tokens.")
                activity.showLogin()
            }
        }
    }
}
