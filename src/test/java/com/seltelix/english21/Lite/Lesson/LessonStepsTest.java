/*
 * Walks a lesson through image mapping (Step1), conversation (Step2) and line by line (Step3),
 * advancing playback with Host.play and Host.until. It checks the screens, file names and database
 * rows each step leaves, and that each step opens the next one.
 */
package com.seltelix.english21.Lite.Lesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.seltelix.english21.Lite.Common.Recognition;
import com.seltelix.english21.Lite.Lesson.Step1.Step1;
import com.seltelix.english21.Lite.Lesson.Step2.Step2;
import com.seltelix.english21.Lite.Lesson.Step3.Step3;
import com.seltelix.english21.Lite.Lesson.StepCommon.Host;
import com.seltelix.english21.Lite.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class LessonStepsTest {

	@Rule
	public final Host host = new Host();
	private Intent step1;

	@Before
	public void setUp() throws Exception {
		host.install();
		// lessonChosen returns the intent that Step1 is built with.
		step1 = host.lessonChosen();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void imageMappingPlaysTheVideoUnderItsMp4NameThenOpensConversation() {
		Step1 step = Robolectric.buildActivity(Step1.class, step1).setup().get();
		assertEquals("1.Lesson 1", text(step, R.id.title1));
		assertEquals("At the market 1", text(step, R.id.title2));

		// After the 1000 ms intro the video layer shows; the video is played under a copy named
		// with .mp4.
		Host.play(1000);
		VideoView video = (VideoView) step.findViewById(R.id.videoView);
		assertEquals(View.VISIBLE, step.findViewById(R.id.vodLayout).getVisibility());
		assertEquals(host.local("vod/im001.mp4").getPath(), shadowOf(video).getVideoPath());
		assertTrue(host.local("vod/im001.mp4").exists());

		// On completion the file must be back under its plain name with no .mp4 copy, and the step
		// moves on to Step2.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertTrue(host.local("vod/im001").exists());
		assertFalse(host.local("vod/im001.mp4").exists());
		assertTrue(step.isFinishing());
		Host.follow(step, Step2.class);
	}

	@Test
	public void imageMappingStartsTheVideoWhenTheLearnerComesBackAfterTheIntro() {
		ActivityController<Step1> step = Robolectric.buildActivity(Step1.class, step1).setup();
		// Stopping before the intro ends and resuming after it must still start the video.
		step.pause().stop();
		Host.play(1000);
		step.restart().start().resume();

		VideoView video = (VideoView) step.get().findViewById(R.id.videoView);
		assertEquals(host.local("vod/im001.mp4").getPath(), shadowOf(video).getVideoPath());
	}

	@Test
	public void conversationGoesOnWhenTheLearnerComesBackFromAnotherApp() {
		ActivityController<Step2> step = Robolectric.buildActivity(Step2.class).setup();
		Host.play(1000);
		// Saving state while away, then resuming, must continue at the second sentence instead of
		// starting over.
		step.pause().stop().saveInstanceState(new Bundle());
		Host.play(1000);
		step.restart().start().resume();

		assertEquals("See you tomorrow", text(step.get(), R.id.dialogue_right));
		Host.until(step.get()::isFinishing);
		Host.follow(step.get(), Step3.class);
	}

	@Test
	public void conversationShowsEachSentenceWhileItPlaysThenReplaysAndOpensLineByLine() {
		Step2 step = Robolectric.buildActivity(Step2.class).setup().get();
		Host.play(1000);
		ImageView scene = (ImageView) step.findViewById(R.id.sceneView);
		assertNotNull(scene.getBackground());
		assertNotNull(scene.getDrawable());
		assertEquals("I like red apples", text(step, R.id.dialogue_right));
		assertTrue(host.local("mp3/a001_1.mp3").exists());

		Host.play(1000);
		assertEquals("See you tomorrow", text(step, R.id.dialogue_right));

		// After the last sentence the text hides, but the step replays instead of finishing at
		// once.
		Host.play(1000);
		assertEquals(View.INVISIBLE, step.findViewById(R.id.dialogue_right).getVisibility());
		assertFalse(step.isFinishing());

		Host.until(step::isFinishing);
		Host.follow(step, Step3.class);
	}

	@Test
	public void lineByLineScoresEachSentenceStoresTheSecondPassAndReports() throws Exception {
		// Lesson 2 is set up so the next lesson button has a lesson to open.
		host.lesson(2);
		host.serveLesson(2);
		host.installLesson(2);
		Host.netStat(1);
		// The recognizer always hears the first sentence, so only that one is scored right.
		System.setProperty("vlbm.heard", "I like red apples");
		Step3 step = Robolectric.buildActivity(Step3.class).setup().get();

		// each pass: the first sentence is said right; the second is missed, tried again, missed
		for (int i = 0; i < 6; i++) {
			Host.until(() -> shadowOf(step).peekNextStartedActivityForResult() != null || step.findViewById(R.id.btnNextLesson).getVisibility() == View.VISIBLE);
			Recognition recognition = Host.answer(step, Recognition.class);
			// Three attempts per pass over two passes: i 0 and 3 are the first sentence (100),
			// while 1, 2, 4 and 5 are the second sentence and its retry (0).
			assertEquals(i % 3 == 0 ? 100 : 0, shadowOf(recognition).getResultIntent().getIntExtra("SCORE", -1));
		}
		Host.until(() -> step.findViewById(R.id.btnNextLesson).getVisibility() == View.VISIBLE);

		// The stored date must match today as yyyyMMdd in the Asia/Seoul zone.
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
		day.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
		String today = day.format(Calendar.getInstance().getTime());
		assertEquals("1", host.query("SELECT success FROM tbl_sentence WHERE code = 's001_1'"));
		assertEquals("0", host.query("SELECT success FROM tbl_sentence WHERE code = 's001_2'"));
		// The second pass's outcome is what is stored: s001_2 keeps success "0" with today's date.
		assertEquals(today, host.query("SELECT date FROM tbl_sentence WHERE code = 's001_2'"));
		assertEquals("linebyline", host.query("SELECT endstep FROM tbl_session"));

		assertEquals("2", text(step, R.id.totSentence));
		// Worked example: 1 of 2 sentences right gives 50%.
		assertEquals("50%", text(step, R.id.finalScore));
		// The date line must start with the year followed by 년.
		assertTrue(text(step, R.id.currDate).startsWith(today.substring(0, 4) + "년"));
		assertNotNull(((ImageView) step.findViewById(R.id.faceView)).getDrawable());

		step.findViewById(R.id.btnNextLesson).performClick();
		Step1 next = Host.follow(step, Step1.class);
		assertEquals("2.Lesson 2", text(next, R.id.title1));
	}

	@Test
	public void aCancelledAttemptIsMissedAndTheSentenceComesAgain() {
		System.setProperty("vlbm.heard", "I like red apples");
		Step3 step = Robolectric.buildActivity(Step3.class).setup().get();
		Host.until(() -> shadowOf(step).peekNextStartedActivityForResult() != null);
		Host.answer(step, Recognition.class);

		Host.until(() -> shadowOf(step).peekNextStartedActivityForResult() != null);
		// Answers the second sentence's attempt with RESULT_CANCELED.
		shadowOf(step).receiveResult(shadowOf(step).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		Host.until(() -> shadowOf(step).peekNextStartedActivityForResult() != null);
		// A cancelled attempt counts as missed, so the next request asks for the same sentence
		// again.
		assertEquals("See you tomorrow", shadowOf(step).peekNextStartedActivityForResult().intent.getStringExtra("RECOG_TEXT"));
	}
}
