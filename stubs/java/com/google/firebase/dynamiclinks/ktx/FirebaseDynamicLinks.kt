/*
 * Stand-in for Firebase Dynamic Links (firebase-dynamic-links-ktx), which no registry here serves.
 * It resolves only long dynamic links: the deep link is the launch URI's `link` query parameter.
 * Short links would need Google's servers and give no link here.
 */
package com.google.firebase.dynamiclinks.ktx

import android.content.Intent
import android.net.Uri

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.ktx.Firebase

class PendingDynamicLinkData(val link: Uri?)

class FirebaseDynamicLinks {
    fun getDynamicLink(intent: Intent): Task<PendingDynamicLinkData?> {
        val link = intent.data?.takeIf { it.isHierarchical }?.getQueryParameter("link")
        return Tasks.forResult(link?.let { PendingDynamicLinkData(Uri.parse(it)) })
    }
}

val Firebase.dynamicLinks: FirebaseDynamicLinks
    get() = FirebaseDynamicLinks()
