/*
 * Describes one scene: its code, title, layer image location and an ordered list of sentences. All
 * strings start as "". getSentenceList returns the live list, so sentences are added in place,
 * while setSentenceList replaces the list wholesale.
 */
package com.seltelix.english21.Lite.Common.Dao;

import java.util.ArrayList;

/**
 * One scene of a lesson (tbl_scene): its layer image and its sentences.
 */
public class SceneVO {

	private String Code = "";
	private String Title = "";
	private String LayerImageId = "";
	private String LayerImagePath = "";
	private String LayerImageFile = "";
	private ArrayList<SentenceVO> SentenceList = new ArrayList<SentenceVO>();

	public void setCode(String code) { Code = code; }

	public void setTitle(String title) { Title = title; }

	public void setLayerImageId(String id) { LayerImageId = id; }

	public void setLayerImagePath(String path) { LayerImagePath = path; }

	public String getLayerImageFile() { return LayerImageFile; }
	public void setLayerImageFile(String file) { LayerImageFile = file; }

	public ArrayList<SentenceVO> getSentenceList() { return SentenceList; }
	public void setSentenceList(ArrayList<SentenceVO> sentenceList) { SentenceList = sentenceList; }
}
