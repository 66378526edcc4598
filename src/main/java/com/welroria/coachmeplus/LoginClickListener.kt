/*
 * Click handler that passes the text typed in LoginActivity's code field to connectToInstallation.
 */
package com.welroria.coachmeplus

import android.view.View

internal class LoginClickListener(private val activity: LoginActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.apply {
            val groupCode = installationCodeInput.text
            connectToInstallation(groupCode)
        }
    }
}
