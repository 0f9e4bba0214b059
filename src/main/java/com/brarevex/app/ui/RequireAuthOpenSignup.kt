/*
 * On invoke, builds an OpenSignup for the provider and passes it to requireAuth, which decides
 * whether and when that action runs.
 */
package com.brarevex.app.ui

import android.content.Context
import com.brarevex.app.data.Provider

internal class RequireAuthOpenSignup(
    private val requireAuth: (() -> Unit) -> Unit,
    private val provider: Provider,
    private val onOpenAuthBrowser: (Provider) -> Unit,
    private val context: Context,
) : Function0<Unit> {
    override fun invoke() {
        requireAuth(OpenSignup(provider, onOpenAuthBrowser, context))
    }
}
