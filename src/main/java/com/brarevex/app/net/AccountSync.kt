package com.brarevex.app.net

import com.brarevex.app.data.AccountStore
import com.brarevex.app.data.Provider
import com.brarevex.app.data.SecureKeyStore

/**
 * Account ↔ local key store ↔ console server.
 *
 *  - On login, until the store records that keys were migrated: PUT the keys
 *    currently on this device to the server, then mark the migration done.
 *  - Every login: pull the server's stored raw keys down and install them
 *    locally, REPLACING whatever differs. Sentinel values (`LOCAL`, `REMOTE`,
 *    `oauth`, `anonymous`) count as no key.
 *
 * Put / list / reveal are additive; nothing here ever clears server keys.
 */
class AccountSync(
    private val store: AccountStore,
    private val keyStore: SecureKeyStore,
) {

    data class Result(
        /** Local keys uploaded this login. */
        val pushed: Int,
        /** Keys newly added to the local store from the server. */
        val pulled: Int,
        /** Existing local keys replaced by the server's copy. */
        val replaced: Int,
        /** Providers whose value was pulled or replaced from the server. */
        val pulledProviders: List<Provider>,
    )

    /** Run after a successful `login`. */
    suspend fun runOnLogin(token: String): Result {
        var pushed = 0
        val saved = store.load()
        /**
         * No saved account counts as not migrated. The flag is set even when some uploads fail, so
         * failed keys are not retried on later logins.
         */
        if (saved == null || !saved.keysMigrated) {
            for (p in Provider.entries) {
                if (p.keyless) continue
                val key = keyStore.getKey(p)?.trim() ?: ""
                if (key.isEmpty() || key in IGNORED) continue
                val serverId = AccountApi.toServerId(p) ?: continue
                if (AccountApi.putKey(token, serverId, key)) pushed++
            }
            // Remember the upload so it only happens once.
            store.markKeysMigrated()
        }

        // The server is the source of truth: fetch its keys and install any
        // that differ from the local copy.
        var pulled = 0
        var replaced = 0
        val pulledProviders = mutableListOf<Provider>()
        /**
         * A failed list leaves pulled and replaced at zero and throws nothing, so the upload count
         * is still returned.
         */
        AccountApi.listKeys(token).onSuccess { entries ->
            for (entry in entries) {
                val provider = AccountApi.fromServerId(entry.provider) ?: continue
                val current = keyStore.getKey(provider)?.trim() ?: ""
                // A failed reveal gives null and skips only that provider; the rest of the list
                // still syncs.
                val server = AccountApi.revealKey(token, entry.provider)?.trim() ?: continue
                if (server.isBlank()) continue
                if (server == current) continue
                keyStore.setKey(provider, server)
                // A local value that was empty or a sentinel counts as pulled, not replaced.
                if (current.isEmpty() || current in IGNORED) pulled++ else replaced++
                pulledProviders.add(provider)
            }
        }

        return Result(pushed, pulled, replaced, pulledProviders)
    }

    companion object {
        /**
         * Exact, case-sensitive matches against the trimmed key.
         */
        private val IGNORED = setOf("LOCAL", "REMOTE", "oauth", "anonymous")
    }
}
