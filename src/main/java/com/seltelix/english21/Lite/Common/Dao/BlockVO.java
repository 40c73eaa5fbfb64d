/*
 * Carries one block's text and audio file name, both starting as "" so an unfilled block reads as
 * empty text with no audio.
 */
package com.seltelix.english21.Lite.Common.Dao;

/**
 * One block (a part of a sentence) of the beanstalk step, with its audio.
 */
public class BlockVO {

	private String Text = "";
	private String AudioFile = "";

	public String getText() { return Text; }

	public String getAudioFile() { return AudioFile; }
}
