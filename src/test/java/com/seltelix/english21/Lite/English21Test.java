package com.seltelix.english21.Lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class English21Test {

	@Test
	public void unknownCouponIsRefusedAndMenuStaysClosed() throws Exception {
		File dir = java.nio.file.Files.createTempDirectory("e21").toFile();
		com.seltelix.english21.Lite.Lesson.StepCommon.Host.paths(dir);
		English21 activity = Robolectric.buildActivity(English21.class).setup().get();

		assertTrue(new File(dir, "file/english21_lite.sqlite").exists());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.loginLayout).getVisibility());

		((EditText) activity.findViewById(R.id.authcode)).setText("NOPE-1234");
		activity.findViewById(R.id.btnLogin).performClick();

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(alert).getMessage().toString().contains("NOPE-1234"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
