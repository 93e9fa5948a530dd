// Stand-in for a Solana wallet app on the device (a host program, not rebuilt here). It holds one
// Ed25519 key pair and issues a fresh random auth token per authorization. Its user approves
// unless told otherwise, and it serves the three Solana chains unless told otherwise.
package wallet

import com.solana.mobilewalletadapter.clientlib.AdapterOperations
import com.solana.mobilewalletadapter.clientlib.protocol.JsonRpc20Client.JsonRpc20RemoteException
import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient.AuthorizationResult
import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient.GetCapabilitiesResult
import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient.SignMessagesResult
import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient.SignPayloadsResult
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Signature
import java.util.Base64

class StandInWallet : AdapterOperations {
    private val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    private val issued = mutableSetOf<String>()

    /** The account's raw 32-byte key: the end of its X.509 encoding. */
    val publicKey: ByteArray = keys.public.encoded.copyOfRange(12, 44)
    var approvesAuthorization = true
    var approvesSigning = true
    val chains = mutableSetOf("solana:mainnet", "solana:devnet", "solana:testnet")

    override suspend fun authorize(chain: String, authToken: String?): AuthorizationResult {
        if (chain !in chains) throw JsonRpc20RemoteException(-7, "$chain is not served")
        // A token it issued reauthorizes without asking its user.
        if (if (authToken == null) !approvesAuthorization else authToken !in issued) {
            throw JsonRpc20RemoteException(-1, "not authorized")
        }
        val token = Base64.getUrlEncoder().encodeToString(ByteArray(24).also(SecureRandom()::nextBytes))
        issued += token
        return AuthorizationResult(token, publicKey, arrayOf(AuthorizationResult.AuthorizedAccount(publicKey)))
    }

    override suspend fun getCapabilities() = GetCapabilitiesResult(arrayOf("legacy", 0))

    /** Solana's wire format: a compact-u16 count of 64-byte signature slots, the slots, then the
     *  message; the message's signature goes into the first slot. */
    override suspend fun signTransactions(transactions: Array<ByteArray>) =
        SignPayloadsResult(transactions.map { transaction ->
            var count = 0
            var at = 0
            do {
                val byte = transaction.getOrElse(at) { 0 }.toInt()
                count = count or ((byte and 0x7f) shl (7 * at++))
            } while (byte and 0x80 != 0 && at < 3)
            val message = at + 64 * count
            if (count == 0 || message >= transaction.size) throw JsonRpc20RemoteException(-2, "not a transaction")
            // The signature always goes into the first slot, whatever key the message names first.
            // A Solana wallet instead fills the slot that matches its own key's position among the
            // message's signers.
            sign(transaction.copyOfRange(message, transaction.size)).copyInto(transaction.copyOf(), at)
        }.toTypedArray())

    override suspend fun signMessagesDetached(messages: Array<ByteArray>, addresses: Array<ByteArray>) =
        SignMessagesResult(messages.mapIndexed { i, message ->
            if (!addresses[i].contentEquals(publicKey)) throw JsonRpc20RemoteException(-2, "not an account of this wallet")
            SignMessagesResult.SignedMessage(arrayOf(sign(message)))
        }.toTypedArray())

    private fun sign(message: ByteArray): ByteArray {
        if (!approvesSigning) throw JsonRpc20RemoteException(-3, "its user declined to sign")
        return Signature.getInstance("Ed25519").run {
            initSign(keys.private)
            update(message)
            sign()
        }
    }
}
