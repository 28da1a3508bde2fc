package com.vn.dravanex;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void opens() {
		iStore a = Robolectric.buildActivity(iStore.class).setup().get();
		assertNotNull(a.findViewById(com.welnora.apps.games.appvn.appstorevn.R.id.viewpager));
		SearchActivity s = Robolectric.buildActivity(SearchActivity.class).setup().get();
		assertNotNull(s.findViewById(com.welnora.apps.games.appvn.appstorevn.R.id.input));
	}
}
