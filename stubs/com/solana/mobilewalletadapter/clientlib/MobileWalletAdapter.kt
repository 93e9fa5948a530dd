// Stand-in for the Mobile Wallet Adapter client library, which no registry here serves: only the
// members that the app calls. The wallet app that answers the association intent is reached
// in-process through MobileWalletAdapter.wallets, in place of the real protocol's local socket.
package com.solana.mobilewalletadapter.clientlib

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeoutException

/** Starts wallet activities from the activity that made it. */
class ActivityResultSender(val activity: ComponentActivity) {
    /**
     * launch starts the activity directly and takes no result. In the library, by contrast, the
     * sender registers an activity result launcher.
     */
    fun launch(intent: Intent) = activity.startActivity(intent)
}

class ConnectionIdentity(val identityUri: Uri, val iconUri: Uri, val identityName: String)

open class Blockchain(val fullName: String)

sealed class Solana(cluster: String) : Blockchain("solana:$cluster") {
    object Mainnet : Solana("mainnet")
    object Devnet : Solana("devnet")
    object Testnet : Solana("testnet")
}

/** The requests of one session, answered by the wallet app. */
interface AdapterOperations {
    suspend fun authorize(chain: String, authToken: String?): MobileWalletAdapterClient.AuthorizationResult
    suspend fun getCapabilities(): MobileWalletAdapterClient.GetCapabilitiesResult
    suspend fun signTransactions(transactions: Array<ByteArray>): MobileWalletAdapterClient.SignPayloadsResult
    suspend fun signMessagesDetached(
        messages: Array<ByteArray>,
        addresses: Array<ByteArray>
    ): MobileWalletAdapterClient.SignMessagesResult
}

sealed class TransactionResult<T> {
    class Success<T>(val payload: T, val authResult: MobileWalletAdapterClient.AuthorizationResult) : TransactionResult<T>()
    class Failure<T>(val message: String, val e: Exception) : TransactionResult<T>()
    class NoWalletFound<T>(val message: String) : TransactionResult<T>()
}

class MobileWalletAdapter(val connectionIdentity: ConnectionIdentity) {
    var blockchain: Blockchain = Solana.Mainnet
    var authToken: String? = null

    /**
     * One session: launches the wallet app that answers the association intent, authorizes on
     * [blockchain] (reauthorizes with [authToken] when one is set) and runs [block] with it.
     */
    suspend fun <T> transact(
        sender: ActivityResultSender,
        block: suspend AdapterOperations.(MobileWalletAdapterClient.AuthorizationResult) -> T
    ): TransactionResult<T> {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("solana-wallet:/v1/associate/local?association=${UUID.randomUUID()}"))
        val app = intent.resolveActivity(sender.activity.packageManager)
            ?: return TransactionResult.NoWalletFound("no wallet app answers the association intent")
        return try {
            sender.launch(intent)
            val wallet = wallets[app.packageName] ?: throw TimeoutException("${app.packageName} did not connect")
            // The wallet never receives connectionIdentity here. In the library, by contrast, the
            // authorization request carries the identity URI, icon and name.
            val auth = wallet.authorize(blockchain.fullName, authToken)
            TransactionResult.Success(wallet.block(auth), auth)
        } catch (e: Exception) {
            TransactionResult.Failure(e.message ?: e.javaClass.simpleName, e)
        }
    }

    companion object {
        /** The wallet apps on this device that a session reaches, by package name. */
        val wallets = ConcurrentHashMap<String, AdapterOperations>()
    }
}
