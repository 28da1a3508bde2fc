/*
 * Checks the search screen against the stub store server: it opens listing all results five at a
 * time, scrolling loads the next page until a short page, a keyword sent by keyboard or icon
 * replaces the results, and a SETACTIVE broadcast shows or hides an overlay that a double tap
 * clears.
 */
package com.vn.dravanex;

import static com.vn.dravanex.StoreTest.scrollToEnd;
import static com.vn.dravanex.StoreTest.texts;
import static com.vn.dravanex.StoreTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.example.stub.StoreServer;
import com.welnora.apps.games.appvn.appstorevn.R;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StoreServer.start();
	}

	/**
	 * Ready once the adapter is set and the first page of five rows has loaded; other tests reuse
	 * it.
	 */
	static SearchActivity openSearch() throws InterruptedException {
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		ListView list = (ListView) search.findViewById(R.id.search_listview);
		waitFor(() -> list.getAdapter() != null && list.getCount() == 5);
		return search;
	}

	private static void searchByKeyboard(SearchActivity search, String keyword) {
		EditText input = (EditText) search.findViewById(R.id.input);
		input.setText(keyword);
		// Sends the search action the keyboard's search key would send.
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	@Test
	public void opensWithAllResultsAndScrollingLoadsEachNextPage() throws Exception {
		SearchActivity search = openSearch();
		ListView list = (ListView) search.findViewById(R.id.search_listview);
		assertEquals(View.GONE, search.findViewById(R.id.search_empty).getVisibility());
		scrollToEnd(list);
		// 5 rows, then 10, then 12; the short page of 2 is the last, so a further scroll adds
		// nothing.
		waitFor(() -> list.getCount() == 10);
		scrollToEnd(list);
		waitFor(() -> list.getCount() == 12);
		scrollToEnd(list);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(12, list.getCount());

		// a new search after scrolling starts again at its first page
		searchByKeyboard(search, "rush");
		waitFor(() -> texts(list, R.id.name).equals(List.of("Ninja Rush", "Road Rush")));
	}

	@Test
	public void keywordByKeyboardOrIconShowsItsResultsAndAnEmptyFieldDoesNothing() throws Exception {
		SearchActivity search = openSearch();
		ListView list = (ListView) search.findViewById(R.id.search_listview);
		searchByKeyboard(search, "rush");
		waitFor(() -> texts(list, R.id.name).equals(List.of("Ninja Rush", "Road Rush")));

		((EditText) search.findViewById(R.id.input)).setText("blade");
		search.findViewById(R.id.search_image).performClick();
		waitFor(() -> texts(list, R.id.name).equals(List.of("Blade Run")));

		// An empty keyword keeps the very same adapter, so the shown results are untouched.
		Object shown = list.getAdapter();
		searchByKeyboard(search, "");
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(shown, list.getAdapter());
	}

	@Test
	public void backCloses() throws Exception {
		SearchActivity search = openSearch();
		search.findViewById(R.id.search_back).performClick();
		assertTrue(search.isFinishing());
	}

	@Test
	public void activeOverlayFollowsSetActiveAndADoubleTapHidesItAndReloads() throws Exception {
		SearchActivity search = openSearch();
		ListView list = (ListView) search.findViewById(R.id.search_listview);
		View overlay = search.findViewById(R.id.isactive_layout);
		// With CANCEL_DIALOG true the overlay is hidden; without the extra it shows.
		search.sendBroadcast(new Intent("com.vn.dravanex.SETACTIVE").putExtra("CANCEL_DIALOG", true));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, overlay.getVisibility());
		search.sendBroadcast(new Intent("com.vn.dravanex.SETACTIVE"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, overlay.getVisibility());

		// A keyword narrows the list first, so the reload after the double tap shows as the count
		// returning to 5.
		searchByKeyboard(search, "blade");
		waitFor(() -> list.getCount() == 1);
		// Two clicks with no time passing between them form a double tap.
		overlay.performClick();
		overlay.performClick();
		assertEquals(View.INVISIBLE, overlay.getVisibility());
		waitFor(() -> list.getCount() == 5);
	}
}
