/*
 * Drives the OAuth authorization-code flow through AppAuth and persists each result through
 * AuthStateManager. startLogin saves the installation details and sends the authorization request
 * to the browser, with the result delivered to LoginActivity. updateAndExchangeForToken takes such
 * a result, records it, and exchanges the code for tokens. performActionWithFreshTokens later
 * supplies an access token, refreshing it through the service when needed.
 */
package com.welroria.coachmeplus

import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.preference.PreferenceManager
import android.widget.Toast

import java.util.logging.Logger

import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.ResponseTypeValues
import net.openid.appauth.TokenResponse

class AuthTokenManager(private val authStateManager: AuthStateManager, private val authorizationService: AuthorizationService) {

    companion object {

        private val logger by lazy {
            Logger.getLogger(AuthTokenManager::class.java.name)
        }
    }

    fun dispose() {
        authorizationService.dispose()
    }

    fun updateAndExchangeForToken(
        intent: Intent,
        body: (AuthState, AuthorizationException?) -> Unit
    ) {
        // Both parsers return null when the intent carries no matching result extras.
        updateAndExchangeForToken(
            AuthorizationResponse.fromIntent(intent),
            AuthorizationException.fromIntent(intent),
            body
        )
    }

    fun updateAndExchangeForToken(
        response: AuthorizationResponse?,
        exception: AuthorizationException?,
        body: (AuthState, AuthorizationException?) -> Unit
    ) {
        // When both are null there was no authorization result, so the stored state is left
        // untouched.
        if (response != null || exception != null) {
            authStateManager.updateAfterAuthorization(response, exception)
        }

        // Without an authorization code, as after an error or cancellation, no exchange happens
        // and body is never called.
        if (response?.authorizationCode != null) {

            val tokenExchangeRequest = response.createTokenExchangeRequest()
            // Read from the stored state, which was just updated with this response.
            val authentication = authStateManager.current.clientAuthentication
            authorizationService.performTokenRequest(
                tokenExchangeRequest,
                authentication,
                object : AuthorizationService.TokenResponseCallback {
                    /**
                     * Stores the token response and hands the updated auth state to the caller
                     */
                    override fun onTokenRequestCompleted(
                        tokenResponse: TokenResponse?,
                        tokenException: AuthorizationException?
                    ) {
                        logger.info("Received response after Auth Code exchange")
                        logger.fine("Token Response: $tokenResponse")
                        logger.fine("Exception: $tokenException")
                        authStateManager.updateAfterTokenResponse(tokenResponse, tokenException)
                        body(authStateManager.current, tokenException)
                    }
                })
        }
    }

    fun performActionWithFreshTokens(body: (String?, AuthorizationException?) -> Unit) {
        authStateManager.current.performActionWithFreshTokens(authorizationService, object: AuthState.AuthStateAction {
            override fun execute(accessToken: String?, idToken: String?, error: AuthorizationException?) {
                // Reassigning persists any tokens refreshed for this action before the caller
                // receives them. On error, accessToken may be null.
                authStateManager.current = authStateManager.current
                body(accessToken, error)
            }

        })
    }

    /**
     * Kicks off the authorization flow.
     */
    fun startLogin(context: Context, installation: Installation) {
        /**
         * Store the installation details on the disk
         */
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().let {
            logger.info("Storing Installation details, $installation")
            // The base URI is stored in string form. apply writes asynchronously, so these values
            // may not be on disk yet when the browser opens.
            it.putString("installation_group_code", installation.groupCode)
            it.putString("installation_url", installation.baseUri.toString())
            it.apply()
        }

        val authIntent = Intent(context, LoginActivity::class.java)

        // Requests an authorization code redirected to the app's custom scheme; offline_access
        // asks the server to issue a refresh token.
        val authRequestBuilder = AuthorizationRequest.Builder(
            installation.authorizationServiceConfiguration,
            "YOUR_OAUTH_CLIENT_ID",
            ResponseTypeValues.CODE,
            Uri.parse("com.welroria.coachmeplusvideo://oauth2_callback")
        ).setScopes("public_session", "offline_access", "push_token/write")

        val authRequest = authRequestBuilder.build()

        // FLAG_MUTABLE lets the response extras be filled into the pending intent.
        // FLAG_UPDATE_CURRENT refreshes an existing pending intent with request code 0.
        val pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE

        try {
            val pendingIntent = PendingIntent.getActivity(context, 0, authIntent, pendingIntentFlags)
            // The same pending intent is passed for completion and cancellation, so LoginActivity
            // receives both outcomes.
            authorizationService.performAuthorizationRequest(
                authRequest,
                pendingIntent,
                pendingIntent
            )
        } catch (e: ActivityNotFoundException) {
            // ActivityNotFoundException here means no browser can handle the request, so the user
            // is shown a message and the flow does not start.
            Toast.makeText(
                context,
                "You must setup a web browser before using CoachMePlus",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
