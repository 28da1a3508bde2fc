/*
 * Supplies the rows of a list of game entries held in an ArrayList of ChienGameAppModel. getView
 * inflates a new row on each call and wraps it in a ViewHolder. It loads the icon with Picasso
 * from a base address plus the item's image path, and sets the button text and progress widgets
 * from the item's state string. Each row view is tagged with its item's download URL, and
 * getItem(String) searches the list by that same URL. Clicks on the three row buttons go, with the
 * row position, to the one listener set through setOnButtonItemClickListener.
 */
package com.vn.dravanex.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welnora.apps.games.appvn.appstorevn.R;
import com.welnora.apps.games.appvn.appstorevn.model.ChienGameAppModel;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class GameAdapter extends BaseAdapter {
	private Context context;
	private int resource;
	private ArrayList<ChienGameAppModel> data;
	/**
	 * Item last bound by getView; it is overwritten on every call, so it only ever reflects the
	 * most recently built row.
	 */
	private ChienGameAppModel game;
	private String url = "http://gamestore.example";
	/**
	 * These three labels are read again from resources on every getView call.
	 */
	private String open;
	private String download;
	private String install_error;

	public GameAdapter(Context context, int resource,
			ArrayList<ChienGameAppModel> data) {
		this.context = context;
		this.resource = resource;
		this.data = data;
	}

	@Override
	public void notifyDataSetChanged() {
		Log.d("AppDebug", "notifyDataSetChanged");
		super.notifyDataSetChanged();
	}
	
	/**
	 * Swaps in the given list reference itself, so later changes to that list show up on the next
	 * refresh.
	 */
	public void notifyDataSetChanged(ArrayList<ChienGameAppModel> data) {
		this.data = data;
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public ChienGameAppModel getItem(int index) {
		return data.get(index);
	}
	
	/**
	 * Linear search that returns the first item whose download URL equals the argument, or null if
	 * none does; an item with a null download URL makes equals throw NullPointerException.
	 */
	public ChienGameAppModel getItem(String urlDownload) {
		for (ChienGameAppModel gameModel : data) {
			if (gameModel.getUrl_download().equals(urlDownload)) {
				return gameModel;
			}
		}
		return null;
	}

	@Override
	public long getItemId(int index) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		open = context.getResources().getString(R.string.open);
		download = context.getResources().getString(R.string.downloading);
		install_error = context.getResources().getString(R.string.install_error);
		game = data.get(position);
		// The incoming convertView is replaced by a freshly inflated row, not reused, so every
		// call also builds a new ViewHolder.
		convertView = LayoutInflater.from(context).inflate(resource, parent,
				false);
		final ViewHolder holder = new ViewHolder(convertView);
		// Tagging the row with the download URL lets code holding only a URL find this row's view.
		convertView.setTag(game.getUrl_download());
		String url_image = url + game.getUrl_image();
		if (url_image != null) {
			Picasso.with(context).load(url_image)
					.into(holder.image, new Callback() {
						@Override
						public void onSuccess() {
							// A successful load shows the icon, while a failed one hides it but
							// keeps its layout space.
							holder.image.setVisibility(View.VISIBLE);
						}

						@Override
						public void onError() {
							holder.image.setVisibility(View.INVISIBLE);
						}
					});
		}
		// A null state throws here; "open", "downloading" and "install_error" each set their own
		// label, and only "downloading" shows the progress bar, pause button and KB labels.
		String state = game.getState();
		if (state.equals("open")) {
			holder.progressBar.setVisibility(View.INVISIBLE);
			holder.pause.setVisibility(View.INVISIBLE);
			holder.kb_layout.setVisibility(View.INVISIBLE);
			holder.install.setText(open);
		} else if (state.equals("downloading")) {
			holder.progressBar.setVisibility(View.VISIBLE);
			holder.pause.setVisibility(View.VISIBLE);
			holder.kb_layout.setVisibility(View.VISIBLE);
			holder.install.setText(download);
		} else if (state.equals("install_error")) {
			holder.progressBar.setVisibility(View.INVISIBLE);
			holder.pause.setVisibility(View.INVISIBLE);
			holder.kb_layout.setVisibility(View.INVISIBLE);
			holder.install.setText(install_error);
		} else if (state.equals("stop")) {
			holder.progressBar.setVisibility(View.INVISIBLE);
			holder.pause.setVisibility(View.INVISIBLE);
			holder.kb_layout.setVisibility(View.INVISIBLE);
		} else {
			holder.progressBar.setVisibility(View.INVISIBLE);
			holder.pause.setVisibility(View.INVISIBLE);
			holder.kb_layout.setVisibility(View.INVISIBLE);
		}
		holder.title.setText(game.getTitle());
		holder.publisher.setText(game.getPublisher());
		// Each listener captures the position at bind time, does nothing while no listener is set,
		// and swallows any exception the listener throws.
		holder.detail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				try {
					if (onButtonItemClickListener != null) {
						onButtonItemClickListener.onClickDetail(view, position);
					}
				} catch (Exception e) {
				}
			}
		});
		holder.install.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				try {
					if (onButtonItemClickListener != null) {
						onButtonItemClickListener.onClickInstall(view, position);
					}
				} catch (Exception e) {
				}
			}
		});
		holder.pause.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				try {
					if (onButtonItemClickListener != null) {
						onButtonItemClickListener.onPauseClick(view, position);
					}
				} catch (Exception e) {
				}
			}
		});
		return convertView;
	}

	/**
	 * Each callback receives the clicked view and the adapter position of its row.
	 */
	public interface OnButtonItemClickListener {
		public void onClickDetail(View view, int position);

		public void onClickInstall(View view, int position);

		public void onPauseClick(View view, int position);
	}

	/**
	 * Single listener shared by all rows; it can be set or replaced at any time, and rows built
	 * later pick up the current one when clicked.
	 */
	private OnButtonItemClickListener onButtonItemClickListener;

	public void setOnButtonItemClickListener(OnButtonItemClickListener listener) {
		onButtonItemClickListener = listener;
	}
}
