/*
 * Application subclass that calls Stats.init when the process starts and lazily creates a single
 * SecureKeyStore and AccountStore on first access.
 */
package com.brarevex.app

import android.app.Application
import com.brarevex.app.data.AccountStore
import com.brarevex.app.data.SecureKeyStore
import com.brarevex.app.net.Stats

open class BrareVexApp : Application() {
    val keyStore: SecureKeyStore by lazy { SecureKeyStore(this) }
    val accountStore: AccountStore by lazy { AccountStore(this) }

    override fun onCreate() {
        super.onCreate()
        Stats.init(this)
    }
}
