/*
 * Test that finds the single launcher activity of this package and starts it through follow. It
 * checks that the screen stays open, shows some text and contains the shops button, then prints
 * the screen's text and the test server's address.
 */
package com.ixlevio.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its host does: the activity the manifest marks MAIN/LAUNCHER, and prints
 * what that screen shows.
 */
public class AppStartTest extends AppTestCase {

	@Test
	public void launcherOpensAndShowsItsScreen() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		// Exactly one launcher entry is expected; more than one would make the choice of the
		// started screen ambiguous.
		assertEquals(1, launchers.size());
		main.setClassName(launchers.get(0).activityInfo.packageName, launchers.get(0).activityInfo.name);

		Activity activity = follow(main);

		// A false isFinishing means the screen did not close itself right after starting.
		assertFalse(activity.isFinishing());
		String screen = screenText(activity.getWindow().getDecorView());
		assertNotNull(activity.findViewById(R.id.btn_shops));
		assertFalse(screen.isEmpty());
		System.out.println("Started " + activity.getClass().getName() + " (server at " + server.getBaseUrl() + "); its screen shows:");
		System.out.println(screen);
	}
}
