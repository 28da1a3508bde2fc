/*
 * Shows the games of one category as a paged list fetched as JSON from a remote API, and lets the
 * user open, install, download or look up each game. getData posts to the API and fills totalData
 * with the entries of every category. sortData then keeps only the entries whose category name
 * matches the one stored in the fragment's arguments, and builds the adapter with its button
 * callbacks. Scrolling to the bottom calls nextPage, which appends the next page to the same list.
 * Download progress flows from the system DownloadManager through a content observer and
 * updateView into MyHandler, which redraws the matching row. The current download id and a
 * semicolon-joined list of download URLs are kept in preferences, and the three broadcast
 * receivers registered in onCreate and onCreateView are all unregistered in onDestroy.
 */
package com.vn.dravanex;

import android.annotation.SuppressLint;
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
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.welnora.apps.games.appvn.appstorevn.R;
import com.welnora.apps.games.appvn.appstorevn.model.ChienGameAppModel;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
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
 * Acts as the pull-to-refresh listener and the row click listener for the list it inflates.
 */
public class GameStoreFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener {
    /**
     * Last page number reported by the server's paginator; the scroll listener compares it with
     * the first row's total page count to decide whether to load more.
     */
    private int currentPage;
    /**
     * Scratch fields overwritten for every parsed category and game before each model is built;
     * after getData, cid holds the last category parsed.
     */
    private int total_page, mw_postid, cid;
    /**
     * Per-game strings filled while parsing one JSON entry and then passed to the
     * ChienGameAppModel constructor.
     */
    private String title, publisher, description, url_image, url_download, cName;
    /**
     * totalData collects the entries of every category from getData; data holds only the filtered
     * rows the adapter shows, and nextPage appends to it.
     */
    private ArrayList<ChienGameAppModel> data, totalData;
    private GameAdapter adapter;
    private ProgressBar progressBar;
    private ListView listView;
    private String categoryName;
    /**
     * Guards against overlapping requests: it is set true before each request and cleared in both
     * the success and failure callbacks.
     */
    private boolean isLoading;
    /**
     * Makes MyHandler mark the downloading row as "downloading" only once per download; it is
     * reset on failure, on success and by the completion broadcast.
     */
    boolean isNotify;
    private DownloadManager downloadManager;
    /**
     * Base endpoint: getData posts to it as is, and nextPage appends a "/loadmore" path with cid
     * and page query parameters.
     */
    private String url = "http://appstore.example/api";
    private SwipeRefreshLayout swipeRefreshLayout;
    private DownloadManagerPro downloadManagerPro;
    private DownloadChangeObserver downloadObserver;
    private MyHandler handler;
    /**
     * -1 means no row has been chosen yet; onClickInstall sets it for links that are not store
     * links.
     */
    private int position = -1;
    /**
     * Row last pressed for install or detail; CheckActiveReceiver resets that row to "stop".
     */
    private int firstClickPosition;
    private String fileName;
    private boolean showActiveDialog = true;
    // received when a package is installed in the system
    BroadcastReceiver installApkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any row whose package is now installed becomes "open", not just the row for the
            // package that was added, because every row is re-checked below.
            if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
                // For a package: URI the scheme-specific part is the package name.
                String addedPackage = intent.getData().getSchemeSpecificPart();
                boolean installed = Utils.isPackageInstalled(context, addedPackage);
                if (installed) {
                    int i, max = data.size();
                    for (i = 0; i < max; i++) {
                        String apk_package = data.get(i).getApk_package();
                        boolean isInstall = Utils.isPackageInstalled(getActivity(), apk_package);
                        if (isInstall) {
                            data.get(i).setState("open");
                        }
                    }
                    updateList();

                }
            }
        }
    };
    private CheckActiveReceiver checkActiveReceiver;
    /**
     * Stays 0 until onCreate reads the stored id from preferences.
     */
    private long downloadId = 0;
    private CompleteReceiver completeReceiver;

    /**
     * The system uses this public no-argument constructor to recreate the fragment; the category
     * then comes back from the saved arguments.
     */
    public GameStoreFragment() {
    }

    /**
     * Stores the category under the "c" key so that onCreate can read it back even after the
     * fragment has been recreated.
     */
    public GameStoreFragment(String categoryName) {
        try {
            this.categoryName = categoryName;
            Bundle args = new Bundle();
            args.putString("c", categoryName);
            setArguments(args);
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Precondition: the arguments must carry the "c" key, which the one-argument constructor
        // sets up.
        categoryName = getArguments().getString("c");
        handler = new MyHandler();
        downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        // Wraps the system service so that progress, status and URI lookups can be made by
        // download id.
        downloadManagerPro = new DownloadManagerPro(downloadManager);
        // Replaced by a fresh observer in onResume, which is where the observer is actually
        // registered.
        downloadObserver = new DownloadChangeObserver();

        completeReceiver = new CompleteReceiver();
        IntentFilter intentFilter = new IntentFilter("com.vn.dravanex.DOWNLOAD_COMPLETE");
        // Listens for a custom completion action, handled by CompleteReceiver.
        getActivity().registerReceiver(completeReceiver, intentFilter);

        checkActiveReceiver = new CheckActiveReceiver();
        getActivity().registerReceiver(checkActiveReceiver, new IntentFilter("com.vn.dravanex.ACTIVE"));

        // Restores the last enqueued download id so that a download started before the fragment
        // was created keeps updating its row.
        downloadId = PreferencesUtils.getLong(getActivity(), "downloadId");

        // Semicolon-separated list of URLs that are being downloaded, maintained by the install,
        // pause and failure paths.
        String stDownloadUrl = PreferencesUtils.getString(getActivity(), "arrDownloadUrl", "");
        Log.d("TuNT", "stDownloadUrl: " + stDownloadUrl);
    }

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_gamestore, container, false);
        listView = (ListView) rootView.findViewById(R.id.listview);
        listView.setOnItemClickListener(this);
        // The footer holds the progress bar that nextPage shows while a further page is loading.
        View footerView = inflater.inflate(R.layout.listview_bottom, null, false);
        View emptyView = inflater.inflate(R.layout.emptyview, null, false);
        progressBar = (ProgressBar) footerView.findViewById(R.id.progressbar);
        progressBar.setVisibility(View.GONE);
        listView.addFooterView(footerView);
        listView.setEmptyView(emptyView);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Posting delays this until the layout is attached, so the refresh indicator can show
        // while the first load starts.
        swipeRefreshLayout.post(new Runnable() {
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                if (!isLoading)
                    getData();
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // On each scroll state change, the SETACTIVE broadcast with the dialog cancel flag
                // is sent for as long as the "ISACTIVE" preference is false.
                boolean isActive = PreferencesUtils.getBoolean(getActivity(), "ISACTIVE", false);
                if (!isActive) {
                    Intent intent = new Intent();
                    intent.putExtra("CANCEL_DIALOG", true);
                    intent.setAction("com.vn.dravanex.SETACTIVE");
                    getActivity().sendBroadcast(intent);
                }
                // getCount includes the footer, so with 20 rows the count is 21 and loading
                // triggers once the last visible position reaches 20.
                final int threshold = 1;
                int count = listView.getCount();
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (listView.getLastVisiblePosition() >= count - threshold) {
                        try {
                            // If data is empty, get(0) throws and the catch below just logs, so
                            // nothing loads. With page 2 of 5 loaded, page 3 is requested.
                            if (currentPage < data.get(0).getTotalPage()) {
                                if (!isLoading) {
                                    nextPage(data.get(0).getCid(), currentPage + 1);
                                }
                            }
                        } catch (Exception e) {
                            Log.d("Debug", "" + e.getMessage());
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PACKAGE_ADDED");
        // The package scheme is required; without it, PACKAGE_ADDED intents, which carry package:
        // data, would not match this filter.
        filter.addDataScheme("package");
        getActivity().registerReceiver(installApkReceiver, filter);
        // Draws the progress of any download that is already running as soon as the view exists.
        updateView();
        return rootView;
    }

    @Override
    public void onRefresh() {
        // A pull while a request is running is ignored.
        if (!isLoading) {
            getData();
        }
    }

    private void getData() {
        // Cleared again in every callback, so a new request can start only after this one ends.
        isLoading = true;
        showActiveDialog = true;
        AsyncHttpClient client = new AsyncHttpClient();
        // Both lists are replaced before the request, and data is refilled only when sortData runs
        // on success.
        totalData = new ArrayList<>();
        data = new ArrayList<>();
        client.post(url, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                String jsonRead = response.toString();
                if (!jsonRead.isEmpty()) {
                    try {
                        JSONObject json = new JSONObject(jsonRead);
                        // Expected shape: a categories array whose items carry cid, name, and data
                        // with a paginator object {current, total_page} and a lists array of
                        // games.
                        JSONArray categories = json.getJSONArray("categories");

                        for (int i = 0; i < categories.length(); i++) {

                            JSONObject category = categories.getJSONObject(i);
                            cid = category.getInt("cid");
                            cName = category.getString("name");
                            JSONObject page = categories.getJSONObject(i).getJSONObject("data").getJSONObject("paginator");
                            // Overwritten for each category, so after the loop currentPage and
                            // total_page hold the last category's values.
                            currentPage = page.getInt("current");
                            total_page = page.getInt("total_page");
                            JSONObject categoryData = categories.getJSONObject(i).getJSONObject("data");
                            JSONArray lists = categoryData.getJSONArray("lists");
                            for (int j = 0; j < lists.length(); j++) {
                                JSONObject game = lists.getJSONObject(j);
                                mw_postid = game.getInt("mw_postid");
                                title = game.getString("title");
                                url_image = game.getString("thumbnail");
                                url_download = game.getString("url_android");
                                description = game.getString("short_des");
                                publisher = game.getString("publisher");
                                if (!url_download.startsWith("market://")) {
                                    Log.d("Debug", "======================== url_download : " + url_download);
                                    if (!(url_download.startsWith("http://") || url_download.startsWith("https://"))) {
                                        url_download = "http://" + url_download;
                                    }
                                }
                                // Gives each row its initial state from what the download manager
                                // and the files on the device report for this URL.
                                String state = Utils.checkFileState(getActivity(), url_download, downloadManagerPro);
                                String stPackage = null;
                                try {
                                    // The package name is the text after "?id=", so
                                    // "...details?id=com.x.y" gives "com.x.y". Links without it
                                    // throw an index error, which is caught, and the package stays
                                    // null.
                                    stPackage = url_download.split("\\?id\\=")[1];
                                } catch (Exception e) {

                                }
                                // Each model carries its category's cid, name and paging numbers,
                                // which the scroll listener later reads from the first row.
                                totalData.add(new ChienGameAppModel(cid, cName, currentPage, total_page, mw_postid,
                                        title, publisher, description,
                                        url_image, url_download, stPackage, state));
                            }
                        }
                        swipeRefreshLayout.setRefreshing(false);
                        // Only runs after the whole response has parsed.
                        sortData();

                    } catch (Exception e) {
                        // On any parse error the indicator stops and sortData is skipped, so the
                        // entries parsed so far are never shown.
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
                isLoading = false;
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d("ToanNM", "onFailure");
                isLoading = false;
                swipeRefreshLayout.setRefreshing(false);
                super.onFailure(statusCode, headers, responseString, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The JSON failure variant is routed into the string variant, so one place resets
                // the loading state and the indicator.
                onFailure(statusCode, headers, (String) null, throwable);
            }
        });

    }

    /**
     * Keeps the entries whose category name equals the fragment's category, ignoring case, and
     * builds a new adapter with their button callbacks.
     */
    private void sortData() {
        int i, max = totalData.size();
        data = new ArrayList<>();
        for (i = 0; i < max; i++) {
            String cName = totalData.get(i).getcName();
            if (cName.equalsIgnoreCase(categoryName)) {
                data.add(totalData.get(i));
            }
        }
        adapter = new GameAdapter(getActivity(), R.layout.item_listview, data);
        adapter.setOnButtonItemClickListener(new GameAdapter.OnButtonItemClickListener() {

            // Checks in order: a store link opens the store; a row whose package is installed and
            // whose state is "open" launches the app; an APK that is already on disk is installed;
            // otherwise a download is enqueued.
            @Override
            public void onClickInstall(View view, int position) {
                firstClickPosition = position;
                try {
                    String url_download = adapter.getItem(position).getUrl_download();
                    if (url_download.startsWith("market://")
                            || url_download.startsWith("https://play.google.com/")) {
                        getActivity().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url_download)));
                        return;
                    }
                    GameStoreFragment.this.position = position;
                    // The file name is derived from the URL and used both as the download
                    // destination and as its title.
                    fileName = Utils.getFileNameUrl(adapter.getItem(position).getUrl_download());
                    if (adapter.getItem(position).getApk_package() != null
                            && adapter.getItem(position).getState().equals("open")) {
                        Utils.launchApp(getActivity(), adapter.getItem(position).getApk_package());
                    } else if (Utils.fileExists(url_download)) {
                        Utils.install(getActivity(), Utils.getApkFilePath(url_download));
                    } else {
                        String stDownloadUrl = PreferencesUtils.getString(getActivity(), "arrDownloadUrl", "");
                        downloadId = PreferencesUtils.getLong(getActivity(), "downloadId");
                        // Only one download runs at a time: if the stored id is still downloading,
                        // no request is enqueued, but this URL is still appended to the list
                        // below.
                        if (!Utils.isDownloading(downloadManagerPro.getStatusById(downloadId))) {
                            // Starting a new download empties the URL list first, so the list
                            // starts again with this URL.
                            PreferencesUtils.putString(getActivity(), "arrDownloadUrl", "");
                            stDownloadUrl = PreferencesUtils.getString(getActivity(), "arrDownloadUrl", "");
                            // The public download folder is created when it is missing, before it
                            // is set as the request's destination.
                            File folder = Environment.getExternalStoragePublicDirectory("Amazun");
                            if (!folder.exists() || !folder.isDirectory()) {
                                folder.mkdirs();
                            }
                            DownloadManager.Request request = new DownloadManager.Request(
                                    Uri.parse(adapter.getItem(position).getUrl_download()));

                            request.setDestinationInExternalPublicDir("Amazun", fileName);
                            request.setTitle(fileName);
                            request.setDescription("");
                            request.setNotificationVisibility(
                                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            request.setVisibleInDownloadsUi(false);
                            // The APK MIME type lets the system installer handle the finished
                            // file.
                            request.setMimeType("application/vnd.android.package-archive");
                            downloadId = downloadManager.enqueue(request);

                            // Saves the id so that updateView and MyHandler, which read it from
                            // preferences, follow this download.
                            PreferencesUtils.putLong(getActivity(), "downloadId", downloadId);

                        }
                        // Appends the URL with a trailing ";" separator, the form the pause and
                        // failure paths remove.
                        PreferencesUtils.putString(getActivity(), "arrDownloadUrl", stDownloadUrl
                                + adapter.getItem(position).getUrl_download() + ";");
                        Log.d("TuNT", "id ----3:  "
                                + PreferencesUtils.getString(getActivity(), "arrDownloadUrl", ""));
                        updateView();

                        // Shows the row as downloading at once, without waiting for the first
                        // progress message.
                        data.get(position).setState("downloading");
                        adapter.notifyDataSetChanged();

                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onClickDetail(View view, int position) {
                firstClickPosition = position;
                String url_download = adapter.getItem(position).getUrl_download();
                String apk_package = adapter.getItem(position).getApk_package();
                String url = "https://play.google.com/store/apps/details?id=";
                if (url_download.startsWith("market://")
                        || url_download.startsWith("https://play.google.com/")) {
                    // A package value that is itself a market link is cut down to the part after
                    // "?id=".
                    if (apk_package != null && apk_package.startsWith("market://")) {
                        apk_package = apk_package.split("\\?id\\=")[1];
                    }
                    String marketUrl = apk_package == null ? url_download : "market://details?id=" + apk_package;

                    Intent intGP = new Intent(Intent.ACTION_VIEW);
                    intGP.setData(Uri.parse(marketUrl));
                    startActivity(intGP);

                } else {
                    getActivity().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url + apk_package)));
                }
            }

            @Override
            public void onPauseClick(View view, int position) {

                // Falls back to -1 when no download id has been stored.
                long downloadId = PreferencesUtils.getLong(getActivity(), "downloadId", -1L);
                if (adapter.getItem(position).getUrl_download()
                        .equals(downloadManagerPro.getUri(downloadId))) {
                    downloadManager.remove(downloadId);
                }
                String urlDownload = PreferencesUtils.getString(getActivity(), "arrDownloadUrl", "");
                urlDownload = urlDownload.replace(adapter.getItem(position).getUrl_download()
                        + ";", "");
                PreferencesUtils.putString(getActivity(), "arrDownloadUrl", urlDownload);
                adapter.getItem(position).setState("stop");
                adapter.notifyDataSetChanged();

            }
        });
        listView.setAdapter(adapter);
    }

    /**
     * Fetches one further page of a single category and appends its games to data, which is the
     * list the adapter holds.
     */
    private void nextPage(int cId, int current) {
        isLoading = true;
        AsyncHttpClient client = new AsyncHttpClient();
        totalData = new ArrayList<>();
        progressBar.setVisibility(View.VISIBLE);
        // The response carries one category: a data object with paginator and lists, without the
        // categories wrapper that getData parses.
        client.get(url + "/loadmore?cid=" + cId + "&page=" + current, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                String jsonRead = response.toString();
                if (!jsonRead.isEmpty()) {
                    try {
                        JSONObject json = new JSONObject(jsonRead);
                        JSONObject categoryData = json.getJSONObject("data");
                        JSONObject page = categoryData.getJSONObject("paginator");
                        // Updated from the server, so the next scroll to the bottom asks for the
                        // page after this one.
                        currentPage = page.getInt("current");
                        total_page = page.getInt("total_page");

                        JSONArray lists = categoryData.getJSONArray("lists");

                        for (int i = 0; i < lists.length(); i++) {
                            JSONObject game = lists.getJSONObject(i);
                            mw_postid = game.getInt("mw_postid");
                            title = game.getString("title");
                            url_image = game.getString("thumbnail");
                            url_download = game.getString("url_android");
                            description = game.getString("short_des");
                            publisher = game.getString("publisher");
                            if (!url_download.startsWith("market://")) {
                                Log.d("Debug", "======================== url_download : " + url_download);
                                if (!(url_download.startsWith("http://") || url_download.startsWith("https://"))) {
                                    url_download = "http://" + url_download;
                                }
                            }

                            String state = Utils.checkFileState(getActivity(), url_download, downloadManagerPro);
                            String stPackage = null;
                            try {
                                stPackage = url_download.split("\\?id\\=")[1];
                            } catch (Exception e) {

                            }
                            // Rows get cid and cName from the fields last set in getData; the cId
                            // argument only appears in the request URL.
                            data.add(new ChienGameAppModel(cid, cName, currentPage, total_page, mw_postid,
                                    title, publisher, description,
                                    url_image, url_download, stPackage, state));

                        }
                        progressBar.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged(data);
                    } catch (Exception e) {
                        // A parse error hides the footer spinner, and any rows appended before the
                        // error remain in data.
                        progressBar.setVisibility(View.GONE);
                    }
                }
                isLoading = false;
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d("ToanNM", "onFailure");
                isLoading = false;
                progressBar.setVisibility(View.GONE);
                super.onFailure(statusCode, headers, responseString, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onFailure(statusCode, headers, (String) null, throwable);
            }
        });
    }

    /**
     * Reads the bytes and status of the stored download. The first two entries go into arg1 and
     * arg2, and the third, boxed, into obj, which MyHandler reads as the download status.
     */
    public void updateView() {
        downloadId = PreferencesUtils.getLong(getActivity(), "downloadId");
        int[] bytesAndStatus = downloadManagerPro.getBytesAndStatus(downloadId);
        handler.sendMessage(handler.obtainMessage(0, bytesAndStatus[0], bytesAndStatus[1], bytesAndStatus[2]));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with the unregister in onPause, so progress is watched only while
        // the fragment is resumed; the true flag also reports changes to child URIs.
        downloadObserver = new DownloadChangeObserver();
        getActivity().getContentResolver().registerContentObserver(DownloadManagerPro.CONTENT_URI, true,
                downloadObserver);
        updateView();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getContentResolver().unregisterContentObserver(downloadObserver);
    }

    /**
     * Created in onCreate on the main thread, so progress messages and observer callbacks update
     * views on that thread.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0: { // update progress
                    downloadId = PreferencesUtils.getLong(getActivity(), "downloadId", -1L);
                    // The row's view is found by a tag equal to the download's URI; if no such row
                    // view exists, the message does nothing.
                    View view = listView.findViewWithTag(downloadManagerPro.getUri(downloadId));
                    if (view == null)
                        break;
                    // Wraps the row view to update its progress text and bar.
                    ViewHolder holder = new ViewHolder(view);

                    int status = (Integer) msg.obj;

                    // While the download is running, the row state is set once, guarded by
                    // isNotify, and the progress is then refreshed on every message.
                    if (Utils.isDownloading(status)) {
                        if (!isNotify) {
                            adapter.getItem(downloadManagerPro.getUri(downloadId))
                                    .setState("downloading");
                            adapter.notifyDataSetChanged();
                            isNotify = true;
                        }

                        // Progress is drawn only when arg2, the second value from
                        // getBytesAndStatus, is not negative.
                        if (msg.arg2 >= 0) {
                            // Reads the byte counts again so the KB labels match the current
                            // moment; formatting errors leave the labels empty.
                            int[] bytesAndStatus = downloadManagerPro.getBytesAndStatus(downloadId);
                            String currentKB = "";
                            String totalKB = "";
                            try {
                                currentKB = Utils.getStringByteSize(bytesAndStatus[0]);
                                totalKB = Utils.getStringByteSize(bytesAndStatus[1]);
                            } catch (Exception e) {
                            }
                            // The percentage is computed from the byte values carried in arg1 and
                            // arg2 of this message.
                            holder.updateView(Utils.getNotiPercent(msg.arg1, msg.arg2),
                                    currentKB, totalKB);
                        }
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        // A failed download's URL is removed from the stored list, so it no longer
                        // counts as in progress.
                        String stDownloadUrl = PreferencesUtils.getString(getActivity(),
                                "arrDownloadUrl", "");
                        stDownloadUrl = stDownloadUrl.replace(
                                downloadManagerPro.getUri(downloadId) + ";",
                                "");
                        PreferencesUtils.putString(getActivity(), "arrDownloadUrl", stDownloadUrl);
                        isNotify = false;

                    } else if (status == DownloadManager.STATUS_SUCCESSFUL) {

                        // Re-arms the one-time "downloading" update for the next download and
                        // redraws the rows so their states refresh.
                        isNotify = false;
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Built with the fragment's handler, so onChange is delivered through that handler; every
     * change to the downloads content triggers a fresh progress read.
     */
    class DownloadChangeObserver extends ContentObserver {

        public DownloadChangeObserver() {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            updateView();
        }
    }

    /**
     * Does nothing until sortData has created the adapter.
     */
    public void updateList() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // All three receivers registered in onCreate and onCreateView are unregistered here.
        getActivity().unregisterReceiver(installApkReceiver);
        getActivity().unregisterReceiver(completeReceiver);
        getActivity().unregisterReceiver(checkActiveReceiver);
    }

    /**
     * On the completion broadcast, the row whose URL matches the URL_DOWNLOAD extra is marked
     * "install_error", and the progress is read again even when no adapter exists yet.
     */
    class CompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null) {
                ChienGameAppModel model = adapter.getItem(intent.getStringExtra("URL_DOWNLOAD"));
                if (model != null) {
                    model.setState("install_error");
                }
                adapter.notifyDataSetChanged();
                isNotify = false;
            }
            updateView();
        }
    }

    /**
     * Sends the broadcast that asks for the activation check.
     */
    private void sendCheckActiveBroadCast() {
        Intent intent = new Intent();
        intent.setAction("com.vn.dravanex.SETACTIVE");
        getActivity().sendBroadcast(intent);
    }

    /**
     * Sends the activation broadcast with the dialog cancel flag set.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        intent.putExtra("CANCEL_DIALOG", true);
        intent.setAction("com.vn.dravanex.SETACTIVE");
        getActivity().sendBroadcast(intent);
    }

    class CheckActiveReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Resets the row last pressed to "stop" when the ACTIVE broadcast arrives; when
                // data is null or too short, the exception is swallowed and nothing changes.
                data.get(firstClickPosition).setState("stop");
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
            }
        }
    }

}
