package com.welroria.coachmeplus

import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import java.util.logging.Logger

import net.openid.appauth.AuthorizationService

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Asks for the organisation's group code, looks its installation up on the control panel and
 * starts the sign-in; AppAuth brings the sign-in result back to this activity.
 */
class LoginActivity : AppCompatActivity() {

    companion object {
        val logger: Logger by lazy(LoginLogger)
    }

    lateinit var installationCodeInput: EditText

    private val controlPanelService by lazy(LoginControlPanelService)

    private val authTokenManager by lazy {
        AuthTokenManager(AuthStateManager.getInstance(this), AuthorizationService(this))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        installationCodeInput = findViewById(R.id.installation_code_input)
        installationCodeInput.setText(intent.getStringExtra("group_code") ?: OldGroupCodeStorage(this).groupCode)
        findViewById<Button>(R.id.login_button).setOnClickListener(LoginClickListener(this))

        // Does nothing unless this intent carries an authorization result.
        authTokenManager.updateAndExchangeForToken(intent, LoginAuthStateCallback(this))
    }

    override fun onDestroy() {
        authTokenManager.dispose()
        super.onDestroy()
    }

    fun connectToInstallation(groupCode: CharSequence) {
        val code = Installation.parseGroupCode(groupCode.toString()) ?: run {
            installationCodeInput.error = getString(R.string.group_code_too_short)
            return
        }

        controlPanelService.getAccessTokenWithClientCredentials(
            ControlPanelService.clientId,
            ControlPanelService.clientSecret
        ).enqueue(onBody { tokenResponse ->
            val accessToken = tokenResponse?.accessToken ?: return@onBody showSomethingWentWrong()

            controlPanelService.getInstallation("Bearer $accessToken", code).enqueue(onBody { container ->
                val installationCode = container?.entity?.code
                val url = container?.entity?.url
                if (installationCode == null || url == null) {
                    return@onBody showSomethingWentWrong()
                }
                authTokenManager.startLogin(this, Installation(installationCode, Uri.parse(url)))
            })
        })
    }

    fun showSomethingWentWrong() {
        Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_LONG).show()
    }

    /**
     * Hands the body of a successful response, or null for any other answer, to [body]; a failed
     * call shows that something went wrong. Both run on the UI thread, whichever thread Retrofit
     * answers on.
     */
    private fun <T> onBody(body: (T?) -> Unit) = object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            logger.info("${call.request().url()} answered ${response.code()}")
            runOnUiThread { body(response.body()) }
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            logger.warning("${call.request().url()} failed: $t")
            runOnUiThread { showSomethingWentWrong() }
        }
    }
}
