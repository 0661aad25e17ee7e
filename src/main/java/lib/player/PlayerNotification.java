/*
 * Keeps a single legacy custom-view notification whose buttons send broadcasts back into this
 * class. GetInstance stores the context and builds the instance. The constructor wires each button
 * to a broadcast action and registers _notificationListener for that action, then UpdatePlayer
 * fills in the current media and posts the notification. The listener maps each action to a static
 * Player call. The stop action tears everything down and clears the instance, so the next
 * GetInstance builds a fresh one.
 */
package lib.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import bolts.Task;

import lib.imedia.IMedia;
import lib.thumbnail.Thumbnail;

public class PlayerNotification extends Notification {
    public static final int NOTIFICATION_ID=1;
    /**
     * The activity opened by tapping the notification; it must be set before the instance is
     * built, because only the constructor reads it.
     */
    public static Class<?> PendingIntentActivity;
    private static Notification Instance;
    private static Context _context;
    RemoteViews _remoteView;
    Bitmap _bitmap;
    /**
     * The context is stored only when building, so a later call with another context returns the
     * existing instance and keeps the first context.
     */
    public static Notification GetInstance(Context context){
        if(Instance==null){

            _context=context;
            Instance=new PlayerNotification();
        }

        return Instance;
    }
    public BroadcastReceiver _notificationListener=new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Intent playerService = new Intent(context, PlayerService.class);

                String action = intent.getAction();
                // Actions are resource ids turned into decimal strings, built the same way as in
                // the constructor, so matching compares those number strings rather than resource
                // text.
                if (action.equals("" + R.string.playerservice_cmd_stop_service)) {
                    // Unregistering once removes the receiver from all six filters it was
                    // registered with.
                    _context.unregisterReceiver(_notificationListener);
                    PlayerService.StopService();

                    ((NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
                    // Clearing the singleton lets the next GetInstance rebuild the notification
                    // and register the receiver again.
                    Instance = null;
                    return;
                }

                if (action.equals("" + R.string.playerservice_cmd_play))
                    Player.Play();
                else if (action.equals("" + R.string.playerservice_cmd_pause))
                    Player.pauseAsync();
                else if (action.equals("" + R.string.playerservice_cmd_play_next))
                    Player.PlayNext();
                else if (action.equals("" + R.id.button_rew))
                    Player.Seek(Player.GetCurrentPosition() - 15000);
                else if (action.equals("" + R.id.button_ff))
                    Player.Seek(Player.GetCurrentPosition() + 15000);
                else
                    playerService.setAction(_context.getString(Integer.parseInt(action)));

            }catch (Exception e){
                PlayerUtils.logException(getClass().getSimpleName(),e);
            }

        }
    };
    /**
     * Reads the static _context, so it works only after GetInstance has stored one; a direct call
     * made first fails at _context.getPackageName().
     */
    public PlayerNotification() {
        super(R.drawable.ic_player_notification, null,
                java.lang.System.currentTimeMillis());
        _remoteView = new RemoteViews(_context.getPackageName(),
                R.layout.player_notification);

        Intent prevIntent = new Intent("" + R.string.playerservice_cmd_play_prev);
        PendingIntent pendPrev = PendingIntent
                .getBroadcast(_context, 0, prevIntent, 0);

        // Each PendingIntent pairs a button with a broadcast whose action is the matching id
        // string. The same string is registered as an IntentFilter for _notificationListener, so
        // the click lands back in onReceive.
        Intent rewIntent = new Intent("" + R.id.button_rew);
        pendPrev = PendingIntent.getBroadcast(_context, 0,
                rewIntent, 0);
        _remoteView.setOnClickPendingIntent(R.id.button_rew, pendPrev);
        _context.registerReceiver(_notificationListener, new IntentFilter(""
                + R.id.button_rew));

        Intent pauseIntent = new Intent("" + R.string.playerservice_cmd_pause);
        PendingIntent pendingPause = PendingIntent
                .getBroadcast(_context, 0, pauseIntent, 0);
        _remoteView.setOnClickPendingIntent(R.id.button_pause, pendingPause);
        _context.registerReceiver(_notificationListener, new IntentFilter(""
                + R.string.playerservice_cmd_pause));

        Intent playIntent = new Intent("" + R.string.playerservice_cmd_play);
        PendingIntent pendingPlay = PendingIntent
                .getBroadcast(_context, 0, playIntent, 0);
        _remoteView.setOnClickPendingIntent(R.id.button_play, pendingPlay);
        _context.registerReceiver(_notificationListener, new IntentFilter(""
                + R.string.playerservice_cmd_play));

        Intent ffIntent = new Intent("" + R.id.button_ff);
        pendingPlay = PendingIntent.getBroadcast(_context, 0,
                ffIntent, 0);
        _remoteView.setOnClickPendingIntent(R.id.button_ff, pendingPlay);
        _context.registerReceiver(_notificationListener, new IntentFilter(""
                + R.id.button_ff));

        Intent nextIntent = new Intent(
                "" + R.string.playerservice_cmd_play_next);
        pendingPlay = PendingIntent.getBroadcast(_context, 0,
                nextIntent, 0);
        _remoteView.setOnClickPendingIntent(R.id.button_next, pendingPlay);
        _context.registerReceiver(_notificationListener, new IntentFilter(""
                + R.string.playerservice_cmd_play_next));

        Intent closeIntent = new Intent(
                "" + R.string.playerservice_cmd_stop_service);
        PendingIntent pendingClose = PendingIntent
                .getBroadcast(_context, 0, closeIntent, 0);
        _remoteView.setOnClickPendingIntent(R.id.button_close, pendingClose);
        _context.registerReceiver(_notificationListener, new IntentFilter(""
                + R.string.playerservice_cmd_stop_service));



        // Without an activity class the notification gets no content intent, and tapping its body
        // opens nothing.
        if(PendingIntentActivity!=null) {
            Intent intentNotification = new Intent(_context, PendingIntentActivity);
            intentNotification.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent contentIntent = PendingIntent.getActivity(
                    _context, 0, intentNotification, 0);
            this.contentIntent = contentIntent;
        }

        contentView = _remoteView;
        // FLAG_NO_CLEAR keeps the notification from being removed by clear-all; the close button's
        // stop action is what cancels it.
        flags |= FLAG_NO_CLEAR;

        // On Lollipop and later the title text is set to black.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            _remoteView.setTextColor(R.id.text_title, Color.BLACK);

        UpdatePlayer();

    }

    /**
     * Re-posts under NOTIFICATION_ID, replacing the earlier notification rather than adding
     * another; with no current media nothing changes.
     */
    public void UpdatePlayer() {
        try {
            IMedia mi = Player.GetCurrentMedia();
            if(mi==null)
                return;
            // Drops the previous thumbnail and requests a collection before decoding the next one,
            // so at most one bitmap stays referenced.
            _bitmap = null;
            System.gc();
            try{
                // Decoded at 100 by 100; on failure or null, the ic_item drawable is shown
                // instead.
                _bitmap = Thumbnail.bitmap(_context,mi.thumbnail(),R.drawable.ic_item,100,100);
            }catch (Exception e){
                e.printStackTrace();
            }

            if (_bitmap != null)
                _remoteView.setImageViewBitmap(R.id.thumbnail, _bitmap);
            else
                _remoteView.setImageViewResource(R.id.thumbnail, R.drawable.ic_item);

            // Exactly one of the play and pause buttons is visible, chosen from the live player
            // state.
            if (Player.IsPlaying()) {
                _remoteView.setViewVisibility(R.id.button_pause, View.VISIBLE);
                _remoteView.setViewVisibility(R.id.button_play,View.INVISIBLE);
            } else {
                _remoteView.setViewVisibility(R.id.button_pause, View.INVISIBLE);
                _remoteView.setViewVisibility(R.id.button_play,View.VISIBLE);

            }

            _remoteView.setTextViewText(R.id.text_title, mi.title());


            ((NotificationManager) _context.getSystemService(_context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, this);
        }catch (Exception e){
            PlayerUtils.logException(getClass().getSimpleName(),e);
        }
    }

    public void OnPreparing() {

        // UpdatePlayer runs off the calling thread, and the continuation runs after it. So the
        // placeholder title overwrites the media title just set, and the notification is posted a
        // second time.
        Task.callInBackground(() -> {
            UpdatePlayer();
            return null;
        }).continueWith(task -> {

            _remoteView.setTextViewText(R.id.text_title, "(starting playback...)");
            ((NotificationManager) _context.getSystemService(_context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, PlayerNotification.this);
            return null;
        });

    }

    public void OnPlaylistChanged() {
        UpdatePlayer();

    }
}
