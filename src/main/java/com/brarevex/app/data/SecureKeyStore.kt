package com.brarevex.app.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Per-provider API keys, kept in EncryptedSharedPreferences ("cm_keys") behind an AES-256-GCM
 * master key, built by the same [encryptedPrefs] as [AccountStore].
 */
class SecureKeyStore(context: Context) {
    private val prefs: SharedPreferences = encryptedPrefs(context, "cm_keys")

    /** The saved key, or null when none (or blank) is saved. */
    fun getKey(p: Provider): String? =
        prefs.getString(p.name, null)?.takeIf { it.isNotBlank() }

    /** Saves [value]; null or blank removes the key. apply() is seen by reads at once. */
    fun setKey(p: Provider, value: String?) {
        if (value.isNullOrBlank()) clearKey(p)
        else prefs.edit().putString(p.name, value).apply()
    }

    fun clearKey(p: Provider) {
        prefs.edit().remove(p.name).apply()
    }
}
