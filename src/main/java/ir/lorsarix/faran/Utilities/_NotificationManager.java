/*
 * Builds and posts an auto-cancelling notification whose tap opens the given intent and whose
 * sound comes from one of this app's resources.
 */
package ir.lorsarix.faran.Utilities;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

public class _NotificationManager {

    /**
     * Posting again with the same id replaces the notification already shown under it.
     */
    public static final int JALASE_NOTIF_ID = 1;
    public static final int IMAGE_NOTIF_ID = 2;
    public static final int MESSAGE_NOTIF_ID = 3;
    public static final int COMMENT_NOTIF_ID = 4;

    public static void ShowNotifyCation(Context context, String title, String content,
                                        Intent gotoIntent, int icon, int sound, int notifID) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(Html.fromHtml(content))
                .setAutoCancel(true);

        // Request code 0 with FLAG_UPDATE_CURRENT makes matching intents share one PendingIntent,
        // so a newer call's extras replace those in earlier notifications.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, gotoIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + sound));
        builder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notifID, builder.build());
    }
}
