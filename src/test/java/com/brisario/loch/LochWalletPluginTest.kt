/*
 * Tests the LochWallet plugin's authorize, signTransaction and signMessage calls against a
 * StandInWallet that start installs, or against no wallet when start is given null. Each test
 * posts calls with post and then checks one of two things: the data answer, verifying signatures
 * with the JDK's Ed25519 against the wallet's raw key, or the error object's code and message.
 * Changing the wallet's approval flags and chain set between calls drives its rejections.
 */
package com.brisario.loch

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import wallet.StandInWallet

@RunWith(RobolectricTestRunner::class)
class LochWalletPluginTest {
    /**
     * JUnit creates a new test instance for each test, so every test has its own key pair and its
     * own set of issued tokens.
     */
    private val wallet = StandInWallet()
    private val account = encode(wallet.publicKey)
    private val hi = encode("hi".toByteArray())
    private lateinit var activity: MainActivity

    private fun call(method: String, options: String) =
        post(activity, JSONObject("""{"pluginId":"LochWallet","methodName":"$method","options":$options}"""))

    /**
     * getJSONObject throws when the key is absent. As a result, data fails a test that received an
     * error, and error fails one that received data.
     */
    private fun data(method: String, options: String) = call(method, options).getJSONObject("data")

    private fun error(method: String, options: String) = call(method, options).getJSONObject("error")

    private fun encode(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    /** Whether [signature] (Base64) is the account's Ed25519 signature of [message]. */
    private fun verifies(signature: String, message: ByteArray) = Signature.getInstance("Ed25519").run {
        // These 12 bytes, placed before the raw 32-byte key, rebuild the X.509 form that
        // X509EncodedKeySpec expects. StandInWallet cut its raw key from bytes 12 to 44 of that
        // same form.
        val x509 = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00)
        initVerify(KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(x509 + wallet.publicKey)))
        update(message)
        verify(Base64.getDecoder().decode(signature))
    }

    @Test
    fun authorize() {
        activity = start(wallet)
        // With count 2, two signatures of "hi" come back, both made by the one account.
        val answer = data("authorize", """{"chain":"solana:devnet","message":"$hi","count":2}""")
        assertTrue(answer.getString("authToken").isNotEmpty())
        val accounts = answer.getJSONArray("accounts")
        assertEquals(1, accounts.length())
        assertEquals(account, accounts.getString(0))
        assertEquals("[\"legacy\",0]", answer.getJSONArray("versions").toString())
        val signatures = answer.getJSONArray("signatures")
        assertEquals(2, signatures.length())
        for (i in 0..1) assertTrue(verifies(signatures.getString(i), "hi".toByteArray()))
    }

    @Test
    fun signTransaction() {
        activity = start(wallet)
        val message = "a transfer".toByteArray()
        // The layout is a count byte of 1, one empty 64-byte slot, then the message. The message
        // therefore starts at 1 + 64 = 65, and the signature goes in bytes 1 to 64.
        val transaction = encode(byteArrayOf(1) + ByteArray(64) + message)
        val answer = data("signTransaction", """{"chain":"solana:mainnet","transaction":"$transaction"}""")
        val signed = Base64.getDecoder().decode(answer.getString("signedTransaction"))
        assertEquals(encode(message), encode(signed.copyOfRange(65, signed.size)))
        assertTrue(verifies(encode(signed.copyOfRange(1, 65)), message))
    }

    @Test
    fun signMessage() {
        activity = start(wallet)
        val answer = data("signMessage", """{"chain":"solana:testnet","message":"$hi","publicKey":"$account"}""")
        assertTrue(verifies(answer.getString("signature"), "hi".toByteArray()))
    }

    @Test
    fun rejectsAChainBeforeAskingAndAnswersNoWallet() {
        activity = start(null)
        // localnet is refused as unsupported even with no wallet installed, so the chain is
        // checked before any wallet is looked for.
        assertEquals("unsupported", error("authorize", """{"chain":"solana:localnet"}""").getString("code"))
        assertEquals("no-wallet", error("authorize", """{"chain":"solana:devnet"}""").getString("code"))
    }

    @Test
    fun authTokens() {
        activity = start(wallet)
        val token = data("authorize", """{"chain":"solana:devnet"}""").getString("authToken")
        // From this point the wallet's user declines, but a token in the wallet's issued set still
        // passes.
        wallet.approvesAuthorization = false
        // an issued token reauthorizes without asking the user; a tokenless request is asked and declined
        assertNotEquals(token, data("authorize", """{"chain":"solana:devnet","authToken":"$token"}""").getString("authToken"))
        assertEquals("rejected", error("authorize", """{"chain":"solana:devnet"}""").getString("code"))
        wallet.approvesAuthorization = true
        // a token the wallet did not issue (-1) is dropped and the session authorized again
        assertTrue(data("authorize", """{"chain":"solana:devnet","authToken":"stale"}""").getString("authToken").isNotEmpty())
    }

    @Test
    fun remoteCodes() {
        activity = start(wallet)
        wallet.approvesSigning = false
        val sign = """{"chain":"solana:devnet","message":"$hi","publicKey":"$account"}"""
        assertEquals("rejected", error("signMessage", sign).getString("code"))
        // With devnet removed, authorize throws code -7 before any signing happens.
        wallet.chains.remove("solana:devnet")
        assertEquals("unsupported", error("signMessage", sign).getString("code"))
        // mainnet is still served, so this call reaches signTransactions, whose parser refuses the
        // payload with code -2. The plugin reports this as failed and ends its message with the
        // code.
        val malformed = error("signTransaction", """{"chain":"solana:mainnet","transaction":"AA=="}""")
        assertEquals("failed", malformed.getString("code"))
        assertTrue(malformed.getString("message").endsWith("(code -2)"))
    }

    @Test
    fun missingOrMalformedFields() {
        activity = start(wallet)
        // Transaction "a" and message "abcde" are present yet are also reported as missing, the
        // same as an absent field.
        assertEquals("publicKey is missing", error("signMessage", """{"chain":"solana:devnet","message":"$hi"}""").getString("message"))
        assertEquals("transaction is missing", error("signTransaction", """{"chain":"solana:devnet","transaction":"a"}""").getString("message"))
        assertEquals("message is missing", error("authorize", """{"chain":"solana:devnet","message":"abcde"}""").getString("message"))
    }
}
