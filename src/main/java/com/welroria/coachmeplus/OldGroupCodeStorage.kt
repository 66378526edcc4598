/*
 * Reads a group code from the private NativeStorage shared preferences. It prefers a plain stored
 * value and falls back to a code inside a JSON persistent session parsed with Moshi. Both reads
 * happen lazily, once per instance.
 */
package com.welroria.coachmeplus

import android.content.Context
import android.content.SharedPreferences
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

const val NATIVE_STORAGE_PREFS_NAME = "NativeStorage"
const val GROUP_CODE_PREFERENCE_KEY = "group_code_preference"
const val PERSISTENT_SESSION_KEY = "persistentSession"

/**
 * Class used to retrieve the groupCode stored by the old application, either directly
 * or from its stored persistent session.
 */
class OldGroupCodeStorage(val context: Context) {

    private val oldNativeStorage: SharedPreferences =
        context.getSharedPreferences(NATIVE_STORAGE_PREFS_NAME, Context.MODE_PRIVATE)

    private val jsonAdapter: JsonAdapter<PersistentSession> = Moshi.Builder().build().adapter(PersistentSession::class.java)

    /**
     * Null when the key is absent; malformed JSON makes fromJson throw on first access.
     */
    private val persistentSession: PersistentSession? by lazy {
        oldNativeStorage.getString(PERSISTENT_SESSION_KEY, null)?.let {
            jsonAdapter.fromJson(it)
        }
    }

    val groupCode: String? by lazy {
        // A directly stored value wins even when the session also holds a code.
        oldNativeStorage.getString(GROUP_CODE_PREFERENCE_KEY, null)
            ?: persistentSession?.groupCodeData?.code
    }

    data class GroupCodeData(
        val code: String?,
        val url: String?
    )

    data class PersistentSession(
        val groupCodeData: GroupCodeData?
    )
}
