/*
 * Holds one package's server URLs and local paths. It also has three parallel ten-slot arrays,
 * CIconFile, BIconFile and AudioFile, indexed by lesson 0 to 9.
 */
package com.seltelix.english21.Lite.Common.Dao;

/**
 * One ten-lesson package (tbl_package): where its images and songs are served, and for each
 * lesson 0 to 9 its icon files and its song.
 */
public class PackageVO {

	private String AudioUrl = "";
	private String ImageUrl = "";
	private String AudioPath = "";
	private String ImagePath = "";
	/**
	 * Unlike the string fields, these arrays start filled with null, not "", so getCIconFile or
	 * getAudioFile on an unset lesson returns null. An index outside 0 to 9 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private String[] CIconFile = new String[10];
	private String[] BIconFile = new String[10];
	private String[] AudioFile = new String[10];

	public String getAudioUrl() { return AudioUrl; }
	public void setAudioUrl(String audioUrl) { AudioUrl = audioUrl; }

	public String getImageUrl() { return ImageUrl; }
	public void setImageUrl(String imageUrl) { ImageUrl = imageUrl; }

	public String getAudioPath() { return AudioPath; }
	public void setAudioPath(String audioPath) { AudioPath = audioPath; }

	public String getImagePath() { return ImagePath; }
	public void setImagePath(String imagePath) { ImagePath = imagePath; }

	public String getCIconFile(int i) { return CIconFile[i]; }
	public void setCIconFile(int i, String file) { CIconFile[i] = file; }

	public void setBIconFile(int i, String file) { BIconFile[i] = file; }

	public String getAudioFile(int i) { return AudioFile[i]; }
	public void setAudioFile(int i, String file) { AudioFile[i] = file; }
}
