package com.brarevex.app.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Encrypted session store for the BrareVex account.
 * Values live in EncryptedSharedPreferences behind an AES-256-GCM master key.
 */
class AccountStore(context: Context) {
    private val prefs: SharedPreferences = encryptedPrefs(context, "cm_account")

    data class Saved(
        val token: String,
        val user: String,
        val email: String,
        val ts: Long,
        val keysMigrated: Boolean
    )

    fun load(): Saved? {
        /**
         * A missing or blank token means no session. The other fields fall back to "", 0 and
         * false.
         */
        val token = prefs.getString("token", null)?.takeIf { it.isNotBlank() } ?: return null
        return Saved(
            token = token,
            user = prefs.getString("user", "") ?: "",
            email = prefs.getString("email", "") ?: "",
            ts = prefs.getLong("ts", 0L),
            keysMigrated = prefs.getBoolean("keys_migrated", false)
        )
    }

    /**
     * keys_migrated is left untouched here. apply() writes to disk asynchronously.
     */
    fun save(token: String, user: String, email: String, ts: Long) {
        prefs.edit()
            .putString("token", token)
            .putString("user", user)
            .putString("email", email)
            .putLong("ts", ts)
            .apply()
    }

    fun markKeysMigrated() {
        prefs.edit().putBoolean("keys_migrated", true).apply()
    }

    /**
     * This also wipes keys_migrated, so a later load reports it as false.
     */
    fun clear() {
        prefs.edit().clear().apply()
    }
}

/** EncryptedSharedPreferences file [name] behind an AES-256-GCM master key. */
internal fun encryptedPrefs(context: Context, name: String): SharedPreferences {
    // The master key lives in the Android Keystore and is reused across launches, so the file
    // stays readable.
    val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()
    return EncryptedSharedPreferences.create(
        context,
        name,
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )
}
