/*
 * Tests the bottom toolbar and navigation with a saved address nobody listens on, so pages exist
 * only as entries pushed into the shadow WebView's history. Buttons must load catalogue URLs built
 * from the saved address, run page scripts, reload, or go back or home. Form pages freeze those
 * buttons and route back through the page's formOnAppBack reply. Drags on the WebView test the
 * left-edge swipe back and the vertical fling that hides or shows the toolbar.
 */
package com.obretor.colloa.colloa;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ToolbarTest extends AppTest {

	private static final String HOME = "http://127.0.0.1:1/default.aspx";
	private static final String FORM = "http://127.0.0.1:1/view/Form.aspx?id=1";

	/** Starts with a saved address that nobody listens on, waits for its error page, then visits the pages. */
	private void launchAt(String saved, String... pages) throws InterruptedException {
		saveServer(saved);
		launch();
		// Waiting for the error page first keeps it from arriving after the pushed pages.
		await(() -> web().getLastLoadedUrl() != null);
		for (String page : pages) {
			web().pushEntryToHistory(page);
		}
	}

	private View toolbar() {
		return activity.findViewById(R.id.bar_buttom);
	}

	@Test
	public void buttonsOpenCataloguesAndDriveThePage() throws InterruptedException {
		// History becomes HOME, list, a, b, with b current.
		launchAt("127.0.0.1:1", HOME, "http://127.0.0.1:1/view/list.aspx", "http://127.0.0.1:1/view/a.aspx", "http://127.0.0.1:1/view/b.aspx");
		click(R.id.btn_add);
		assertEquals("http://127.0.0.1:1/view/catalogue1.aspx?name=system.workflow.addNew", web().getLastLoadedUrl());
		click(R.id.btn_menu);
		assertEquals("http://127.0.0.1:1/view/catalogue1.aspx?name=system.catalogue.customized", web().getLastLoadedUrl());
		click(R.id.btn_more);
		assertEquals("javascript:if(typeof(window.workflowListShow)=='function') workflowListShow();", web().getLastLoadedUrl());
		click(R.id.btn_refresh);
		assertEquals(1, web().getReloadInvocations());
		// Back and title back each step one page, moving from b to list.
		click(R.id.btn_back);
		click(R.id.btn_titleback);
		assertEquals("http://127.0.0.1:1/view/list.aspx", webView.getUrl());

		// Home returns to the first entry and clears the way back; a second press on home reloads
		// instead, making two reloads in all.
		click(R.id.btn_home);
		assertEquals(HOME, webView.getUrl());
		assertFalse(webView.canGoBack());
		click(R.id.btn_home);
		assertEquals(2, web().getReloadInvocations());
	}

	@Test
	public void savedAddressWithSchemeStillReachesCatalogue() throws InterruptedException {
		// A scheme in the saved address must not end up doubled in the catalogue URL.
		launchAt("http://127.0.0.1:1", HOME);
		click(R.id.btn_nav);
		assertEquals("http://127.0.0.1:1/view/catalogue1.aspx?name=system.workflow.addNew", web().getLastLoadedUrl());
	}

	@Test
	public void formPageFreezesButtonsAndAsksPageBeforeBack() throws InterruptedException {
		launchAt("127.0.0.1:1", HOME);
		// Opening a workflow page marks a form; from then on each toolbar button only shows
		// frozen_msg1 and neither loads nor reloads.
		web().getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1:1/view/workflow.aspx");
		web().pushEntryToHistory(FORM);
		String loaded = web().getLastLoadedUrl();
		for (int id : new int[] { R.id.btn_set, R.id.btn_nav, R.id.btn_home, R.id.btn_refresh, R.id.btn_add, R.id.btn_menu, R.id.btn_more }) {
			// Resetting before each click means the assertion checks the toast from that click and
			// not an earlier one.
			ShadowToast.reset();
			click(id);
			assertEquals(activity.getString(R.string.frozen_msg1), toast());
		}
		assertEquals(loaded, web().getLastLoadedUrl());
		assertEquals(0, web().getReloadInvocations());

		click(R.id.btn_back);
		assertEquals("javascript:if(typeof(window.formOnAppBack)=='function') formOnAppBack();", web().getLastEvaluatedJavascript());
		// A "false" reply keeps the form and leaves the toolbar hidden; a "true" reply lets back
		// reach HOME and shows the toolbar.
		web().getLastEvaluatedJavascriptCallback().onReceiveValue("false");
		assertEquals(FORM, webView.getUrl());
		assertEquals(View.INVISIBLE, toolbar().getVisibility());

		click(R.id.btn_titleback);
		web().getLastEvaluatedJavascriptCallback().onReceiveValue("true");
		assertEquals(HOME, webView.getUrl());
		assertEquals(View.VISIBLE, toolbar().getVisibility());
	}

	@Test
	public void backKeyGoesBackOutsideFormsOnly() throws InterruptedException {
		launchAt("127.0.0.1:1", HOME, "http://127.0.0.1:1/view/list.aspx");
		// Outside forms the back key goes back. On a form it stays put, toasts, and does not
		// finish the activity.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(HOME, webView.getUrl());

		web().pushEntryToHistory(FORM);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(FORM, webView.getUrl());
		assertEquals(activity.getString(R.string.frozen_msg1), toast());
		assertFalse(activity.isFinishing());
	}

	private void drag(float x1, float y1, float x2, float y2) {
		long t = SystemClock.uptimeMillis();
		webView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		// Two moves 10 ms apart between the down and up events make a short, fast drag.
		webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
		webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x2, y2, 0));
		webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	@Test
	public void swipeFromLeftEdgeGoesBack() throws InterruptedException {
		launchAt("127.0.0.1:1", HOME, "http://127.0.0.1:1/view/list.aspx");
		// A drag starting at x 300 must not go back, while one starting at x 50 must.
		drag(300, 400, 700, 400);
		assertEquals(0, web().getGoBackInvocations());
		drag(50, 400, 450, 400);
		assertEquals(HOME, webView.getUrl());
	}

	@Test
	public void flingHidesAndShowsToolbarOutsideForms() throws InterruptedException {
		launchAt("127.0.0.1:1", HOME);
		// An upward drag hides the toolbar and a downward drag shows it, but on a workflow form a
		// downward drag keeps it hidden.
		drag(200, 800, 200, 200);
		assertEquals(View.INVISIBLE, toolbar().getVisibility());
		drag(200, 200, 200, 800);
		assertEquals(View.VISIBLE, toolbar().getVisibility());

		web().getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1:1/view/workflowTask.aspx");
		drag(200, 200, 200, 800);
		assertEquals(View.INVISIBLE, toolbar().getVisibility());
	}
}
