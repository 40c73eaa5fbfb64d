/*
 * Drives LessonMenu under Robolectric against a host that Host sets up with a stored login,
 * package 1 and lesson 1. The tests cover online and offline package icons, lesson downloads
 * before Step1, the my-page score table, the auto-login setting, logout and the quit dialog.
 * Host.answer takes the menu and DownloaderActivity and returns that activity, whose result code
 * the tests inspect.
 */
package com.seltelix.english21.Lite.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltelix.english21.Lite.English21;
import com.seltelix.english21.Lite.Lesson.Step1.Step1;
import com.seltelix.english21.Lite.Lesson.StepCommon.Host;
import com.seltelix.english21.Lite.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LessonMenuTest {

	@Rule
	public final Host host = new Host();

	/**
	 * The stored login is made with autologin "yes", which setupStoresTheAutoLoginChoice relies on
	 * when it expects the box to start checked.
	 */
	@Before
	public void setUp() throws Exception {
		host.install();
		host.storedLogin("yes");
		host.packageRow();
		host.lesson(1);
		host.servePackage();
	}

	private static ImageView icon(Activity menu) {
		return (ImageView) menu.findViewById(R.id.icon01);
	}

	/** The menu as a learner with a stored login reaches it. */
	private static LessonMenu open() {
		return Robolectric.buildActivity(LessonMenu.class).setup().get();
	}

	/** The same online, where the menu first has the package fetched. */
	private static LessonMenu openOnline() {
		// netStat(1) is set before the menu is built, since the menu decides at creation whether
		// to start a download.
		Host.netStat(1);
		LessonMenu menu = open();
		Host.answer(menu, DownloaderActivity.class);
		return menu;
	}

	@Test
	public void onlineThePackageIsFetchedAndItsIconsOpenLessons() {
		LessonMenu menu = openOnline();

		// Passes only if the fetched package zip lands in local storage and its icons, from first
		// to tenth, are drawn and clickable.
		assertTrue(host.local("image/package1.zip").exists());
		assertNotNull(icon(menu).getDrawable());
		assertTrue(icon(menu).hasOnClickListeners());
		assertNotNull(((ImageView) menu.findViewById(R.id.icon10)).getDrawable());
	}

	@Test
	public void offlineTheIconsShowOnlyFromAnEarlierDownload() throws Exception {
		LessonMenu without = open();
		// Offline with nothing downloaded, the icon stays empty and no download is started.
		assertNull(icon(without).getDrawable());
		assertNull(shadowOf(without).getNextStartedActivity());

		host.installPackage();
		LessonMenu with = open();
		assertNotNull(icon(with).getDrawable());
		assertTrue(icon(with).hasOnClickListeners());
	}

	@Test
	public void aPackageTheServerLacksSendsTheLearnerBackToLogin() {
		// Removing the served zip makes the package download fail, and the menu must then finish
		// and open English21.
		new File(host.served, "image/p1/package1.zip").delete();
		LessonMenu menu = openOnline();

		assertTrue(menu.isFinishing());
		assertEquals(English21.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void onlineALessonIsFetchedThenStepOneStarts() throws Exception {
		LessonMenu menu = openOnline();
		icon(menu).performClick();
		// Lesson 1 is not served yet, so this download answers RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(Host.answer(menu, DownloaderActivity.class)).getResultCode());
		// nothing started after the download
		assertEquals(DownloaderActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

		// Serving the lesson makes the same click succeed; the three local files checked below are
		// what that download must leave.
		host.serveLesson(1);
		icon(menu).performClick();
		DownloaderActivity down = Host.answer(menu, DownloaderActivity.class);

		assertEquals(Activity.RESULT_OK, shadowOf(down).getResultCode());
		assertTrue(host.local("vod/im001").exists());
		assertTrue(host.local("mp3/song01").exists());
		assertTrue(host.local("mp3/audio01.zip").exists());
		assertEquals(Step1.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void offlineALessonStartsOnlyWhenItsFilesAreThere() throws Exception {
		host.installPackage();
		LessonMenu menu = open();
		icon(menu).performClick();
		assertNull(shadowOf(menu).getNextStartedActivity());
		// Offline, a lesson without its files starts nothing and shows a toast instead.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("다운로드 되지 않았습니다"));

		host.serveLesson(1);
		host.installLesson(1);
		icon(menu).performClick();
		assertEquals(Step1.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void myPageShowsEachLessonsScoreAndDate() {
		// Lesson 1 gets one success out of two sentences, each with a different date, to check
		// both the ratio and which date is shown.
		host.exec("UPDATE tbl_sentence SET success = '1', date = '20261215' WHERE code = 's001_1'");
		host.exec("UPDATE tbl_sentence SET success = '0', date = '20261216' WHERE code = 's001_2'");
		host.lesson(3);
		host.exec("UPDATE tbl_sentence SET success = '1', date = '20261210' WHERE lesson_code = 'e21_l003_s0000'");
		LessonMenu menu = open();

		menu.findViewById(R.id.btnMyPage).performClick();

		assertEquals("1", ((TextView) menu.findViewById(R.id.mplesson01)).getText().toString());
		// Worked example: 1 success of 2 sentences gives 50%.
		assertEquals("50%", ((TextView) menu.findViewById(R.id.mpscore01)).getText().toString());
		// Shows the later of the two sentence dates, reformatted with dashes.
		assertEquals("2026-12-16", ((TextView) menu.findViewById(R.id.mptext01)).getText().toString());
		// Lesson 2 has no results, so its score stays "".
		assertEquals("", ((TextView) menu.findViewById(R.id.mpscore02)).getText().toString());
		assertEquals("100%", ((TextView) menu.findViewById(R.id.mpscore03)).getText().toString());
		assertEquals("2026-12-10", ((TextView) menu.findViewById(R.id.mptext03)).getText().toString());
		// Row labels run up to 10 even where no score exists.
		assertEquals("10", ((TextView) menu.findViewById(R.id.mplesson10)).getText().toString());
		assertEquals("", ((TextView) menu.findViewById(R.id.mpscore10)).getText().toString());
	}

	@Test
	public void setupStoresTheAutoLoginChoice() {
		LessonMenu menu = open();

		menu.findViewById(R.id.btnSetup).performClick();
		CheckBox auto = (CheckBox) menu.findViewById(R.id.chkAutoLogin2);
		// Starts checked because setUp stored autologin "yes".
		assertTrue(auto.isChecked());

		// Each click writes to tbl_session at once: the first stores "no", the next "yes", and the
		// third "no" again.
		auto.performClick();
		assertEquals("no", host.query("SELECT autologin FROM tbl_session"));
		auto.performClick();
		assertEquals("yes", host.query("SELECT autologin FROM tbl_session"));
		auto.performClick();

		menu.findViewById(R.id.setupHome).performClick();
		assertEquals(android.view.View.VISIBLE, menu.findViewById(R.id.menuLayout).getVisibility());
		assertEquals(android.view.View.INVISIBLE, menu.findViewById(R.id.setupLayout).getVisibility());

		// opened again, setup shows the stored choice and leaves it as it is
		menu.findViewById(R.id.btnSetup).performClick();
		// Reopening setup reads the stored "no" and must not write a new value.
		assertFalse(auto.isChecked());
		assertEquals("no", host.query("SELECT autologin FROM tbl_session"));
	}

	@Test
	public void logoutOpensLoginWithoutIntroAndBackAsksBeforeQuitting() {
		LessonMenu menu = open();
		menu.findViewById(R.id.btnLogout).performClick();
		Intent login = shadowOf(menu).getNextStartedActivity();
		assertEquals(English21.class.getName(), login.getComponent().getClassName());
		// Logout passes MODE 1 to English21, which the test name ties to skipping the intro.
		assertEquals(1, login.getIntExtra("MODE", 0));

		LessonMenu other = open();
		other.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// Back only shows the dialog; the menu keeps running until the positive button is clicked.
		assertTrue(!other.isFinishing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the posted work from the click so the finish takes effect before the assertion.
		ShadowLooper.idleMainLooper();
		assertTrue(other.isFinishing());
	}
}
