/*
 * Carries the intro sound file name of a lesson step, starting as "".
 */
package com.seltelix.english21.Lite.Common;

/**
 * The intro sound of a lesson step.
 */
public class LessonData {

	private String AudioFile = "";

	public String getAudioFile() { return AudioFile; }
}
