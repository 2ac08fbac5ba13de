/*
 * Checks the first launch with nothing saved: a window without a title, the welcome image, the
 * status spacer and matching content padding, a visible toolbar, and the server dialog pre-filled
 * with a default address that depends on the locale. A change to landscape must hide the spacer,
 * drop the padding and set the full-screen flag, and a change back to portrait must restore all
 * three.
 */
package com.obretor.colloa.colloa;

import static org.junit.Assert.*;

import android.content.res.Configuration;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class StartTest extends AppTest {

	private String dialogAddress() {
		return ((TextView) dialog().findViewById(R.id.edit_server)).getText().toString();
	}

	@Test
	public void startShowsMainLayoutAndOpensServerDialogWithDefault() {
		launch();
		assertNull(toast());
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertNotNull(webView);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.welcomeImg).getVisibility());
		// 150 px is the expected spacer height, and the content's top padding must match it.
		assertEquals(150, activity.findViewById(R.id.view_status).getLayoutParams().height);
		assertEquals(150, activity.findViewById(android.R.id.tabcontent).getPaddingTop());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.bar_buttom).getVisibility());
		assertTrue(dialog().isShowing());
		assertEquals("www.colloa.com/trial", dialogAddress());
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void chineseLocaleOffersChineseServer() {
		launch();
		assertEquals("cn.colloa.com/trial", dialogAddress());
	}

	@Test
	public void orientationHidesAndShowsTitleBar() {
		launch();
		View bar = activity.findViewById(R.id.view_status);
		View content = activity.findViewById(android.R.id.tabcontent);

		// setQualifiers only switches resources; configurationChange then hands the new
		// configuration to the activity as Android would.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(0, content.getPaddingTop());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(150, content.getPaddingTop());
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}
