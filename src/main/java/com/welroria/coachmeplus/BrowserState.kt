/*
 * Models a page's browser state: idle, loading, loaded with domain, security flag and optional
 * title, or error.
 */
package com.welroria.coachmeplus

sealed class BrowserState {
    object Idle: BrowserState()
    object Loading: BrowserState()
    data class Loaded(val domain: String, val secure: Boolean, val title: String?): BrowserState()
    object Error: BrowserState()
}
