/*
 * Keeps per-lesson results as five parallel arrays of ten strings, so one lesson row's code, date,
 * counts and score all share the same index.
 */
package com.seltelix.english21.Lite.Common.Dao;

import java.util.Arrays;

/**
 * The learner's results, one row per lesson studied (0 to 9). A row not set reads "".
 */
public class MyPageVO {

	/**
	 * Each column calls blank() for its own array, so writing one column never changes another.
	 */
	private String[] LessonCode = blank();
	private String[] LessonDate = blank();
	private String[] SentenceCnt = blank();
	private String[] SuccessCnt = blank();
	private String[] LessonScore = blank();

	/**
	 * Fills the ten slots with "" so an unset row reads empty; a row outside 0 to 9 makes every
	 * accessor throw ArrayIndexOutOfBoundsException.
	 */
	private static String[] blank() {
		String[] rows = new String[10];
		Arrays.fill(rows, "");
		return rows;
	}

	public void setLessonCode(int row, String code) { LessonCode[row] = code; }

	public String getLessonDate(int row) { return LessonDate[row]; }
	public void setLessonDate(int row, String date) { LessonDate[row] = date; }

	public void setSentenceCnt(int row, String cnt) { SentenceCnt[row] = cnt; }

	public void setSuccessCnt(int row, String cnt) { SuccessCnt[row] = cnt; }

	public String getLessonScore(int row) { return LessonScore[row]; }
	public void setLessonScore(int row, String score) { LessonScore[row] = score; }
}
