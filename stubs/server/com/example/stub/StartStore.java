/*
 * Stand-in for the device: runs the launcher iStore under Robolectric against StoreServer, doing
 * only the host's part (start the server, build the activity, run the main looper until the
 * store has loaded), then saves the screen to target/store.png and prints the tabs and rows shown.
 * Run: mvn -q test -Dtest=StartStore (see README.md).
 */
package com.example.stub;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.vn.dravanex.adapter.PagerAdapter;
import com.vn.dravanex.iStore;
import com.welnora.apps.games.appvn.appstorevn.R;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartStore {

	@Test
	public void run() throws Exception {
		StoreServer.start();
		iStore store = Robolectric.buildActivity(iStore.class).setup().get();
		ViewPager pager = (ViewPager) store.findViewById(R.id.viewpager);
		ListView list = null;
		for (int i = 0; i < 500 && (list == null || list.getChildCount() < 2
				|| ((ImageView) list.getChildAt(0).findViewById(R.id.image)).getDrawable() == null); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(5);
			if (pager.getAdapter() != null) {
				View page = ((PagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
				list = page == null ? null : (ListView) page.findViewById(R.id.listview);
			}
		}
		// let the thumbnails finish fading in
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		View screen = store.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/store.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		TabWidget tabWidget = ((TabHost) store.findViewById(android.R.id.tabhost)).getTabWidget();
		StringBuilder tabs = new StringBuilder("Tabs:");
		for (int i = 0; i < tabWidget.getTabCount(); i++) {
			TextView title = (TextView) tabWidget.getChildTabViewAt(i).findViewById(R.id.title);
			tabs.append(' ').append(title.getText()).append(i == pager.getCurrentItem() ? " [selected]" : "");
		}
		System.out.println(tabs);
		System.out.println("Rows of the shown tab:");
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView name = (TextView) row.findViewById(R.id.name);
			if (name != null) {
				System.out.println("  " + name.getText() + " | " + ((TextView) row.findViewById(R.id.publisher)).getText()
						+ " | " + ((TextView) row.findViewById(com.bramenex.ApkInstaller.R.id.install)).getText());
			}
		}
		System.out.println("Screen saved to target/store.png");
	}
}
