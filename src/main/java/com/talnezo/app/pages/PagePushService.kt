package com.talnezo.app.pages

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** The push entry: a new token is kept, and a push wakes the pages and the shared notes. */
class PagePushService : FirebaseMessagingService() {
    override fun onNewToken(token: String) = PageCore.keepToken(this, token)

    override fun onMessageReceived(message: RemoteMessage) {
        PageCore.wake(this)
        SharedCore.onWake(this)
    }
}
