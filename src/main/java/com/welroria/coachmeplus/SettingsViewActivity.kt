/*
 * Fills the version and group code labels and signs out on the button. Signing out ends the
 * current session, replaces the stored AuthState with an empty one, and opens login as a new task
 * before this screen finishes.
 */
package com.welroria.coachmeplus

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import net.openid.appauth.AuthState

/**
 * Shows the app version and the group code of the current session, and signs out.
 */
class SettingsViewActivity : AppCompatActivity() {

    private val logger by lazy(SettingsViewActivityLoggerFactory)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        findViewById<TextView>(R.id.settings_version).text =
            getString(R.string.settings_version, ApplicationInfo.current.fullVersion)
        findViewById<TextView>(R.id.settings_group_code).text =
            getString(R.string.settings_group_code, CMPSession.current?.installation?.groupCode ?: "")
        findViewById<Button>(R.id.settings_sign_out_button).setOnClickListener { signOut() }
    }

    private fun signOut() {
        logger.info("Signing out.")
        CMPSession.endCurrentSession()
        AuthStateManager.getInstance(this).current = AuthState()
        // NEW_TASK with CLEAR_TASK removes the platform screen beneath, so Back cannot return to
        // the signed-out page.
        startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }
}
