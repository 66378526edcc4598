/*
 * Lets an implementer expose a BrowserState that callers can both read and replace.
 */
package com.welroria.coachmeplus

interface BrowserStateDelegate {
    var browserState: BrowserState
}
