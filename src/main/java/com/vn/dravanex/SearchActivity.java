/*
 * Searches a remote catalogue of apps and games, shows the results in a paged list, and downloads,
 * installs or opens an item from its row buttons. searchData starts a new result list at page 1
 * with a fresh adapter, and the scroll listener calls nextPage to append pages while the paging
 * data stored in the first item says more exist. isLoading keeps these UI triggers from starting a
 * second request while one runs. Download progress flows from DownloadChangeObserver to updateView
 * to MyHandler, which updates the visible row tagged with the download URI. The preference keys
 * "downloadId" and "arrDownloadUrl" hold the tracked download id and a semicolon-joined list of
 * URLs being downloaded, and the broadcast receivers read and change the same row states.
 */
package com.vn.dravanex;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welnora.apps.games.appvn.appstorevn.R;
import com.welnora.apps.games.appvn.appstorevn.model.ChienGameAppModel;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.vn.dravanex.adapter.GameAdapter;
import com.vn.dravanex.adapter.ViewHolder;
import com.vn.dravanex.download.DownloadManagerPro;
import com.vn.dravanex.download.PreferencesUtils;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles clicks on the back and search buttons and on list rows.
 */
public class SearchActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private String url_search = "http://search-service.example/api/search?";
	private EditText input;
	private ListView listView;
	boolean searchDataIsCompleted;
	private GameAdapter adapter;
	private ArrayList<ChienGameAppModel> searchData;
	private TextView isempty;
	/**
	 * Page of the last loaded result; searchData resets it to 1 and nextPage sets it from the
	 * server's "current" value.
	 */
	private int currentPage = 1;
	/**
	 * Makes MyHandler set the "downloading" state once per download instead of on every progress
	 * tick; cleared on failure, success and the completion broadcast.
	 */
	boolean isNotify;
	private CompleteReceiver completeReceiver;
	/**
	 * Package of the item whose install button was last tapped; installApkReceiver reacts only
	 * once this package is installed.
	 */
	private String apk_package;
	/**
	 * Set before each search or page request and cleared in every success and failure callback, so
	 * scrolling or the keyboard action cannot start an overlapping request.
	 */
	private boolean isLoading;
	private ImageView search_image;
	boolean showSearchLayout = false;
	private ImageView search_back;
	private ImageView search;
	private DownloadManagerPro downloadManagerPro;
	private DownloadManager downloadManager;
	private MyHandler handler;
	private int position;
	private int visibleItem;

	int	lastInScreen;
	private String fileName;
	private LinearLayout isActiveLayout;
	private CheckActiveReceiver checkActiveReceiver;
	boolean showActiveDialog = true;
	/**
	 * Id of the single DownloadManager entry being tracked, mirrored in preferences so progress
	 * can resume across sessions.
	 */
	private long downloadId = 0;
	private DownloadChangeObserver downloadObserver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, so this has to come
		// before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.included_search_input_layout);
		initView();
	}

	private void initView() {
		// The handler is created before DownloadChangeObserver because the observer's constructor
		// passes this field to ContentObserver.
		handler = new MyHandler();

		downloadManager = (DownloadManager) getApplicationContext().getSystemService(DOWNLOAD_SERVICE);
		downloadManagerPro = new DownloadManagerPro(downloadManager);
		downloadObserver = new DownloadChangeObserver();

		completeReceiver = new CompleteReceiver();
		// Listens for an app-defined completion action, not the system's download-complete
		// broadcast.
		IntentFilter intentFilter = new IntentFilter("com.vn.dravanex.DOWNLOAD_COMPLETE");
		registerReceiver(completeReceiver, intentFilter);

		checkActiveReceiver = new CheckActiveReceiver();
		registerReceiver(checkActiveReceiver, new IntentFilter("com.vn.dravanex.SETACTIVE"));

		IntentFilter filter = new IntentFilter("android.intent.action.PACKAGE_ADDED");
		// PACKAGE_ADDED broadcasts carry a package: data URI, so without this scheme the filter
		// would never match.
		filter.addDataScheme("package");
		registerReceiver(installApkReceiver, filter);

		// Restores the download id from a previous session so updateView can show its progress.
		downloadId = PreferencesUtils.getLong(getApplicationContext(), "downloadId");
		String stDownloadUrl = PreferencesUtils.getString(getApplicationContext(), "arrDownloadUrl", "");
		Log.d("AppLogA", "stDownloadUrl: " + stDownloadUrl);

		isempty = (TextView) findViewById(R.id.search_empty);
		search_image = (ImageView) findViewById(R.id.search_image);
		search_image.setOnClickListener(this);
		input = (EditText) findViewById(R.id.input);
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// An empty keyword is ignored from the keyboard, though the double-tap and
				// row-click paths search with an empty keyword on purpose.
				if (!input.getText().toString().isEmpty()) {
					if (!isLoading) {
						searchData(input.getText().toString());
					}
				}
				// Returning false leaves the default editor-action handling in place.
				return false;
			}
		});

		search_back = (ImageView) findViewById(R.id.search_back);
		search_back.setOnClickListener(this);
		search = (ImageView) findViewById(R.id.search_image);
		search.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.search_listview);
		listView.setOnItemClickListener(this);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// While the stored flag is false, every scroll state change broadcasts
				// CANCEL_DIALOG, which CheckActiveReceiver handles by hiding the overlay layout.
				boolean isActive = PreferencesUtils.getBoolean(getApplicationContext(), "ISACTIVE", false);
				if (!isActive) {

					Intent intent = new Intent();
					intent.putExtra("CANCEL_DIALOG", true);
					intent.setAction("com.vn.dravanex.SETACTIVE");
					sendBroadcast(intent);
				}

				int threshold = 1;
				int count = listView.getCount();

				// Load the next page once scrolling stops at the end of the list
				if (!isLoading) {
					if (scrollState == SCROLL_STATE_IDLE) {
						// With 20 rows and a threshold of 1, reaching last visible position 19 (≥
						// 19) requests the next page.
						if(listView.getLastVisiblePosition() >= count - threshold) {
							try {
								// The total page count is read from item 0, so an empty result
								// list throws here; the catch only logs it and no page is
								// requested.
								if (currentPage < searchData.get(0).getTotalPage()) {
									nextPage(input.getText().toString(), currentPage + 1);
								}
							} catch (Exception ex) {
								Log.d("Debug", ex.getMessage() + "");
							}
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		isActiveLayout = (LinearLayout) findViewById(R.id.isactive_layout);
		// A double tap hides the overlay, broadcasts the ACTIVE action and a cancel to SETACTIVE,
		// then reloads the empty-keyword results.
		isActiveLayout.setOnClickListener(new DoubleClickListener() {

			@Override
			public void onSingleClick(View v) {
			}

			@Override
			public void onDoubleClick(View v) {

				isActiveLayout.setVisibility(View.INVISIBLE);
				Intent intent = new Intent();
				intent.putExtra("ISACTIVE", true);
				intent.setAction("com.vn.dravanex.ACTIVE");
				sendBroadcast(intent);
				Intent cancelIntent = new Intent();
				cancelIntent.putExtra("CANCEL_DIALOG", true);
				cancelIntent.setAction("com.vn.dravanex.SETACTIVE");
				sendBroadcast(cancelIntent);
				searchData("");
			}

		});
		// Loads the initial list with an empty keyword as soon as the views are set up.
		searchData("");
	}

	/**
	 * Sends SETACTIVE without CANCEL_DIALOG, which makes CheckActiveReceiver show the overlay
	 * layout.
	 */
	private void sendCheckActiveBroadCast() {
		Intent intent = new Intent();
		intent.setAction("com.vn.dravanex.SETACTIVE");
		sendBroadcast(intent);
	}

	/**
	 * Starts a new search at page 1, replacing the result list and, on a parsed response, the
	 * adapter.
	 */
	private void searchData(String search) {

		currentPage = 1;
		isLoading = true;
		showActiveDialog = true;
		AsyncHttpClient client = new AsyncHttpClient();
		// The list is replaced before the response arrives, so until then the scroll listener sees
		// it empty and the page check throws and is caught.
		searchData = new ArrayList<ChienGameAppModel>();
		RequestParams params = new RequestParams();
		params.add("kw", search);
		params.add("page", currentPage + "");
		client.get(url_search, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				String jsonRead = response.toString();
				Log.d("AppLogB", "jsonRead ===================== " + jsonRead);
				// The response is serialized and parsed again into a new JSONObject before its
				// fields are read.
				if (!jsonRead.isEmpty() ) {
					
					try {
						JSONObject json = new JSONObject(jsonRead);
						JSONArray lists = json.getJSONArray("lists");
						JSONObject paginator = json.getJSONObject("paginator");
						// The paginator values are copied into every model so the scroll listener
						// can read the total from the first item.
						int total_page = paginator.getInt("total_page");
						int current_page = paginator.getInt("current");
						for (int j = 0; j < lists.length(); j++) {
							JSONObject game = lists.getJSONObject(j);
							int mw_postid = game.getInt("mw_postid");
							String title = game.getString("title");
							String url_image = game.getString("thumbnail");
							String url_download = game.getString("url_android");
							String description = game.getString("short_des");
							String publisher = game.getString("publisher");

							if (!url_download.startsWith("market://")) {
								Log.d("Debug", "======================== url_download : " + url_download);
								if (!(url_download.startsWith("http://") || url_download.startsWith("https://"))) {
									url_download = "http://" + url_download;
								}
							}

							// The row state comes from Utils.checkFileState, which is given the
							// URL and the download manager wrapper.
							String state = Utils.checkFileState(SearchActivity.this, url_download, downloadManagerPro);
							String stPackage = null;
							try {
								stPackage = url_download.split("\\?id\\=")[1];
							} catch (Exception e) {
							}
							
							searchData.add(new ChienGameAppModel(0, "", current_page, total_page, mw_postid, title, publisher, description, url_image, url_download, stPackage, state));
						}

						// These views change only when the whole response parses; any JSON error
						// falls into the empty catch and leaves the previous list showing.
						isempty.setVisibility(View.GONE);
						adapter = new GameAdapter(getApplicationContext(), R.layout.item_listview, searchData);

						// Button callbacks are attached to the new adapter before it is set on the
						// list, since each search creates a fresh adapter.
						setAdapter();
						
						listView.setAdapter(adapter);
						searchDataIsCompleted = true;
						
						listView.setVisibility(View.VISIBLE);

					} catch (Exception e) {
					}
				}
				// Cleared whether or not parsing succeeded, so a bad response does not block later
				// searches.
				isLoading = false;
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				isLoading = false;
				super.onFailure(statusCode, headers, responseString, throwable);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				isLoading = false;
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

		});
	}

	/**
	 * Attaches the install, detail and pause callbacks to the current adapter and must run again
	 * for every adapter searchData creates.
	 */
	private void setAdapter() {

		adapter.setOnButtonItemClickListener(new GameAdapter.OnButtonItemClickListener() {

			@Override
			public void onClickInstall(View view, final int index) {

				String url_download = adapter.getItem(index).getUrl_download();
				apk_package = adapter.getItem(index).getApk_package();
				Log.d("AppLogA", "url_download: " + url_download);
				// Store links open in a viewer instead of being downloaded.
				if (url_download.startsWith("market://") || url_download.startsWith("https://play.google.com/")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_download));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} else {
					position = index;
					// The file name taken from the URL is used both as the download destination
					// name and as its title.
					fileName = Utils.getFileNameUrl(adapter.getItem(index).getUrl_download());

					// Order of checks: open an installed app, else install an already downloaded
					// APK, else start or join a download.
					if (adapter.getItem(index).getApk_package() != null && adapter.getItem(index).getState().equals("open")) {
						Utils.launchApp(getApplicationContext(), adapter.getItem(index).getApk_package());
					} else if (Utils.fileExists(url_download)) {
						Utils.install(getApplicationContext(), Utils.getApkFilePath(url_download));
					} else {
						String stDownloadUrl = PreferencesUtils.getString(getApplicationContext(), "arrDownloadUrl", "");
						downloadId = PreferencesUtils.getLong(getApplicationContext(), "downloadId");
						// Only one download runs at a time; if the stored id is still downloading
						// no new request is made, but the URL is still added to the list and the
						// row is marked downloading.
						if (!Utils.isDownloading(downloadManagerPro.getStatusById(downloadId))) {
							// The URL list is cleared, so after the append below it holds only the
							// newly started URL.
							PreferencesUtils.putString(getApplicationContext(), "arrDownloadUrl", "");
							stDownloadUrl = PreferencesUtils.getString(getApplicationContext(), "arrDownloadUrl", "");

							// Creates the public download directory if it is missing, since the
							// request below writes into it.
							File folder = Environment.getExternalStoragePublicDirectory("Amazun");
							if (!folder.exists() || !folder.isDirectory()) {
								folder.mkdirs();
							}
							DownloadManager.Request request = new DownloadManager.Request(Uri.parse(adapter.getItem(index).getUrl_download()));
							request.setDestinationInExternalPublicDir("Amazun", fileName);
							request.setTitle(fileName);
							request.setDescription("");
							request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
							request.setVisibleInDownloadsUi(false);
							request.setMimeType("application/vnd.android.package-archive");

							downloadId = downloadManager.enqueue(request);
							// Persisting the id lets updateView, MyHandler and onPauseClick find
							// this download later.
							PreferencesUtils.putLong(getApplicationContext(), "downloadId", downloadId);
						}
						Toast.makeText(getApplicationContext(), SearchActivity.this.getApplicationContext().getResources().getString(R.string.waiting), Toast.LENGTH_SHORT).show();
						PreferencesUtils.putString(getApplicationContext(), "arrDownloadUrl", stDownloadUrl + adapter.getItem(index).getUrl_download()
								+ ";");
						Log.d("AppLogA", "id ----3:  " + PreferencesUtils.getString(getApplicationContext(), "arrDownloadUrl", ""));
						// Refreshes progress at once rather than waiting for the first content
						// change.
						updateView();
						searchData.get(index).setState("downloading");
						adapter.notifyDataSetChanged();

					}

				}
			}

			@Override
			public void onClickDetail(View view, final int index) {

				String url_download = adapter.getItem(index).getUrl_download();
				String apk_package = adapter.getItem(index).getApk_package();

				String googleStoreUrl = "https://play.google.com/store/apps/details?id=";
				if (url_download.startsWith("market://") || url_download.startsWith("https://play.google.com/")) {
					if(apk_package != null && apk_package.startsWith("market://")) {
						apk_package =  apk_package.split("\\?id\\=")[1];
					}
					String sLinkVal = apk_package == null ? url_download : "market://details?id=" + apk_package;
					Intent intGP = new Intent(Intent.ACTION_VIEW);
					intGP.setData(Uri.parse(sLinkVal));
					startActivity(intGP);
				} else {
					// Direct-download items open the store web page for their package.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(googleStoreUrl + apk_package));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}

			@Override
			public void onPauseClick(View view, final int index) {
				// Defaults to -1 when no download id has been stored.
				long id = PreferencesUtils.getLong(SearchActivity.this, "downloadId", -1L);
				// The system download is removed only if its URI matches this row's URL, so
				// pausing another row leaves the running download alone.
				if (adapter.getItem(index).getUrl_download().equals(downloadManagerPro.getUri(id))) {
					downloadManager.remove(id);
				}
				String urlDownload = PreferencesUtils.getString(SearchActivity.this, "arrDownloadUrl", "");
				// Removes this row's "url;" entry from the semicolon-joined list.
				urlDownload = urlDownload.replace(adapter.getItem(index).getUrl_download() + ";", "");
				PreferencesUtils.putString(SearchActivity.this, "arrDownloadUrl", urlDownload);
				adapter.getItem(index).setState("stop");
				adapter.notifyDataSetChanged();
			}
		});

	}

	/**
	 * Fetches one more page and appends it to the existing list; the parameter shadows the field
	 * of the same name.
	 */
	private void nextPage(String search, int currentPage) {

		isLoading = true;

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.add("kw", search);
		params.add("page", currentPage + "");
		client.get(url_search, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				String jsonRead = response.toString();
				if (!jsonRead.isEmpty()) {

					try {
						JSONObject json = new JSONObject(jsonRead);
						JSONArray lists = json.getJSONArray("lists");
						JSONObject paginator = json.getJSONObject("paginator");
						int total_page = paginator.getInt("total_page");
						int current_page = paginator.getInt("current");

						// The field follows the server's reported page, not the requested one.
						SearchActivity.this.currentPage = current_page;
						for (int j = 0; j < lists.length(); j++) {
							JSONObject game = lists.getJSONObject(j);
							int mw_postid = game.getInt("mw_postid");
							String title = game.getString("title");
							String url_image = game.getString("thumbnail");
							String url_download = game.getString("url_android");
							String description = game.getString("short_des");
							String publisher = game.getString("publisher");
							if (!url_download.startsWith("market://")) {
								if (!(url_download.startsWith("http://") || url_download.startsWith("https://"))) {
									url_download = "http://" + url_download;
								}
							}

							String state = Utils.checkFileState(SearchActivity.this, url_download, downloadManagerPro);
							// Here the package comes from Utils.getPackage instead of splitting on
							// "?id=" as searchData does.
							String stPackage = Utils.getPackage(url_download);
							searchData.add(new ChienGameAppModel(0, "", current_page, total_page, mw_postid, title, publisher, description, url_image, url_download, stPackage, state));
						}
						// Refreshes the existing adapter, so the button callbacks attached by
						// setAdapter stay in place.
						adapter.notifyDataSetChanged(searchData);

					} catch (Exception e) {
					}
				}
				isLoading = false;
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				isLoading = false;
				super.onFailure(statusCode, headers, responseString, throwable);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				isLoading = false;
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
		});
	}

	/**
	 * Reads the tracked download and posts its first two values as arg1 and arg2 and the third,
	 * boxed, as the message object, which MyHandler treats as the status.
	 */
	public void updateView() {
		downloadId = PreferencesUtils.getLong(this, "downloadId");

		int[] bytesAndStatus = downloadManagerPro.getBytesAndStatus(downloadId);
		handler.sendMessage(handler.obtainMessage(0, bytesAndStatus[0], bytesAndStatus[1], bytesAndStatus[2]));
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new observer is created on each resume so the unregister in onPause removes the same
		// instance; descendant URIs are included.
		downloadObserver = new DownloadChangeObserver();
		this.getContentResolver().registerContentObserver(DownloadManagerPro.CONTENT_URI, true, downloadObserver);
		updateView();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops progress callbacks while the activity is not in the foreground.
		getApplicationContext().getContentResolver().unregisterContentObserver(downloadObserver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The try absorbs the error from unregistering installApkReceiver after it has already
		// unregistered itself; it is the last call, so the other two are unregistered first.
		try {
			unregisterReceiver(completeReceiver);
			unregisterReceiver(checkActiveReceiver);
			unregisterReceiver(installApkReceiver);
		} catch (Exception e) {
		}

	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.search_back:
			finish();
			break;
		case R.id.search_image:
			// The page is reset even when a request is running and no new search starts.
			currentPage = 1;
			if (!isLoading) {
				searchData(input.getText().toString());
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		intent.putExtra("CANCEL_DIALOG", true);
		intent.setAction("com.vn.dravanex.SETACTIVE");
		sendBroadcast(intent);
		searchData("");
	}

	class CompleteReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (adapter != null) {
				// Looks up the row by the broadcast's URL extra and marks it "install_error";
				// clearing isNotify lets the next download set its state again.
				ChienGameAppModel gameAppModel = adapter.getItem(intent.getStringExtra("URL_DOWNLOAD"));
				if (gameAppModel != null) {
					gameAppModel.setState("install_error");
				}
				adapter.notifyDataSetChanged();
				isNotify = false;
			}
		}

	}

	BroadcastReceiver installApkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Reacts only once the package from the last install tap is installed, then marks
			// every installed row "open".
			if (action.equals("android.intent.action.PACKAGE_ADDED") && Utils.isPackageInstalled(context, apk_package)) {

				for (int i = 0, size = searchData.size(); i < size; i++) {
					String stPackage = searchData.get(i).getApk_package();
					if (Utils.isPackageInstalled(getApplicationContext(), stPackage)) {
						searchData.get(i).setState("open");
					}
				}
				adapter.notifyDataSetChanged();
				// The receiver unregisters itself after its first match, so later installs are not
				// seen while this activity lives.
				context.unregisterReceiver(installApkReceiver);
			}
		}
	};

	class CheckActiveReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("AppLogB", "onReceiver SearchActivity");
			// CANCEL_DIALOG true hides the overlay; any other SETACTIVE broadcast shows it.
			boolean cancelDialog = intent.getBooleanExtra("CANCEL_DIALOG", false);
			if (cancelDialog) {
				isActiveLayout.setVisibility(View.INVISIBLE);
			} else {
				isActiveLayout.setVisibility(View.VISIBLE);
			}

		}
	}

	class DownloadChangeObserver extends ContentObserver {

		public DownloadChangeObserver() {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			updateView();
		}
	}

	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			switch (msg.what) {
			// Message 0 from updateView is the only kind handled.
			case 0:
				downloadId = PreferencesUtils.getLong(getApplicationContext(), "downloadId", -1L);

				// Rows are found by a tag equal to the download URI, so only a row on screen is
				// updated; an off-screen row gives null and is skipped.
				View view = listView.findViewWithTag(downloadManagerPro.getUri(downloadId));
				if (view != null) {
					ViewHolder viewHolder = new ViewHolder(view);
					int status = (Integer) msg.obj;

					if (Utils.isDownloading(status)) {
						if (!isNotify) {

							adapter.getItem(downloadManagerPro.getUri(downloadId)).setState("downloading");
							adapter.notifyDataSetChanged();
							isNotify = true;
						}

						// A negative total from updateView skips the progress text.
						if (msg.arg2 >= 0) {

							// Reads the byte counts again so the KB text uses the latest values,
							// while the percent uses the message arguments.
							int[] bytesAndStatus = downloadManagerPro.getBytesAndStatus(downloadId);
							String currentKB = "";
							String totalKB = "";

							try {
								currentKB = Utils.getStringByteSize(bytesAndStatus[0]);
								totalKB = Utils.getStringByteSize(bytesAndStatus[1]);
							} catch (Exception e) {
							}

							viewHolder.updateView(Utils.getNotiPercent(msg.arg1, msg.arg2), currentKB, totalKB);
						}

					} else if (status == DownloadManager.STATUS_FAILED) {
						// A failed download has its "url;" entry removed so the next install tap
						// can start a new one.
						String stDownloadUrl = PreferencesUtils.getString(getApplicationContext(), "arrDownloadUrl", "");
						stDownloadUrl = stDownloadUrl.replace(downloadManagerPro.getUri(downloadId) + ";", "");
						PreferencesUtils.putString(getApplicationContext(), "arrDownloadUrl", stDownloadUrl);

						isNotify = false;
					} else if (status == DownloadManager.STATUS_SUCCESSFUL) {
						// On success the whole list is refreshed so the row can show its completed
						// state.
						isNotify = false;
						adapter.notifyDataSetChanged();
					}
				}
				break;
			}
		}

	}
}
