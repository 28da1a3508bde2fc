/*
 * Exercises the store's download flow under Robolectric against the stub store server: Install on
 * list rows enqueues the first download in the shadow DownloadManager and queues later URLs,
 * progress notifications fill a row's bar, pause and completion update the queue, package-added
 * broadcasts relabel rows, and the install button branches by what is already on the device. The
 * tests share state through two preference keys, "downloadId" for the running request and
 * "arrDownloadUrl" for the queue, where each URL is followed by a semicolon. Rows are read through
 * StoreTest's helpers, and the click helper idles the main looper.
 */
package com.vn.dravanex;

import static com.vn.dravanex.StoreTest.openStore;
import static com.vn.dravanex.StoreTest.shownList;
import static com.vn.dravanex.StoreTest.texts;
import static com.vn.dravanex.StoreTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.example.stub.StoreServer;
import com.vn.dravanex.download.DownloadManagerPro;
import com.vn.dravanex.download.PreferencesUtils;
import com.vn.dravanex.receiver.DownloadCompleteService;
import com.vn.dravanex.widget.NumberProgressBar;
import com.welnora.apps.games.appvn.appstorevn.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

	/**
	 * The URLs behind the first two rows of the store's first list; the id query parameter names
	 * the package.
	 */
	static final String SKY = "http://appstore.example/apk/skyraider.apk?id=com.example.skyraider";
	static final String BLADE = "http://appstore.example/apk/bladerun.apk?id=com.example.bladerun";

	private Application app;
	private DownloadManager downloadManager;

	/**
	 * Store and search lists load from the stub server, so it starts once before the tests.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		StoreServer.start();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		downloadManager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	private ShadowDownloadManager.ShadowRequest request(long id) {
		// The download id saved in preferences finds the request, whose shadow lets a test set its
		// status and byte counts.
		return Shadow.extract(shadowOf(downloadManager).getRequest(id));
	}

	private static void click(ListView list, int row, int button) {
		list.getChildAt(row).findViewById(button).performClick();
		// Idling applies what the click posts to the main looper before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String label(ListView list, int row) {
		// The install view's first text is the row's state: Download, Downloading, Install or
		// Open.
		return texts(list.getChildAt(row), com.bramenex.ApkInstaller.R.id.install).get(0);
	}

	/** Install on the first two rows; the device's DownloadManager runs the first. */
	private ListView installTwo(iStore store) throws Exception {
		ListView list = shownList(store);
		// Waits until at least three rows are laid out, so rows 0 and 1 exist as children.
		waitFor(() -> list.getChildCount() > 2);
		click(list, 0, com.bramenex.ApkInstaller.R.id.install);
		// With the first request running, the second click only appends to the queue; the test
		// below sees one request and both URLs queued.
		request(PreferencesUtils.getLong(app, "downloadId")).setStatus(DownloadManager.STATUS_RUNNING);
		click(list, 1, com.bramenex.ApkInstaller.R.id.install);
		return list;
	}

	@Test
	public void installEnqueuesTheFirstIntoAmazunAndQueuesTheSecond() throws Exception {
		ListView list = installTwo(openStore());
		assertEquals(1, shadowOf(downloadManager).getRequestCount());
		ShadowDownloadManager.ShadowRequest first = request(PreferencesUtils.getLong(app, "downloadId"));
		assertEquals(SKY, first.getUri().toString());
		// The file lands in the Amazun folder, named after the URL's last path segment.
		assertTrue(first.getDestination().getPath().endsWith("/Amazun/skyraider.apk"));
		// The running URL stays in the queue until it ends, followed by the waiting one.
		assertEquals(SKY + ";" + BLADE + ";", PreferencesUtils.getString(app, "arrDownloadUrl", ""));
		assertEquals("Downloading", label(list, 0));
		assertEquals("Downloading", label(list, 1));
	}

	@Test
	public void progressFillsTheRowsBarAndSizes() throws Exception {
		ListView list = installTwo(openStore());
		ShadowDownloadManager.ShadowRequest first = request(PreferencesUtils.getLong(app, "downloadId"));
		// 512 KiB of 2 MiB is 25 percent.
		first.setBytesSoFar(512 * 1024);
		first.setTotalSize(2 * 1024 * 1024);
		// Notifying the downloads URI makes the store reread the request, as a progress update
		// from the device would.
		app.getContentResolver().notifyChange(DownloadManagerPro.CONTENT_URI, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(25, ((NumberProgressBar) list.getChildAt(0).findViewById(R.id.progressbar)).getProgress());
		// The size fields use one decimal, unlike FormatUtils: "512.0 KB" and "2.0 MB".
		assertEquals("512.0 KB", ((TextView) list.getChildAt(0).findViewById(R.id.txt_currentkb)).getText().toString());
		assertEquals("2.0 MB", ((TextView) list.getChildAt(0).findViewById(R.id.txt_totalkb)).getText().toString());
	}

	@Test
	public void pauseRemovesTheDownloadAndItsQueueEntry() throws Exception {
		ListView list = installTwo(openStore());
		click(list, 0, R.id.progress_pause);
		// Pausing removes the request outright and drops only its own URL, leaving "BLADE;".
		assertEquals(0, shadowOf(downloadManager).getRequestCount());
		assertEquals(BLADE + ";", PreferencesUtils.getString(app, "arrDownloadUrl", ""));
		assertEquals("Download", label(list, 0));
	}

	@Test
	public void detailOpensTheStorePageOfThePackage() throws Exception {
		iStore store = openStore();
		ListView list = shownList(store);
		click(list, 0, com.bramenex.ApkInstaller.R.id.detail);
		// The id parameter of the row's link gives the details URL on play.google.com.
		assertEquals("https://play.google.com/store/apps/details?id=com.example.skyraider",
				shadowOf(app).getNextStartedActivity().getDataString());

		// a store link without a package opens itself, in the store and in search
		((TabHost) store.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		// Tab 2 holds two rows; the second one's detail opens a market search URI, with the space
		// encoded as +.
		ListView racing = shownList(store);
		waitFor(() -> texts(racing, R.id.name).size() == 2);
		click(racing, 1, com.bramenex.ApkInstaller.R.id.detail);
		assertEquals("market://search?q=kart+cup", shadowOf(app).getNextStartedActivity().getDataString());
		// The same link found through search gives the same URI.
		SearchActivity search = SearchTest.openSearch();
		ListView found = (ListView) search.findViewById(R.id.search_listview);
		((TextView) search.findViewById(R.id.input)).setText("kart");
		search.findViewById(R.id.search_image).performClick();
		waitFor(() -> texts(found, R.id.name).equals(List.of("Kart Cup")));
		click(found, 0, com.bramenex.ApkInstaller.R.id.detail);
		assertEquals("market://search?q=kart+cup", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void aFinishedDownloadLeavesTheStoreAndSearchIdle() throws Exception {
		ListView list = shownList(openStore());
		waitFor(() -> list.getChildCount() > 2);
		SearchTest.openSearch();
		click(list, 0, com.bramenex.ApkInstaller.R.id.install);
		// Success is set without a completion broadcast, so only the content observer reacts.
		request(PreferencesUtils.getLong(app, "downloadId")).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		app.getContentResolver().notifyChange(DownloadManagerPro.CONTENT_URI, null);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		int tasks = 0;
		// Runs one task at a time and gives up after 1000, so work that keeps reposting itself
		// fails the assertion below instead of hanging the test.
		while (!looper.isIdle() && tasks++ < 1000) {
			looper.runOneTask();
		}
		assertTrue(tasks < 1000);
	}

	@Test
	public void aLinkWithoutSchemeOnALaterSearchPageIsDownloadedOverHttp() throws Exception {
		SearchActivity search = SearchTest.openSearch();
		ListView list = (ListView) search.findViewById(R.id.search_listview);
		// Loads the second page; row 6 is then selected to bring Dragon Strike into view.
		StoreTest.scrollToEnd(list);
		waitFor(() -> list.getCount() == 10);
		list.setSelection(6);
		waitFor(() -> texts(list, R.id.name).contains("Dragon Strike"));
		click(list, texts(list, R.id.name).indexOf("Dragon Strike"), com.bramenex.ApkInstaller.R.id.install);
		// The link listed without a scheme is requested over http.
		assertEquals("http://appstore.example/apk/dragonstrike.apk?id=com.example.dragonstrike",
				request(PreferencesUtils.getLong(app, "downloadId")).getUri().toString());
	}

	private void complete(long id, int status) {
		// The service is created and started and the status is set before the broadcast, so
		// whatever handles the broadcast reads the final status.
		Robolectric.buildService(DownloadCompleteService.class).create().startCommand(0, 1);
		request(id).setStatus(status);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void completeOpensTheInstallerShowsInstallAndStartsTheNextQueued() throws Exception {
		ListView list = installTwo(openStore());
		long id = PreferencesUtils.getLong(app, "downloadId");
		File apk = new File(request(id).getDestination().getPath());
		try (FileOutputStream out = new FileOutputStream(apk)) {
			// ZIP archives begin with the bytes "PK"; here they just give the destination a file
			// to hand to the installer.
			out.write(new byte[] { 'P', 'K' });
		}
		complete(id, DownloadManager.STATUS_SUCCESSFUL);

		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		// A file URI with the package-archive MIME type asks the system installer to install the
		// file.
		assertEquals(Uri.parse("file://" + apk.getPath()), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals("Install", label(list, 0));
		// The next queued URL is enqueued as a new request and saved as the current download id.
		long next = PreferencesUtils.getLong(app, "downloadId");
		assertNotEquals(id, next);
		assertEquals(BLADE, request(next).getUri().toString());
		// The finished URL leaves the queue while the new running one stays.
		assertEquals(BLADE + ";", PreferencesUtils.getString(app, "arrDownloadUrl", ""));
	}

	@Test
	public void aFailedDownloadIsDroppedFromTheQueue() throws Exception {
		installTwo(openStore());
		complete(PreferencesUtils.getLong(app, "downloadId"), DownloadManager.STATUS_FAILED);
		// A failed download starts nothing; its URL is removed and the other stays queued.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(BLADE + ";", PreferencesUtils.getString(app, "arrDownloadUrl", ""));
	}

	/** The device installs the package and tells the app so. */
	private void packageAdded(String name) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		// Registers the package first, then broadcasts ACTION_PACKAGE_ADDED with a package: URI as
		// the system does.
		shadowOf(app.getPackageManager()).installPackage(info);
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + name)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void packageAddedTurnsItsRowToOpenAndTheStoreClosesCleanly() throws Exception {
		// The controller is kept so the test can take the activity through pause, stop and
		// destroy; those must not throw.
		ActivityController<iStore> store = Robolectric.buildActivity(iStore.class).setup();
		ListView list = shownList(store.get());
		waitFor(() -> list.getChildCount() > 2);
		packageAdded("com.example.bladerun");
		assertEquals("Open", label(list, 1));
		// Only the row whose package was added changes.
		assertEquals("Download", label(list, 0));
		store.pause().stop().destroy();
	}

	@Test
	public void packageAddedTurnsASearchRowToOpenAndSearchClosesCleanly() throws Exception {
		ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class).setup();
		ListView list = (ListView) search.get().findViewById(R.id.search_listview);
		waitFor(() -> list.getChildCount() > 1);
		// The second search row is put into Downloading before its package arrives.
		click(list, 1, com.bramenex.ApkInstaller.R.id.install);
		assertEquals("Downloading", label(list, 1));
		packageAdded("com.example.bladerun");
		assertEquals("Open", label(list, 1));
		assertEquals("Download", label(list, 0));
		search.pause().stop().destroy();
	}

	@Test
	public void installBranchesMarketLinkInstalledAppAndDownloadedFile() throws Exception {
		// blocklogic is installed with a launcher activity, so a launch intent resolves for it.
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.blocklogic";
		shadowOf(app.getPackageManager()).installPackage(info);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.blocklogic");
		android.content.pm.ResolveInfo resolve = new android.content.pm.ResolveInfo();
		resolve.activityInfo = new android.content.pm.ActivityInfo();
		resolve.activityInfo.packageName = "com.example.blocklogic";
		resolve.activityInfo.name = "com.example.blocklogic.Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(launch, resolve);
		// pipedream's APK already exists at the path Utils derives from its URL.
		File pipe = new File(Utils.getApkFilePath("http://appstore.example/apk/pipedream.apk?id=com.example.pipedream"));
		pipe.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(pipe)) {
			out.write(new byte[] { 'P', 'K' });
		}
		iStore store = openStore();
		((TabHost) store.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		ListView list = shownList(store);
		waitFor(() -> texts(list, R.id.name).size() == 3);
		// A downloaded file already shows Install before anything is clicked.
		assertEquals("Install", label(list, 2));

		// Row 0 launches the installed app, row 1 with neither app nor file opens its market page,
		// and row 2 opens the downloaded file; none of them enqueues a download.
		click(list, 0, com.bramenex.ApkInstaller.R.id.install);
		assertEquals("com.example.blocklogic", shadowOf(store).getNextStartedActivity().getComponent().getPackageName());
		click(list, 1, com.bramenex.ApkInstaller.R.id.install);
		assertEquals("market://details?id=com.example.wordgarden", shadowOf(store).getNextStartedActivity().getDataString());
		click(list, 2, com.bramenex.ApkInstaller.R.id.install);
		assertEquals(Uri.parse("file://" + pipe.getPath()), shadowOf(app).getNextStartedActivity().getData());
		assertEquals(0, shadowOf(downloadManager).getRequestCount());
	}

	@Test
	public void searchRowsInstallAndPause() throws Exception {
		SearchActivity search = SearchTest.openSearch();
		ListView list = (ListView) search.findViewById(R.id.search_listview);
		waitFor(() -> list.getChildCount() > 1);
		click(list, 0, com.bramenex.ApkInstaller.R.id.install);
		long id = PreferencesUtils.getLong(app, "downloadId");
		assertEquals(SKY, request(id).getUri().toString());
		assertEquals("Downloading", label(list, 0));
		// As in installTwo, pause is clicked while the request reads as running.
		request(id).setStatus(DownloadManager.STATUS_RUNNING);
		click(list, 0, R.id.progress_pause);
		assertEquals(0, shadowOf(downloadManager).getRequestCount());
		// With one download and nothing else queued, the queue ends empty.
		assertEquals("", PreferencesUtils.getString(app, "arrDownloadUrl", ""));
	}

	@Test
	public void utilsFileNamePackagePercentAndSizeTexts() {
		// getFileNameUrl keeps the last path segment without the query; getPackage takes the id
		// parameter and gives null without it.
		assertEquals("skyraider.apk", Utils.getFileNameUrl(SKY));
		assertEquals("com.example.skyraider", Utils.getPackage(SKY));
		assertNull(Utils.getPackage("http://appstore.example/apk/skyraider.apk"));
		// 512 of 2048 gives 25; more than the total caps at 100; an unknown total of -1 gives 0.
		assertEquals(25, Utils.getNotiPercent(512, 2048));
		assertEquals(100, Utils.getNotiPercent(4096, 2048));
		assertEquals(0, Utils.getNotiPercent(512, -1));
		// Sizes under 1024 stay whole bytes; larger ones use KB or MB with one decimal.
		assertEquals("900 B", Utils.getStringByteSize(900));
		assertEquals("1.5 KB", Utils.getStringByteSize(1536));
		assertEquals("3.0 MB", Utils.getStringByteSize(3 * 1024 * 1024));
		// Pending counts as downloading; successful does not.
		assertTrue(Utils.isDownloading(DownloadManager.STATUS_PENDING));
		assertFalse(Utils.isDownloading(DownloadManager.STATUS_SUCCESSFUL));
	}
}
