/*
 * Reads a Firebase Dynamic Link from an incoming intent, copies a group code into the supplied
 * login intent, and then starts that intent. Subclasses supply only the analytics setup, which
 * runs before the link lookup. All three task listeners are bound to the activity. The login
 * activity is started from the completion listener, so it launches after success and after failure
 * alike.
 */
package com.welroria.coachmeplus

import android.content.Intent

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.ktx.Firebase

import java.util.logging.Logger

abstract class AbstractFirebaseDynamicLinkHandler : FirebaseDynamicLinkHandlerInterface {

    companion object {
        val logger: Logger = Logger.getLogger(AbstractFirebaseDynamicLinkHandler::class.java.name)
    }

    override fun handleFirebaseDynamicLinks(intent: Intent, context: AppCompatActivity, loginIntent: Intent) {
        setupFirebaseAnalytics(context)
        Firebase.dynamicLinks.getDynamicLink(intent).addOnSuccessListener(context) {
            pendingDynamicLinkData ->

            val deepLinkUri = if (pendingDynamicLinkData != null) {
                logger.fine("Dynamic Link was found and is pending")
                pendingDynamicLinkData.link
            } else {
                logger.fine("We don't have a Dynamic Link, check the filter")
                // With no pending link, the intent's own data URI is parsed, and a non-null result
                // is stored under "group_code".
                Installation.parseGroupCode(intent.data)?.let {
                    loginIntent.putExtra("group_code", it)
                }
                null
            }

            if (deepLinkUri != null) {
                logger.fine("Found deep link! : $deepLinkUri")
                loginIntent.putExtra("group_code", deepLinkUri.host)
            } else {
                logger.info("getDynamicLink: no link found")
            }
        }.addOnFailureListener(context) { e -> logger.severe("getDynamicLink:onFailure : $e") }
            .addOnCompleteListener(context) { context.startActivity(loginIntent) }
    }

    abstract fun setupFirebaseAnalytics(context: AppCompatActivity)
}
