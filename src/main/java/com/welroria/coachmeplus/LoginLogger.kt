/*
 * Supplier for a java.util.logging logger named after LoginActivity.
 */
package com.welroria.coachmeplus

import java.util.logging.Logger

internal object LoginLogger : () -> Logger {
    override fun invoke(): Logger = Logger.getLogger(LoginActivity::class.java.name)
}
