/*
 * Carries one lesson's display strings, media locations, scenes and line-by-line result as mutable
 * fields. Every string field starts as "" rather than null, so readers can compare or show a field
 * without a null check. The scene list starts empty and is handed out by reference, so callers
 * either fill it in place or swap it whole with setSceneVOList.
 */
package com.seltelix.english21.Lite.Common.Dao;

import java.util.ArrayList;

/**
 * One lesson of tbl_lesson with its scenes, and the result of its line-by-line step. The score
 * and sentence count read "" until the result is known.
 */
public class LessonVO {

	private String Name = "";
	private String Title = "";
	private String VodUrl = "";
	private String AudioUrl = "";
	private String ImageUrl = "";
	private String ImageMappingVODId = "";
	private String ImageMappingVODPath = "";
	private String ImageMappingVODFile = "";
	private String BackgroundImageId = "";
	private String BackgroundImagePath = "";
	private String BackgroundImageFile = "";
	private String DialogVODId = "";
	private String DialogVODPath = "";
	private String DialogVODFile = "";
	/**
	 * Starts as an empty list, so a lesson without scenes iterates zero times; getSceneVOList
	 * returns this same list, not a copy.
	 */
	private ArrayList<SceneVO> SceneVOList = new ArrayList<SceneVO>();
	/**
	 * LessonScore, sentenceCnt and SuccessCnt are kept as text, so any arithmetic on them needs
	 * parsing first, and "" stands for no result yet.
	 */
	private String LessonScore = "";
	private String sentenceCnt = "";
	private String SuccessCnt = "";

	public String getName() { return Name; }
	public void setName(String name) { Name = name; }

	public String getTitle() { return Title; }
	public void setTitle(String title) { Title = title; }

	public String getVodUrl() { return VodUrl; }
	public void setVodUrl(String vodUrl) { VodUrl = vodUrl; }

	public String getAudioUrl() { return AudioUrl; }
	public void setAudioUrl(String audioUrl) { AudioUrl = audioUrl; }

	public String getImageUrl() { return ImageUrl; }
	public void setImageUrl(String imageUrl) { ImageUrl = imageUrl; }

	public void setImageMappingVODId(String id) { ImageMappingVODId = id; }

	public String getImageMappingVODPath() { return ImageMappingVODPath; }
	public void setImageMappingVODPath(String path) { ImageMappingVODPath = path; }

	public String getImageMappingVODFile() { return ImageMappingVODFile; }
	public void setImageMappingVODFile(String file) { ImageMappingVODFile = file; }

	public void setBackgroundImageId(String id) { BackgroundImageId = id; }

	public void setBackgroundImagePath(String path) { BackgroundImagePath = path; }

	public String getBackgroundImageFile() { return BackgroundImageFile; }
	public void setBackgroundImageFile(String file) { BackgroundImageFile = file; }

	public void setDialogVODId(String id) { DialogVODId = id; }

	public void setDialogVODPath(String path) { DialogVODPath = path; }

	public String getDialogVODFile() { return DialogVODFile; }
	public void setDialogVODFile(String file) { DialogVODFile = file; }

	public ArrayList<SceneVO> getSceneVOList() { return SceneVOList; }
	/**
	 * A plain reference assignment: a null passed in makes getSceneVOList return null from then
	 * on.
	 */
	public void setSceneVOList(ArrayList<SceneVO> sceneVOList) { SceneVOList = sceneVOList; }

	public String getLessonScore() { return LessonScore; }
	public void setLessonScore(String lessonScore) { LessonScore = lessonScore; }

	public String getsentenceCnt() { return sentenceCnt; }
	public void setsentenceCnt(String cnt) { sentenceCnt = cnt; }

	public void setSuccessCnt(String successCnt) { SuccessCnt = successCnt; }
}
