package com.obretor.colloa.colloa;

import android.widget.EditText;
import office.OfficeServer;
import org.junit.Test;

/**
 * The app's start here (README): the stand-in office server on 127.0.0.1, then MainActivity launched
 * in Robolectric with nothing saved; the server dialog opens, the stand-in's address is typed into it
 * and OK pressed as a user would. Prints what the app then shows. Not part of the test run.
 */
public class Start extends AppTest {

	@Test
	public void start() throws Exception {
		// Takes a free port, with 3 pending to-dos for each user.
		OfficeServer server = new OfficeServer(0, 3);
		try {
			launch();
			EditText field = dialog().findViewById(R.id.edit_server);
			System.out.println("server dialog holds: " + field.getText());
			field.setText(server.address());
			dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			System.out.println("saved server (SP/Url_KEY): " + savedServer());
			System.out.println("WebView sent to: " + web().getLastLoadedUrl());
		} finally {
			// Stops the server even when launch or the dialog fails; AppTest's @After still closes
			// the activity.
			server.stop();
		}
	}
}
