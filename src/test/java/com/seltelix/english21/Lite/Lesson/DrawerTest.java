/*
 * Opens each lesson step on an 800 by 480 screen, opens its sliding drawer and clicks every
 * button. It checks that a click opens the matching step, returns to the menu, or only closes the
 * drawer when it names the current step. It also checks that the video button is refused without
 * Wi-Fi.
 */
package com.seltelix.english21.Lite.Lesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.SlidingDrawer;

import com.seltelix.english21.Lite.Lesson.Step1.Step1;
import com.seltelix.english21.Lite.Lesson.Step2.Step2;
import com.seltelix.english21.Lite.Lesson.Step3.Step3;
import com.seltelix.english21.Lite.Lesson.Step5.Step5;
import com.seltelix.english21.Lite.Lesson.Step6.Step6;
import com.seltelix.english21.Lite.Lesson.StepCommon.Host;
import com.seltelix.english21.Lite.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** On an 800-wide screen, where the steps drive their sliding drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp")
public class DrawerTest {

	@Rule
	public final Host host = new Host();

	/**
	 * BUTTONS and OPENS are read by the same index: btn1 matches null, btn2 matches Step1, and so
	 * on up to btn6 and Step6.
	 */
	private static final int[] BUTTONS = { R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6 };
	/** What each button opens; null for the lesson button, which goes back to the menu. */
	private static final Class<?>[] OPENS = { null, Step1.class, Step2.class, Step3.class, Step5.class, Step6.class };

	@Before
	public void setUp() throws Exception {
		host.install();
		host.lessonChosen();
		// netStat(1) lets btn5 open Step5; videoNeedsWifi switches it to 2.
		Host.netStat(1);
	}

	private static Activity clickInOpenDrawer(Class<? extends Activity> step, int button) {
		Activity activity = Robolectric.buildActivity(step).setup().get();
		SlidingDrawer drawer = (SlidingDrawer) activity.findViewById(R.id.slidingdrawer);
		// The drawer must be open so the button is clickable inside it.
		drawer.open();
		activity.findViewById(button).performClick();
		return activity;
	}

	@Test
	public void eachButtonOpensItsStepAndTheCurrentOneOnlyClosesTheDrawer() {
		for (Class<?> step : new Class<?>[] { Step1.class, Step2.class, Step3.class, Step5.class, Step6.class }) {
			for (int b = 0; b < BUTTONS.length; b++) {
				Activity activity = clickInOpenDrawer(step.asSubclass(Activity.class), BUTTONS[b]);
				Intent next = shadowOf(activity).getNextStartedActivity();
				String where = step.getSimpleName() + " button " + (b + 1);
				// Covers 5 steps times 6 buttons, 30 cases; a button naming the current step must
				// leave the activity running, start nothing and close the drawer.
				if (OPENS[b] == step) {
					assertFalse(where, activity.isFinishing());
					assertNull(where, next);
					assertFalse(where, ((SlidingDrawer) activity.findViewById(R.id.slidingdrawer)).isOpened());
				} else {
					assertTrue(where, activity.isFinishing());
					// Any other button finishes the step; the lesson button starts nothing, so
					// both sides compare null.
					assertEquals(where, OPENS[b] == null ? null : OPENS[b].getName(), next == null ? null : next.getComponent().getClassName());
				}
			}
		}
	}

	@Test
	public void videoNeedsWifi() {
		// With netStat(2), btn5 keeps the step open, starts nothing and shows a Wi-Fi toast.
		Host.netStat(2);
		// Step5 is left out because its own btn5 only closes the drawer.
		for (Class<?> step : new Class<?>[] { Step1.class, Step2.class, Step3.class, Step6.class }) {
			Activity activity = clickInOpenDrawer(step.asSubclass(Activity.class), R.id.btn5);
			assertFalse(activity.isFinishing());
			assertNull(shadowOf(activity).getNextStartedActivity());
			assertTrue(ShadowToast.getTextOfLatestToast().contains("Wi-Fi"));
		}
	}
}
