/*
 * Subclasses FirebaseMessagingService so incoming Firebase Cloud Messaging messages reach
 * onMessageReceived, which takes no action on them.
 */
package app.norreLia;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFcmMessageService extends FirebaseMessagingService  {
    @Override
    public void onMessageReceived(RemoteMessage msg){
    }
}
