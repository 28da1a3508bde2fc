/*
 * Lists the regular files ending in .apk, in any letter case, from a fixed folder under external
 * storage, sorted by path, and opens Detail for the tapped one.
 */
package com.bramenex.ApkInstaller.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.vn.dravanex.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The APK files in the store's download folder; one opens Detail for the file.
 */
public class Installer extends ListActivity
{
	/**
	 * Holds the listed files in row order, so a row's position indexes its file directly.
	 */
	private final List<File> apkFiles = new ArrayList<File>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		File folder = new File(Environment.getExternalStorageDirectory(), Utils.DOWNLOAD_FOLDER_NAME);
		// listFiles returns null when the folder is missing or unreadable; the list then shows no
		// rows.
		File[] files = folder.listFiles();
		List<String> names = new ArrayList<String>();
		if (files != null)
		{
			Arrays.sort(files);
			for (File file : files)
			{
				if (file.isFile() && file.getName().toLowerCase().endsWith(".apk"))
				{
					apkFiles.add(file);
					names.add(file.getName());
				}
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		Intent intent = new Intent(this, Detail.class);
		// Manager sends a package name under the same key and no "hs"; here the key is a file path
		// with "hs" set true.
		intent.putExtra("ke", apkFiles.get(position).getAbsolutePath());
		intent.putExtra("hs", true);
		startActivity(intent);
	}
}
