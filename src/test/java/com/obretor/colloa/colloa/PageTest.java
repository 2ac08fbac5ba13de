/*
 * Exercises the callbacks that MainActivity installs on its WebView by calling them directly: the
 * WebViewClient, the WebChromeClient, the DownloadListener and the "appCommand" bridge. These
 * calls play the part of page loads, JavaScript dialogs, file inputs, downloads and location
 * requests. Shadow state records what the activity did in response: started intents, loaded and
 * evaluated URLs, reload counts, queued download requests, dialogs and toasts. Several tests feed
 * a value to the last evaluateJavascript callback to act as the page's reply.
 */
package com.obretor.colloa.colloa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

public class PageTest extends AppTest {

	/**
	 * Uses the same host and port as the server these tests save, so this URL counts as a page on
	 * the app's own server.
	 */
	private static final String HOME = "http://127.0.0.1:1/default.aspx";

	private WebViewClient client() {
		return web().getWebViewClient();
	}

	private WebChromeClient chrome() {
		return web().getWebChromeClient();
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	/** What the page was answered; Robolectric keeps a cancel to the JsResult itself. */
	private static class Answer implements JsResult.ResultReceiver {
		/**
		 * Holds one entry per confirmed result, in completion order: the typed text for a
		 * JsPromptResult, otherwise "ok".
		 */
		final List<String> results = new ArrayList<>();

		@Override
		public void onJsResultComplete(JsResult result) {
			results.add(result instanceof JsPromptResult ? ((JsPromptResult) result).getStringResult() : "ok");
		}
	}

	@Test
	public void pageTrackingFollowsFormsTitlesDialerAndBrowser() throws InterruptedException {
		saveServer("127.0.0.1:1");
		launch();
		// The saved address is tried on a worker thread, so the first load only appears after
		// await has drained the looper.
		await(() -> web().getLastLoadedUrl() != null);
		View toolbar = activity.findViewById(R.id.bar_buttom);
		// false means the WebView loads the workflow page itself; while on such a page the toolbar
		// is expected to stay hidden.
		assertFalse(client().shouldOverrideUrlLoading(webView, "http://127.0.0.1:1/view/workflow.aspx?id=1"));
		assertEquals(View.INVISIBLE, toolbar.getVisibility());
		client().shouldOverrideUrlLoading(webView, "http://127.0.0.1:1/view/workflowTask.aspx?id=2");
		// A workflow.Stop command on its own keeps the toolbar hidden. Only the system.login
		// request followed by the home page starting brings the toolbar back.
		client().shouldOverrideUrlLoading(webView, "http://127.0.0.1:1/view/command.aspx?workflow.Stop");
		assertEquals(View.INVISIBLE, toolbar.getVisibility());
		client().shouldInterceptRequest(webView, "http://127.0.0.1:1/view/command.aspx?system.login");
		client().onPageStarted(webView, HOME, null);
		assertEquals(View.VISIBLE, toolbar.getVisibility());

		// true means the app handled the URL itself: a tel: link becomes a dial intent and a
		// foreign host becomes a view intent, each carrying the URL as data.
		assertTrue(client().shouldOverrideUrlLoading(webView, "tel:12345"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:12345", dial.getDataString());

		assertTrue(client().shouldOverrideUrlLoading(webView, "https://elsewhere.example/news"));
		Intent browse = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("https://elsewhere.example/news", browse.getDataString());
	}

	@Test
	public void finishedPageShowsTitleAndButtonsByHistory() {
		launch();
		web().pushEntryToHistory(HOME);
		// Finishing a page makes the app ask for the title through evaluateJavascript. The
		// callback gets a JSON-quoted string, and the test expects the quotes stripped and one
		// space of padding on each side.
		client().onPageFinished(webView, HOME);
		ValueCallback<String> title = web().getLastEvaluatedJavascriptCallback();
		title.onReceiveValue("\"Desktop\"");
		assertEquals(View.GONE, visibility(R.id.welcomeImg));
		assertEquals(" Desktop ", ((TextView) activity.findViewById(R.id.title)).getText().toString());
		assertEquals(View.VISIBLE, visibility(R.id.btn_menu));
		assertEquals(View.VISIBLE, visibility(R.id.btn_add));
		assertEquals(View.GONE, visibility(R.id.btn_titleback));
		// A "Login" title hides menu and add as INVISIBLE, which keeps their space in the layout.
		title.onReceiveValue("\"Login\"");
		assertEquals(View.INVISIBLE, visibility(R.id.btn_menu));
		assertEquals(View.INVISIBLE, visibility(R.id.btn_add));

		web().pushEntryToHistory("http://127.0.0.1:1/view/list.aspx");
		// With a second history entry the WebView can go back, so the menu goes GONE and the title
		// back button appears. The next two callbacks answer a further script, whose boolean reply
		// decides btn_more.
		client().onPageFinished(webView, webView.getUrl());
		assertEquals(View.GONE, visibility(R.id.btn_menu));
		assertEquals(View.VISIBLE, visibility(R.id.btn_titleback));
		web().getLastEvaluatedJavascriptCallback().onReceiveValue("true");
		assertEquals(View.VISIBLE, visibility(R.id.btn_more));
		web().getLastEvaluatedJavascriptCallback().onReceiveValue("false");
		assertEquals(View.INVISIBLE, visibility(R.id.btn_more));
	}

	@Test
	public void loadErrorShowsErrorPage() {
		saveServer("127.0.0.1:1");
		launch();
		client().onReceivedError(webView, -2, "net::ERR_CONNECTION_REFUSED", HOME);
		// The error page URL must contain the error title string immediately followed by the saved
		// address.
		assertTrue(web().getLastLoadedUrl().contains(activity.getString(R.string.str_errtitle) + "127.0.0.1:1"));
		assertEquals(View.GONE, visibility(R.id.welcomeImg));
		assertEquals(View.VISIBLE, visibility(R.id.bar_buttom));
	}

	@Test
	public void pageDialogsAreNativeAndAnswerThePage() {
		launch();
		Answer answer = new Answer();
		assertTrue(chrome().onJsAlert(webView, HOME, "Saved", new JsResult(answer)));
		assertEquals("ok", answer.results.get(0));
		assertTrue(dialog().isShowing());

		chrome().onJsConfirm(webView, HOME, "Delete?", new JsResult(answer));
		// The positive button records "ok". The neutral button cancels instead, which Answer never
		// sees, so the list ends up as two "ok" entries and then the prompt's text.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		JsResult declined = new JsResult(answer);
		chrome().onJsConfirm(webView, HOME, "Delete?", declined);
		dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(shadowOf(declined).wasCancelled());
		chrome().onJsPrompt(webView, HOME, "Name?", "x", new JsPromptResult(answer));
		AlertDialog prompt = dialog();
		// The prompt's dialog view is the EditText, pre-filled with the page's default value "x".
		EditText field = (EditText) shadowOf(prompt).getView();
		assertEquals("x", field.getText().toString());
		field.setText("Ann");
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(List.of("ok", "ok", "Ann"), answer.results);
	}

	@Test
	public void fileInputOpensChooserAndReturnsPickOrNothing() {
		launch();
		List<Uri[]> picked = new ArrayList<>();
		ValueCallback<Uri[]> page = picked::add;
		// The loop runs once with a picked file and once with null, which takes the cancelled
		// branch.
		for (Uri file : new Uri[] { Uri.parse("content://files/report.pdf"), null }) {
			assertTrue(chrome().onShowFileChooser(webView, page, null));
			Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
			// A cancel returns no data intent; the page callback must still be called, with null,
			// as checked below.
			shadowOf(activity).receiveResult(chooser, file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
					file == null ? null : new Intent().setData(file));
		}
		assertArrayEquals(new Uri[] { Uri.parse("content://files/report.pdf") }, picked.get(0));
		assertNull(picked.get(1));
	}

	@Test
	public void downloadIsQueuedNamedFromHeaderOrGuessed() {
		launch();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		web().getDownloadListener().onDownloadStart("http://s/view/file.aspx?id=7", "ua",
				"attachment;filename=%E6%8A%A5%E5%91%8A%20v2.pdf", "application/pdf", 10);
		// With no header, the name is taken from the last path segment of the URL with the query
		// dropped, giving "plan.pdf".
		web().getDownloadListener().onDownloadStart("http://s/files/plan.pdf?id=8", "ua", "", "application/pdf", 10);
		ShadowDownloadManager dm = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
		assertEquals(2, dm.getRequestCount());
		ShadowDownloadManager.ShadowRequest named = shadowOf(dm.getRequest(0));
		// The expected URI keeps the original query and appends the AppName and viewType
		// parameters.
		assertEquals("http://s/view/file.aspx?id=7&AppName=android.phone.8&viewType=viewPhoneEn", named.getUri().toString());
		assertEquals("报告 v2.pdf", named.getTitle().toString());
		assertTrue(named.getDestination().getPath().endsWith("/" + Environment.DIRECTORY_DOWNLOADS + "/报告 v2.pdf"));
		assertEquals("plan.pdf", shadowOf(dm.getRequest(1)).getTitle().toString());
		assertEquals(activity.getString(R.string.down_msg9), toast());
	}

	@Test
	public void downloadWithoutStorageOnlyTells() {
		launch();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		web().getDownloadListener().onDownloadStart("http://s/view/file.aspx?id=7", "ua", "", "application/pdf", 10);
		// With storage removed, nothing is queued and only the down_msg2 toast appears.
		assertEquals(0, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
		assertEquals(activity.getString(R.string.down_msg2), toast());
	}

	private static Location at(String provider, double lat, double lng) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lng);
		return location;
	}

	@Test
	public void bridgeAnswersLocationFromGpsElseNetworkElseZero() {
		launch();
		// The bridge object is fetched from the WebView under the name the page uses, then called
		// directly on the test thread.
		MainActivity.JavaScriptInterface bridge = (MainActivity.JavaScriptInterface) web().getJavascriptInterface("appCommand");
		ShadowLocationManager lm = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
		// Order checked: a GPS fix when GPS is enabled and has one, else a network fix, else
		// "0.0,0.0". Enabling GPS while it has no fix still falls back to the network fix.
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		assertEquals("0.0,0.0", bridge.getGPSLocation());
		lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(LocationManager.NETWORK_PROVIDER, 22.5, 114.1));
		assertEquals("22.5,114.1", bridge.getGPSLocation());
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		assertEquals("22.5,114.1", bridge.getGPSLocation());
		lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, at(LocationManager.GPS_PROVIDER, 31.2, 121.5));
		assertEquals("31.2,121.5", bridge.getGPSLocation());
	}

	@Test
	public void reloadAfterBackReloadsNextFinishedPageOnce() {
		launch();
		((MainActivity.JavaScriptInterface) web().getJavascriptInterface("appCommand")).reloadAfterBack();
		// Idling lets any main-thread work started by the bridge call run before the pages finish.
		idle();
		client().onPageFinished(webView, HOME);
		client().onPageFinished(webView, HOME);
		// Only the first finished page reloads; after one use the request is spent.
		assertEquals(1, web().getReloadInvocations());
	}
}
