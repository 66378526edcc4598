/*
 * Handles an authorization result for LoginActivity: an authorized state opens
 * PlatformViewActivity, and a null or unauthorized state shows an error and logs it.
 */
package com.welroria.coachmeplus

import android.content.Intent
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException

internal class LoginAuthStateCallback(private val activity: LoginActivity) : (AuthState?, AuthorizationException?) -> Unit {
    override fun invoke(
        authState: AuthState?,
        exception: AuthorizationException?
    ) {
        authState?.takeIf { it.isAuthorized }?.let {
            val resultIntent = Intent(activity, PlatformViewActivity::class.java)
            // CLEAR_TOP finishes activities above an existing PlatformViewActivity in the task
            // rather than stacking another one.
            resultIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

            activity.startActivity(resultIntent)
        } ?: run {
            activity.showSomethingWentWrong()
            LoginActivity.logger.info("Something went wrong, not authorized.")
        }
    }
}
