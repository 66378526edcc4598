/*
 * Hands out a new FirebaseDynamicLinkHandler on each call, typed as its interface.
 */
package com.welroria.coachmeplus

object ServiceLocator {
    fun getFirebaseDynamicLinkHandler(): FirebaseDynamicLinkHandlerInterface {
        return FirebaseDynamicLinkHandler()
    }
}
