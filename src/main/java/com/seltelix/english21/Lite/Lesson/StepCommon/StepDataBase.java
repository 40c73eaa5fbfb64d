package com.seltelix.english21.Lite.Lesson.StepCommon;

import android.app.Activity;

/**
 * The Activity every screen of the app is built on, through StepBase.
 */
public class StepDataBase extends Activity {
}
