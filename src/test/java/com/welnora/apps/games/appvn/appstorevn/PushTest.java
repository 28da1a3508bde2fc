/*
 * Robolectric tests of push handling: intents of the push service are delivered either by
 * broadcast to the app's package, whose manifest receiver starts a service, or straight to one of
 * the app's IntentServices. The test then runs that service itself, because Robolectric only
 * records started services. setUp gives the device a phone permission and a device id, which
 * StoreServer records against each registration id it is sent. displayed reads the
 * DISPLAY_MESSAGE_ACTION broadcasts the services send, and the notification manager's shadow holds
 * the posted notifications.
 */
package com.welnora.apps.games.appvn.appstorevn;

import static com.vn.dravanex.StoreTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;

import com.example.stub.StoreServer;
import com.welnora.apps.games.appvn.appstorevn.util.CommonUtils;
import com.welnora.apps.games.appvn.appstorevn.util.PushPreference;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	/**
	 * Set again before each test by setUp.
	 */
	private Application app;

	@BeforeClass
	public static void startServer() throws Exception {
		StoreServer.start();
	}

	/** The device: phone permission granted at install (pre-23 model), and its device id. */
	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// This is the device id the tests expect StoreServer to record.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
	}

	/** One of the app's services handles an intent of the push service. */
	private static void deliver(Class<? extends IntentService> service, Intent intent) {
		// The service's results are awaited by the callers, with waitFor or sleeps.
		Robolectric.buildService(service, intent).create().startCommand(0, 1);
	}

	/** The push service broadcasts to the app's package, and the service that the broadcast started runs. */
	private void push(Intent intent) throws Exception {
		// setPackage limits the broadcast to this app's receivers, and idle() runs the receiver
		// that starts a service.
		app.sendBroadcast(intent.setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		// The recorded service class is loaded and must be an IntentService; if nothing was
		// started, getNextStartedService gives null and this throws.
		deliver(Class.forName(started.getComponent().getClassName()).asSubclass(IntentService.class), started);
	}

	private List<String> displayed() {
		List<String> messages = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// Only display broadcasts count, in the order they were sent.
			if (CommonUtils.DISPLAY_MESSAGE_ACTION.equals(intent.getAction())) {
				messages.add(intent.getStringExtra(CommonUtils.EXTRA_MESSAGE));
			}
		}
		return messages;
	}

	@Test
	public void aNewRegistrationIdIsSentAndStoredWhenTheServerAnswersOne() throws Exception {
		push(new Intent(REGISTRATION).putExtra("registration_id", "reg-new"));
		waitFor(() -> "reg-new".equals(PushPreference.getRegId(app)));
		assertEquals("356938035643809", StoreServer.registeredImei("reg-new"));
	}

	@Test
	public void anUnchangedIdIsNotSentAndAnAnswerOtherThanOneStoresNothing() throws Exception {
		PushPreference.putRegId("reg-kept", app);
		push(new Intent(REGISTRATION).putExtra("registration_id", "reg-kept"));
		push(new Intent(REGISTRATION).putExtra("registration_id", ""));
		// Nothing changes here to wait for, so a fixed sleep and a looper run give background work
		// time before the absences are checked.
		Thread.sleep(500);
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		// The id was already stored, so it is not sent to the server again.
		assertNull(StoreServer.registeredImei("reg-kept"));
		// An empty id leaves the stored id as it was.
		assertEquals("reg-kept", PushPreference.getRegId(app));
	}

	@Test
	public void registrationServiceSendsTheStoredGcmIdOrAsksGcm() throws Exception {
		deliver(RegistrationIntentService.class, new Intent());
		waitFor(() -> {
			Intent asked = shadowOf(app).peekNextStartedService();
			return asked != null && "com.google.android.c2dm.intent.REGISTER".equals(asked.getAction());
		});
		// GCM answers; the listener service only logs it, the client library keeps it
		deliver(GCMMessageListenerService.class, new Intent(REGISTRATION).putExtra("registration_id", "reg-gcm"));
		Thread.sleep(300);
		// The server gets no id at this point; the stub's base service has only stored it in
		// GCMRegistrar's preferences.
		assertNull(StoreServer.registeredImei("reg-gcm"));
		deliver(RegistrationIntentService.class, new Intent());
		// On the second run the registration service finds the stored GCM id, sends it to the
		// server and stores it.
		waitFor(() -> "reg-gcm".equals(PushPreference.getRegId(app)));
		assertNotNull(StoreServer.registeredImei("reg-gcm"));
	}

	@Test
	public void aMessageIsBroadcastAndPostedAsANotificationWithItsImage() throws Exception {
		String json = "{\"title\":\"A\",\"content\":\"B\",\"url\":\"http://appstore.example/promo\",\"image\":\"http://gamestore.example/thumb/101.png\"}";
		push(new Intent(RECEIVE).putExtra("message", json));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1);
		assertTrue(displayed().contains(json));
		boolean received = false;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// The message must also be rebroadcast as GCM_RECEIVED_ACTION with the same JSON.
			received |= "GCM_RECEIVED_ACTION".equals(intent.getAction()) && json.equals(intent.getStringExtra("message"));
		}
		assertTrue(received);

		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("A", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("B", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Tapping the notification opens the message's url.
		assertEquals("http://appstore.example/promo", shadowOf(notification.contentIntent).getSavedIntent().getDataString());
		View big = notification.bigContentView.apply(app, null);
		ImageView image = (ImageView) big.findViewById(R.id.notification_main_image_view);
		// The big view shows the downloaded image.
		assertNotNull(image.getDrawable());
		assertEquals(View.VISIBLE, image.getVisibility());
	}

	@Test
	public void aMessageWithoutUrlIconOrImageIsPostedWithoutATapAction() throws Exception {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		push(new Intent(RECEIVE).putExtra("message", "{\"title\":\"N\",\"content\":\"C\",\"icon\":null,\"image\":null}"));
		waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1);
		// A message without a url gets no tap action.
		assertNull(shadowOf(manager).getAllNotifications().get(0).contentIntent);
		deliver(GCMMessageListenerService.class, new Intent(RECEIVE).putExtra("message", "{\"title\":\"L\",\"content\":\"C\",\"icon\":null,\"image\":null}"));
		// The second message takes the first one's place at index 0, so this waits for the title
		// there to become L.
		waitFor(() -> "L".equals(shadowOf(manager).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString()));
		assertNull(shadowOf(manager).getAllNotifications().get(0).contentIntent);
	}

	@Test
	public void theListenerServicePostsPlayLinksAsMarketLinks() throws Exception {
		String json = "{\"title\":\"P\",\"content\":\"Q\",\"url\":\"https://play.google.com/store/apps/details?id=com.example.kartcup\",\"icon\":\"http://gamestore.example/thumb/302.png\"}";
		deliver(GCMMessageListenerService.class, new Intent(RECEIVE).putExtra("message", json));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("market://details?id=com.example.kartcup", shadowOf(notification.contentIntent).getSavedIntent().getDataString());
		ImageView image = (ImageView) notification.bigContentView.apply(app, null).findViewById(R.id.notification_main_image_view);
		// The message has an icon but no image, so the big image view stays INVISIBLE.
		assertEquals(View.INVISIBLE, image.getVisibility());
	}

	@Test
	public void unregisteredErrorsAndDeletedMessagesBroadcastTheirStrings() throws Exception {
		deliver(GCMMessageListenerService.class, new Intent(REGISTRATION).putExtra("unregistered", "x"));
		deliver(GCMMessageListenerService.class, new Intent(REGISTRATION).putExtra("error", "INVALID_SENDER"));
		deliver(GCMMessageListenerService.class, new Intent(REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));
		deliver(GCMMessageListenerService.class, new Intent(RECEIVE).putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"));
		// Each of the four intents yields one display message; SERVICE_NOT_AVAILABLE takes the
		// recoverable-error path, and total_deleted is parsed to 3.
		waitFor(() -> displayed().size() == 4);
		assertTrue(displayed().containsAll(List.of("Unregistered from push", "Push error: INVALID_SENDER",
				"Push error, retrying: SERVICE_NOT_AVAILABLE", "3 push messages were deleted")));
	}
}
