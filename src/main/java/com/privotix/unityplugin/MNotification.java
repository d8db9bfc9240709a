/*
 * Builds, shows and cancels local notifications, and routes their clicks back into the app.
 * buildNotification wraps a click action in a PendingIntent that opens the main activity, applies
 * an optional custom layout, and returns null on any failure. A caller can register a
 * RemoteViewHandler under an id beforehand; the handler fills the custom layout once and is then
 * dropped. MNotificationClickHandler receives a broadcast carrying the click action and passes it
 * to native code on a later message-loop turn. The id counters and the handler map are static
 * state shared by all callers.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.util.HashMap;
import java.util.Map;

public class MNotification {
    private static final String TAG = "MNotification";

    /**
     * Callback that fills in a custom notification layout before it is attached. It is registered
     * by id through putRemoteViewHandler and used at most once by buildNotification.
     */
    public interface RemoteViewHandler {
        void handle(RemoteViews remoteViews);
    }

    /**
     * Created lazily on the first put, so it stays null until then. Every access goes through the
     * synchronized static methods below.
     */
    private static Map<Integer, RemoteViewHandler> sRemoteViewHandlers = null;
    /**
     * Counter behind generated notification ids, so the first generated id is 0x1001.
     */
    private static int _lastNotificationId = 0x1000;
    /**
     * Raised before each build, so every PendingIntent gets its own request code.
     */
    private static int _requestCode = 0x400;

    /**
     * A positive id is kept as given; zero or a negative id takes the next counter value. For
     * example, 5 returns 5, while 0 on the first call returns 0x1001.
     */
    public static int newNotificationIdIfNeed(int notificationId) {
        return notificationId > 0 ? notificationId : ++_lastNotificationId;
    }

    public static Notification buildNotification(Context ctx,
                                                 String channelId,
                                                 String clickAction,
                                                 String title,
                                                 String content,
                                                 boolean sticky,
                                                 int customLayoutId,
                                                 int customLayoutHandlerId) {
        Notification notification = null;
        try {
            // The click action travels as the "m_click_action" extra. MainContext.ParseDeeplink
            // reads it when the activity is created or receives a new intent.
            Intent actIntent = new Intent(ctx, MobaGameMainActivityWithExtractor.class);
            actIntent.putExtra("m_click_action", clickAction);
            // PendingIntents that differ only in extras are treated as the same one. A fresh
            // request code keeps FLAG_UPDATE_CURRENT from overwriting the click action of an
            // earlier notification that is still showing.
            PendingIntent pendingIntent = PendingIntent.getActivity(ctx,
                    ++_requestCode,
                    actIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The small icon is looked up by resource name at run time, and getIdentifier returns
            // 0 when it is absent.
            int iconId = ctx.getResources().getIdentifier("not", "drawable", ctx.getPackageName());
            // An empty title falls back to the app_name string. If that resource cannot be found,
            // the title stays empty and only an error is logged.
            if (TextUtils.isEmpty(title)) {
                int appNameId = ctx.getResources().getIdentifier("app_name", "string", ctx.getPackageName());
                if (appNameId > 0) {
                    title = ctx.getString(appNameId);
                } else {
                    Log.e(TAG, "onStartCommand, R.string.app_name not found");
                }
            }
            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // On API 26+ the channel is registered before the builder uses it. An empty channelId
            // is replaced by a fixed default here, and the builder below then gets that default as
            // well.
            if (Build.VERSION.SDK_INT >= 26) {
                //android 8.0 必须使用NotificationChannel,否则弹不出消息
                String channelName = MNotification.class.getSimpleName();
                if (TextUtils.isEmpty(channelId)) {
                    channelId = "mlbb_notification";
                }
                NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, channelId)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setSmallIcon(iconId)
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setOngoing(sticky);

            // The custom layout is used only for a positive layout id. A handler found under
            // customLayoutHandlerId is run and removed, so a second build with the same id gets
            // the layout without its changes.
            if (customLayoutId > 0) {
                RemoteViews remoteViews = new RemoteViews(ctx.getPackageName(), customLayoutId);
                RemoteViewHandler remoteViewHandler = getRemoteViewHandler(customLayoutHandlerId);
                if (remoteViewHandler != null) {
                    remoteViewHandler.handle(remoteViews);
                    removeRemoteViewHandler(customLayoutHandlerId);
                }
                builder.setCustomContentView(remoteViews);
            }

            notification = builder.build();
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Log.e(TAG, "buildNotification, Exception:" + e.toString());
            }
        }
        return notification;
    }

    /**
     * Posts or replaces the notification under idToShow. Errors are logged only in debug builds
     * and never reach the caller.
     */
    public static void notify(Context context, int idToShow, Notification notification) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(idToShow, notification);
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Log.e(TAG, "notify, Exception:" + e.toString());
            }
        }
    }

    /**
     * Removes the notification with this id. A failure is logged at debug level only.
     */
    public static void cancel(Activity act, int id) {
        try {
            if (Utile.isDebug()) {
                Log.d(TAG, "cancel, id:" + id);
            }
            NotificationManager notificationManager = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(id);
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Log.d(TAG, "cancel, Exception:" + e.toString());
            }
        }
    }

    /**
     * Returns null when no map exists yet or the id has no handler.
     */
    public static synchronized MNotification.RemoteViewHandler getRemoteViewHandler(Integer id) {
        MNotification.RemoteViewHandler handler = null;
        if (sRemoteViewHandlers != null) {
            handler = sRemoteViewHandlers.get(id);
        }
        return handler;
    }

    /**
     * A second put with the same id replaces the earlier handler.
     */
    public static synchronized void putRemoteViewHandler(Integer id, MNotification.RemoteViewHandler handler) {
        if (sRemoteViewHandlers == null) {
            sRemoteViewHandlers = new HashMap<Integer, MNotification.RemoteViewHandler>();
        }

        sRemoteViewHandlers.put(id, handler);
    }

    /**
     * Does nothing if no handler has ever been registered.
     */
    public static synchronized void removeRemoteViewHandler(Integer id) {
        if (sRemoteViewHandlers == null) {
            return;
        }

        sRemoteViewHandlers.remove(id);
    }

    /**
     * Accepts only the package-qualified action, drops broadcasts with an empty click action, and
     * forwards the rest to native code.
     */
    public static class MNotificationClickHandler extends BroadcastReceiver {
        private static final String TAG = "mnch";
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            try {
                final String action = intent.getAction();
                // The expected action is the package name plus ".mnch".
                // MainContext.sendNotificationClickEvent builds the same string and also addresses
                // this class explicitly.
                String mnchAction = context.getPackageName() + "." + TAG;
                if (!mnchAction.equals(action)) {
                    return;
                }

                final String clickAction = intent.getStringExtra("m_click_action");
                if (Utile.isDebug()) {
                    Log.d(TAG, "onReceive, click_action:" + clickAction);
                }
                if (TextUtils.isEmpty(clickAction)) {
                    return;
                }

                // The Handler binds to the looper of the thread running onReceive. Posting defers
                // the native call until after onReceive returns, and a throw inside it is caught
                // in the runnable.
                Handler handler = new Handler();
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            NativeLogin.nativeOnNotificationClick(clickAction);
                        } catch (Throwable e1) {
                            if (Utile.isDebug()) {
                                Log.d(TAG, "onReceive, Exception:" + e1.toString());
                            }
                        }
                    }
                });
            } catch (Throwable e) {
                if (Utile.isDebug()) {
                    Log.d(TAG, "onReceive, Exception:" + e.toString());
                }
            }
        }
    }
}
