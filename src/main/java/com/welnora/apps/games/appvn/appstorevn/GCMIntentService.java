/*
 * Receives GCM push events and turns each pushed payload into a system notification. On
 * registration it reports a new or changed id to the server and stores the id locally only after
 * the server answers 1. On a message it shows the text, broadcasts it inside the app, and passes
 * it to a handler. The handler parses the payload into a NotificationAds and starts
 * NotificationAddLoadImage, which downloads at most one picture off the main thread. That task's
 * onPostExecute then calls generateNotification, which builds and posts the notification.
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
import com.welnora.apps.games.appvn.appstorevn.retrofit.RetrofitHelper;
import com.welnora.apps.games.appvn.appstorevn.util.CommonUtils;
import com.welnora.apps.games.appvn.appstorevn.util.ParserUtility;
import com.welnora.apps.games.appvn.appstorevn.util.PushPreference;
import com.google.android.gcm.GCMBaseIntentService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * IntentService responsible for handling GCM messages.
 */
@SuppressLint("NewApi") 
public class GCMIntentService extends GCMBaseIntentService {

	
	private final static String TAG = "GCMIntentService";
	
	/**
	 * Created with the no-argument constructor while the service is constructed, so handleMessage
	 * runs on the thread that created the service, not on the worker thread that calls onMessage;
	 * the image task is started from there.
	 */
	@SuppressLint("HandlerLeak") Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String message = (String) msg.obj;

			// Any failure in parsing or in starting the task is only printed, and no notification
			// appears for that message.
			try {
				// Parse the pushed payload and load its image before showing the notification
				final NotificationAds noti = ParserUtility.parseData(message,
						NotificationAds.class);
				
				  new NotificationAddLoadImage().execute(noti);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	public GCMIntentService() {
		
		super("YOUR_GCM_SENDER_ID");
		
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		// Calls the server only when no id is stored (null or empty) or the stored id differs; an
		// unchanged id causes no network call.
		if (PushPreference.getRegId(this) == null || PushPreference.getRegId(this).equals("")) {
			updateGoogleToken(registrationId);
		} else {
			if (!PushPreference.getRegId(this).equals(registrationId)) {
				updateGoogleToken(registrationId);
			}
		}
	}

	/**
	 * Sends the id with the device identifier and the OS constant. It is saved locally only when
	 * the server returns 1, so any other result or a failure keeps the old value and a later
	 * onRegistered tries again.
	 */
	private void updateGoogleToken(final String regId) {
		RetrofitHelper.getRemoteService().registerPush(
				CommonUtils.getImei(this),
				CommonUtils.ANDROID_OS,
				regId,
				new Callback<Integer>() {

					@Override
					public void failure(RetrofitError error) {
					}

					@Override
					public void success(Integer result, Response response) {

						if (result.intValue() == 1) {
							PushPreference.putRegId(regId, GCMIntentService.this);
						}
					}
				});
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		CommonUtils.displayMessage(context, getString(R.string.gcm_unregistered));
	}

	@Override
	protected void onMessage(final Context context, Intent intent) {
		String action = intent.getAction();
		String msg = getString(R.string.gcm_msg);
		// Only the standard receive action is handled; the text comes from the "message" extra and
		// then goes to three places: the display helper, an in-app broadcast and the handler.
		if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {

			msg = intent.getExtras().getString("message");
			Log.i(TAG, msg);
			CommonUtils.displayMessage(context, msg);

			sendGCMIntent(context, msg);

			// The handler moves parsing and the image download off this worker thread onto the
			// handler's thread.
			Message message = handler.obtainMessage();
			message.obj = msg;
			handler.sendMessage(message);

		}
	}

	/**
	 * setPackage restricts delivery to receivers inside this app, which get the raw text under the
	 * "message" extra.
	 */
	private void sendGCMIntent(Context context, String message) {
		Intent intent = new Intent();
		intent.setAction("GCM_RECEIVED_ACTION");
		intent.setPackage(context.getPackageName());
		intent.putExtra("message", message);
		context.sendBroadcast(intent);
	}

	@Override
	public void onError(Context context, String errorId) {
		CommonUtils.displayMessage(context, getString(R.string.gcm_error, errorId));
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		CommonUtils.displayMessage(context, getString(R.string.gcm_recoverable_error, errorId));
		// Shows the error, then returns the base class's answer unchanged.
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Builds one notification from a parsed payload and a possibly null bitmap. It has an expanded
	 * layout for the picture, a title and content line, and a tap action only when a url is given.
	 */
	@SuppressWarnings("deprecation")
	private static void generateNotification(Context context, NotificationAds notificationAds,
			Bitmap bitmap) {

		 RemoteViews expandedView =  new RemoteViews(context.getPackageName(), R.layout.custom_notification);
	        // With an image url the bitmap goes into the main image view whichever picture was
	        // downloaded. With no image url that view is hidden even if an icon bitmap was loaded.
	        if(notificationAds.icon != null && !notificationAds.icon.equals("") && notificationAds.image != null && !notificationAds.image.equals("")){
	        	expandedView.setImageViewBitmap(R.id.notification_main_image_view, bitmap);
	        }
	        if(notificationAds.image == null|| notificationAds.image.equals("")) {
	        	expandedView.setViewVisibility(R.id.notification_main_image_view,  View.INVISIBLE);
	        }
	        else{
	        	if((notificationAds.image != null) && !notificationAds.image.equals("")){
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
			if (notificationIntent != null) {
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent = PendingIntent.getActivity(context, 0,
				    notificationIntent, 0);
			}
			notification.setLatestEventInfo(context, notificationAds.title,
			    notificationAds.content, intent);
			// Sound and lights come from the system defaults on top of whatever defaults were set.
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			// The expanded layout is attached only from API 16, where bigContentView exists; older
			// devices show just the title and content.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				notification.bigContentView = expandedView;
			 }
			
			notification.icon = R.drawable.adv;

			// The fixed id 0 makes each new push replace the previous notification instead of
			// adding another.
			notificationManager.notify(0, notification);

	}
	
	// Add Image 

	private class NotificationAddLoadImage extends AsyncTask<NotificationAds, Void, Bitmap> {

		/**
		 * Set in doInBackground and read in onPostExecute, so each task instance serves exactly
		 * one payload.
		 */
		NotificationAds notificationAds;
		@Override
		protected Bitmap doInBackground(NotificationAds... args) {
			notificationAds = args[0];
			Bitmap remote_picture = null;

			try {
				Log.i("Icon =  ", "" + notificationAds.icon );
				// Picks one url: the image when only an image is given, otherwise the icon
				// whenever an icon is given. With neither, nothing is downloaded and null is
				// passed on.
				if (notificationAds.image != null && !notificationAds.image.equals("")	&& (notificationAds.icon== null ||notificationAds.icon.equals(""))) {
					remote_picture = BitmapFactory.decodeStream((InputStream) new URL(
							notificationAds.image).getContent());
				} else if (notificationAds.icon != null && !notificationAds.icon.equals("")) {
					Log.i("Icon ==================================>>  ", notificationAds.icon );
					remote_picture = BitmapFactory.decodeStream((InputStream) new URL(
							notificationAds.icon).getContent());
				} else if (notificationAds.icon != null && !notificationAds.icon.equals("") && notificationAds.image != null && !notificationAds.image.equals("")) {
					remote_picture = BitmapFactory.decodeStream((InputStream) new URL(
							notificationAds.image).getContent());
				}
			} catch (IOException e) {
				// A bad or unreachable url leaves the bitmap null, and the notification is still
				// posted without a picture.
				e.printStackTrace();
			}
			return remote_picture;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// Runs on the thread that started the task and builds the notification with whatever
			// bitmap came back.
			generateNotification(GCMIntentService.this, notificationAds, result);
		}
	}


}
