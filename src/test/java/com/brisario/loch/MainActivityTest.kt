/*
 * Checks, under Robolectric, that a started activity's bridge returns both the LochHttp and
 * LochWallet plugins by name, and that its walletSender is set.
 */
package com.brisario.loch

import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsTheBridgeWithBothPlugins() {
        val activity = start()
        assertNotNull(activity.bridge.getPlugin("LochHttp"))
        assertNotNull(activity.bridge.getPlugin("LochWallet"))
        assertNotNull(activity.walletSender)
    }
}
