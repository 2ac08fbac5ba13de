/*
 * Runs MainActivity against a local OfficeServer on a free port, started before and stopped after
 * each test, with three pending to-dos per user. Tests drive the server dialog, saved addresses,
 * load errors and to-do polling. The polling tests combine a login cookie, a process importance
 * set through the ActivityManager shadow, the red point over the home image, notifications, and
 * the server's per-user count, which the tests expect the app to reset to zero.
 */
package com.obretor.colloa.colloa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Scanner;
import office.OfficeServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServerTest extends AppTest {

	private OfficeServer server;

	@Before
	public void startServer() throws IOException {
		// Port 0 takes a free port; 3 is every user's count until it is reset.
		server = new OfficeServer(0, 3);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private void typeServer(String address) {
		AlertDialog dlg = dialog();
		((EditText) dlg.findViewById(R.id.edit_server)).setText(address);
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void runAs(int importance) {
		// The process importance set here is what the tests vary to put the app in front or
		// behind.
		ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo(activity.getPackageName(), 1, null);
		app.importance = importance;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(app));
	}

	/** The stand-in's count for the user id that the app sends (the part of the cookie after its '='). */
	private String pendingOnServer(String uid) {
		// Reads the count straight from the server over HTTP; any IO error yields an empty string,
		// so await simply keeps polling.
		try (Scanner in = new Scanner(new URL("http://" + server.address() + "/view/command.aspx?notify.count&uid=" + uid).openStream())) {
			return in.next();
		} catch (IOException e) {
			return "";
		}
	}

	private View redPoint() {
		// The home image's parent is the frame built by RedPointView, whose child 1 is the point.
		return ((android.view.ViewGroup) activity.findViewById(R.id.image_home).getParent()).getChildAt(1);
	}

	private void logIn() {
		// Sets the cookie for the server origin; the value after '=' is the uid "u1" that the
		// tests later query.
		CookieManager.getInstance().setCookie("http://" + server.address(), "profile.sidLogin=u1");
	}

	@Test
	public void serverDialogSavesAddressAndLoadsIt() {
		launch();
		// The surrounding spaces must be trimmed before saving. The load then goes through a
		// javascript: location.replace call that adds the app parameters.
		typeServer(" " + server.address() + " ");
		assertEquals(server.address(), savedServer());
		assertEquals("javascript:window.location.replace(\"http://" + server.address()
				+ "/default.aspx?appName=android.phone.8&viewType=viewPhoneEn\");", web().getLastLoadedUrl());

		click(R.id.btn_set);
		assertEquals(server.address(), ((EditText) dialog().findViewById(R.id.edit_server)).getText().toString());
		typeServer("http://" + server.address());
		assertEquals("javascript:window.location.replace(\"http://" + server.address()
				+ "/default.aspx?appName=android.phone.8&viewType=viewPhoneEn\");", web().getLastLoadedUrl());
	}

	@Test
	public void emptyAddressAsksAgainAndCancelSavesNothing() {
		launch();
		AlertDialog first = dialog();
		// Blank input gives the str_errmsg2 toast and a new dialog rather than the old one, and
		// nothing is saved.
		typeServer("  ");
		assertEquals(activity.getString(R.string.str_errmsg2), toast());
		assertNotSame(first, dialog());
		assertTrue(dialog().isShowing());
		assertNull(savedServer());

		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog().isShowing());
		assertNull(savedServer());
	}

	@Test
	public void savedServerIsTestedAndLoaded() throws InterruptedException {
		saveServer(server.address());
		launch();
		String page = "http://" + server.address() + "/default.aspx?appName=android.phone.8&viewType=viewPhoneEn";
		// The saved address is first tested off the main thread, so the plain page URL only
		// appears after await.
		await(() -> page.equals(web().getLastLoadedUrl()));
	}

	@Test
	public void missingPageOrNoServerShowsErrorPage() throws InterruptedException {
		// A path with no page gets a 404 and port 1 has nothing listening; the test expects both
		// to end in the injected error page.
		for (String address : new String[] { server.address() + "/nothing", "127.0.0.1:1" }) {
			saveServer(address);
			launch();
			await(() -> String.valueOf(web().getLastLoadedUrl()).contains(address));
			assertTrue(web().getLastLoadedUrl().startsWith("javascript:document.body.innerHTML="));
			assertEquals(View.VISIBLE, activity.findViewById(R.id.bar_buttom).getVisibility());
			// Each round closes its own launch. Clearing the controller afterwards keeps the
			// @After close from closing the last one a second time.
			close();
		}
		controller = null;
	}

	@Test
	public void refreshAfterLoadErrorLoadsFailedAddressAgain() {
		saveServer(server.address());
		launch();
		webView.loadUrl("http://" + server.address() + "/view/list.aspx");
		web().getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", webView.getUrl());
		assertTrue(web().getLastLoadedUrl().startsWith("javascript:document.body.innerHTML="));

		// The failed URL is remembered: the first refresh loads it again, and the next refresh
		// only reloads.
		click(R.id.btn_refresh);
		assertEquals("http://" + server.address() + "/view/list.aspx", web().getLastLoadedUrl());
		int reloads = web().getReloadInvocations();
		click(R.id.btn_refresh);
		assertEquals(reloads + 1, web().getReloadInvocations());
	}

	@Test
	public void pendingToDosShowRedPointInFrontThenReset() throws Exception {
		launch();
		// In front, pending to-dos show only the red point with no notification, and the server's
		// count is reset to zero.
		runAs(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		typeServer(server.address());
		logIn();
		await(() -> redPoint().getVisibility() == View.VISIBLE);
		await(() -> pendingOnServer("u1").equals("0"));
		assertTrue(shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());

		click(R.id.btn_home);
		// Pressing home hides the red point again.
		assertEquals(View.GONE, redPoint().getVisibility());
	}

	@Test
	public void pendingToDosNotifyWhenBehind() throws Exception {
		saveServer(server.address());
		logIn();
		launch();
		// Behind, exactly one notification is posted, and its content intent opens MainActivity,
		// on top of the red point and the reset.
		runAs(ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		await(() -> shadowOf(nm).size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(activity.getString(R.string.notify_title), shadowOf(n).getContentTitle().toString());
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		await(() -> redPoint().getVisibility() == View.VISIBLE);
		await(() -> pendingOnServer("u1").equals("0"));
	}

	@Test
	public void noLoginCookieAsksNothing() throws Exception {
		saveServer(server.address());
		launch();
		runAs(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		// Without the login cookie, after two seconds the point is still hidden and the server
		// count is still 3.
		Thread.sleep(2000);
		idle();
		assertEquals(View.GONE, redPoint().getVisibility());
		assertEquals("3", pendingOnServer("u1"));
	}
}
