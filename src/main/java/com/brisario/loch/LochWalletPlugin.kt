package com.brisario.loch

import android.net.Uri
import android.util.Base64
import android.util.Log

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import com.solana.mobilewalletadapter.clientlib.AdapterOperations
import com.solana.mobilewalletadapter.clientlib.Blockchain
import com.solana.mobilewalletadapter.clientlib.ConnectionIdentity
import com.solana.mobilewalletadapter.clientlib.MobileWalletAdapter
import com.solana.mobilewalletadapter.clientlib.Solana
import com.solana.mobilewalletadapter.clientlib.TransactionResult
import com.solana.mobilewalletadapter.clientlib.protocol.JsonRpc20Client
import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Capacitor bridge to a Solana wallet app through Mobile Wallet Adapter.
 *
 * A request is made with the auth token the caller holds. If the wallet
 * refuses that token (remote code -1), the session is authorized once more
 * without a token; no other failure is retried.
 *
 * A chain other than mainnet, devnet or testnet is declined before any
 * wallet is asked.
 */
@CapacitorPlugin(name = "LochWallet")
class LochWalletPlugin : Plugin() {

    /**
     * The supervisor keeps one failed session from cancelling the others, and every session block
     * starts on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** An adapter configured to speak to one chain. Null means the chain is
     *  not ours, and the call has already been rejected. */
    private fun adapter(call: PluginCall, authToken: String?): MobileWalletAdapter? {
        val blockchain: Blockchain = when (call.getString("chain")) {
            "solana:mainnet" -> Solana.Mainnet
            "solana:devnet" -> Solana.Devnet
            "solana:testnet" -> Solana.Testnet
            else -> {
                call.reject("this chain is not one the wallet knows", "unsupported")
                return null
            }
        }
        // A new adapter is made for each session, carrying only the token passed in.
        return MobileWalletAdapter(
            connectionIdentity = ConnectionIdentity(
                identityUri = Uri.parse("https://app.example"),
                iconUri = Uri.parse("icons/icon-128.png"),
                identityName = "Loch"
            )
        ).apply {
            this.blockchain = blockchain
            this.authToken = authToken
        }
    }

    /** The launcher wallet activities are started through, owned by
     *  MainActivity. */
    private val sender: ActivityResultSender
        get() = (activity as MainActivity).walletSender

    /**
     * Run one wallet session. When a request made with an auth token fails
     * with the remote code -1, it is run once more without the token.
     */
    private fun <T> session(
        call: PluginCall,
        authToken: String?,
        block: suspend AdapterOperations.(MobileWalletAdapterClient.AuthorizationResult) -> T,
        answer: (T, MobileWalletAdapterClient.AuthorizationResult) -> JSObject
    ) {
        // A null adapter means the call was already rejected for its chain, so nothing more may be
        // sent back.
        val adapter = adapter(call, authToken) ?: return
        scope.launch {
            var result = adapter.transact(sender) { block(it) }
            // Only a request sent with a token is retried, so a tokenless session refused with -1
            // ends in a rejection.
            if (authToken != null && result is TransactionResult.Failure) {
                val code = remoteCode(result.e)
                if (code == -1) {
                    Log.w(TAG, "the wallet refused the earlier authorization; authorizing again")
                    // The chain already passed once, so this adapter is built; a failure of this
                    // second session falls through to the rejection below, and since it carries no
                    // token it is never retried again.
                    result = adapter(call, null)?.transact(sender) { block(it) } ?: return@launch
                }
            }
            when (result) {
                is TransactionResult.Success -> {
                    val auth = result.authResult
                    // A success without an authorization result is still answered as a failure.
                    if (auth == null) {
                        call.reject("the wallet did not authorize", "failed")
                    } else {
                        call.resolve(answer(result.payload, auth))
                    }
                }
                is TransactionResult.NoWalletFound ->
                    call.reject("no wallet app on this device answers Mobile Wallet Adapter", "no-wallet")
                is TransactionResult.Failure -> reject(call, result.message, result.e)
            }
        }
    }

    /** The code a wallet sent, taken from the first remote exception found
     *  anywhere in the cause chain. */
    private fun remoteCode(error: Throwable?): Int? {
        var current = error
        while (current != null) {
            // An outer exception that is not remote is skipped over until a remote one is found.
            if (current is JsonRpc20Client.JsonRpc20RemoteException) return current.code
            current = current.cause
        }
        return null
    }

    /** The key the session signs with: the first account's key, else the
     *  key of the authorization itself. */
    private fun firstKey(auth: MobileWalletAdapterClient.AuthorizationResult): ByteArray =
        auth.accounts.firstOrNull()?.publicKey ?: auth.publicKey

    @PluginMethod
    fun authorize(call: PluginCall) {
        // A message that is present but not valid Base64 has already rejected the call inside
        // bytes, so nothing more is done.
        val message = if (call.getString("message") != null) {
            bytes(call, "message") ?: return
        } else {
            null
        }
        // A missing count means no signing rounds even when a message is given; 5 becomes 2 and -1
        // becomes 0.
        val rounds = (call.getInt("count") ?: 0).coerceIn(0, 2)
        session(
            call, call.getString("authToken"),
            {
                // The versions come from the capabilities the wallet reports;
                // if asking for them fails, the list is empty.
                val versions = runCatching { getCapabilities().supportedTransactionVersions }
                    .getOrNull() ?: emptyArray()

                val signatures = mutableListOf<ByteArray>()
                if (message != null) {
                    val key = firstKey(it)
                    // Each round signs the same message with the same key; a round that yields no
                    // signature adds nothing, so the list can hold fewer entries than rounds.
                    repeat(rounds) {
                        signMessagesDetached(arrayOf(message), arrayOf(key))
                            .messages.firstOrNull()?.signatures?.firstOrNull()?.let { s -> signatures.add(s) }
                    }
                }
                versions to signatures
            },
            { (versions, signatures), auth ->
                val accounts = JSArray().apply {
                    // When the wallet lists no accounts, the authorization's own key stands in as
                    // the single account.
                    for (key in (auth.accounts.map { a -> a.publicKey }.ifEmpty { listOf(auth.publicKey) })) {
                        put(toBase64(key))
                    }
                }
                Log.i(TAG, "the wallet lists transaction versions [${versions.joinToString()}]")
                JSObject()
                    .put("authToken", auth.authToken)
                    .put("accounts", accounts)
                    .put("versions", JSArray().apply {
                        // integers for the versioned entries and the string
                        // "legacy"; any other entry is dropped
                        for (version in versions) {
                            when (version) {
                                is Number -> put(version.toInt())
                                "legacy" -> put("legacy")
                            }
                        }
                    })
                    .put("signatures", JSArray().apply {
                        signatures.forEach { s -> put(toBase64(s)) }
                    })
            }
        )
    }

    // MARK: - signing

    @PluginMethod
    fun signTransaction(call: PluginCall) {
        val transaction = bytes(call, "transaction") ?: return
        session(
            call, call.getString("authToken"),
            {
                // No returned payload resolves with an empty signedTransaction rather than
                // rejecting.
                signTransactions(arrayOf(transaction)).signedPayloads.firstOrNull()
            },
            { signed, auth ->
                JSObject().put("signedTransaction", signed?.let { s -> toBase64(s) } ?: "").put("authToken", auth.authToken)
            }
        )
    }

    @PluginMethod
    fun signMessage(call: PluginCall) {
        val message = bytes(call, "message") ?: return
        val publicKey = bytes(call, "publicKey") ?: return
        session(
            call, call.getString("authToken"),
            {
                // As with transactions, no signature back gives an empty string, not a rejection.
                signMessagesDetached(arrayOf(message), arrayOf(publicKey))
                    .messages.firstOrNull()?.signatures?.firstOrNull()
            },
            { signature, auth ->
                JSObject().put("signature", signature?.let { s -> toBase64(s) } ?: "").put("authToken", auth.authToken)
            }
        )
    }

    // MARK: - errors

    /**
     * Reject the call with a readable reason, chosen from the first remote
     * code in the error's cause chain, or from whether the chain holds a
     * cancellation, interruption or timeout.
     */
    private fun reject(call: PluginCall, reason: String, error: Throwable?) {
        // Walk the chain once, taking the first remote code anywhere in it
        // and noting whether any link is a cancellation, interruption or
        // timeout.
        var code: Int? = null
        var endedEarly = false
        var thrown = error
        while (thrown != null) {
            // The code == null test keeps the outermost remote code when several are nested.
            if (thrown is JsonRpc20Client.JsonRpc20RemoteException && code == null) {
                code = thrown.code
            }
            if (thrown is CancellationException ||
                thrown is InterruptedException ||
                thrown is TimeoutException
            ) {
                endedEarly = true
            }
            thrown = thrown.cause
        }
        Log.w(TAG, "wallet request failed: $reason (${error?.javaClass?.simpleName ?: "no exception"}, code ${code ?: "none"})")

        // Remote codes are checked before the cancellation flag, so a chain holding both -3 and a
        // timeout reads as a decline; an unlisted code lands in the last branch with the code
        // appended.
        when {
            code == -3 -> call.reject("the wallet declined: $reason", "rejected")
            code == -1 -> call.reject("the wallet did not authorize Loch: $reason", "rejected")
            code == -7 -> call.reject("the wallet does not work on this chain: $reason", "unsupported")
            // the wallet app went away before it sent its answer
            endedEarly -> call.reject("the wallet app returned before it answered: $reason", "failed")
            else -> call.reject(
                "the wallet did not complete the request: $reason" +
                    (code?.let { " (code $it)" } ?: ""),
                "failed"
            )
        }
    }

    // MARK: - bytes

    private fun bytes(call: PluginCall, name: String): ByteArray? {
        // Input that is not valid Base64 makes decode throw IllegalArgumentException; it is caught
        // and reported with the same "missing" reason as an absent field.
        val decoded = try {
            call.getString(name)?.let { Base64.decode(it, Base64.NO_WRAP) }
        } catch (e: IllegalArgumentException) {
            null
        }
        if (decoded == null) {
            call.reject("$name is missing", "failed")
        }
        return decoded
    }

    private fun toBase64(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.NO_WRAP)

    private companion object {
        const val TAG = "LochWallet"
    }
}
