/*
 * Mirrors OpenSignup. When signupUrl is not blank, the provider goes to the auth-browser callback;
 * otherwise signupUrl is parsed into an ACTION_VIEW intent and started from context.
 */
package com.brarevex.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.brarevex.app.data.Provider

internal class OpenSignupAlt(
    private val provider: Provider,
    private val onOpenAuthBrowser: (Provider) -> Unit,
    private val context: Context,
) : Function0<Unit> {
    override fun invoke() {
        if (provider.signupUrl.isNotBlank()) {
            onOpenAuthBrowser(provider)
        } else {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(provider.signupUrl)))
        }
    }
}
