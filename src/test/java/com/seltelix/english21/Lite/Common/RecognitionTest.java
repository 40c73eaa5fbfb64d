package com.seltelix.english21.Lite.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import com.seltelix.english21.Lite.Lesson.StepCommon.Host;
import com.seltelix.english21.Lite.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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

	/** What Recognition answers when the learner says heard (null: says nothing). */
	private static int score(String heard) {
		if (heard == null)
			System.clearProperty("vlbm.heard");
		else
			System.setProperty("vlbm.heard", heard);
		Intent intent = new Intent().putExtra("RECOG_TEXT", "I like red apples").putExtra("DURATION", 2000);
		Recognition recognition = Robolectric.buildActivity(Recognition.class, intent).setup().get();
		ImageView speak = (ImageView) recognition.findViewById(R.id.ivSpeak);
		Host.until(() -> speak.getDrawable() != null);
		Host.until(recognition::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(recognition).getResultCode());
		return shadowOf(recognition).getResultIntent().getIntExtra("SCORE", -1);
	}

	@Test
	public void theSpeechIsScoredAgainstTheSentence() {
		assertEquals(100, score("I like red apples."));
		assertTrue(score("the weather is cold") < 30);
		assertEquals(0, score(null));
	}
}
