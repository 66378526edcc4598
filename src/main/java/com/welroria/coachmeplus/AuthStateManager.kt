/*
 * Keeps one process-wide instance, from getInstance, that caches the AuthState in memory and
 * persists it as JSON under a single SharedPreferences key. Reads come from the cache, and only
 * the first access loads from storage. Every assignment to current writes to storage synchronously
 * before it updates the cache. The update methods mutate the cached state in place and then
 * reassign it, and that reassignment is what persists the change.
 */
package com.welroria.coachmeplus

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import java.util.concurrent.atomic.AtomicReference

import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.TokenResponse

import org.json.JSONException

/**
 * Manages the [AuthState] via an instance of [SharedPreferences].
 * This is the single source of truth for the current state of
 * authorization to the service represented by this app. It holds an instance of
 * [AuthState], which is updated by [updateAfterAuthorization] and
 * [updateAfterTokenResponse].
 */
class AuthStateManager private constructor(context: Context) {
    private val mPrefs: SharedPreferences =
        context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE)
    private val mCurrentAuthState: AtomicReference<AuthState> = AtomicReference()

    var current: AuthState
        get() {
            // Fast path: once a state is cached, storage is never read again.
            mCurrentAuthState.get()?.let { return it }

            val state = readState()
            // If two threads load at once, only one compareAndSet succeeds. The other thread
            // returns the winner's instance, so every caller shares one AuthState.
            return if (mCurrentAuthState.compareAndSet(null, state)) {
                state
            } else {
                mCurrentAuthState.get()
            }
        }
        set(state) {
            // Writing before caching means a failed commit throws from check and leaves the cached
            // state unchanged.
            writeState(state)
            mCurrentAuthState.set(state)
        }

    fun updateAfterAuthorization(
        response: AuthorizationResponse?,
        ex: AuthorizationException?
    ) {
        current.update(response, ex)
        // Self-assignment runs the setter, which writes the state that was just mutated in place.
        current = current
    }

    fun updateAfterTokenResponse(
        response: TokenResponse?,
        ex: AuthorizationException?
    ) {
        current.update(response, ex)
        current = current
    }

    private fun readState(): AuthState {
        synchronized(this) {
            val currentState = mPrefs.getString(KEY_STATE, null)
                ?: return AuthState()

            try {
                return AuthState.jsonDeserialize(currentState)
            } catch (ex: JSONException) {
                Log.w(TAG, "Failed to deserialize stored auth state - discarding")
                return AuthState()
            }
        }
    }

    private fun writeState(state: AuthState?): SharedPreferences.Editor {
        synchronized(this) {
            val editor = mPrefs
                .edit()

            if (state == null) {
                editor.remove(KEY_STATE)
            } else {
                editor.putString(KEY_STATE, state.jsonSerializeString())
            }

            // commit is synchronous and returns false on failure; check turns that into an
            // IllegalStateException.
            check(editor.commit()) { "Failed to write state to shared prefs" }
            return editor
        }
    }

    companion object {

        @Volatile
        private var INSTANCE: AuthStateManager? = null
        const val STORE_NAME = "AuthState"
        const val KEY_STATE = "state"
        const val TAG = "AuthStateManager"

        fun getInstance(context: Context): AuthStateManager {
            // Double-checked locking: only the first caller's context opens the preferences, and
            // contexts passed later are ignored.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: AuthStateManager(context).also { INSTANCE = it }
            }
        }
    }
}
