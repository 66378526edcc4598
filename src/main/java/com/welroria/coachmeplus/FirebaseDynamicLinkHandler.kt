/*
 * Dynamic-link handler whose analytics setup only obtains the FirebaseAnalytics instance for the
 * given activity.
 */
package com.welroria.coachmeplus

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.analytics.FirebaseAnalytics

class FirebaseDynamicLinkHandler: AbstractFirebaseDynamicLinkHandler() {
    override fun setupFirebaseAnalytics(context: AppCompatActivity) {
        FirebaseAnalytics.getInstance(context)
    }
}
