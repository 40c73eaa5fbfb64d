/*
 * Checks that English21 creates the local database and refuses an unknown coupon. It also checks
 * that auto-login decrypts the coupon stored in tbl_session and still tests it against the coupon
 * table.
 */
package com.seltelix.english21.Lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.seltelix.english21.Lite.Common.WCEncrypt;
import com.seltelix.english21.Lite.Lesson.StepCommon.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class English21Test {

	@Rule
	public final Host host = new Host();

	@Test
	public void unknownCouponIsRefusedAndMenuStaysClosed() throws Exception {
		English21 activity = Robolectric.buildActivity(English21.class).setup().get();

		// Building the activity without host.install() must still create the sqlite file.
		assertTrue(host.local("file/english21_lite.sqlite").exists());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.loginLayout).getVisibility());

		((EditText) activity.findViewById(R.id.authcode)).setText("NOPE-1234");
		activity.findViewById(R.id.btnLogin).performClick();

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// The refusal dialog quotes the entered coupon, and no other activity is opened.
		assertTrue(shadowOf(alert).getMessage().toString().contains("NOPE-1234"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void autoLoginDecryptsTheStoredCouponAndStillChecksIt() throws Exception {
		host.install();
		// Encrypted with key 3281, so the activity must decrypt with the same key for the field to
		// show "GONE-5678".
		String stored = new WCEncrypt().Encrypt("GONE-5678".getBytes(), 3281);
		host.exec("INSERT INTO tbl_session (couponno, autologin) VALUES (?, 'yes')", stored);

		English21 activity = Robolectric.buildActivity(English21.class).setup().get();

		assertEquals("GONE-5678", ((EditText) activity.findViewById(R.id.authcode)).getText().toString());
		// The hidden login layout marks the auto-login path, yet the coupon is absent from the
		// table, so it is still refused.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.loginLayout).getVisibility());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("GONE-5678"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
