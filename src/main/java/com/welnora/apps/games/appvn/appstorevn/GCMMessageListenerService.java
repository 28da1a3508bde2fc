/*
 * Handles GCM events for the app's push notifications. onRegistered only logs the id, and neither
 * sends it to a server nor stores it. Unregistration, errors and deleted-message counts are shown
 * through CommonUtils.displayMessage. Each received message is shown, broadcast within the app,
 * then passed to a handler. The handler parses it into a NotificationAds and starts
 * NotificationAddLoadImage, which downloads at most one picture in the background. The task then
 * calls generateNotification, which posts a notification under a fixed id.
 */
package com.welnora.apps.games.appvn.appstorevn;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.welnora.apps.games.appvn.appstorevn.model.NotificationAds;
import com.welnora.apps.games.appvn.appstorevn.util.CommonUtils;
import com.welnora.apps.games.appvn.appstorevn.util.ParserUtility;
import com.google.android.gcm.GCMBaseIntentService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

@SuppressLint("NewApi")
public class GCMMessageListenerService extends GCMBaseIntentService {

    private final static String TAG = "MSG";

    /**
     * Built while the service is constructed, so messages are handled on the creating thread
     * rather than on the worker thread that runs onMessage; the image task starts from that
     * thread.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            String message = (String) msg.obj;

            // Any failure while parsing is only printed, and no notification appears.
            try {
                // Parse the pushed payload and load its image before showing the notification
                final NotificationAds noti = ParserUtility.parseData(message,
                        NotificationAds.class);
                Log.i("Content = ", "" + noti.icon);

                new NotificationAddLoadImage().execute(noti);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    public GCMMessageListenerService() {

        super("YOUR_GCM_SENDER_ID");

    }

    /**
     * Assembles the notification for one payload. The downloaded bitmap fills the expanded layout
     * when an image url exists. A url, when present, becomes the tap action. Title and content
     * fill the standard view.
     */
    @SuppressWarnings("deprecation")
    private static void generateNotification(Context context, NotificationAds notificationAds,
            Bitmap bitmap) {

        RemoteViews expandedView = new RemoteViews(context.getPackageName(),
                R.layout.custom_notification);
        // Whenever an image url is present the bitmap is set, even if it was the icon that was
        // downloaded or the download failed and left it null. Without an image url the image view
        // is made invisible.
        if (notificationAds.icon != null && !notificationAds.icon.equals("") && notificationAds.image != null
                && !notificationAds.image.equals("")) {
            expandedView.setImageViewBitmap(R.id.notification_main_image_view, bitmap);
        }
        if (notificationAds.image == null || notificationAds.image.equals("")) {
            expandedView.setViewVisibility(R.id.notification_main_image_view, View.INVISIBLE);
        } else {
            if ((notificationAds.image != null) && !notificationAds.image.equals("")) {
                expandedView.setImageViewBitmap(R.id.notification_main_image_view, bitmap);
            }
        }

        int icon = R.drawable.adv;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(icon,
                notificationAds.title, when);

        Intent notificationIntent = null;

        if ((notificationAds.url != null) && !notificationAds.url.equals("")) {
            notificationIntent = new Intent(Intent.ACTION_VIEW);
            if (notificationAds.url.indexOf("play.google.com/store/apps/details") > 0) {
                notificationIntent.setData(Uri.parse("market://details?"
                        + notificationAds.url.substring(notificationAds.url.indexOf("id"))));
            } else {
                notificationIntent.setData(Uri.parse(notificationAds.url));
            }
            notificationIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        }
        // Without a url the notification has no tap action.
        PendingIntent intent = null;
        // With no url there is no PendingIntent, so tapping does nothing beyond the system's
        // default handling.
        if (notificationIntent != null) {
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent = PendingIntent.getActivity(context, 0,
                    notificationIntent, 0);
        }
        notification.setLatestEventInfo(context, notificationAds.title,
                notificationAds.content, intent);
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        // bigContentView exists only from API 16, so older devices never get the expanded layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification.bigContentView = expandedView;
        }

        notification.icon = R.drawable.adv;

        // Using id 0 each time means only the latest pushed notification stays visible.
        notificationManager.notify(0, notification);

    }

    /**
     * Only logs the id; nothing is sent or saved here.
     */
    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.i(TAG, "Device registered: regId = " + registrationId);
        Log.d(TAG, "onRegistered: " + registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "Device unregistered");
        CommonUtils.displayMessage(context, getString(R.string.gcm_unregistered));
    }

    @Override
    protected void onMessage(final Context context, Intent intent) {
        Log.i(TAG, "Received message");
        String action = intent.getAction();
        String msg = getString(R.string.gcm_msg);
        // Only the standard receive action is handled; for it the text is read from the "message"
        // extra.
        if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {

            msg = intent.getExtras().getString("message");
            Log.i(TAG, msg);
            CommonUtils.displayMessage(context, msg);

            sendGCMIntent(context, msg);

            // Posting to the handler hands the text from this worker thread to the handler's
            // thread for parsing and the image task.
            Message message = handler.obtainMessage();
            message.obj = msg;
            handler.sendMessage(message);

        }
    }

    /**
     * The broadcast carries the raw text under "message", and setPackage keeps it inside this app.
     */
    private void sendGCMIntent(Context context, String message) {

        Intent intent = new Intent();
        intent.setAction("GCM_RECEIVED_ACTION");
        intent.setPackage(context.getPackageName());
        intent.putExtra("message", message);
        context.sendBroadcast(intent);

    }

    /**
     * Receives how many messages the server discarded and shows that count through the gcm_deleted
     * string.
     */
    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i(TAG, "Received deleted messages notification");
        String message = getString(R.string.gcm_deleted, total);
        CommonUtils.displayMessage(context, message);
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.i(TAG, "Received error: " + errorId);
        CommonUtils.displayMessage(context, getString(R.string.gcm_error, errorId));
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // log message
        Log.i(TAG, "Received recoverable error: " + errorId);
        CommonUtils.displayMessage(context, getString(R.string.gcm_recoverable_error,
                errorId));
        // After showing the error, the base class's return value is passed back unchanged.
        return super.onRecoverableError(context, errorId);
    }

    private class NotificationAddLoadImage extends AsyncTask<NotificationAds, Void, Bitmap> {

        /**
         * Written in doInBackground and used in onPostExecute, tying each task instance to a
         * single payload.
         */
        NotificationAds notificationAds;

        @Override
        protected Bitmap doInBackground(NotificationAds... args) {
            notificationAds = args[0];
            Bitmap remote_picture = null;

            try {
                Log.i("Icon =  ", "" + notificationAds.icon);
                // The image is fetched only when no icon is given; any non-empty icon is fetched
                // instead. If both are empty nothing is fetched and the result stays null.
                if (notificationAds.image != null && !notificationAds.image.equals("")
                        && (notificationAds.icon == null || notificationAds.icon.equals(""))) {
                    remote_picture = BitmapFactory.decodeStream((InputStream) new URL(
                            notificationAds.image).getContent());
                } else if (notificationAds.icon != null && !notificationAds.icon.equals("")) {
                    Log.i("Icon ==================================>>  ", notificationAds.icon);
                    remote_picture = BitmapFactory.decodeStream((InputStream) new URL(
                            notificationAds.icon).getContent());
                } else if (notificationAds.icon != null && !notificationAds.icon.equals("") && notificationAds.image != null
                        && !notificationAds.image.equals("")) {
                    remote_picture = BitmapFactory.decodeStream((InputStream) new URL(
                            notificationAds.image).getContent());
                }
            } catch (IOException e) {
                // Any IO failure is only printed, so a null bitmap reaches generateNotification
                // and the notification still appears.
                e.printStackTrace();
            }
            return remote_picture;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // Runs on the thread that started the task and posts the notification with the bitmap,
            // which may be null.
            generateNotification(GCMMessageListenerService.this, notificationAds, result);
        }
    }

}
