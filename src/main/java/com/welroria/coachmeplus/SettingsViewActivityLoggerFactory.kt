/*
 * Creates the Logger named after SettingsViewActivity's class, as a zero-argument function object.
 */
package com.welroria.coachmeplus

import java.util.logging.Logger

object SettingsViewActivityLoggerFactory: () -> Logger {
    override fun invoke(): Logger = Logger.getLogger(SettingsViewActivity::class.java.name)
}
