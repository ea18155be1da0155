/*
 * Receives the cloud's push messages: a staff message arrives as a data message and is shown once
 * as a notification through PushMessaging; a new device token is registered with the cloud at once.
 */
package com.sollelor.juniorcollege

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.sollelor.juniorcollege.util.PushMessaging
import kotlinx.coroutines.launch

/** Firebase's entry point for staff-message pushes (named in the manifest). */
class StaffMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val id = data["id"] ?: message.messageId ?: return
        PushMessaging.show(
            this, id,
            data["title"] ?: message.notification?.title.orEmpty(),
            data["body"] ?: message.notification?.body.orEmpty(),
            data["sent_by"].orEmpty(),
        )
    }

    override fun onNewToken(token: String) {
        val app = application as? SollelorApp ?: return
        app.applicationScope.launch { runCatching { PushMessaging.register(app, force = true) } }
    }
}
