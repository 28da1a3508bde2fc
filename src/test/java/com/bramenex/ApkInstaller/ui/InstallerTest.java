/*
 * Drives the installer screens under Robolectric: Manager and Installer list their items and hand
 * a key to Detail, and Detail's fields and action popup are checked for an installed package, a
 * real APK file, a file that is no archive and a missing key. setUp fills the download folder with
 * three files and registers one fake installed package with known sizes, which the tests read
 * back.
 */
package com.bramenex.ApkInstaller.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bramenex.ApkInstaller.R;
import com.vn.dravanex.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InstallerTest {

	private Application app;
	private File folder;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		folder = new File(Environment.getExternalStorageDirectory(), Utils.DOWNLOAD_FOLDER_NAME);
		folder.mkdirs();
		// Files.copy without options throws if the target exists, and target/sample.apk must
		// already be built before this runs.
		Files.copy(Paths.get("target/sample.apk"), new File(folder, "sample.apk").toPath());
		try (FileOutputStream out = new FileOutputStream(new File(folder, "broken.apk"))) {
			// Has the .apk name but is no archive, so Installer lists it while Detail shows no
			// package for it.
			out.write("not an archive".getBytes());
		}
		// Wrong extension, so Installer leaves it out.
		new File(folder, "notes.txt").createNewFile();

		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.kartcup";
		info.versionName = "3.4";
		info.requestedPermissions = new String[] { "android.permission.INTERNET", "android.permission.VIBRATE" };
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		info.applicationInfo.nonLocalizedLabel = "Kart Cup";
		info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
		// Detail shows this path in its file path field.
		File base = new File(Environment.getExternalStorageDirectory(), "kartcup-base.apk");
		base.createNewFile();
		info.applicationInfo.sourceDir = base.getPath();
		PackageStats stats = new PackageStats(info.packageName);
		// 2048, 3 MiB and 512 bytes come back formatted as "2.00 KB", "3.00 MB" and "512 B".
		stats.codeSize = 2048;
		stats.dataSize = 3 * 1024 * 1024;
		stats.cacheSize = 512;
		shadowOf(app.getPackageManager()).addPackage(info, stats);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Clicks the row that reads this text and returns the activity it starts. */
	private static Intent clickRow(Activity activity, String rowText) {
		// Matches rows by a substring of their adapter item, so a package name finds Manager's
		// two-line label row.
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i).toString().contains(rowText)) {
				// Passes no view; the activities' click handlers only use the position.
				list.performItemClick(null, i, i);
				return shadowOf(activity).getNextStartedActivity();
			}
		}
		throw new AssertionError(rowText + " is not listed");
	}

	private static Detail openDetail(Intent intent) {
		Detail detail = Robolectric.buildActivity(Detail.class, intent).setup().get();
		// Runs any work queued on the main looper so all fields are settled before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
		return detail;
	}

	@Test
	public void managerListsInstalledAppsAndOpensDetailForOne() {
		Manager manager = Robolectric.buildActivity(Manager.class).setup().get();
		Intent intent = clickRow(manager, "com.example.kartcup");
		assertEquals(Detail.class.getName(), intent.getComponent().getClassName());
		assertEquals("com.example.kartcup", intent.getStringExtra("ke"));

		Detail detail = openDetail(intent);
		assertEquals("Kart Cup", text(detail, R.id.tvTitle));
		assertEquals("3.4", text(detail, R.id.tvVersion));
		assertEquals("com.example.kartcup", text(detail, R.id.tvPackageName));
		// An installed package shows the installation-date label; a file shows the last-modified
		// label instead, as the Installer test checks.
		assertEquals(app.getString(R.string.installation_date), text(detail, R.id.labDate));
		assertFalse(text(detail, R.id.tvInstallDate).isEmpty());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "kartcup-base.apk").getPath(), text(detail, R.id.tvFilePath));
		// Permissions appear one per line, each followed by a newline.
		assertEquals("android.permission.INTERNET\nandroid.permission.VIBRATE\n", text(detail, R.id.tvDetailPermission));
		assertEquals("2.00 KB", text(detail, R.id.tvCodeSize));
		assertEquals("3.00 MB", text(detail, R.id.tvUserData));
		assertEquals("512 B", text(detail, R.id.tvCacheData));
	}

	@Test
	public void installerListsTheApkFilesAndOpensDetailForOne() {
		Installer installer = Robolectric.buildActivity(Installer.class).setup().get();
		ListView list = (ListView) installer.findViewById(android.R.id.list);
		// sample.apk and broken.apk; notes.txt is filtered out.
		assertEquals(2, list.getAdapter().getCount());
		Intent intent = clickRow(installer, "sample.apk");
		assertEquals(new File(folder, "sample.apk").getAbsolutePath(), intent.getStringExtra("ke"));
		assertTrue(intent.getBooleanExtra("hs", false));

		Detail detail = openDetail(intent);
		assertEquals("Sample Game", text(detail, R.id.tvTitle));
		assertEquals("2.1", text(detail, R.id.tvVersion));
		assertEquals("com.example.sample", text(detail, R.id.tvPackageName));
		assertEquals(app.getString(R.string.last_modified_date), text(detail, R.id.labDate));
		// For a file the code size is the file's own length in FormatUtils format.
		assertEquals(com.bramenex.ApkInstaller.util.FormatUtils.formatSize(new File(folder, "sample.apk").length()), text(detail, R.id.tvCodeSize));
		// the parser adds the implicit permissions of an APK that names no target SDK
		assertTrue(text(detail, R.id.tvDetailPermission).startsWith("android.permission.INTERNET\nandroid.permission.CAMERA\n"));
		// A file has no user or cache data, so those rows are hidden.
		assertEquals(View.GONE, detail.findViewById(R.id.llUser).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.llCache).getVisibility());
		assertNotNull(((android.widget.ImageView) detail.findViewById(R.id.ivIcon)).getDrawable());
	}

	private static void clickAction(Detail detail, int id) {
		// The actions view opens a popup; the latest popup shown in the app is the one clicked.
		detail.findViewById(R.id.actions).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(id).performClick();
		// Choosing any action dismisses the popup.
		assertFalse(popup.isShowing());
	}

	private String clipboard() {
		// Reads the text of the first item of the primary clip; a missing clip makes it throw.
		return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
	}

	@Test
	public void actionsCopyThePackageOrTheLocationOpenCleanerAndBackCloses() {
		String path = new File(folder, "sample.apk").getAbsolutePath();
		Detail detail = openDetail(new Intent(app, Detail.class).putExtra("ke", path).putExtra("hs", true));
		clickAction(detail, R.id.copy_location);
		assertEquals(path, clipboard());
		assertEquals(app.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast());

		// A package key this time, to copy its package name.
		detail = openDetail(new Intent(app, Detail.class).putExtra("ke", "com.example.kartcup"));
		clickAction(detail, R.id.copy_pkg);
		assertEquals("com.example.kartcup", clipboard());

		// Cleaner is not installed: its store page opens
		clickAction(detail, R.id.cleaner);
		// The URI has the form AppUtils.openPackage builds when a package has no launch intent.
		assertEquals("market://details?id=com.bramenex.Cleaner", shadowOf(app).getNextStartedActivity().getDataString());

		detail.findViewById(R.id.back).performClick();
		assertTrue(detail.isFinishing());
	}

	@Test
	public void aFileThatIsNoApkShowsNothingButItsLocationCanStillBeCopied() {
		String path = new File(folder, "broken.apk").getAbsolutePath();
		Detail detail = openDetail(new Intent(app, Detail.class).putExtra("ke", path).putExtra("hs", true));
		// Detail still opens for this file, with an empty package field.
		assertEquals("", text(detail, R.id.tvPackageName));
		clickAction(detail, R.id.copy_location);
		assertEquals(path, clipboard());
	}

	@Test
	public void withoutAKeyDetailCloses() {
		// No intent extras, so Detail gets no "ke" and finishes itself during setup.
		Detail detail = Robolectric.buildActivity(Detail.class).setup().get();
		assertTrue(detail.isFinishing());
	}
}
