package com.brarevex.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brarevex.app.data.AccountStore
import com.brarevex.app.data.Provider
import com.brarevex.app.data.SecureKeyStore
import com.brarevex.app.net.AccountApi
import com.brarevex.app.net.AccountSync
import com.brarevex.app.net.ChatSync
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Account view-model. Owns auth state + the [AccountSync] / [ChatSync] bridges.
 *
 * After successful login/register:
 *   1. Persist the session to [AccountStore].
 *   2. Call [AccountSync.runOnLogin] and [ChatSync.runOnLogin] so local data
 *      and the server end up coherent.
 *   3. If any keys or chats were pulled (or keys replaced), fire [onKeysSynced]
 *      so the caller can refresh its in-memory provider list.
 */
class AccountViewModel(
    app: Application,
    private val store: AccountStore,
    private val keyStore: SecureKeyStore,
) : AndroidViewModel(app) {

    private val sync = AccountSync(store, keyStore)
    private val chatSync = ChatSync(app, store)

    enum class Mode { SignedOut, Register, Login, Submitting, SignedIn,
                      Forgot, ForgotSubmitting, ForgotSent }

    data class State(
        val mode: Mode = Mode.SignedOut,
        val user: String = "",
        val email: String = "",
        val error: String = "",
        val info: String = "",
        val pulledProviders: List<Provider> = emptyList(),
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    init {
        // Restore persisted session immediately, without waiting for the server.
        val saved = store.load()
        if (saved != null) {
            _state.value = State(
                mode = Mode.SignedIn,
                user = saved.user,
                email = saved.email,
            )
            // Background session check: only the hub's rejection of the token (an
            // IllegalStateException) signs the user out locally; network and server errors keep it.
            viewModelScope.launch {
                AccountApi.me(saved.token).onFailure {
                    if (it !is IllegalStateException) return@onFailure
                    store.clear()
                    _state.value = State(mode = Mode.SignedOut)
                }
            }
        }
    }

    /**
     * Kick off a silent key and chat reconcile right after the app UI is ready.
     * Runs in the background; [onKeysSynced] is invoked only if real changes
     * were pulled (so the caller can refresh hint pills / state).
     * No-op when signed out.
     */
    fun runStartupSync(onKeysSynced: () -> Unit) {
        val saved = store.load() ?: return
        // A stored session with an empty token is treated as signed out here, and no sync is
        // started.
        if (saved.token.isEmpty()) return
        viewModelScope.launch {
            // Each sync failure becomes null, which counts as zero changes. A failed key sync does
            // not stop the chat sync, which runs after it.
            val keyRes = runCatching { sync.runOnLogin(saved.token) }.getOrNull()
            val chatRes = runCatching { chatSync.runOnLogin(saved.token) }.getOrNull()
            // Pushed counts are left out, so a push-only sync never fires the callback. For
            // example, pulled 0 and replaced 2 gives 2, which refreshes.
            val changedKeys = (keyRes?.pulled ?: 0) + (keyRes?.replaced ?: 0)
            if (changedKeys > 0 || (chatRes?.pulled ?: 0) > 0) {
                _state.value = _state.value.copy(
                    pulledProviders = keyRes?.pulledProviders ?: emptyList(),
                )
                onKeysSynced()
            }
        }
    }

    /**
     * Each screen switch replaces the whole State, which clears user, email, error and info.
     */
    fun showRegister()      { _state.value = State(mode = Mode.Register) }
    fun showLogin()         { _state.value = State(mode = Mode.Login) }
    fun showForgot()        { _state.value = State(mode = Mode.Forgot) }
    fun cancel()            {
        val s = store.load()
        // The state comes back from the persisted session, not the current state, so user and
        // email always match the store.
        _state.value = if (s != null) State(mode = Mode.SignedIn, user = s.user, email = s.email)
                       else State(mode = Mode.SignedOut)
    }

    /** Request a password reset email; [lang] is passed along to the server. */
    fun forgotPassword(identifier: String, lang: String) {
        val ident = identifier.trim()
        if (ident.isEmpty()) {
            _state.value = _state.value.copy(error = "Enter your email or login")
            return
        }
        _state.value = _state.value.copy(mode = Mode.ForgotSubmitting, error = "")
        viewModelScope.launch {
            AccountApi.forgotPassword(ident, lang)
                .onSuccess {
                    _state.value = _state.value.copy(mode = Mode.ForgotSent, error = "")
                }
                .onFailure {
                    // Going back to Forgot lets the user edit the identifier and retry.
                    _state.value = _state.value.copy(
                        mode = Mode.Forgot,
                        error = it.message ?: "Could not send reset email",
                    )
                }
        }
    }

    fun register(login: String, email: String, password: String, onKeysSynced: () -> Unit) {
        if (!validate(login, email, password, requireEmail = true)) return
        _state.value = _state.value.copy(mode = Mode.Submitting, error = "")
        viewModelScope.launch {
            AccountApi.register(login, email, password)
                .onSuccess { s -> afterAuthSuccess(s, onKeysSynced) }
                .onFailure { e -> onAuthFailure(e.message ?: "register failed") }
        }
    }

    fun login(loginOrEmail: String, password: String, onKeysSynced: () -> Unit) {
        // These are length checks only, with no charset rule, so an email address is accepted as
        // the login.
        if (loginOrEmail.length < 3 || password.length < 8) {
            _state.value = _state.value.copy(error = "login ≥ 3 chars, password ≥ 8")
            return
        }
        _state.value = _state.value.copy(mode = Mode.Submitting, error = "")
        viewModelScope.launch {
            AccountApi.login(loginOrEmail, password)
                .onSuccess { s -> afterAuthSuccess(s, onKeysSynced) }
                .onFailure { e -> onAuthFailure(e.message ?: "login failed") }
        }
    }

    fun logout() {
        val saved = store.load()
        if (saved == null) {
            _state.value = State(mode = Mode.SignedOut)
            return
        }
        viewModelScope.launch {
            // Best-effort server-side invalidation — failing to reach the server
            // still clears the local token so the user is actually signed out.
            runCatching { AccountApi.logout(saved.token) }
            store.clear()
            _state.value = State(mode = Mode.SignedOut, info = "Signed out.")
        }
    }

    private fun afterAuthSuccess(s: AccountApi.Session, onKeysSynced: () -> Unit) {
        // The session is saved before the background sync starts, so it survives a failed sync and
        // later calls to store.load() see the user as signed in.
        store.save(token = s.token, user = s.user, email = s.email, ts = s.ts)
        viewModelScope.launch {
            // Reconcile local ↔ server in the background. Even if this fails
            // we still consider the user signed in.
            val keyRes = runCatching { sync.runOnLogin(s.token) }.getOrNull()
            val chatRes = runCatching { chatSync.runOnLogin(s.token) }.getOrNull()
            val keysPushed = keyRes?.pushed ?: 0
            val keysPulled = (keyRes?.pulled ?: 0) + (keyRes?.replaced ?: 0)
            val chatsPushed = chatRes?.pushed ?: 0
            val chatsPulled = chatRes?.pulled ?: 0
            val parts = buildString {
                append("Signed in as ${s.user}.")
                if (keysPushed + keysPulled > 0)
                    // For example, 1 key pushed and 2 pulled appends " Keys: ↑1 ↓2.". The section
                    // is omitted when both counts are zero.
                    append(" Keys: ↑$keysPushed ↓$keysPulled.")
                if (chatsPushed + chatsPulled > 0)
                    append(" Chats: ↑$chatsPushed ↓$chatsPulled.")
            }
            // This builds a fresh State, so any earlier error is dropped once sign-in completes.
            _state.value = State(
                mode = Mode.SignedIn,
                user = s.user,
                email = s.email,
                info = parts,
                pulledProviders = keyRes?.pulledProviders ?: emptyList(),
            )
            // As at startup, pushes alone do not trigger a refresh; only pulled or replaced keys
            // and pulled chats do.
            if (keysPulled > 0 || chatsPulled > 0) onKeysSynced()
        }
    }

    /**
     * Only Submitting is mapped back, and it maps to Login whether register or login started the
     * request. Any other mode is kept, and the message always goes to error.
     */
    private fun onAuthFailure(msg: String) {
        _state.value = _state.value.copy(
            mode = if (_state.value.mode == Mode.Submitting) Mode.Login else _state.value.mode,
            error = msg,
        )
    }

    private fun validate(login: String, email: String, password: String,
                         requireEmail: Boolean): Boolean {
        fun fail(m: String): Boolean { _state.value = _state.value.copy(error = m); return false }
        // Checks run in order and stop at the first failure, so only one error shows. A login is 3
        // to 32 letters, digits, underscores or hyphens.
        if (!login.matches(Regex("^[A-Za-z0-9_\\-]{3,32}$")))
            return fail("login: 3-32 chars, A-Z 0-9 _ -")
        // Needs exactly one @, a dot somewhere after it, and no whitespace.
        if (requireEmail && !email.matches(Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")))
            return fail("email looks invalid")
        if (password.length < 8) return fail("password: at least 8 chars")
        return true
    }
}
