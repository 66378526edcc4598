/*
 * Contract for handling Firebase dynamic links from an incoming intent, given an activity and a
 * login intent.
 */
package com.welroria.coachmeplus

import android.content.Intent

import androidx.appcompat.app.AppCompatActivity

interface FirebaseDynamicLinkHandlerInterface {
    fun handleFirebaseDynamicLinks(intent: Intent, context: AppCompatActivity, loginIntent: Intent)
}
