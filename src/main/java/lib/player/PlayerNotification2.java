/*
 * Builds, but does not post, a media-control notification for the current item with a compact and
 * an expanded custom view. Each button is a PendingIntent that starts PlayerService with
 * ACTION_MEDIA_BUTTON and a key-code extra, so the service handles the buttons rather than this
 * class. createChannel registers the low-importance channel on Android O and later. cancel removes
 * whatever is shown under NOTIFICATION_ID, the same id PlayerNotification uses.
 */
package lib.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.KeyEvent;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import lib.imedia.IMedia;

public class PlayerNotification2 {

    public static final int NOTIFICATION_ID=1;
    static final String CHANNEL_ID = "channel1";
    /**
     * The fallback thumbnail drawable, used when no bitmap is given; callers may replace it.
     */
    public static int icon = R.drawable.ic_item;
    public static String _thumbnail;
    static PlayerNotification2 _instance;
    Bitmap _bitmap;
    public static Notification createNotification(Service service, Bitmap bitmap,IMedia mi) {
        RemoteViews  notificationView = new RemoteViews (service.getPackageName(),
                R.layout.status_bar);
        RemoteViews  expandedView = new RemoteViews(service.getPackageName(),
                R.layout.status_bar_expanded);

        int notifyCode ;

        // Tapping the notification body starts PlayerService.PendingIntentActivity in a new,
        // cleared task.
        final Intent launchNotifyIntent =
                new Intent(service, PlayerService.PendingIntentActivity);
        launchNotifyIntent.setAction(Intent.ACTION_MAIN);
        launchNotifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent =
                PendingIntent.getActivity(service, 0,
                        launchNotifyIntent, 0);

        // The key code doubles as the request code, so each button gets its own PendingIntent.
        // Intents differing only in extras would otherwise share one PendingIntent, and
        // FLAG_UPDATE_CURRENT would let the last extra overwrite the others.
        notifyCode = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
        final Intent prevNotifyIntent =
                new Intent(service, PlayerService.class);
        prevNotifyIntent.setAction(Intent.ACTION_MEDIA_BUTTON);
        // Stored as a plain int, not as a KeyEvent.
        prevNotifyIntent.putExtra(Intent.EXTRA_KEY_EVENT, notifyCode);
        final PendingIntent pendingPrevIntent =
                PendingIntent.getService(service, notifyCode, prevNotifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        notifyCode = KeyEvent.KEYCODE_MEDIA_REWIND;
        final Intent rewNotifyIntent =
                new Intent(service, PlayerService.class);
        rewNotifyIntent.setAction(Intent.ACTION_MEDIA_BUTTON);
        rewNotifyIntent.putExtra(Intent.EXTRA_KEY_EVENT, notifyCode);
        final PendingIntent pendingRewIntent =
                PendingIntent.getService(service, notifyCode, rewNotifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);




        notifyCode = KeyEvent.KEYCODE_MEDIA_PLAY;
        final Intent playNotifyIntent =
                new Intent(service, PlayerService.class);
        playNotifyIntent.setAction(Intent.ACTION_MEDIA_BUTTON);
        playNotifyIntent.putExtra(Intent.EXTRA_KEY_EVENT, notifyCode);
        final PendingIntent pendingPlayIntent =
                PendingIntent.getService(service, notifyCode, playNotifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notifyCode = KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD;
        final Intent ffNotifyIntent =
                new Intent(service, PlayerService.class);
        ffNotifyIntent.setAction(Intent.ACTION_MEDIA_BUTTON);
        ffNotifyIntent.putExtra(Intent.EXTRA_KEY_EVENT, notifyCode);
        final PendingIntent pendingFfIntent =
                PendingIntent.getService(service, notifyCode, ffNotifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        notifyCode = KeyEvent.KEYCODE_MEDIA_NEXT;
        final Intent nextNotifyIntent =
                new Intent(service, PlayerService.class);
        nextNotifyIntent.setAction(Intent.ACTION_MEDIA_BUTTON);
        nextNotifyIntent.putExtra(Intent.EXTRA_KEY_EVENT, notifyCode);
        final PendingIntent pendingNextIntent =
                PendingIntent.getService(service, notifyCode, nextNotifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notifyCode = KeyEvent.KEYCODE_MEDIA_CLOSE;
        final Intent closeNotifyIntent =
                new Intent(service, PlayerService.class);
        closeNotifyIntent.setAction(Intent.ACTION_MEDIA_BUTTON);
        closeNotifyIntent.putExtra(Intent.EXTRA_KEY_EVENT, notifyCode);
        final PendingIntent pendingCloseIntent =
                PendingIntent.getService(service, notifyCode, closeNotifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The compact view has only close and play; previous, next, rewind and forward exist only
        // on the expanded view.
        notificationView.setOnClickPendingIntent(R.id.button_close, pendingCloseIntent);
        expandedView.setOnClickPendingIntent(R.id.button_close, pendingCloseIntent);


        notificationView.setOnClickPendingIntent(R.id.button_play, pendingPlayIntent);
        expandedView.setOnClickPendingIntent(R.id.button_play, pendingPlayIntent);
        expandedView.setOnClickPendingIntent(R.id.button_prev, pendingPrevIntent);
        expandedView.setOnClickPendingIntent(R.id.button_next, pendingNextIntent);

        expandedView.setOnClickPendingIntent(R.id.button_rewind, pendingRewIntent);
        expandedView.setOnClickPendingIntent(R.id.button_forward, pendingFfIntent);

        notificationView.setImageViewResource(R.id.button_play, R.drawable.ic_play);
        expandedView.setImageViewResource(R.id.button_play, R.drawable.ic_play);

        // Both createChannel calls register the same channel id. Registering an existing id only
        // updates that channel, and the second call's result decides whether the builder gets
        // CHANNEL_ID.
        createChannel();
        NotificationCompat.Builder builder=new NotificationCompat.Builder(service);
        builder.setSmallIcon(R.drawable.ic_player_notification);
        // Auto-cancel and not ongoing, so the user can dismiss the notification and tapping it
        // removes it.
        builder.setAutoCancel(true);
        builder.setOngoing(false);
        if (createChannel()) {
             builder.setChannelId(CHANNEL_ID);
        }

        Notification notification = builder.build();
        // The custom views are set on the built Notification directly, replacing the builder's
        // layout; bigContentView supplies the expanded layout.
        notification.contentView=notificationView;
        notification.bigContentView=expandedView;
        notification.contentIntent = pendingIntent;


        // The icon follows the live play state: pause while playing, play otherwise.
        if (Player.IsPlaying()) {

            notificationView.setImageViewResource(R.id.button_play, R.drawable.ic_pause);
            expandedView.setImageViewResource(R.id.button_play, R.drawable.ic_pause);
        }
        else {
            notificationView.setImageViewResource(R.id.button_play, R.drawable.ic_play);
            expandedView.setImageViewResource(R.id.button_play, R.drawable.ic_play);
        }

        notificationView.setTextViewText(R.id.status_bar_track_name,mi.title());
        expandedView.setTextViewText(R.id.status_bar_track_name, mi.title());
        // The date line is set only on the expanded view and only when a date exists; otherwise
        // the layout's own text stays.
        if(mi.date()!=null)
            expandedView.setTextViewText(R.id.status_bar_date,mi.date().toLocaleString());

        if (bitmap == null) {
            notificationView.setImageViewResource(R.id.thumbnail, icon);
            expandedView.setImageViewResource(R.id.thumbnail, icon);
        } else {
            notificationView.setImageViewBitmap(R.id.thumbnail, bitmap);
            expandedView.setImageViewBitmap(R.id.thumbnail, bitmap);
        }



        return notification;
    }

    /**
     * Returns false below Android O, where channels do not exist, and true once the channel is
     * registered; needs Player.Context to be set.
     */
    static boolean createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }

        NotificationManager nm = (NotificationManager) Player.Context.getSystemService(Context.NOTIFICATION_SERVICE);

        CharSequence name = "Play Control";
        String description = "player";
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                name,
                importance
        );
        channel.setDescription(description);

        nm.createNotificationChannel(channel);

        return true;
    }
    /**
     * Clears the cached instance and thumbnail path, then cancels NOTIFICATION_ID. Any exception,
     * e.g. from a null Player.Context, is printed rather than thrown.
     */
    public static void cancel() {
        try {
            if(_instance!=null){
                _thumbnail=null;
                _instance=null;
            }
            ((NotificationManager) Player.Context.getSystemService(Player.Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        } catch (Exception e) {
           e.printStackTrace();
        }
    }
}
