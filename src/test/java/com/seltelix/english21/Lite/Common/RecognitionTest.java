package com.seltelix.english21.Lite.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.seltelix.english21.Lite.Lesson.StepCommon.Host;
import com.seltelix.english21.Lite.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RecognitionTest {

	@Rule
	public final Host host = new Host();

	@Before
	public void setUp() throws Exception {
		host.install();
		host.storedLogin("no");
		// the menu loads the learner from the stored session
		Robolectric.buildActivity(LessonMenu.class).setup();
	}

	private static ActivityController<Recognition> start() {
		// RECOG_TEXT is the sentence being scored against, and DURATION is given in milliseconds.
		Intent intent = new Intent().putExtra("RECOG_TEXT", "I like red apples").putExtra("DURATION", 2000);
		return Robolectric.buildActivity(Recognition.class, intent).setup();
	}

	/** What Recognition answers when the learner says heard (null: says nothing). */
	private static int score(String heard) {
		// System properties outlast a call, so heard is set or cleared every time to keep one case
		// from leaking into the next.
		if (heard == null)
			System.clearProperty("vlbm.heard");
		else
			System.setProperty("vlbm.heard", heard);
		Recognition recognition = start().get();
		ImageView speak = (ImageView) recognition.findViewById(R.id.ivSpeak);
		// Waits for the speak image to be drawn before waiting for the finish, so scoring has
		// started first.
		Host.until(() -> speak.getDrawable() != null);
		Host.until(recognition::isFinishing);
		// Even silence and a recognizer error must finish with RESULT_OK; the -1 default shows
		// when SCORE is missing.
		assertEquals(Activity.RESULT_OK, shadowOf(recognition).getResultCode());
		return shadowOf(recognition).getResultIntent().getIntExtra("SCORE", -1);
	}

	@Test
	public void theSpeechIsScoredAgainstTheSentence() {
		// A trailing period still scores 100, and unrelated words score under 30.
		assertEquals(100, score("I like red apples."));
		assertTrue(score("the weather is cold") < 30);
		assertEquals(0, score(null));

		// a recognizer that fails before it listens
		System.setProperty("vlbm.error", "3");
		// vlbm.error stays set from here on, so this failure case must come last.
		assertEquals(0, score("I like red apples"));
	}

	@Test
	public void leavingTheScreenStopsItsAnimation() throws Exception {
		ActivityController<Recognition> recognition = start();
		ImageView speak = (ImageView) recognition.get().findViewById(R.id.ivSpeak);
		Host.until(() -> speak.getDrawable() != null);
		// The drawable is sampled after a short pause and a looper idle, so pending frames settle;
		// an unchanged drawable after 1.2 seconds shows the animation stopped.
		recognition.pause().stop().destroy();
		Thread.sleep(50);
		ShadowLooper.idleMainLooper();
		Drawable shown = speak.getDrawable();

		Thread.sleep(1200);
		ShadowLooper.idleMainLooper();
		assertSame(shown, speak.getDrawable());
	}
}
