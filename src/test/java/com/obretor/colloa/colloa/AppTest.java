/*
 * Base class for the Robolectric tests. launch() runs MainActivity through its full start-up and
 * caches the activity and its WebView, and close() tears it down after each test. Static helpers
 * reach the "SP"/"Url_KEY" preference the tests treat as the saved server, plus the latest dialog,
 * the latest toast and the main looper. Tests that depend on the app's worker threads use await(),
 * which alternates short sleeps with draining the main looper so that work posted back by those
 * threads actually runs.
 */
package com.obretor.colloa.colloa;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Launches MainActivity as Android does; the tests play the page's and the WebView's part. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.HistoryWebView.class)
public abstract class AppTest {

	/** Robolectric's WebView keeps a history but cannot tell how far back it goes. */
	@Implements(WebView.class)
	public static class HistoryWebView extends ShadowWebView {
		@Implementation
		protected boolean canGoBackOrForward(int steps) {
			// This is the index after moving the given steps. For example, current index 2 in a
			// list of size 4 with steps -3 gives -1, so the method returns false.
			WebBackForwardList list = copyBackForwardList();
			int index = list.getCurrentIndex() + steps;
			return index >= 0 && index < list.getSize();
		}
	}

	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;
	protected WebView webView;

	protected void launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		webView = activity.findViewById(R.id.webView);
	}

	@After
	public void close() {
		// The controller is null when launch() never ran, or when a test closed it itself and
		// cleared the field, as ServerTest does after its loop.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	protected static void saveServer(String address) {
		// commit() writes synchronously, so the address is stored before the test's next line
		// runs.
		RuntimeEnvironment.getApplication().getSharedPreferences("SP", Context.MODE_PRIVATE).edit().putString("Url_KEY", address).commit();
	}

	protected static String savedServer() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("SP", Context.MODE_PRIVATE).getString("Url_KEY", null);
	}

	protected ShadowWebView web() {
		return shadowOf(webView);
	}

	protected void click(int id) {
		activity.findViewById(id).performClick();
		// A click may post work to the main looper; idling runs that work so the assertions see
		// its result.
		idle();
	}

	protected static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits, running the main thread's messages, until the app's worker threads bring the condition about. */
	protected static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls for at most 100 rounds of 50 ms, about 5 seconds. If the condition is still false
		// after that, the final assertion fails the test.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
