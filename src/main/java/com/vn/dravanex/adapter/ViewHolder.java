/*
 * Holds the widgets of one game row, found by id in the view passed to the constructor. Two
 * updateView overloads refresh them. The three-argument one only writes the progress value and the
 * byte-count labels. The other reloads the icon and asks PackageManager whether the game's package
 * is installed, setting the model's state to "open" if so. It then sets visibility from the state
 * and finally always shows the progress bar with the given value.
 */
package com.vn.dravanex.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnora.apps.games.appvn.appstorevn.R;
import com.welnora.apps.games.appvn.appstorevn.model.ChienGameAppModel;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.vn.dravanex.widget.NumberProgressBar;

public class ViewHolder {
	public ImageView image;
	public ImageView pause;
	public TextView title;
	public TextView install;
	public TextView detail;
	public TextView downloading;
	public TextView publisher;
	public TextView txtCurrentKB;
	public TextView txtTotalKB;
	public NumberProgressBar progressBar;
	public ImageView publisher_image;
	public LinearLayout actionLayout;
	public LinearLayout kb_layout;
	/**
	 * Base address prefixed to image paths; public and static, so changing it affects every
	 * holder.
	 */
	public static String URL = "http://gamestore.example";
	private String open;
	private String download;
	private String install_error;
	private String waiting;

	/**
	 * With a null view every field stays null, and both updateView methods would then throw
	 * NullPointerException.
	 */
	public ViewHolder(View view) {
		if (view != null) {
			image = (ImageView) view.findViewById(R.id.image);
			title = (TextView) view.findViewById(R.id.name);
			publisher = (TextView) view.findViewById(R.id.publisher);
			progressBar = (NumberProgressBar) view
					.findViewById(R.id.progressbar);
			pause = (ImageView) view.findViewById(R.id.progress_pause);
			actionLayout = (LinearLayout) view.findViewById(R.id.action_layout);
			kb_layout = (LinearLayout) view.findViewById(R.id.kb_layout);
			// These two ids come from the installer library's R class, so the inflated layout must
			// define them or these fields end up null.
			install = (TextView) view
					.findViewById(com.bramenex.ApkInstaller.R.id.install);
			detail = (TextView) view
					.findViewById(com.bramenex.ApkInstaller.R.id.detail);
			txtCurrentKB = (TextView) view.findViewById(R.id.txt_currentkb);
			txtTotalKB = (TextView) view.findViewById(R.id.txt_totalkb);
		}
	}

	/**
	 * Light refresh for progress ticks that touches only the bar and the two byte labels, with no
	 * state or visibility change.
	 */
	public void updateView(int progress, String bytesDownloadedString,
			String bytesTotalString) {
		progressBar.setProgress(progress);
		txtCurrentKB.setText(bytesDownloadedString);
		txtTotalKB.setText(bytesTotalString);
	}

	public void updateView(Context context, ChienGameAppModel game, int progress) {
		open = context.getResources().getString(R.string.open);
		download = context.getResources().getString(R.string.downloading);
		install_error = context.getResources().getString(R.string.install_error);
		String url_image = URL + game.getUrl_image();
		if (url_image != null) {
			Picasso.with(context).load(url_image)
					.into(image, new Callback() {
						@Override
						public void onSuccess() {
							image.setVisibility(View.VISIBLE);
						}
						@Override
						public void onError() {
							image.setVisibility(View.INVISIBLE);
						}
					});
		}
		
		// Writes into the caller's model, so an installed package forces state "open" whatever was
		// stored before; a null package name skips the check.
		if (game.getApk_package() != null && isPackageInstalled(game.getApk_package(), context)) {
			game.setState("open");
			Log.d("AppDebug", "isPackageInstalled: " + game.getApk_package());
		}
		// Unlike the adapter, "install_error" keeps the KB labels visible here, no button text is
		// set, and unknown states leave visibility untouched.
		String state = game.getState();
		if (state.equals("open")) {
			progressBar.setVisibility(View.INVISIBLE);
			pause.setVisibility(View.INVISIBLE);
			kb_layout.setVisibility(View.INVISIBLE);
		} else if (state.equals("downloading")) {
			progressBar.setVisibility(View.VISIBLE);
			pause.setVisibility(View.VISIBLE);
			kb_layout.setVisibility(View.VISIBLE);
		} else if (state.equals("install_error")) {
			progressBar.setVisibility(View.INVISIBLE);
			pause.setVisibility(View.INVISIBLE);
			kb_layout.setVisibility(View.VISIBLE);
		} else if (state.equals("stop")){
			progressBar.setVisibility(View.INVISIBLE);
			pause.setVisibility(View.INVISIBLE);
			kb_layout.setVisibility(View.INVISIBLE);
		}
		title.setText(game.getTitle());
		publisher.setText(game.getPublisher());
		// Runs after the state branch, so the bar ends up visible even for states that just hid
		// it.
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setProgress(progress);
	}
	
	/**
	 * getPackageInfo throws NameNotFoundException when the package is absent, so reaching the
	 * return means it is installed.
	 */
	private boolean isPackageInstalled(String packagename, Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			
	        return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
   }
}
