/*
 * Hosts the app's single Compose activity and switches screens through a saveable enum route
 * instead of a navigation library. Two view models are built from the application's stores and
 * share its key store. Whenever keys change, chats are rebuilt: after a settings edit, an account
 * sync or a paste from the auth browser. Locale and theme are applied in attachBaseContext.
 * onCreate then starts the account sync and sets the content, which shows the splash first and
 * then the routed screen.
 */
package com.brarevex.app

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.brarevex.app.data.LocalePref
import com.brarevex.app.data.Provider
import com.brarevex.app.data.ThemePref
import com.brarevex.app.ui.AccountScreen
import com.brarevex.app.ui.AccountViewModel
import com.brarevex.app.ui.ArchivesScreen
import com.brarevex.app.ui.AttachmentResult
import com.brarevex.app.ui.AuthBrowserScreen
import com.brarevex.app.ui.ChatScreen
import com.brarevex.app.ui.ChatViewModel
import com.brarevex.app.ui.BrareVexTheme
import com.brarevex.app.ui.FeedbackScreen
import com.brarevex.app.ui.LicensesScreen
import com.brarevex.app.ui.MatrixPalette
import com.brarevex.app.ui.MatrixSplash
import com.brarevex.app.ui.SettingsScreen

class MainActivity : ComponentActivity() {

    /**
     * Created lazily through a factory so the view model gets the application and its key store;
     * the cast assumes the application class is BrareVexApp.
     */
    private val vm: ChatViewModel by viewModels {
        val app = application as BrareVexApp
        viewModelFactory { initializer { ChatViewModel(app, app.keyStore) } }
    }

    /**
     * Each screen's back callback returns to Chat or to Settings. Licenses, Account and
     * AuthBrowser go back to Settings; Archives and Feedback go back to Chat.
     */
    private enum class Route { Chat, Settings, Licenses, Archives, Feedback, AuthBrowser, Account }

    // Applies the saved locale and theme before the activity is created.
    override fun attachBaseContext(newBase: Context) {
        // The theme is read from the locale-wrapped context, and both run before super receives
        // that context.
        val ctx = LocalePref.applyTo(newBase)
        MatrixPalette.applyTheme(ThemePref.get(ctx))
        super.attachBaseContext(ctx)
    }

    private val accountVm: AccountViewModel by viewModels {
        val app = application as BrareVexApp
        viewModelFactory { initializer { AccountViewModel(app, app.accountStore, app.keyStore) } }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The same key store goes to SettingsScreen and to the auth browser paste callback below.
        val keyStore = (application as BrareVexApp).keyStore
        // Startup account sync; chats are rebuilt through the callback.
        accountVm.runStartupSync(vm::rebuildChats)

        setContent {
            BrareVexTheme {
                // Boot splash; hidden once it reports done.
                var splashDone by rememberSaveable { mutableStateOf(false) }
                // Returning from the theme lambda skips the routed UI while the splash shows.
                // Because splashDone is saveable, re-creating the activity does not replay the
                // splash.
                if (!splashDone) {
                    MatrixSplash(onDone = { splashDone = true })
                    return@BrareVexTheme
                }

                // Saved so the selected screen survives activity re-creation.
                var route by rememberSaveable { mutableStateOf(Route.Chat) }
                // Provider shown in AuthBrowserScreen; null when none is selected.
                var authBrowserProvider by rememberSaveable { mutableStateOf<Provider?>(null) }
                // Recomposes the chat and settings screens on each emission of the chat state
                // flow.
                val state by vm.state.collectAsState()
                when (route) {
                    // onClear sends the "/clear" command only when a current chat exists;
                    // otherwise it does nothing.
                    Route.Chat -> ChatScreen(
                        state = state,
                        onSubmit = { vm.submit(it) },
                        onSelectChat = { vm.selectChat(it) },
                        onOpenSettings = { route = Route.Settings },
                        onClear = { if (state.current != null) vm.submit("/clear") },
                        onOpenArchives = { route = Route.Archives },
                        onOpenFeedback = { route = Route.Feedback },
                        onAttachmentPicked = { result ->
                            when (result) {
                                is AttachmentResult.Ok -> {
                                    // The attachment is added first, then a system message reports
                                    // its name, MIME type and size label.
                                    vm.addAttachment(result.attachment)
                                    vm.postSystem(getString(R.string.file_attached, result.attachment.name, result.attachment.mime, result.attachment.sizeLabel))
                                }
                                // Too-large files are reported as an error instead of being dropped silently.
                                is AttachmentResult.TooLarge -> vm.postError(getString(R.string.file_too_large, result.sizeMb))
                                is AttachmentResult.Failed -> vm.postError(getString(R.string.file_load_failed, result.message))
                            }
                        },
                        onRemoveAttachment = { vm.removeAttachment(it) },
                    )
                    // The account state is collected inline, so Settings recomposes whenever the
                    // account view model changes.
                    Route.Settings -> SettingsScreen(
                        keyStore = keyStore,
                        onBack = { route = Route.Chat },
                        onKeyChanged = { vm.rebuildChats() },
                        onOpenLicenses = { route = Route.Licenses },
                        onOpenAuthBrowser = { p ->
                            authBrowserProvider = p
                            route = Route.AuthBrowser
                        },
                        onOpenAccount = { route = Route.Account },
                        accountState = accountVm.state.collectAsState().value,
                    )
                    // Account sync can change keys, so onKeysSynced rebuilds chats just as the
                    // startup sync does.
                    Route.Account -> AccountScreen(
                        vm = accountVm,
                        onBack = { route = Route.Settings },
                        onKeysSynced = { vm.rebuildChats() },
                    )
                    // These screens only need a back callback.
                    Route.Licenses -> LicensesScreen(onBack = { route = Route.Settings })
                    Route.Archives -> ArchivesScreen(onBack = { route = Route.Chat })
                    Route.Feedback -> FeedbackScreen(onBack = { route = Route.Chat })
                    Route.AuthBrowser -> {
                        // Falls back to Settings when no provider is selected.
                        val p = authBrowserProvider
                        if (p == null) {
                            // Changing the route during composition triggers a recomposition that
                            // shows Settings, for example after re-creation left no provider.
                            route = Route.Settings
                        } else {
                            // onBack clears the provider so a later visit starts without one. A
                            // paste stores the key under provider p, rebuilds chats, and stays on
                            // the browser screen.
                            AuthBrowserScreen(
                                provider = p,
                                onBack = {
                                    authBrowserProvider = null
                                    route = Route.Settings
                                },
                                onPasteToVault = { key ->
                                    keyStore.setKey(p, key)
                                    vm.rebuildChats()
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}
