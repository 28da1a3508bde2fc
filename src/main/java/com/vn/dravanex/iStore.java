/*
 * Main store screen. onCreate registers a receiver that shows or hides a status layout on a
 * broadcast, starts two services, inflates the layout and posts to a store API. When the reply
 * comes, the category list becomes one tab and one GameStoreFragment page per category. The
 * TabHost and ViewPager each set the other's position. A bottom menu can be slid out and back with
 * margin animations, and the toggle button follows it. tabViews is static and rebuilt in onCreate;
 * its index order must match the tab and page order.
 */
package com.vn.dravanex;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.welnora.apps.games.appvn.appstorevn.RegistrationIntentService;
import com.welnora.apps.games.appvn.appstorevn.model.ChienGameAppModel;
import com.bramenex.ApkInstaller.R;
import com.bramenex.ApkInstaller.ui.Installer;
import com.bramenex.ApkInstaller.ui.Manager;
import com.google.android.gcm.GCMRegistrar;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.vn.dravanex.adapter.PagerAdapter;
import com.vn.dravanex.receiver.DownloadCompleteService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class iStore extends FragmentActivity implements View.OnClickListener,
		TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

	private TabHost tabHost;
	private ViewPager mViewPager;
	private PagerAdapter pageAdapter;

	/**
	 * Tab indicator views in the order they were added, so index i is tab i and page i.
	 */
	private static ArrayList<View> tabViews;
	/**
	 * Categories filled by the getData callback; each entry becomes one tab and one page.
	 */
	private ArrayList<ChienGameAppModel> data;
	protected long backPressedTime = 0;
	private String url = "http://store-api.example/api";
	private HorizontalScrollView scrollView;
	private ImageView search;
	/**
	 * Previously selected tab, compared in onTabChanged to choose the scroll direction.
	 */
	private int lastPosition = 0;
	private ImageView app_control, apk_control, hide;
	/**
	 * Measured height of menuBottom; btn_height is half the toggle icon's height.
	 */
	private int height = 0;
	private int btn_height = 0;
	/**
	 * Resting bottom margin of hide_layout while the menu is shown; the show animation restores it
	 * at the end.
	 */
	private int margin;
	/**
	 * hide_layout's own params object, changed in place by both animations.
	 */
	private ViewGroup.MarginLayoutParams params;
	private LinearLayout menuBottom, hide_layout;
	private CheckActiveReceiver checkActiveReceiver;
	private LinearLayout isActiveLayout;
	private boolean interstitialCanceled = false;
	private static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	private static final String AD_UNIT_ID_BANNER = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Any exception here is swallowed, and fields after the failing step stay null.
		try {
			super.onCreate(savedInstanceState);

			checkActiveReceiver = new CheckActiveReceiver();
			// Paired with unregisterReceiver in onDestroy.
			registerReceiver(checkActiveReceiver, new IntentFilter(
					"com.vn.dravanex.SETACTIVE"));

			Intent service = new Intent(getApplicationContext(),
					DownloadCompleteService.class);
			startService(service);

			startService(new Intent(this, RegistrationIntentService.class));

			setContentView(R.layout.main);
			// The request is asynchronous, and its callback builds tabs and pages, so mViewPager
			// and the other views found below are set by then.
			getData();
			// Reset before any tab is added, so indexes start at 0 for this screen.
			tabViews = new ArrayList<View>();

			scrollView = (HorizontalScrollView) findViewById(com.welnora.apps.games.appvn.appstorevn.R.id.scrollview);
			app_control = (ImageView) findViewById(com.welnora.apps.games.appvn.appstorevn.R.id.app_control);
			apk_control = (ImageView) findViewById(com.welnora.apps.games.appvn.appstorevn.R.id.apk_control);
			hide = (ImageView) findViewById(com.welnora.apps.games.appvn.appstorevn.R.id.hide);

			app_control.setOnClickListener(this);
			apk_control.setOnClickListener(this);

			menuBottom = (LinearLayout) findViewById(com.welnora.apps.games.appvn.appstorevn.R.id.menu_bottom);
			hide_layout = (LinearLayout) findViewById(com.welnora.apps.games.appvn.appstorevn.R.id.hide_layout);
			hide_layout.setOnClickListener(this);
			search = (ImageView) findViewById(com.welnora.apps.games.appvn.appstorevn.R.id.search);
			search.setOnClickListener(this);

			try {
				// measure(0, 0) uses an unspecified spec and gives the natural size before layout.
				// For a height of 120 and an icon of 60, btn_height is 30 and margin is 120 - 30 -
				// 25 = 65.
				menuBottom.measure(0, 0);

				height = menuBottom.getMeasuredHeight();

				hide.measure(0, 0);
				btn_height = hide.getMeasuredHeight() / 2;

				margin = height - btn_height - 25;

				Log.d("MainDebug", " height : " + height + "margin : " + margin);

				params = (ViewGroup.MarginLayoutParams) hide_layout
						.getLayoutParams();
				params.bottomMargin = margin;

			} catch (Exception ex) {
				Log.d("Debug", "" + ex.getMessage());
			}

			mViewPager = (ViewPager) findViewById(com.welnora.apps.games.appvn.appstorevn.R.id.viewpager);

			isActiveLayout = (LinearLayout) findViewById(com.welnora.apps.games.appvn.appstorevn.R.id.isactive_layout);

		} catch (Exception ex) {
		}
	}

	private void registerGCMReceiver() {
		final String regId = GCMRegistrar.getRegistrationId(this);
		if (regId.equals("")) {
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		} else {

			Log.i("REG", regId);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case com.welnora.apps.games.appvn.appstorevn.R.id.app_control:
			intent = new Intent(this, Manager.class);
			startActivity(intent);
			break;
		case com.welnora.apps.games.appvn.appstorevn.R.id.apk_control:
			intent = new Intent(this, Installer.class);
			startActivity(intent);
			break;
		case com.welnora.apps.games.appvn.appstorevn.R.id.search:
			try {

				intent = new Intent(this, SearchActivity.class);
				startActivity(intent);

			} catch (Exception e) {
			}
			break;
		case com.welnora.apps.games.appvn.appstorevn.R.id.hide_layout:
			checkMenuBottomVisibility();
			break;
		default:
			break;
		}
	}

	/**
	 * Slides the menu out when it is visible, otherwise back in, over 500 ms. Its bottomMargin
	 * moves between 0 and minus its height, and hide_layout's margin follows it, never below 15.
	 */
	private void checkMenuBottomVisibility() {
		final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) menuBottom
				.getLayoutParams();
		if (menuBottom.getVisibility() == View.VISIBLE) {

			Animation a = new Animation() {

				@SuppressWarnings("deprecation")
				@Override
				protected void applyTransformation(float interpolatedTime,
						Transformation t) {
					layoutParams.bottomMargin = (0 - (int) (menuBottom
							.getHeight() * interpolatedTime));

					menuBottom.setLayoutParams(layoutParams);

					// For a menu height of 120 and hide_layout 40, at t = 0.5 this is -60 + 40 +
					// 20 = 0, which is raised to 15.
					params.bottomMargin = 0
							- (int) (menuBottom.getHeight() * interpolatedTime)
							+ hide_layout.getHeight() + hide_layout.getHeight()
							/ 2;

					if (params.bottomMargin < 15) {
						params.bottomMargin = 15;
					}

					// Reached at t = 1, when the menu has moved its full height. It is then
					// removed from layout and the show icon is set.
					if (layoutParams.bottomMargin <= -menuBottom.getHeight()) {
						menuBottom.setVisibility(View.GONE);
						params.bottomMargin = 15;

						hide.setImageResource(com.welnora.apps.games.appvn.appstorevn.R.drawable.ic_show);
					}
				}
			};
			a.setDuration(500);
			menuBottom.startAnimation(a);

		} else {
			// Made visible first so it takes part in layout while it slides back.
			menuBottom.setVisibility(View.VISIBLE);
			Animation a = new Animation() {

				@SuppressWarnings("deprecation")
				@Override
				protected void applyTransformation(float interpolatedTime,
						Transformation t) {

					layoutParams.bottomMargin = (int) (menuBottom.getHeight() * interpolatedTime)
							- menuBottom.getHeight();

					menuBottom.setLayoutParams(layoutParams);

					// For 120 and 40, at t = 0.5 this is 60 - 120 + 40 + 30 = 10, which is raised
					// to 15.
					params.bottomMargin = (int) (menuBottom.getHeight() * interpolatedTime)
							- menuBottom.getHeight()
							+ hide_layout.getHeight()
							+ 30;
					if (params.bottomMargin < 15) {
						params.bottomMargin = 15;
					}

					// At the end the toggle goes back to the margin measured in onCreate.
					if (layoutParams.bottomMargin >= 0) {
						params.bottomMargin = margin;
						hide.setImageResource(com.welnora.apps.games.appvn.appstorevn.R.drawable.ic_hide);
					}
				}
			};
			a.setDuration(500);
			menuBottom.startAnimation(a);
		}
	}

	/**
	 * Tabs act only as indicators; the real content lives in the ViewPager, so each tab gets an
	 * empty view.
	 */
	public class MyTabFactory implements TabHost.TabContentFactory {
		private final Context mContext;

		public MyTabFactory(Context context) {
			mContext = context;
		}

		@Override
		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		// Needs at least one tab, because the widget width is divided by the tab count. With 800
		// px and 4 tabs, the strip scrolls 200 px toward the new tab.
		int pos = this.tabHost.getCurrentTab();
		int tabWidth = tabHost.getTabWidget().getMeasuredWidth() / tabViews.size();
		if (pos > lastPosition)
			scrollView.smoothScrollBy(tabWidth, 0);
		else if (lastPosition > pos)
			scrollView.smoothScrollBy(-tabWidth, 0);
		lastPosition = pos;
		// The pager follows the tab here, and onPageScrolled sets the tab from the pager, so both
		// stay on one position.
		this.mViewPager.setCurrentItem(pos);
		// Every indicator is reset first, so only the selected one keeps the highlighted
		// background.
		for (int i = 0; i < tabViews.size(); i++) {
			tabViews.get(i).setBackgroundResource(com.welnora.apps.games.appvn.appstorevn.R.xml.bg_tab);
		}
		tabViews.get(pos).setBackgroundResource(com.welnora.apps.games.appvn.appstorevn.R.xml.bg_tab_selected);
	}

	@SuppressLint("InflateParams")
	private static void AddTab(iStore activity, TabHost tabHost, String title) {
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(title);
		LayoutInflater inflater = LayoutInflater.from(activity
				.getApplicationContext());
		View view = inflater.inflate(com.welnora.apps.games.appvn.appstorevn.R.layout.tab_indicator, null, false);
		TextView tv = (TextView) view.findViewById(com.welnora.apps.games.appvn.appstorevn.R.id.title);
		tv.setText(title);
		tabViews.add(view);
		tabSpec.setIndicator(view);
		tabSpec.setContent(activity.new MyTabFactory(activity));
		tabHost.addTab(tabSpec);
	}

	/**
	 * One fragment per category, in data order, so page i matches tab i.
	 */
	private List<Fragment> getFragments() {
		List<Fragment> fList = new ArrayList<Fragment>();
		int max = data.size();

		for (int i = 0; i < max; i++) {
			GameStoreFragment fragment = new GameStoreFragment(
					data.get(i).getcName());
			fList.add(fragment);
		}
		return fList;
	}

	// Method to initialise Tabs
	private void initialiseTabHost() {
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// The tabs are added after setup; the listener is attached only afterward, so the initial
		// tab is highlighted by hand below.
		tabHost.setup(); // must be called before adding tabs
		int max = data.size();
		Log.d("MainDebug", "max : " + max);
		for (int i = 0; i < max; i++) {
			String cName = data.get(i).getcName();
			AddTab(this, tabHost, cName);
		}
		tabHost.setOnTabChangedListener(this);
		int pos = tabHost.getCurrentTab();
		// getCurrentTab is -1 when no categories were added, which skips the highlight.
		if (pos >= 0)
			tabViews.get(pos).setBackgroundResource(com.welnora.apps.games.appvn.appstorevn.R.xml.bg_tab_selected);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// On each scroll callback the tab is set to the pager's current item, so the tab changes
		// once a swipe changes the item.
		int pos = this.mViewPager.getCurrentItem();
		this.tabHost.setCurrentTab(pos);
	}

	@Override
	public void onPageSelected(int position) {
	}

	private void getData() {
		AsyncHttpClient client = new AsyncHttpClient();
		data = new ArrayList<ChienGameAppModel>();
		// On success the "categories" array is read into cid and name pairs. A parse error keeps
		// the entries read so far. Tabs and pages are built even if the list is empty. On failure
		// it only logs, and no tabs are built.
		client.post(this.url, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				String jsonRead = response.toString();
				if (!jsonRead.isEmpty()) {
					try {
						JSONObject readjson = new JSONObject(jsonRead);
						JSONArray categories = readjson
								.getJSONArray("categories");
						for (int i = 0; i < categories.length(); i++) {
							JSONObject category = categories.getJSONObject(i);
							int cid = category.getInt("cid");
							String cName = category.getString("name");
							iStore.this.data.add(new ChienGameAppModel(cid,
									cName));
						}
					} catch (Exception e) {
					}
				}
				initialiseTabHost();
				List<Fragment> fragments = getFragments();
				// The cast holds because getFragments builds an ArrayList.
				pageAdapter = new PagerAdapter(getSupportFragmentManager(),
						(ArrayList<Fragment>) fragments);
				mViewPager.setAdapter(pageAdapter);
				mViewPager.setOnPageChangeListener(iStore.this);
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				Log.d("MainDebug", "onFailure");
				super.onFailure(statusCode, headers, responseString, throwable);
			}
		});
	}

	@Override
	protected void onDestroy() {
		try {
			// Wrapped because unregistering a receiver that was never registered throws, as when
			// onCreate failed before registering.
			unregisterReceiver(checkActiveReceiver);
		} catch (Exception e) {
		}

		super.onDestroy();
	}

	class CheckActiveReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A true CANCEL_DIALOG hides the layout while keeping its space; an absent or false
			// extra shows it.
			boolean cancelDialog = intent.getBooleanExtra(
					"CANCEL_DIALOG", false);
			if (cancelDialog) {
				isActiveLayout.setVisibility(View.INVISIBLE);
			} else {
				isActiveLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	private void sendCheckActiveBroadCast(boolean isActive) {
		// Broadcasts the ACTIVE action with the state in the ISACTIVE extra.
		Intent intent = new Intent();
		intent.putExtra("ISACTIVE", isActive);
		intent.setAction("com.vn.dravanex.ACTIVE");
		sendBroadcast(intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
