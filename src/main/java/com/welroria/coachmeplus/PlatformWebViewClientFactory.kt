/*
 * Supplies a new PlatformWebViewClient on each call, as a zero-argument function object.
 */
package com.welroria.coachmeplus

object PlatformWebViewClientFactory: () -> PlatformWebViewClient {
    override fun invoke(): PlatformWebViewClient = PlatformWebViewClient()
}
