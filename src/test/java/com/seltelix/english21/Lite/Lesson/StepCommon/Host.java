package com.seltelix.english21.Lite.Lesson.StepCommon;

import java.io.File;

/** Plays the device's part for the tests: where the app keeps its files. */
public class Host {

	public static void paths(File dir) {
		StepBase.LocalContentsPath = dir + "/file/";
		StepBase.LocalImagePath = dir + "/image/";
		StepBase.LocalAudioPath = dir + "/mp3/";
		StepBase.LocalVODPath = dir + "/vod/";
	}
}
