/*
 * Shows details of either an installed package or an APK file on disk. onCreate reads the "ke"
 * extra, which is a package name or an archive path, and uses the "hs" flag to pick loadApkFile or
 * showInstalledApp; a popup menu then copies the package name or source path, or opens another
 * package. Sizes for installed apps arrive later: StatsObserver calls getPackageSizeInfo through
 * reflection, its callback posts a message to SizeHandler, and SizeHandler calls showPackageStats
 * on the main thread. sourcePath is set by both loaders and read by the copy action.
 */
package com.bramenex.ApkInstaller.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.ClipboardManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bramenex.ApkInstaller.R;
import com.bramenex.ApkInstaller.helper.AppUtils;
import com.bramenex.ApkInstaller.util.FormatUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * File detail view.
 *
 */
public class Detail extends Activity implements View.OnClickListener
{
	private TextView titleView;
	private TextView versionView;
	private TextView packageNameView;
	private TextView installDateView;
	private TextView filePathView;
	private TextView permissionView;
	
	/**
	 * Filled from the archive length for APK files, or from PackageStats.codeSize for installed
	 * apps.
	 */
	TextView codeSizeView;
	TextView userDataView;
	TextView cacheDataView;
	
	/**
	 * Hidden in loadApkFile, where only the file size row stays visible.
	 */
	private View userLayout;
	private View cacheLayout;

	private ImageView iconView;

	/**
	 * The archive path for APK files, or the installed app's sourceDir; copy_location puts this on
	 * the clipboard.
	 */
	private String sourcePath;
	/**
	 * Holds the "ke" extra as given, so for an APK file it is the archive path and copy_pkg copies
	 * that path.
	 */
	private String packageName;
	private Button actionsButton;
	private PopupWindow menuPopup;

	private PackageManager packageManager;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.detail);
		packageManager = getPackageManager();

		iconView = (ImageView)findViewById(R.id.ivIcon);

		Button backButton = (Button)findViewById(R.id.back);
		backButton.setOnClickListener(this);

		actionsButton = (Button)findViewById(R.id.actions);
		actionsButton.setOnClickListener(this);

		cacheLayout = findViewById(R.id.llCache);
		userLayout = findViewById(R.id.llUser);

		titleView = (TextView)findViewById(R.id.tvTitle);
		versionView = (TextView)findViewById(R.id.tvVersion);
		packageNameView = (TextView)findViewById(R.id.tvPackageName);
		installDateView = (TextView)findViewById(R.id.tvInstallDate);
		codeSizeView = (TextView)findViewById(R.id.tvCodeSize);
		userDataView = (TextView)findViewById(R.id.tvUserData);
		cacheDataView = (TextView)findViewById(R.id.tvCacheData);
		filePathView = (TextView)findViewById(R.id.tvFilePath);
		permissionView = (TextView)findViewById(R.id.tvDetailPermission);

		Intent intent = getIntent();
		packageName = intent.getStringExtra("ke");
		// Without the extra there is nothing to show, so menuPopup stays null; dismissMenu checks
		// for that.
		if (packageName == null)
		{
			finish();
		}
		else
		{
			View menuView = getLayoutInflater().inflate(R.layout.detail_menu, null);

			Button button = (Button)menuView.findViewById(R.id.copy_pkg);
			button.setOnClickListener(this);
			button = (Button)menuView.findViewById(R.id.copy_location);
			button.setOnClickListener(this);
			button = (Button)menuView.findViewById(R.id.cleaner);
			button.setOnClickListener(this);

			menuView.setFocusableInTouchMode(true);
			// The popup is focusable, and with a background drawable and outside touches enabled,
			// a tap outside it closes it.
			menuPopup = new PopupWindow(menuView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
			menuPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.tool_bg));
			menuPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
			menuPopup.setTouchable(true);
			menuPopup.setOutsideTouchable(true);
			menuPopup.update();

			// A missing flag counts as false, so the installed-app path is the default.
			boolean isApk = intent.getBooleanExtra("hs", false);
			if (isApk)
			{
				((TextView)findViewById(R.id.labDate)).setText(R.string.last_modified_date);
				loadApkFile(packageName);
			}
			else
			{
				((TextView)findViewById(R.id.labDate)).setText(R.string.installation_date);
				showInstalledApp(packageName);
			}
		}
	}

	/**
	 * Fills the views from the installed package's PackageInfo, with GET_PERMISSIONS so
	 * requestedPermissions is populated. The size request starts first and reports back later
	 * through handler. Any exception, such as a package that is not installed, is swallowed, and
	 * the views keep their layout defaults.
	 */
	private void showInstalledApp(String pkg)
	{
		try
		{
			PackageInfo pkgInfo = packageManager.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
			if (pkgInfo != null)
			{
				StatsObserver statsObserver = new StatsObserver();
				statsObserver.getPackageSizeInfo(pkgInfo.packageName, packageManager);

				String title = packageManager.getApplicationLabel(pkgInfo.applicationInfo).toString();
				titleView.setText(title);

				Drawable icon = packageManager.getApplicationIcon(pkgInfo.applicationInfo);
				iconView.setImageDrawable(icon);

				packageNameView.setText(pkgInfo.packageName);

				versionView.setText(pkgInfo.versionName);

				ApplicationInfo appInfo = packageManager.getApplicationInfo(pkg, 0);
				// sourceDir is the installed APK path, and its modification time is shown as the
				// install date.
				sourcePath = appInfo.sourceDir;
				filePathView.setText(sourcePath);
				
				// Stays empty if the date cannot be read or formatted.
				String installDate = "";
				try
				{
					File file = new File(sourcePath);
					installDate = FormatUtils.formatDate(file.lastModified());
				}
				catch (Exception e)
				{
				}
				installDateView.setText(installDate);

				// Null when the app requests no permissions, and the view is then cleared.
				// Otherwise each permission takes one line, with a trailing newline after the
				// last.
				String[] permissions = pkgInfo.requestedPermissions;
				StringBuffer builder = new StringBuffer();
				if (permissions != null)
				{
					for (String permission : permissions)
					{
						builder.append(permission).append("\n");
					}
				}
				permissionView.setText(builder.toString());
			}
		}
		catch (Exception e)
		{
		}

	}

	/**
	 * Called from click handlers and onDestroy, and it does nothing when the popup was never
	 * created or is already closed.
	 */
	private void dismissMenu()
	{
		if (menuPopup != null && menuPopup.isShowing())
		{
			menuPopup.dismiss();
		}
	}

	/**
	 * Parses an archive that is not installed. sourcePath is set even when parsing fails, in which
	 * case pkgInfo is null and the other views stay unchanged.
	 */
	private void loadApkFile(String codePath)
	{
		PackageInfo pkgInfo = packageManager.getPackageArchiveInfo(codePath, PackageManager.GET_PERMISSIONS);
		sourcePath = codePath;
		if (pkgInfo != null)
		{
			Resources resources = getResources();
			// A separate AssetManager pointed at the archive lets the archive's own icon and label
			// resource ids be resolved; this activity's resources supply the display metrics and
			// configuration.
			AssetManager assetMag = new AssetManager();
			assetMag.addAssetPath(codePath);
			Resources metricsRes = new Resources(assetMag, resources.getDisplayMetrics(), resources.getConfiguration());

			Drawable icon = null;

			// An icon id of 0 means none is declared, and the default activity icon is used.
			if (pkgInfo.applicationInfo.icon != 0)
			{
				try
				{
					icon = metricsRes.getDrawable(pkgInfo.applicationInfo.icon);
				}
				catch (Resources.NotFoundException e)
				{
					icon = packageManager.getDefaultActivityIcon();
				}
			}

			if (icon == null)
			{
				icon = packageManager.getDefaultActivityIcon();
			}

			String label = null;
			// Same pattern as the icon: a missing id or an unresolvable id falls back to
			// R.string.none.
			if (pkgInfo.applicationInfo.labelRes != 0)
			{
				try
				{
					label = metricsRes.getString(pkgInfo.applicationInfo.labelRes);
				}
				catch (Resources.NotFoundException e)
				{
					label = getString(R.string.none);
				}
			}

			if (label == null)
			{
				label = getString(R.string.none);
			}
			// Closed once the icon and label have been read from it.
			assetMag.close();

			titleView.setText(label);
			iconView.setImageDrawable(icon);
			packageNameView.setText(pkgInfo.packageName);

			versionView.setText(pkgInfo.versionName);
			filePathView.setText(codePath);

			try
			{
				File file = new File(codePath);
				String installDate = FormatUtils.formatDate(file.lastModified());
				installDateView.setText(installDate);
				
				codeSizeView.setText(FormatUtils.formatSize(file.length()));
			}
			catch (Exception e)
			{
			}

			// An archive has no user data or cache, so those rows are removed instead of showing
			// empty values.
			userLayout.setVisibility(View.GONE);
			cacheLayout.setVisibility(View.GONE);

			String[] permissions = pkgInfo.requestedPermissions;
			StringBuffer builder = new StringBuffer();
			if (permissions != null)
			{
				for (String permission : permissions)
				{
					builder.append(permission).append("\n");
				}
			}
			permissionView.setText(builder.toString());
		}
	}

	/** Shows the sizes carried by a message from the stats observer. */
	private void showPackageStats(Message message)
	{
		// The Bundle key must match the one written in StatsObserver.onGetStatsCompleted.
		PackageStats stats = (PackageStats)message.getData().getParcelable("PackageStats");
		codeSizeView.setText(FormatUtils.formatSize(stats.codeSize));
		userDataView.setText(FormatUtils.formatSize(stats.dataSize));
		cacheDataView.setText(FormatUtils.formatSize(stats.cacheSize));
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.actions :
				dismissMenu();
				// Converts 25dp and 20dp to pixels for the drop-down offset; at density 2.0 this
				// gives 50 and 40 pixels below and to the right of the anchor.
				int x_off=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());
				int y_off=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
				menuPopup.showAsDropDown(actionsButton,x_off,y_off);
				break;

			case R.id.back :
				finish();
				break;

			case R.id.copy_pkg :
				dismissMenu();
				// A failure in the clipboard or the toast is ignored, and no confirmation appears
				// then.
				try
				{
					   ClipboardManager clipboard = (ClipboardManager) 
					    getSystemService(CLIPBOARD_SERVICE);
					   clipboard.setText(this.packageName);
					   Toast.makeText(this, getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
				}
				catch (Exception e)
				{
					
				}
				break;

			case R.id.copy_location :
				dismissMenu();
				try
				{
					   ClipboardManager clipboard = (ClipboardManager) 
					    getSystemService(CLIPBOARD_SERVICE);
					   clipboard.setText(this.sourcePath );
					   Toast.makeText(this, getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
				}
				catch (Exception e)
				{
					
				}
				break;

			case R.id.cleaner :
				dismissMenu();
				// Passes a fixed package name to AppUtils.openPackage.
				AppUtils.openPackage(this, "com.bramenex.Cleaner");
				break;
		}
	}

	/**
	 * Looked up once when the class loads. It stays null when PackageManager has no
	 * getPackageSizeInfo(String, IPackageStatsObserver), and in that case no size request is made.
	 */
	static Method sizeMethod;

	static
	{
		try
		{
			Class<?>[] args = { String.class, IPackageStatsObserver.class };

			sizeMethod = PackageManager.class.getMethod("getPackageSizeInfo", args);
		}
		catch (Exception e)
		{ // We don't care if no such method is found
		}
	}

	/**
	 * Created during activity construction on the main thread, so the no-argument Handler
	 * constructor binds it to the main looper and showPackageStats runs where views may be
	 * touched.
	 */
	Handler handler = new SizeHandler(this);

	/**
	 * Holds the activity only weakly, so a pending size message does not keep a finished activity
	 * alive; if the activity is gone, the message is dropped.
	 */
	private static class SizeHandler extends Handler
	{

		private final WeakReference<Detail> mTarget;

		public SizeHandler(Detail target)
		{

			mTarget = new WeakReference<Detail>(target);
		}

		@Override
		public void handleMessage(Message msg)
		{

			Detail target = mTarget.get();
			if (target == null)
			{
				return;
			}

			switch (msg.what)
			{
				// The only message handled; other what values are ignored.
				case StatsObserver.STATS_MSG :
					target.showPackageStats(msg);
			}

		}

	}

	/**
	 * Binder callback object. onGetStatsCompleted runs outside the main thread, so it forwards the
	 * stats to handler instead of updating views itself.
	 */
	private class StatsObserver extends IPackageStatsObserver.Stub
	{

		public static final int STATS_MSG = 0;

		@Override
		public void onGetStatsCompleted(PackageStats stats, boolean succeeded)
		{
			Message message = handler.obtainMessage(STATS_MSG);
			Bundle data = new Bundle();
			data.putParcelable("PackageStats", stats);
			message.setData(data);
			handler.sendMessage(message);
		}

		/**
		 * Skips the request when packageId is this app's own package name. Errors from the
		 * reflective call are swallowed, which leaves the size views unchanged.
		 */
		private void getPackageSizeInfo(String packageId, PackageManager pm)
		{
			if (!packageId.equals(pm.getNameForUid(Process.myUid())))
			{
				if (sizeMethod != null)
					try
					{
						sizeMethod.invoke(pm, new Object[] { packageId, this });
					}
					catch (Exception e)
					{
					}
			}
		}
	}



	@Override	
    protected void onDestroy() {
		// Closes the popup before the window goes away, so its window is not left attached.
		dismissMenu();
		super.onDestroy();
	}

}
