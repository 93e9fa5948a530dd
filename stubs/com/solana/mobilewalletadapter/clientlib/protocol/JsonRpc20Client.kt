// Stand-in for the JSON-RPC part of the Mobile Wallet Adapter client library: the error a wallet
// answers a request with.
package com.solana.mobilewalletadapter.clientlib.protocol

class JsonRpc20Client {
    /** The wallet answered with the JSON-RPC error [code]. */
    class JsonRpc20RemoteException(val code: Int, message: String) : Exception(message)
}
