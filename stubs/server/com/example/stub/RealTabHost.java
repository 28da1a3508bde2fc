/*
 * Host setting for Robolectric (robolectric.properties): replaces Robolectric's fake TabHost,
 * and its TabSpec, which keep tabs in a list of their own, so that the framework's TabHost runs as on a device.
 */
package com.example.stub;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
