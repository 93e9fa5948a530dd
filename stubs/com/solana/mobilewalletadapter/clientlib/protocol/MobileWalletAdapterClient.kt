// Stand-in for the protocol part of the Mobile Wallet Adapter client library: the results that the
// wallet's answers carry and the error that it answers with.
package com.solana.mobilewalletadapter.clientlib.protocol

class MobileWalletAdapterClient {
    class AuthorizationResult(val authToken: String, val publicKey: ByteArray, val accounts: Array<AuthorizedAccount>) {
        class AuthorizedAccount(val publicKey: ByteArray)
    }

    /**
     * The library's result also carries signing limits and feature flags.
     */
    class GetCapabilitiesResult(val supportedTransactionVersions: Array<Any>)

    class SignPayloadsResult(val signedPayloads: Array<ByteArray>)

    class SignMessagesResult(val messages: Array<SignedMessage>) {
        class SignedMessage(val signatures: Array<ByteArray>)
    }
}
