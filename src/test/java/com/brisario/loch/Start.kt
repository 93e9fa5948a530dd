// The start. Robolectric stands in for the device and this class for the page: it covers two gaps
// of Robolectric's WebView, installs the stand-in wallet app, starts MainActivity, then posts each
// plugin call of the file named by -Dcalls (a JSON object a line) to the bridge as the page's
// JavaScript would, and prints each answer that the bridge sends back to the page. Like the page, it
// keeps the last authToken and first account answered, put in for "$authToken" and "$account".
package com.brisario.loch

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Looper
import com.getcapacitor.MessageHandler
import com.solana.mobilewalletadapter.clientlib.MobileWalletAdapter
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import wallet.StandInWallet

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val activity = start()
        val kept = mutableMapOf<String, String>()
        File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }.forEach { line ->
            val answer = post(activity, JSONObject(kept.entries.fold(line) { l, (name, value) -> l.replace("$$name", value) }))
            answer.optJSONObject("data")?.run {
                // Each later token overwrites the kept one; of the accounts, only the first is
                // kept.
                if (has("authToken")) kept["authToken"] = getString("authToken")
                optJSONArray("accounts")?.let { kept["account"] = it.getString(0) }
            }
            println(answer)
        }
    }
}

/** Starts MainActivity on the Robolectric device, with [wallet] installed as its wallet app. */
fun start(wallet: StandInWallet? = StandInWallet()): MainActivity {
    ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
        packageName = "com.google.android.webview"
        versionName = "130.0"
    })
    // wallets is a static map, so it is cleared first to stop a wallet from an earlier start
    // answering this one.
    MobileWalletAdapter.wallets.clear()
    if (wallet != null) {
        val app = ComponentName("wallet.standin", "wallet.standin.WalletActivity")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
            addActivityIfNotPresent(app)
            // The filter matches the intent that the MobileWalletAdapter stub resolves:
            // ACTION_VIEW on a solana-wallet: URI. DEFAULT is needed because resolveActivity only
            // matches activities in that category.
            addIntentFilterForActivity(app, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("solana-wallet")
            })
        }
        // The stub's transact looks the wallet up by the package of the activity that answers, so
        // the map key must be that component's package.
        MobileWalletAdapter.wallets[app.packageName] = wallet
    }
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/**
 * The counter is shared by every post call in the JVM, so each callbackId is new and an older
 * answer never matches a newer call.
 */
private var callbackId = 0

/** Posts [call] to the bridge as the page does and answers what the bridge sends back. */
fun post(activity: MainActivity, call: JSONObject): JSONObject {
    val webView = shadowOf(activity.bridge.webView)
    val id = (++callbackId).toString()
    (webView.getJavascriptInterface("androidBridge") as MessageHandler)
        .postMessage(call.put("type", "message").put("callbackId", id).toString())
    // Each pass idles the main looper so that posted bridge work and its evaluateJavascript run.
    // The sleep lets work on other threads post back.
    val deadline = System.currentTimeMillis() + 30000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        val script = webView.lastEvaluatedJavascript ?: ""
        if (script.contains("\"callbackId\":\"$id\"")) {
            // The bridge answers with window.Capacitor.fromNative(json), and stripping that call
            // leaves the answer object.
            return JSONObject(script.removePrefix("window.Capacitor.fromNative(").removeSuffix(")"))
        }
        Thread.sleep(5)
    }
    throw AssertionError("no answer to $call")
}
