/*
 * Receives Firebase Cloud Messaging pushes and reposts each one on the default EventBus. When a
 * message has a data payload, it reads an alarm type and a unit name from it and shows a system
 * notification. The notification's title is the unit name and its text is a fixed message chosen
 * by alarm type. Tapping the notification opens LoginActivity. Every notification uses id 0, so a
 * new alarm replaces the one already shown instead of stacking.
 */
package ge.casatrade.gpscontrol.app.helper;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ge.casatrade.gpscontrol.R;
import ge.casatrade.gpscontrol.app.activities.LoginActivity;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("MissingFirebaseInstanceTokenRefresh")
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private void showNotification(String unitName, int alarmType) {
        String message;
        Intent intent = new Intent(this, LoginActivity.class);
        // With CLEAR_TOP, if LoginActivity is already in the task, the activities above it are
        // closed and that instance is reused.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT means this PendingIntent can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_ONE_SHOT);

        // Types 1 to 13 map to fixed texts; any other value, including 0 or a negative number,
        // falls through to "Unknown".
        switch (alarmType) {
            case 1:
                message = "ღილაკის განგაში";
                break;
            case 2:
                message = "ზონის განგაში";
                break;
            case 3:
                message = "ბრასლეტის დეტექციის განგაში";
                break;
            case 4:
                message = "მთვარი კვების დამტენის გათიშვის განგაში";
                break;
            case 5:
                message = "მთავრი კვების გათიშვის განგაში";
                break;
            case 6:
                message = "პანიკის ღილაკის განგაში";
                break;
            case 7:
                message = "აჩქარების განგაში";
                break;
            case 8:
                message = "სიჩქარის გადაჭარბების განგაში";
                break;
            case 9:
                message = "მაგნიტის დეტექციის განგაში";
                break;
            case 10:
                message = "კვების გათიშვა მოძრაობისას";
                break;
            case 11:
                message = "მოწყობილობის დიდხანს დგომის განგაში (ობიექტთან)";
                break;
            case 12:
                message = "ნიმუშ ჯგუფის განგაში";
                break;
            case 13:
                message = "ნიმუშ ჯგუფის კვება დაბალია";
                break;
            default:
                message = "Unknown";
        }

        // This is the user's default notification sound, passed to setSound below.
        Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Posted on channel "default", created here first for devices that require notification
        // channels (creating it again changes nothing).
        NotificationManagerCompat.from(this).createNotificationChannel(new NotificationChannelCompat.Builder(
                "default", NotificationManagerCompat.IMPORTANCE_DEFAULT).setName(getString(R.string.alerts)).build());
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "default")
                .setSmallIcon(R.drawable.car_default_icon)
                .setContentTitle(unitName)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(notificationUri)
                .setVibrate(new long[]{300, 1000})
                .setLights(Color.BLUE, 2000, 2000)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // getSystemService can return null; in that case nothing is posted.
        if (notificationManager != null) {
            // The fixed id 0 makes each alarm overwrite the notification currently shown.
            notificationManager.notify(0, notificationBuilder.build());
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

        // Posted before any parsing, so subscribers receive every message, including those without
        // data or with bad fields.
        EventBus.getDefault().post(remoteMessage);
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());

            // The data map becomes a JSONObject holding string values. getInt still accepts a
            // numeric string such as "5".
            JSONObject json = new JSONObject(remoteMessage.getData());

            try {
                // A missing key, or an alarmstype that is not numeric, throws JSONException. The
                // stack trace is printed and no notification is shown.
                int alarmType = json.getInt("alarmstype");
                String unitName = json.getString("name");
                showNotification(unitName, alarmType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // A notification payload is only logged here; only the data payload leads to an alert.
            Log.d("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

}
