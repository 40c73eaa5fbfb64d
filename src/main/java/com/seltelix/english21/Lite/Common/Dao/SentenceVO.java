/*
 * Describes one sentence: its code, speaker, text, keyword, audio location and play time, all as
 * strings that start as "", plus the blocks the sentence is split into.
 */
package com.seltelix.english21.Lite.Common.Dao;

import java.util.ArrayList;

/**
 * One sentence of a scene (tbl_sentence) with its audio, and the blocks the beanstalk step
 * splits it into.
 */
public class SentenceVO {

	private String Code = "";
	private String Speaker = "";
	private String Text = "";
	private String Keyword = "";
	private String AudioId = "";
	private String AudioPath = "";
	private String AudioFile = "";
	private String AudioPlaytime = "";
	/**
	 * The block list starts empty and has only a getter, so blocks are added to the returned list
	 * in place and an unsplit sentence yields zero blocks.
	 */
	private ArrayList<BlockVO> BlockList = new ArrayList<BlockVO>();

	public String getCode() { return Code; }
	public void setCode(String code) { Code = code; }

	public void setSpeaker(String speaker) { Speaker = speaker; }

	public String getText() { return Text; }
	public void setText(String text) { Text = text; }

	public void setKeyword(String keyword) { Keyword = keyword; }

	public void setAudioId(String id) { AudioId = id; }

	public void setAudioPath(String path) { AudioPath = path; }

	public String getAudioFile() { return AudioFile; }
	public void setAudioFile(String file) { AudioFile = file; }

	public void setAudioPlaytime(String playtime) { AudioPlaytime = playtime; }

	public ArrayList<BlockVO> getBlockList() { return BlockList; }
}
