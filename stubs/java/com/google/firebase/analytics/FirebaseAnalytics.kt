/*
 * Stand-in for Firebase Analytics (firebase-analytics), which no registry here serves. The app
 * only obtains the instance; nothing is collected or sent.
 */
package com.google.firebase.analytics

import android.content.Context

class FirebaseAnalytics private constructor() {
    companion object {
        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = FirebaseAnalytics()
    }
}
