// Stands in for the device around the app: the Application Robolectric starts (robolectric.properties)
// installs the keystore stand-in and starts the stand-in server, then runs BrareVexApp as usual.
package com.brarevex.app

import com.brarevex.stubs.FakeAndroidKeyStore
import com.brarevex.stubs.StandInServer

class TestBrareVexApp : BrareVexApp() {
    override fun onCreate() {
        FakeAndroidKeyStore.install()
        StandInServer.ensureStarted()
        super.onCreate()
    }
}
