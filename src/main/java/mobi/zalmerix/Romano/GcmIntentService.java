/*
 * IntentService that handles incoming GCM broadcasts on its worker thread. For a non-empty regular
 * message it posts a notification built from the alert and id extras. Tapping the notification
 * opens LaunchActivity with that id as pushId, and LaunchActivity then sends the stat hit. The
 * wake lock held by GcmBroadcastReceiver is released after each intent.
 */
package mobi.zalmerix.Romano;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {
   private static final String TAG = "GcmIntentService";

   public GcmIntentService() {
      super("GcmIntentService");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      Bundle extras = intent.getExtras();
      GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
      // The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver
      String messageType = gcm.getMessageType(intent);

      // Logs every intent's extras, including message types that are ignored below.
      App.log(TAG, intent.getExtras().toString());
      // only regular GCM messages are handled, other message types are ignored
      if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
         // Post notification of received message.
         notifyUser(extras.getString("alert"), Integer.parseInt(extras.getString("id")));
         App.log(TAG, "Received: " + extras.toString());
      }
      // Release the wake lock provided by the WakefulBroadcastReceiver.
      GcmBroadcastReceiver.completeWakefulIntent(intent);
   }

   public void notifyUser(String message, int pushId) {
      Intent notificationIntent = new Intent(getApplicationContext(), LaunchActivity.class);
      // A unique data URI makes each intent differ by Intent.filterEquals, so PendingIntent with
      // request code 0 and FLAG_UPDATE_CURRENT does not overwrite the pushId of an older
      // notification.
      notificationIntent.setData(Uri.parse("custom://" + SystemClock.elapsedRealtime()));
      notificationIntent.putExtra("pushId", pushId);
      PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

      NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
      Notification notif = new NotificationCompat.Builder(getApplicationContext(), App.NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentText(message)
            .setContentIntent(contentIntent)
            .build();

      // Auto-cancel dismisses the notification on tap; the LED, sound and vibration fields set
      // here take effect only below Android 8, where channel settings govern instead.
      notif.flags |= Notification.FLAG_AUTO_CANCEL;
      notif.ledARGB = 0xffff0000;
      notif.flags |= Notification.FLAG_SHOW_LIGHTS;
      notif.ledOnMS = 500;
      notif.ledOffMS = 500;
      notif.defaults |= Notification.DEFAULT_SOUND;
      notif.defaults |= Notification.DEFAULT_VIBRATE;

      // The custom layout replaces the builder's standard content with the icon and message text.
      RemoteViews contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification);
      contentView.setImageViewResource(R.id.image, R.drawable.ic_launcher);
      contentView.setTextViewText(R.id.text, message);
      notif.contentView = contentView;

      // The notification ID is the message's hash code, so a repeated message text replaces the
      // existing notification instead of adding another.
      nm.notify(message.hashCode(), notif);
   }
}
