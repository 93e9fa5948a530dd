/*
 * Registers both plugins before super.onCreate, where the bridge loads them, and then creates the
 * wallet result sender.
 */
package com.brisario.loch

import android.os.Bundle
import com.getcapacitor.BridgeActivity
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender

class MainActivity : BridgeActivity() {
    lateinit var walletSender: ActivityResultSender

    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(LochHttpPlugin::class.java)
        registerPlugin(LochWalletPlugin::class.java)
        super.onCreate(savedInstanceState)
        walletSender = ActivityResultSender(this)
    }
}
