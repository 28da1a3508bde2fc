/*
 * Lists every package the package manager reports, each row showing its label above its package
 * name, and opens Detail with the tapped row's package name.
 */
package com.bramenex.ApkInstaller.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The installed apps; one opens Detail for its package.
 */
public class Manager extends ListActivity
{
	/**
	 * Filled in the same loop and order as the row texts, so a row's position indexes its package.
	 */
	private final List<String> packageNames = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		PackageManager pm = getPackageManager();
		List<String> labels = new ArrayList<String>();
		// Flags of 0 request no optional fields such as permissions.
		for (PackageInfo info : pm.getInstalledPackages(0))
		{
			packageNames.add(info.packageName);
			labels.add(pm.getApplicationLabel(info.applicationInfo) + "\n" + info.packageName);
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		Intent intent = new Intent(this, Detail.class);
		intent.putExtra("ke", packageNames.get(position));
		startActivity(intent);
	}
}
