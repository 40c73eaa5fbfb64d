/*
 * Shared lesson state and helpers for the lesson steps. The static fields hold device details,
 * content paths, the selected lesson, media URLs and per-step data, so every step object sees the
 * same values. The helpers post text over HTTP, copy mp3 or image entries out of a zip archive,
 * strip "((a^b))" markup from sentence text, store the last finished step in tbl_session, and
 * score recognised speech against a target sentence. getLessonInfo reads a lesson, its scenes and
 * each scene's sentences from the local SQLite file. It also fills VOD_Url, Audio_Url and
 * Image_Url, which later media lookups read.
 */
package com.seltelix.english21.Lite.Lesson.StepCommon;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.seltelix.english21.Lite.Common.Dao.LessonVO;
import com.seltelix.english21.Lite.Common.Dao.MyPageVO;
import com.seltelix.english21.Lite.Common.Dao.PackageVO;
import com.seltelix.english21.Lite.Common.Dao.SceneVO;
import com.seltelix.english21.Lite.Common.Dao.SentenceVO;
import com.seltelix.english21.Lite.Common.Dao.UserVO;
import com.seltelix.english21.Lite.Common.LessonData;
import com.seltelix.english21.Lite.Common.Util;
import com.seltelix.english21.Lite.Lesson.Step1.Step1Data;
import com.seltelix.english21.Lite.Lesson.Step2.Step2Data;
import com.seltelix.english21.Lite.Lesson.Step2.Step2Sentence;
import com.seltelix.english21.Lite.Lesson.Step3.Step3Data;
import com.seltelix.english21.Lite.Lesson.Step3.Step3Sentence;
import com.seltelix.english21.Lite.Lesson.Step4.Step4Data;
import com.seltelix.english21.Lite.Lesson.Step4.Step4Sentence;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Static fields are shared by all instances and survive object creation, while the few instance
 * fields (introAudio, isStop, isPassMode, isIntroAudioPlayComplete, lessonData, mDB) belong to one
 * step object.
 */
public class StepBase extends StepDataBase 
{
	/**
	 * step common terms
	 * 
	 * giCurrentStep 
	 * - Image mapping 	1
	 * - Conversation 	2
	 * - Line by line 	3
	 * - Beanstalk 		4
	 */

	public static final int LESSONDOWN_CODE = 2010;
	public static final int PACKAGEDOWN_CODE = 2020;
	public static final int REGISTRY_CODE = 2030;
	public static final int VODDOWN_CODE = 2040;//VOD down load
	public static final int GOOGLE_CODE = 3000;
	public static final int NEURO_CODE = 3010;
	
	/**
	 * Uses the step numbering in the block comment above, which matches the _IMAGEMAPPING to
	 * _LINEBYLINE constants for values 1 to 3.
	 */
	public static int giCurrentStep;
	
	// device info
	protected static int gResolution;
	protected static int giDevice = 2;		// 1:phone  2:tablet
	protected static int giOSVer;
	
	protected static String gsClientId = "galaxy"; 
	
	protected static String gsDevice = "";
	protected static String gsSerialNo = "";
	protected static String gsNextStep;
	
	protected static int giPackageNo = 1;
	protected static String gsDBName = "english21_lite.sqlite";
	
	protected static int giStartLesson;		
	protected static int giSelLevel;		
	protected static int giSelLessonOrder;

	protected static String gsStepOrder;
	protected static String gsLevelID;
	protected static String gsLessonID;

	protected static String gsUserNo;
	protected static String gsUserID;
	
	/**
	 * Step type codes; _VOD and _MP3 extend the four lesson steps with media-only modes.
	 */
	protected static int _IMAGEMAPPING = 1;
	protected static int _CONVERSATION = 2;
	protected static int _LINEBYLINE = 3;
	protected static int _BEANSTALK = 4;
	protected static int _VOD = 5;
	protected static int _MP3 = 6;
	
	protected static String VOD_Url = "";
	protected static String Audio_Url = "";
	protected static String Image_Url = "";
	protected static String LMS_Url = "http://v2.lms.example/";
	
	/**
	 * Room for ten mp3 names; an index past 9 throws ArrayIndexOutOfBoundsException.
	 */
	protected static String[] MP3FileList = new String[10];
	protected static String MP3AudioUrl = "";
	protected static String MP3AudioPath = "";
	
	/**
	 * local contents path
	 */
	protected static String LocalContentsPath = "/sdcard/Android/data/com.seltelix.english21.lite/file/";
	protected static String LocalImagePath = "/sdcard/Android/data/com.seltelix.english21.lite/image/";
	protected static String LocalAudioPath = "/sdcard/Android/data/com.seltelix.english21.lite/mp3/";
	protected static String LocalVODPath = "/sdcard/Android/data/com.seltelix.english21.lite/vod/";

	protected static String MP3_Name = "";
	
	
	protected static boolean bTest = false;
	protected static boolean bFirst = true;
	protected static boolean bRecordEnd = false;
	
	protected static boolean bRegist = false;
		
	protected static boolean wasScreenOn = true;	// for Service Screen On / Off
	
	protected static boolean bSQLiteLog = false;	// SQLite log setting
	protected static boolean bContentsLog = false;	// log setting
	protected static boolean bXMLLog = false;	// log setting
	
	protected static int giNetStat = 0;				// network status[0:disconnected, 1:connected]
	protected static int giSelLesson = -1;
	
	protected static int giRecogEngine = 2;		// 1: google, 2: neuro
	protected static int giTargetScore = 50;	// neuro를 사용할 경우 인식 결과와의 score 비교치

	protected static int iTestCnt = 2;	// google STT test count
	
	/**
	 * One enable flag per menu entry, twelve in all; Java starts every entry false.
	 */
	protected static boolean[] stepMenu = new boolean[12];

	static {
		// Only the first menu entry starts enabled.
		stepMenu[0] = true;
	}

	protected MediaPlayer introAudio;
	
	protected boolean isStop;
	protected boolean isPassMode = false;
	protected boolean isIntroAudioPlayComplete = false;

	protected static String gLevelZipFileName = "";
	protected static String gLessonZipFileName = "";
	
	protected static UserVO gUserVO = null;
	protected static PackageVO gPackageVO = null;
	protected static LessonVO gLessonVO = null;
	
	protected static SceneVO gSceneVO = null;
	protected static SentenceVO gSentenceVO = null;
	private static ArrayList gSceneList = null;
	private static ArrayList gSentenceList = null;
	protected static MyPageVO gMyPageVO = null;
	
	protected static MediaPlayer player = null;
	protected static Drawable drawable = null;

	protected static RelativeLayout levelMenuLayout;
	protected static ImageView background;
	
	protected static ImageView ivSceneView;
	protected static ImageView bgHome;			// Background image of Home
	protected static ImageView bgMain;			// Background image of Main
	
	public static Step2Sentence step2Sentence;
	public static Step3Sentence step3Sentence;
	public static Step4Sentence step4Sentence;	

	/**
	 * One data holder per step, created once at class load and shared by every StepBase.
	 */
	public static StepDataBase stepDataBase = new StepDataBase();
	public static Step1Data step1Data = new Step1Data();
	public static Step2Data step2Data = new Step2Data();
	public static Step3Data step3Data = new Step3Data();
	public static Step4Data step4Data = new Step4Data();

	public static ArrayList sentenceList = new ArrayList();
	public static ArrayList blockList = new ArrayList();
	
	private LessonData lessonData;
	
	private SQLiteDatabase mDB;

	/**
	 * Resets only instance flags; static lesson selection and step data carry over from earlier
	 * steps.
	 */
	public StepBase()
	{
		isPassMode = false;
		isIntroAudioPlayComplete = false;
	}

	/**
	 * 
	 * @param data LessonData
	 */
	private void initWithLesson(LessonData data)
	{
	}

	/**
	 * 
	 * @param iTitle String 
	 * @param iMain String 
	 * @param iBackground String 
	 */
	private void setIntroDataTitle(String iTitle, String iMain, String iBackground)
	{
	}

	private void stepStart()
	{
		// Takes the suffix from the last dot onward, so "intro.mp3" gives ".mp3".
		String extension = lessonData.getAudioFile().substring(lessonData.getAudioFile().lastIndexOf("."));
		String path = "";
		
		// introAudio is started only when Util.IsExists accepts the path.
		if(Util.IsExists(path)){
			introAudio.start();
		}
	}

	/**
	 * 
	 * @param mp MediaPlayer
	 */
	private void audioPlayerDidFinishPlaying(MediaPlayer mp)
	{
		// The flag makes the cleanup run once; introAudio is released and nulled so a repeated
		// finish callback does nothing more.
		if(!isIntroAudioPlayComplete)
		{
			isIntroAudioPlayComplete = true;
			if(introAudio != null)
			{
				introAudio.stop();
				introAudio.release();
				introAudio = null;
			}
		}
	}

	private void introHide()
	{
	}

	private void stepStartComplete()
	{
	}

	private void setPosition()
	{
	}
	
	private void stopStepStart()
	{
		isStop = true;
	}

	/**
	 * Sends the parameter as a POST body and returns the response text.
	 * Returns an empty string on failure.
	 */
	public String httpUrlIO(String targetUrl, String parameter, String contentType)
	{
		String result = "";
		
		try {
			URL url = new URL(targetUrl);
			URLConnection conn = url.openConnection();
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			
			httpConn.setRequestProperty("Content-Type", contentType);
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);
			httpConn.setUseCaches(false);
			httpConn.setRequestMethod("POST");
			
			OutputStream out = httpConn.getOutputStream();
			// The body is sent as UTF-8 bytes whatever charset contentType names.
			out.write(parameter.getBytes("UTF-8"));
			out.flush();
			out.close();
			
			InputStreamReader isr = new InputStreamReader(httpConn.getInputStream(), "UTF-8");
			BufferedReader in = new BufferedReader(isr, 8192);
			StringBuffer message = new StringBuffer();
			
			String inputLine;
			// readLine drops line breaks, so a multi-line response comes back as one joined
			// string.
			while((inputLine = in.readLine()) != null) {
				message.append(inputLine);
			}
			
			// Reached only when the whole response was read; on an exception the connection is
			// left to the catch, and result stays empty.
			httpConn.disconnect();
			result = message.toString();
			
		}catch(Exception e) {
			e.printStackTrace();
			Util.writeError(e);
		}
		
		return result;
	}

	/**
	 * Copies entry "mp3/" + mp3Name from the archive into LocalAudioPath, overwriting any file of
	 * that name. A missing entry or any I/O error ends in the catch and is only logged; the
	 * archive and both streams are closed either way.
	 */
	protected void extractMP3File(String zipFileName, String mp3Name)
	{
		ZipFile zipFile = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			byte []bData = new byte[1024];
			int nRead = 1;
			
			// zipFileName is a file system path to the archive.
			zipFile = new ZipFile(zipFileName);
			// Entry names are looked up under the "mp3/" folder inside the archive.
			ZipEntry zipEntry = zipFile.getEntry("mp3/"+mp3Name);

			bis = new BufferedInputStream(zipFile.getInputStream(zipEntry));
			File mp3file = new File( LocalAudioPath + "/" + mp3Name);
			
			bos = new BufferedOutputStream(new FileOutputStream(mp3file, false));
			
			// nRead starts at 1 so the loop runs at least once; read returns -1 at end of entry,
			// which ends the loop.
			while(nRead > 0) {
				nRead = bis.read(bData);
				if(nRead > 0)
					bos.write(bData, 0, nRead);
			}
			
			bos.close();
			bis.close();
						
		}catch(Exception e) {
			e.printStackTrace();
			Util.writeError(e);
		}finally {
			if(bos != null) try { bos.close(); } catch(Exception e) {}
			if(bis != null) try { bis.close(); } catch(Exception e) {}
			if(zipFile != null) try { zipFile.close(); } catch(Exception e) {}
		}
	}
	
	/**
	 * Same copy pattern as extractMP3File, but reads entry "image/" + imgName and writes to
	 * LocalImagePath, overwriting an existing file; errors are logged and all three resources
	 * closed in finally.
	 */
	private void extractImageFile(String zipFileName, String imgName)
	{
		ZipFile zipFile = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			byte []bData = new byte[1024];
			int nRead = 1;
			
			zipFile = new ZipFile(zipFileName);
			ZipEntry zipEntry = zipFile.getEntry("image/"+imgName);

			bis = new BufferedInputStream(zipFile.getInputStream(zipEntry));
			File imgfile = new File( LocalImagePath + "/" + imgName );
			
			bos = new BufferedOutputStream(new FileOutputStream(imgfile, false));
			
			while(nRead > 0) {
				nRead = bis.read(bData);
				if(nRead > 0)
					bos.write(bData, 0, nRead);
			}
			
			bos.close();
			bis.close();
						
		}catch(Exception e) {
			e.printStackTrace();
			Util.writeError(e);
		}finally {
			if(bos != null) try { bos.close(); } catch(Exception e) {}
			if(bis != null) try { bis.close(); } catch(Exception e) {}
			if(zipFile != null) try { zipFile.close(); } catch(Exception e) {}
		}
	}
	
	
	/**
	 * Rewrites one three-byte character sequence in the platform encoding of text into an ASCII
	 * apostrophe and returns the rest unchanged.
	 */
	private static String replaceQuotation(String text)
	{
		byte []bDest = new byte[1024];
		byte []bData;
		int j=0;
		
		// Works on encoded bytes, so the match depends on the default charset producing the
		// sequence tested below.
		bData = text.getBytes();
		for(int i=0; i<bData.length; i++) {
			
			// The pattern needs the two following bytes, and i skips past them after a match so
			// they are not copied.
			if(bData[i] == -30  && bData[i+1] == -128 && bData[i+2] == -103)	//'
			{
				bDest[j++] = '\'';
				i = i+2;
			}
			else
				bDest[j++] = bData[i];
		}
		
		// The 1024-byte buffer is decoded whole; its unused tail is zero bytes, which trim removes
		// along with ordinary leading and trailing whitespace.
		String retStr = new String(bDest);
		return retStr.trim();
	}
	
	public static String filterNumber(String sentence, int mode)
	{
		// lastIndexOf means only the last "((" and last "))" are used, so a sentence with two
		// blocks has just its final one replaced.
		int start = sentence.lastIndexOf("((");
		int end = sentence.lastIndexOf("))");
		
		String retStr;
		
		// Without both markers the sentence passes through unchanged apart from the quotation
		// rewrite.
		if(start != -1 && end != -1)
		{
			if(mode == 1)	// except number
			{
				String strNumber = sentence.substring(start+2, end);
				String wannaShow = strNumber.substring(0, strNumber.lastIndexOf("^"));
				retStr = sentence.substring(0, start) + wannaShow + sentence.substring(end+2, sentence.length());
			}
			else if(mode == 2)	// except character
			{
				// With no '^' inside, lastIndexOf returns -1 and the whole block content is kept.
				String strNumber = sentence.substring(start+2, end);
				String wannaShow = strNumber.substring(strNumber.lastIndexOf("^")+1, strNumber.length());
				retStr = sentence.substring(0, start) + wannaShow + sentence.substring(end+2, sentence.length());
			}
			else
			{
				retStr = sentence;
			}
			
			// Apostrophe normalisation runs on every path, so callers always get trimmed text.
			retStr = replaceQuotation(retStr);
			return retStr;
		}
		else
		{
			return replaceQuotation(sentence);
		}
	}
	
	/**
	 * Maps 1 conversation 2 etc. to the names stored in the endstep column: 1 imagemapping, 2
	 * conversation, 3 linebyline, 4 vod, 5 mp3; any other value writes an empty string.
	 */
	public void setEndStep(int iEndStep)
	{
		try {
			String sEndStep = "";
			SQLiteDatabase mDB = null;
			
			if(iEndStep == 1)
				sEndStep = "imagemapping";
			else if(iEndStep == 2)
				sEndStep = "conversation";
			else if(iEndStep == 3)
				sEndStep = "linebyline";
			else if(iEndStep == 4)
				sEndStep = "vod";
			else if(iEndStep == 5)
				sEndStep = "mp3";
			
			try {
				mDB = this.openOrCreateDatabase(LocalContentsPath + gsDBName, SQLiteDatabase.CREATE_IF_NECESSARY, null);
				ContentValues values = new ContentValues();
				values.put("endstep", sEndStep);
				// A null where clause updates every row of tbl_session, so the table is treated as
				// holding a single session row.
				mDB.update("tbl_session", values, null, null);
				
			} catch(SQLiteException se) {
				Util.writeError(se);
				Util.writeLog("SQLite Exception: " + se.toString());
				se.printStackTrace();
			} finally {
				mDB.close();
			}
		}catch(Exception e) {
			Util.writeError(e);
			Util.writeLog("setEndStep Exception: " + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * The pairs are symmetric (l/r, a/e, v/b, a/o, i/e) but not transitive: 'e' and 'o' do not
	 * match.
	 */
	private boolean isSimilarChar(char c1, char c2)
	{
		if(c1 == 'l' && c2 == 'r')
			return true;
		else if(c1 == 'r' && c2 == 'l')
			return true;
		else if(c1 == 'a' && c2 == 'e')	
			return true;
		else if(c1 == 'e' && c2 == 'a')	
			return true;
		else if(c1 == 'v' && c2 == 'b')	
			return true;
		else if(c1 == 'b' && c2 == 'v')	
			return true;
		else if(c1 == 'a' && c2 == 'o')	
			return true;
		else if(c1 == 'o' && c2 == 'a')	
			return true;
		else if(c1 == 'i' && c2 == 'e')	
			return true;
		else if(c1 == 'e' && c2 == 'i')	
			return true;
		else
			return false;
	}
	
	/**
	 * Returns 0 to 100 for how closely one recognised word matches one target word; 100 for
	 * containment or a listed number-word pair, 90 for a full positional match, otherwise a
	 * percentage of input letters matched, with anything under 50 reported as 0.
	 */
	private int getWordScore(String input, String target)
	{
		boolean bEqualSize = false;
		int iMatch = 0;
		int i,iTot;
		
		try {
			// Comparison is case-insensitive and ignores apostrophes, so "It's" and "its" compare
			// equal.
			String word1 = input.toLowerCase().replace("'", "");
			String word2 = target.toLowerCase().replace("'", "");
			
			// iOrgCnt is the input length after apostrophes are removed. It is the divisor for
			// both percentage passes and cannot be zero there, since an empty input returns
			// 100 at the containment test below.
			int iOrgCnt = word1.length();
			
			// Prefix or suffix containment in either direction counts as a full match, e.g. "cats"
			// against "cat", or "hello" against a target token "hello." that kept its period.
			if(word1.startsWith(word2) || word1.endsWith(word2) || word2.startsWith(word1) || word2.endsWith(word1)) { 
				return 100;
			}else if((word1.equals("1") && word2.equals("one")) || (word1.equals("one") && word2.equals("1")) ) { 
				return 100;
			}else if((word1.equals("2") && word2.equals("two")) || (word1.equals("two") && word2.equals("2")) ) { 
				return 100;
			}else if((word1.equals("2") && word2.equals("to")) || (word1.equals("to") && word2.equals("2")) ) { 
				return 100;
			}else if((word1.equals("2") && word2.equals("too")) || (word1.equals("too") && word2.equals("2")) ) { 
				return 100;
			}else if((word1.equals("3") && word2.equals("three")) || (word1.equals("three") && word2.equals("3")) ) { 
				return 100;
			}else if((word1.equals("4") && word2.equals("four")) || (word1.equals("four") && word2.equals("4")) ) { 
				return 100;
			}else if((word1.equals("5") && word2.equals("five")) || (word1.equals("five") && word2.equals("5")) ) { 
				return 100;
			}else if((word1.equals("6") && word2.equals("six")) || (word1.equals("six") && word2.equals("6")) ) { 
				return 100;
			}else if((word1.equals("7") && word2.equals("seven")) || (word1.equals("seven") && word2.equals("7")) ) { 
				return 100;
			}else if((word1.equals("8") && word2.equals("eight")) || (word1.equals("eight") && word2.equals("8")) ) { 
				return 100;
			}else if((word1.equals("9") && word2.equals("nine")) || (word1.equals("nine") && word2.equals("9")) ) { 
				return 100;
			}else if((word1.equals("10") && word2.equals("ten")) || (word1.equals("ten") && word2.equals("10")) ) { 
				return 100;
			}else if((word1.equals("11") && word2.equals("eleven")) || (word1.equals("eleven") && word2.equals("11")) ) { 
				return 100;
			}else if((word1.equals("30") && word2.equals("thirty")) || (word1.equals("thirty") && word2.equals("30")) ) { 
				return 100;
			}else if((word1.equals("thats") && word2.equals("death")) || (word1.equals("death") && word2.equals("thats")) ) { 
				return 100;
			}else {
				// First pass compares same positions only and also accepts r/d as a match. The
				// loop stops at the end of the target, so a full score needs a target at least as
				// long as the input.
				for(i=0; i<word1.length(); i++) {
					char c1 = word1.charAt(i);
					if(word2.length() <= i)
						break;
					
					char c2 = word2.charAt(i);
					if(c1 == c2) { 
						iMatch++;
					}else if(isSimilarChar(c1, c2)) { 
						iMatch++;
					}else if((c1 == 'r' && c2 == 'd') || (c1 == 'd' && c2 == 'r')) { 
						iMatch++;
					}
				}
				
				// Example: "rice" against "lice" matches r/l as similar and the other three
				// letters exactly, 4 of 4, so the result is 90.
				if(iMatch == word1.length())
					return 90;
	
				/** 한단어안에서 같은 위치에 일치하는 알파벳 비교 */
				boolean bTransward = false;
				
				iMatch = 0;
				
				// Second pass walks the shorter word and, on a mismatch, looks one and then two
				// letters ahead in the longer word, allowing one inserted or dropped letter.
				if(word1.length() == word2.length())	// same size
					bEqualSize = true;
				
				// When the input is longer, the roles swap so c1 always comes from the shorter
				// word and lookahead runs through the longer one.
				if(word1.length() > word2.length())
				{
					iTot = word2.length();
					bTransward = true;
				}
				else
				{
					iTot = word1.length();
				}
		
				for(i=0; i<iTot; i++) {
					char c1, c2;
					
					if(bTransward)
					{
						c1 = word2.charAt(i);
						c2 = word1.charAt(i);
					}
					else
					{
						c1 = word1.charAt(i);
						c2 = word2.charAt(i);
					}
					
					if(c1 == c2 || isSimilarChar(c1, c2))
					{ 
						iMatch++;
					}
					else  {
						
						// With equal lengths there is no next letter after the last position, so
						// the lookahead is skipped there.
						if(bEqualSize && i == iTot-1)	// checked at the last
							continue;
						
						// For unequal lengths the longer word still has index i+1 here, because i
						// is below the shorter length.
						if(bTransward)
							c2 = word1.charAt(i+1);
						else
							c2 = word2.charAt(i+1);
						
						if(c1 == c2 || isSimilarChar(c1, c2)) { 
							iMatch++;
						}
						else
						{
							// With equal lengths the two-ahead lookahead would pass the end at the
							// last-but-one position, so it is skipped.
							if(bEqualSize && i == iTot-2)	// checked at the last but one
								continue;
						
							if(bTransward)
							{
								if(word1.length() > i+2)
								{
									c2 = word1.charAt(i+2);
									if(c1 == c2 || isSimilarChar(c1, c2)) { 
										iMatch++;
									}
								}	
							}
							else
							{
								if(word2.length() > i+2)
								{
									c2 = word2.charAt(i+2);
									if(c1 == c2 || isSimilarChar(c1, c2)) { 
										iMatch++;
									}
								}
							}
						}
					}
				}
				
				// Integer percentage of the input length. Example: "cup" against "cop" matches c
				// and p, and u finds no match ahead, giving 2 * 100 / 3 = 66.
				int iScore = iMatch * 100 / iOrgCnt;
				
				// A low score gets a third pass before being rejected.
				if(iScore < 50)
				{
					String word1Orig = word1;
					
					iMatch = 0;
					bEqualSize = false;
					
					if(word2.length() == word1Orig.length())	// same size
						bEqualSize = true;
					
					/** 한단어안에서 같은 위치에 일치하는 알파벳 비교 */
					if(word2.length() > word1Orig.length())
					{
						// After this swap word2 is the shorter word and word1Orig the longer, the
						// same arrangement the else branch has when the target is shorter.
						iTot = word1Orig.length();
						word1 = word2;
						word2 = word1Orig;
						word1Orig = word1;
					}
					else
					{
						iTot = word2.length();
					}
					
					// For unequal lengths this repeats the second pass; for equal lengths c1 now
					// comes from the target and lookahead runs through the input, the reverse of
					// the second pass.
					for(i=0; i<iTot; i++) {
						char c1 = word2.charAt(i);
						char c2 = word1Orig.charAt(i);
						
						if(c1 == c2 || isSimilarChar(c1, c2))
						{ 
							iMatch++;
						}
						else  {
							if(bEqualSize && i == iTot-1)	// checked at the last
								continue;
							
							c2 = word1Orig.charAt(i+1);
							
							if(c1 == c2 || isSimilarChar(c1, c2)) { 
								iMatch++;
							}
							else
							{
								if(bEqualSize && i == iTot-2)	// checked at the last but one
									continue;
							
								if(word1Orig.length() > i+2)
								{
									c2 = word1Orig.charAt(i+2);
									if(c1 == c2 || isSimilarChar(c1, c2)) { 
										iMatch++;
									}
								}
							}
						}
					}
					// The divisor is still the input length, so the score stays within 0 to 100.
					iScore = iMatch * 100 / iOrgCnt;
					
					return iScore < 50 ? 0 : iScore;
				}
				else
				{
					return iScore;
				}
			}
		} catch(Exception e) {
			Util.writeError(e);
			e.printStackTrace();
			// Any runtime error while scoring is treated as no match.
			return 0;
		}
	}
	
	/**
	 * 
	 * @param input	String
	 * @param target English text String
	 * @return int 스코어 값.
	 */
	protected int getScore(String input, String target)
	{
		// Returns the average best word score over the input words, 0 when the word counts are too
		// far apart, and -1 if scoring throws.
		StringTokenizer tokens;
		int iTot , iTotScore = 0;
		
		try {
			// StringTokenizer splits on whitespace, so punctuation stays attached to the words.
			tokens = new StringTokenizer(input);
			iTot = tokens.countTokens();
			
			int iDestTot = new StringTokenizer(target).countTokens();
			
			// Scoring proceeds when the counts differ by at most two, or when both sentences have
			// five or more words. Example: 3 input words against 7 target words gives 0.
			if((iTot-iDestTot) <= 2 && (iDestTot-iTot) <= 2 || (iTot >= 5 && iDestTot >= 5)) {
				StringTokenizer tokens1;
				int iCnt, iWordScore;
				iTotScore = 0;
				// Taken before any token is read, so it equals iTot. An empty input against a
				// target of up to two words makes it 0; the division below then throws, and the
				// catch returns -1.
				iCnt = tokens.countTokens();
				
				while( tokens.hasMoreElements()) {
					// Only one trailing '.', '?' or ',' and one leading '$' are removed from input
					// words.
					String inStr1 = tokens.nextToken().trim();
					if(inStr1.endsWith(".") || inStr1.endsWith("?") || inStr1.endsWith(",")) {
						inStr1 = inStr1.substring(0, inStr1.length()-1);
					}
					if(inStr1.startsWith("$")) 
						inStr1 = inStr1.substring(1, inStr1.length());

					inStr1 = inStr1.toLowerCase();

					tokens1 = new StringTokenizer(target);
					int iBestScore = 0;
					while(tokens1.hasMoreElements()) {
						// Target words are only lowercased; punctuation left on them is absorbed
						// by the containment test in getWordScore.
						String inStr2 = tokens1.nextToken().trim().toLowerCase();
						iWordScore = getWordScore(inStr1, inStr2);
	
						// Each input word is scored against the target words in order until one
						// scores above 80, and only its best score is added to the total. Example:
						// scores of 60 then 90 add 90 for one input word.
						if(iWordScore > iBestScore)
							iBestScore = iWordScore;
						
						if(iWordScore > 80)
							break;
					}
					// A target word can be matched by several input words; nothing removes it
					// after use.
					iTotScore += iBestScore;
				}

				int score = iTotScore / iCnt;
				Util.writeLog("=== getScore, iTotScore[" + iTotScore + "], iCnt[" + iCnt + "], score[" + score + "]");
				return score;
				
			} else {
				return 0;
			}
		} catch(Exception e) {
			Util.writeError(e);
			e.printStackTrace();
			// -1 marks an error, distinct from the 0 returned for a word count mismatch.
			return -1;
		}
	}
	
	/**
	 * Returns a LessonVO with its scene list and each scene's sentence list, or null when the
	 * lesson number is not numeric. Database errors are only logged and return whatever was filled
	 * in before the failure.
	 */
	public LessonVO getLessonInfo(String sLessonNo)	{
		LessonVO lessonVO;
		SceneVO sceneVO;
		SentenceVO sentenceVO;
		ArrayList sceneList;
		ArrayList sentenceList;
		
		Cursor cur = null;
		Cursor cur1 = null;
		
		lessonVO = new LessonVO();
		sceneVO = new SceneVO();
		sentenceVO = new SentenceVO();
		
		sceneList = new ArrayList();
		sentenceList = new ArrayList();
		
		try {
 
			// parseInt only rejects a non-numeric lesson number, which falls to the outer catch and
			// returns null.
			Integer.parseInt(sLessonNo);
			
			// lesson number has 3 digits
			if(sLessonNo.length() < 3) {
				// Shorter numbers are padded by Util.PadInteger to the three-character form used
				// in lesson codes.
				sLessonNo = Util.PadInteger(sLessonNo, 3);
			}
			
			// Lesson rows are keyed by this composed code, which scenes also reference through
			// lesson_code.
			sLessonNo = "e21_l" + sLessonNo + "_s0000";		
			
			try {
				// Uses the instance field mDB, which the finally block closes.
				mDB = this.openOrCreateDatabase(LocalContentsPath + gsDBName, SQLiteDatabase.CREATE_IF_NECESSARY, null);   
				
				/** 
				 * lesson info
				 */
				String sqlSelect = "SELECT code, name, title, vod_url, audio_url, image_url" +
						" , imagemappingvod_id, imagemappingvod_path, imagemappingvod_file" +
						" , backgroundimage_id, backgroundimage_path, backgroundimage_file" +
						" , dialogvod_id, dialogvod_path, dialogvod_file " +
						" FROM tbl_lesson WHERE code = ?";
				
				cur = mDB.rawQuery(sqlSelect, new String[] {sLessonNo});
				
				if(bSQLiteLog)
					Util.writeLog("=== SQLite> query lesson cursor cnt:" + cur.getCount() + ", col cnt:" + cur.getColumnCount());

				// When no lesson row exists the VO keeps its initial values and scene loading
				// still runs with the same code.
				if(cur.getCount() > 0) {
					
					cur.moveToFirst();

					lessonVO.setName(cur.getString(1));
					lessonVO.setTitle(cur.getString(2));
					lessonVO.setVodUrl(cur.getString(3));
					lessonVO.setAudioUrl(cur.getString(4));
					lessonVO.setImageUrl(cur.getString(5));
					lessonVO.setImageMappingVODId(cur.getString(6));
					lessonVO.setImageMappingVODPath(cur.getString(7));
					lessonVO.setImageMappingVODFile(cur.getString(8));
					lessonVO.setBackgroundImageId(cur.getString(9));
					lessonVO.setBackgroundImagePath(cur.getString(10));
					lessonVO.setBackgroundImageFile(cur.getString(11));
					lessonVO.setDialogVODId(cur.getString(12));
					lessonVO.setDialogVODPath(cur.getString(13));
					lessonVO.setDialogVODFile(cur.getString(14));

				}
					
				cur.close();
				
				// These shared statics are overwritten on every call, so they always reflect the
				// lesson loaded last.
				VOD_Url = lessonVO.getVodUrl();
				Audio_Url = lessonVO.getAudioUrl();
				Image_Url = lessonVO.getImageUrl();
				
				/**
				 * scene info 
				 */
				sceneList = new ArrayList();
				
				sqlSelect = "SELECT code, title , layerimage_id, layerimage_path, layerimage_file " +
						" FROM tbl_scene WHERE lesson_code = ?";

				cur = mDB.rawQuery(sqlSelect, new String[] {sLessonNo});
				
				if(bSQLiteLog)
					Util.writeLog("=== SQLite> query scene cursor cnt:" + cur.getCount() + ", col cnt:" + cur.getColumnCount());
					
				// moveToFirst on an empty result leaves the cursor after the last row, so the loop
				// body is skipped.
				cur.moveToFirst();

				while(!cur.isAfterLast()) {

					sceneVO = new SceneVO();
					
					// The code is read before moveToNext, because the sentence query below needs
					// the current scene's code.
					String sceneCode = cur.getString(0);
					sceneVO.setCode(sceneCode);
					sceneVO.setTitle(cur.getString(1));
					sceneVO.setLayerImageId(cur.getString(2));
					sceneVO.setLayerImagePath(cur.getString(3));
					sceneVO.setLayerImageFile(cur.getString(4));
					
					// Advancing here is safe because every column of this row has already been
					// read.
					cur.moveToNext();

					/** 
					 * Sentence info
					 */
					sqlSelect = "SELECT code, speaker, text, keyword" +
							" , audio_id, audio_path, audio_file, audio_playtime " +
							" FROM tbl_sentence WHERE scene_code = ?";

					// A second cursor is used so the scene cursor keeps its position while
					// sentences are read.
					cur1 = mDB.rawQuery(sqlSelect, new String[] {sceneCode});
					
					if(bSQLiteLog)
						Util.writeLog("=== SQLite> query sentence cursor cnt:" + cur1.getCount() + ", col cnt:" + cur1.getColumnCount());

					cur1.moveToFirst();
					
					// A fresh list per scene keeps sentences from being shared between scenes.
					sentenceList = new ArrayList();

					while(!cur1.isAfterLast()) {
						
						sentenceVO = new SentenceVO();
						sentenceVO.setCode(cur1.getString(0));
						sentenceVO.setSpeaker(cur1.getString(1));
						sentenceVO.setText(cur1.getString(2));
						sentenceVO.setKeyword(cur1.getString(3));
						sentenceVO.setAudioId(cur1.getString(4));
						sentenceVO.setAudioPath(cur1.getString(5));
						sentenceVO.setAudioFile(cur1.getString(6));
						sentenceVO.setAudioPlaytime(cur1.getString(7));
						
						sentenceList.add(sentenceVO);
						
						cur1.moveToNext();

					}
						
					// A scene with no sentences still gets an empty list.
					sceneVO.setSentenceList(sentenceList);
					
					sceneList.add(sceneVO);
					
					cur1.close();
				}
					
				lessonVO.setSceneVOList(sceneList);
				
				cur.close();
				
			} catch(Exception ex) {
				// Failures here are not rethrown, so a partly filled lessonVO is still returned
				// below.
				Util.writeLog("getLessonInfo Exception1: " + ex.toString());
				ex.printStackTrace();
			} finally {
				// Cursors and the database are closed even when a query fails partway.
				if(cur != null) cur.close();
				if(cur1 != null) cur1.close();
				if(mDB != null) mDB.close();
			}
	
		} catch(Exception e) {
			Util.writeLog("getLessonInfo Exception3: " + e.toString());
			e.printStackTrace();
			// Reached only for errors outside the database block, such as a non-numeric lesson
			// number.
			return null;
		}
		
	    // Scene and sentence order follow the database's row order, since the queries have no
	    // ORDER BY.
	    return lessonVO;
	}
	
	/**
	 * Menu Control - enable / disable
	 */
	protected void menuControl()
	{
	}
}
