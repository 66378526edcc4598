/*
 * Supplier that returns the shared ControlPanelService client for the login screen.
 */
package com.welroria.coachmeplus

internal object LoginControlPanelService : () -> ControlPanelService {
    override fun invoke(): ControlPanelService = ControlPanelService.client
}
