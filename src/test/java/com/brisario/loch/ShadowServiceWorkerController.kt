/*
 * Shadows ServiceWorkerController for Robolectric. getInstance returns a new controller on every
 * call; that controller ignores any client passed to setServiceWorkerClient and throws from
 * getServiceWorkerWebSettings. The shadow therefore holds only as long as nothing asks for the
 * settings.
 */
package com.brisario.loch

import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Robolectric's WebView has no ServiceWorkerController; the bridge only hands it a client. */
@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = throw UnsupportedOperationException()
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
        }
    }
}
