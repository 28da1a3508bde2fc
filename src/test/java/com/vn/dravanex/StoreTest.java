/*
 * Robolectric tests that drive the iStore activity against StoreServer, a local HTTP server that
 * is started once for the class and is static across tests, checking that categories become tabs
 * and pages, that game rows load, page, refresh and recover from failed requests, and that the
 * bottom menu and overlay respond. Each test goes through the helpers: openStore builds the
 * activity and waits for three tab titles, shownList finds the current page's list, waitFor pumps
 * the main looper until a condition holds, texts collects view texts, and scrollToEnd triggers the
 * next page. Tests that stop StoreServer restart it in a finally block so that later tests find it
 * running.
 */
package com.vn.dravanex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.bramenex.ApkInstaller.ui.Installer;
import com.bramenex.ApkInstaller.ui.Manager;
import com.example.stub.StoreServer;
import com.sun.net.httpserver.HttpServer;
import com.vn.dravanex.adapter.PagerAdapter;
import com.vn.dravanex.receiver.DownloadCompleteService;
import com.welnora.apps.games.appvn.appstorevn.R;
import com.welnora.apps.games.appvn.appstorevn.RegistrationIntentService;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	/**
	 * Runs once before any test of the class, so the server is shared by all of them.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		StoreServer.start();
	}

	/** Runs the main looper, as the device would, until the condition holds (15 s at most). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Each pass advances the main looper by 20 ms of virtual time and sleeps 5 ms of real
		// time, so that network threads can post their results. The deadline is 15000 ms of
		// wall-clock time.
		for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean() && System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(5);
		}
		// The condition is checked once more, so a success on the last pass still passes;
		// otherwise the test fails here.
		assertTrue(condition.getAsBoolean());
	}

	/** The texts of the views with this id, in the order they are shown. */
	public static List<String> texts(View root, int id) {
		// The search is depth first in child order. For a ListView only the rows it has created as
		// children count, so callers wait for at least N names rather than for the adapter count.
		List<String> texts = new ArrayList<String>();
		if (root.getId() == id && root instanceof TextView) {
			texts.add(((TextView) root).getText().toString());
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) root).getChildAt(i), id));
			}
		}
		return texts;
	}

	/** The list of the page shown, once it has rows. */
	static ListView shownList(iStore store) throws InterruptedException {
		ViewPager pager = (ViewPager) store.findViewById(R.id.viewpager);
		// Waits until the adapter is set, the current page's fragment has a view and its list
		// holds more than one item.
		waitFor(() -> pager.getAdapter() != null && currentList(pager) != null && currentList(pager).getCount() > 1);
		return currentList(pager);
	}

	/** The list of the current page (Robolectric draws nothing, so the pager's scroll stays put). */
	private static ListView currentList(ViewPager pager) {
		// getItem returns the page's fragment, whose getView stays null until that fragment has
		// been created.
		View page = ((PagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
		return page == null ? null : (ListView) page.findViewById(R.id.listview);
	}

	static void scrollToEnd(ListView list) throws Exception {
		// Selects the last item, then idles 100 ms so the list lays out at its end before the
		// listener is called.
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Robolectric makes no real scroll gesture, so the listener the app set on the list is
		// read from AbsListView's private field and told that scrolling stopped.
		Field listener = AbsListView.class.getDeclaredField("mOnScrollListener");
		listener.setAccessible(true);
		((AbsListView.OnScrollListener) listener.get(list)).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	static iStore openStore() throws InterruptedException {
		iStore store = Robolectric.buildActivity(iStore.class).setup().get();
		// Three titles match the three categories StoreServer serves (Action, Puzzle, Racing).
		waitFor(() -> texts(store.findViewById(android.R.id.tabhost), R.id.title).size() == 3);
		return store;
	}

	@Test
	public void opensWithServiceRegistrationCategoriesAndTheFirstCategorysGames() throws Exception {
		iStore store = openStore();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// getNextStartedService returns services in start order, so DownloadCompleteService must
		// start before the registration service.
		assertEquals(DownloadCompleteService.class.getName(), app.getNextStartedService().getComponent().getClassName());
		Intent registration = app.getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
		// Robolectric records started services but does not run them, so the registration service
		// is built and run here with the recorded intent.
		Robolectric.buildService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
		waitFor(() -> app.peekNextStartedService() != null);
		// With no stored id, the service asks GCM for one with a c2dm REGISTER intent.
		assertEquals("com.google.android.c2dm.intent.REGISTER", app.getNextStartedService().getAction());
		assertNull(app.peekNextStartedService());
		assertEquals(List.of("Action", "Puzzle", "Racing"), texts(store.findViewById(android.R.id.tabhost), R.id.title));
		assertEquals(3, ((ViewPager) store.findViewById(R.id.viewpager)).getAdapter().getCount());

		ListView list = shownList(store);
		// The first page of the first category gives 6 items in the adapter.
		waitFor(() -> list.getCount() == 6 && texts(list, R.id.name).size() >= 3);
		assertEquals(List.of("Sky Raider", "Blade Run", "Tank Duel"), texts(list, R.id.name).subList(0, 3));
		assertEquals("Northwind", texts(list, R.id.publisher).get(0));
		// A game whose package is not installed shows Download on its install button.
		assertEquals("Download", texts(list, com.bramenex.ApkInstaller.R.id.install).get(0));
		ImageView thumbnail = (ImageView) list.getChildAt(0).findViewById(R.id.image);
		waitFor(() -> thumbnail.getDrawable() != null);
	}

	@Test
	public void noCategoriesOpenAStoreWithoutTabs() throws Exception {
		StoreServer.stop();
		HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		empty.createContext("/", exchange -> {
			byte[] body = "{\"categories\":[]}".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		empty.start();
		try {
			iStore store = Robolectric.buildActivity(iStore.class).setup().get();
			ViewPager pager = (ViewPager) store.findViewById(R.id.viewpager);
			waitFor(() -> pager.getAdapter() != null);
			assertEquals(0, pager.getAdapter().getCount());
			assertEquals(0, ((TabHost) store.findViewById(android.R.id.tabhost)).getTabWidget().getTabCount());
		} finally {
			empty.stop(0);
			// Restores the shared server for the tests that follow.
			StoreServer.start();
		}
	}

	@Test
	public void aRecreatedStoreShowsItsCategoriesGamesAgain() throws Exception {
		ActivityController<iStore> controller = Robolectric.buildActivity(iStore.class).setup();
		shownList(controller.get());
		// recreate destroys the activity and builds a new one, so controller.get() must be called
		// again afterwards and the old instance must not be used.
		controller.recreate();
		waitFor(() -> texts(controller.get().findViewById(android.R.id.tabhost), R.id.title).size() == 3);
		// "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
		// fragments, so this finds the restored first page in the new activity.
		ListView list = (ListView) controller.get().getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.viewpager + ":0").getView().findViewById(R.id.listview);
		waitFor(() -> texts(list, R.id.name).size() >= 3);
		assertEquals(List.of("Sky Raider", "Blade Run", "Tank Duel"), texts(list, R.id.name).subList(0, 3));
	}

	@Test
	public void installedGamesShowOpen() throws Exception {
		android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
		info.packageName = "com.example.blocklogic";
		// The package is installed before the store opens; the test expects the first Puzzle row
		// to be this game, so its button shows Open.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		iStore store = openStore();
		((TabHost) store.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		ListView list = shownList(store);
		waitFor(() -> texts(list, R.id.name).size() == 3);
		assertEquals(List.of("Open", "Download", "Download"), texts(list, com.bramenex.ApkInstaller.R.id.install));
	}

	@Test
	public void tabsAndPagesKeepInStep() throws Exception {
		iStore store = openStore();
		TabHost tabHost = (TabHost) store.findViewById(android.R.id.tabhost);
		ViewPager pager = (ViewPager) store.findViewById(R.id.viewpager);
		tabHost.setCurrentTab(2);
		// Choosing a tab moves the pager at once, with no looper run needed.
		assertEquals(2, pager.getCurrentItem());
		ListView list = shownList(store);
		// The Racing category holds exactly these two games.
		waitFor(() -> texts(list, R.id.name).equals(List.of("Road Rush", "Kart Cup")));
		int selected = store.getResources().getColor(R.color.tab_selected);
		int plain = store.getResources().getColor(R.color.tab);
		assertEquals(selected, tabColor(tabHost, 2));
		assertEquals(plain, tabColor(tabHost, 0));

		pager.setCurrentItem(1, false);
		// A pager change reaches the tabs only once the looper runs, so this waits instead of
		// asserting at once.
		waitFor(() -> tabHost.getCurrentTab() == 1);
		assertEquals(selected, tabColor(tabHost, 1));
	}

	private static int tabColor(TabHost tabHost, int tab) {
		// Each tab's background is a GradientDrawable whose fill colour marks the selected tab.
		return ((GradientDrawable) tabHost.getTabWidget().getChildTabViewAt(tab).getBackground()).getColor().getDefaultColor();
	}

	@Test
	public void pullToRefreshReloadsTheList() throws Exception {
		iStore store = openStore();
		ListView list = shownList(store);
		// A refresh installs a new adapter, so comparing identity shows the reload happened.
		Object before = list.getAdapter();
		GameStoreFragment fragment = (GameStoreFragment) ((PagerAdapter) ((ViewPager) store.findViewById(R.id.viewpager)).getAdapter()).getItem(0);
		fragment.onRefresh();
		waitFor(() -> list.getAdapter() != before && list.getCount() == 6);
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPageUpToTheLast() throws Exception {
		iStore store = openStore();
		ListView list = shownList(store);
		waitFor(() -> list.getAdapter().getCount() == 6);
		scrollToEnd(list);
		// The next page adds 2 items, taking the count from 6 to 8.
		waitFor(() -> list.getAdapter().getCount() == 8);
		waitFor(() -> texts(list, R.id.name).contains("Dragon Strike"));
		scrollToEnd(list);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// A further scroll at the last page loads nothing, so the count stays at 8 after 500 ms.
		assertEquals(8, list.getAdapter().getCount());
	}

	@Test
	public void afterFailedRequestsTheNextPageAndRefreshLoad() throws Exception {
		iStore store = openStore();
		ListView list = shownList(store);
		waitFor(() -> list.getAdapter().getCount() == 6);
		GameStoreFragment fragment = (GameStoreFragment) ((PagerAdapter) ((ViewPager) store.findViewById(R.id.viewpager)).getAdapter()).getItem(0);
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) fragment.getView().findViewById(R.id.swipe_refresh_layout);
		// The footer is the adapter's last item, taken before the server stops.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		StoreServer.stop();
		try {
			scrollToEnd(list);
			// A failed next-page request must hide the footer's progress bar.
			waitFor(() -> footer.findViewById(R.id.progressbar).getVisibility() == View.GONE);
			swipe.setRefreshing(true);
			fragment.onRefresh();
			// A failed refresh must turn off the refreshing indicator.
			waitFor(() -> !swipe.isRefreshing());
		} finally {
			StoreServer.start();
		}
		Object failed = list.getAdapter();
		fragment.onRefresh();
		// Once the server is back, a refresh and then paging both work again, so the failures left
		// no request stuck as in progress.
		waitFor(() -> list.getAdapter() != failed && list.getAdapter().getCount() == 6);
		scrollToEnd(list);
		waitFor(() -> list.getAdapter().getCount() == 8);
	}

	@Test
	public void hideButtonSlidesTheMenuAwayAndBack() throws Exception {
		iStore store = openStore();
		View menu = store.findViewById(R.id.menu_bottom);
		ImageView hide = (ImageView) store.findViewById(R.id.hide);
		store.findViewById(R.id.hide_layout).performClick();
		// Hiding goes through an animation, so the GONE state is awaited while the icon switches
		// to ic_show.
		waitFor(() -> menu.getVisibility() == View.GONE);
		assertEquals(R.drawable.ic_show, shadowOf(hide.getDrawable()).getCreatedFromResId());
		store.findViewById(R.id.hide_layout).performClick();
		// Showing the menu is immediate, while the icon changes to ic_hide only later.
		assertEquals(View.VISIBLE, menu.getVisibility());
		waitFor(() -> shadowOf(hide.getDrawable()).getCreatedFromResId() == R.drawable.ic_hide);
	}

	@Test
	public void bottomMenuOpensManagerInstallerAndSearch() throws Exception {
		iStore store = openStore();
		assertEquals(Manager.class.getName(), clickAndGetStarted(store, R.id.app_control));
		assertEquals(Installer.class.getName(), clickAndGetStarted(store, R.id.apk_control));
		assertEquals(SearchActivity.class.getName(), clickAndGetStarted(store, R.id.search));
	}

	private static String clickAndGetStarted(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// getNextStartedActivity consumes the recorded start, so each click is checked against its
		// own activity; it gives null if the click started nothing.
		Intent started = shadowOf(activity).getNextStartedActivity();
		return started.getComponent().getClassName();
	}

	@Test
	public void activeOverlayHidesOnCancelDialog() throws Exception {
		iStore store = openStore();
		View overlay = store.findViewById(R.id.isactive_layout);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		// The receiver registered for SETACTIVE hides the overlay when CANCEL_DIALOG is true, and
		// idle() delivers the broadcast. The overlay ends INVISIBLE, not GONE.
		store.sendBroadcast(new Intent("com.vn.dravanex.SETACTIVE").putExtra("CANCEL_DIALOG", true));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, overlay.getVisibility());
	}
}
