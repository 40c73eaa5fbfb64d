/*
 * Runs one lesson's line-by-line step: the learner hears each sentence of every scene, repeats it,
 * and the attempt is scored and answered with a sound. storyLoop is a state machine driven by
 * stepLevel, sceneLevel and step. It does one unit of work and returns, and media completion
 * listeners and onActivityResult call it again, so the lesson advances through callbacks instead
 * of a loop. The lesson is played twice, first with the sentence text shown and then with it
 * hidden, and only the second pass writes results to tbl_sentence through setStudy. After the last
 * scene, DoLessonReport shows a score screen, and its next-lesson button checks the files, fetches
 * any that are needed and opens Step1. Each drawer button that leaves for another step calls
 * release first and then finishes this activity.
 */
package com.seltelix.english21.Lite.Lesson.Step3;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.SlidingDrawer.OnDrawerCloseListener;
import android.widget.SlidingDrawer.OnDrawerOpenListener;
import android.widget.TextView;
import android.widget.Toast;

import com.seltelix.english21.Lite.Common.Dao.SceneVO;
import com.seltelix.english21.Lite.Common.Dao.SentenceVO;
import com.seltelix.english21.Lite.Common.DownloaderActivity;
import com.seltelix.english21.Lite.Common.Recognition;
import com.seltelix.english21.Lite.Common.Util;
import com.seltelix.english21.Lite.Lesson.Step1.Step1;
import com.seltelix.english21.Lite.Lesson.Step2.Step2;
import com.seltelix.english21.Lite.Lesson.Step5.Step5;
import com.seltelix.english21.Lite.Lesson.Step6.Step6;
import com.seltelix.english21.Lite.Lesson.StepCommon.StepBase;
import com.seltelix.english21.Lite.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The player, paths, network and device flags, gLessonVO, lesson counters and request codes used
 * below are all inherited through StepBase.
 */
public class Step3 extends StepBase {
	
	/**
	 * Set by the first failed attempt at a sentence, so that a second failure in a row moves on
	 * instead of retrying. Both resultGood and the second failure clear it again.
	 */
	boolean bFail;
	int blockLevel;
	/**
	 * The pass code ("1" or "2") and success flag ("1" or "0") of the last scored attempt;
	 * setStudy stores only the success flag.
	 */
	String sPass;
	String sSuccess;
	
	/**
	 * Starts true and is cleared by onPause and onDestroy; onCreate starts storyLoop only while it
	 * is true.
	 */
	boolean bLive = true;
	/**
	 * Plays the short bundled sounds (intro, success, try again), apart from the inherited player,
	 * which plays sentence audio and the recording.
	 */
	MediaPlayer resPlayer = null;
	String BG_Name = "";
	String PNG_Name = "";
	/**
	 * The sentence currently being practised; recognition, scoring and logging read it after step
	 * has already moved past it.
	 */
	String SentenceText = "";
	/**
	 * Set only in the second pass; it is the row key for setStudy and the ID written by
	 * getACSResult.
	 */
	String SentenceCode = "";
	String BlockText = "";
	private String sTransText = "";
	private Boolean bPlayEnd = false;
	
	/**
	 * Index into gLessonVO's scene list. step indexes sentences inside that scene and is
	 * incremented once playback starts, so while recognition runs it already points at the next
	 * sentence.
	 */
	int sceneLevel;
	/**
	 * 0 plays the intro, 1 is the pass with text shown, 2 is the pass whose results are saved, and
	 * 3 is reached once the report is shown.
	 */
	int stepLevel;
	int step;
	/**
	 * The score of the last attempt, set in onActivityResult and read by resultGood and resultFail
	 * through getACSResult.
	 */
	int iScore = 0;
	/**
	 * True when the next storyLoop call begins a new scene and must draw its layer image;
	 * drawImage in mode 2 sets it back to false.
	 */
	boolean startStep = true;
	String imgName = "";
	String bgName = "";
	
	private ImageView ivTitle;
	private TextView tvTitle1, tvTitle2;
	private ImageView btnHandle;
	private ImageView btnDrawer1;
	private ImageView btnDrawer2;
	private ImageView btnDrawer3;
	private ImageView btnDrawer4;
	private ImageView btnDrawer5;
	private ImageView btnDrawer6;
	private ImageView btnDrawer7;
	
	private TextView lblTranslation;
	
	private ImageView ivSceneView;
	private RelativeLayout titleLayout, linebylineLayout;
	private SlidingDrawer mDrawer;
	
	private TextView tvDialogRight;
	private ImageView ivDialogBar;
	
	private ImageView ivMic;
	private TextView tvMic;
	private ImageButton btnRec;
	private AnimationDrawable mAnimation;
	
	private ImageView btnNextLesson;

	private ImageView ivResultFace;
	private TextView tvCustName;
	private TextView tvCurrDate;
	private TextView tvTotSentence;
	private TextView tvFinalScore;
	private TextView tvFinalScore2;
	
	@Override 
	protected void onDestroy() {
		// Releasing and nulling the players here stops their completion listeners from calling
		// storyLoop on a destroyed activity.
		if (player != null) {
			player.release();
			player = null;
		}

		if (resPlayer != null) {
			resPlayer.release();
			resPlayer = null;
		}
		
		bLive = false;
		super.onDestroy();
	}
	
	protected void onStart() {
		bLive = true;
		super.onStart();
	}
	
	@Override 
	protected void onPause() {
		bLive = false;
		super.onPause();	
	}
		
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	System.out.println("=== Step3 onCreate");
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	            WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		WindowManager w = getWindowManager();
        Display d = w.getDefaultDisplay();

        // The display width alone selects the layout and, further down, the image set, the drawer
        // handling and the dialog-bar geometry.
        gResolution = d.getWidth();

    	// Widths 1024 and 1280 have their own layouts, with giOSVer 2 choosing the 1280 variant
    	// and any other value the 1280x750 one. Every other width uses the default layout.
    	if(gResolution == 1024) {
        	setContentView(R.layout.step3_1024);		    		
		}else if(gResolution == 1280) {
			if (giOSVer == 2) setContentView(R.layout.step3_1280);
			else setContentView(R.layout.step3_1280x750);
		} else {
    		setContentView(R.layout.step3);		
		}
    	
    	try {
    		titleLayout = (RelativeLayout)findViewById(R.id.titleLayout);
    		linebylineLayout = (RelativeLayout)findViewById(R.id.linebylineLayout);

    		// Only the 800-wide case looks up a sliding drawer. Every later use of mDrawer is
    		// guarded by the same width check, so at other widths it stays null.
    		if (gResolution == 800) mDrawer = (SlidingDrawer)findViewById(R.id.slidingdrawer);

    		ivTitle = (ImageView)findViewById(R.id.ivTitle);
    		tvTitle1 = (TextView)findViewById(R.id.title1);
    		tvTitle2 = (TextView)findViewById(R.id.title2);
    		btnHandle = (ImageView)findViewById(R.id.handle);		 
    		btnDrawer1 = (ImageView)findViewById(R.id.btn1);		 
    		btnDrawer2 = (ImageView)findViewById(R.id.btn2);		 
    		btnDrawer3 = (ImageView)findViewById(R.id.btn3);		 
    		btnDrawer4 = (ImageView)findViewById(R.id.btn4);
    		btnDrawer5 = (ImageView)findViewById(R.id.btn5);
    		btnDrawer6 = (ImageView)findViewById(R.id.btn6);
    		btnDrawer7 = (ImageView)findViewById(R.id.btn7);
    		
    		tvDialogRight = (TextView)findViewById(R.id.dialogue_right);
    		ivDialogBar  = (ImageView)findViewById(R.id.dialog_bar);		
    		ivSceneView = (ImageView)findViewById(R.id.sceneView);		 

    		ivMic  = (ImageView)findViewById(R.id.ivMic);
    		tvMic  = (TextView)findViewById(R.id.tvMic);
    		btnRec  = (ImageButton)findViewById(R.id.btnRec);
    		
    		ivResultFace  = (ImageView)findViewById(R.id.faceView);
    		tvCustName  = (TextView)findViewById(R.id.custName);
    		tvCurrDate  = (TextView)findViewById(R.id.currDate);
    		tvTotSentence  = (TextView)findViewById(R.id.totSentence);
    		tvFinalScore  = (TextView)findViewById(R.id.finalScore);
    		tvFinalScore2  = (TextView)findViewById(R.id.finalScore2);
    		btnNextLesson = (ImageView)findViewById(R.id.btnNextLesson);		 
    		
    		lblTranslation = (TextView)findViewById(R.id.lblTranslation);
    		
    		// The handle image is set only for widths other than 1024 and 1280.
    		if(gResolution == 1024 || gResolution == 1280) {
    		} else {
        		btnHandle.setImageResource(R.raw.handle);		    		
    		}
    		
    		// The larger layouts take the "rbt_" image set and the others the "bt_" set; in both
    		// sets button 4 gets the line_2 image and button 7 the bar3 image.
    		if(gResolution == 1024 || gResolution == 1280) {
    			btnDrawer1.setImageResource(R.raw.rbt_lesson_on);		    		
    			btnDrawer2.setImageResource(R.raw.rbt_im_on);		    		
    			btnDrawer3.setImageResource(R.raw.rbt_con_on);		    		
    			btnDrawer4.setImageResource(R.raw.rbt_line_2);		    		
    			btnDrawer5.setImageResource(R.raw.rbt_vod_on);		    		
    			btnDrawer6.setImageResource(R.raw.rbt_mp3_on);		    		
    			btnDrawer7.setImageResource(R.raw.bar3);		    		
    		}else {
    			btnDrawer1.setImageResource(R.raw.bt_lesson_on);		    		
    			btnDrawer2.setImageResource(R.raw.bt_im_on);		    		
    			btnDrawer3.setImageResource(R.raw.bt_con_on);		    		
    			btnDrawer4.setImageResource(R.raw.bt_line_2);		    		
    			btnDrawer5.setImageResource(R.raw.bt_vod_on);		    		
    			btnDrawer6.setImageResource(R.raw.bt_mp3_on);		    		
    			btnDrawer7.setImageResource(R.raw.bar3);		    		
    		}
    		
    		// Reset the state machine to the intro. storyLoop moves stepLevel to 1 itself and
    		// schedules the first pass after the intro sound.
    		step = 0;
    		stepLevel = 0;
    		startStep = true;

    		if (bLive) storyLoop();   	 
    		
    		if (gResolution == 800) {
    			// Each time the drawer opens, buttons 2 to 4 are reset to their small-layout
    			// images.
    			mDrawer.setOnDrawerOpenListener(new OnDrawerOpenListener() {	     
    				public void onDrawerOpened() {
    					try {
    					 	btnDrawer2.setImageResource(R.raw.bt_im_on);
    					 	btnDrawer3.setImageResource(R.raw.bt_con_on);
    					 	btnDrawer4.setImageResource(R.raw.bt_line_2);
    					} catch (Exception e) {
    						Util.writeError(e);
    						Util.writeLog("setOnDrawerOpenListener Exception:" + e.toString());
    						e.printStackTrace();
    					}
    				}
    			});
    			
    			mDrawer.setOnDrawerCloseListener(new OnDrawerCloseListener() {
    				public void onDrawerClosed() {
    					Log.v("SlidingDrawerActivity", "onDrawerClosed()");
    				}
    			});
    		}
    		
    		// Leaves the step by finishing, with release() first so that no player is left to fire
    		// a completion listener.
    		btnDrawer1.setOnClickListener(new OnClickListener() {     
    			public void onClick(View view) {
    				Util.writeLog("=== Button ChangeLesson clicked");
    				if (gResolution == 800) mDrawer.close();
    				release();
    				finish();
    			}
    		}); 

    		// Opens Step1 and finishes; buttons 3, 5 and 6 follow the same release, start and
    		// finish order for Step2, Step5 and Step6.
    		btnDrawer2.setOnClickListener(new OnClickListener() {     
    			public void onClick(View view) {
    				Util.writeLog("=== Button ImageMapping clicked");
    				if (gResolution == 800) mDrawer.close();
    				release();
    				
    			 	Intent intent = new Intent(Step3.this, Step1.class);
    			 	startActivity(intent);
    			 	finish();	
    			}
    		});
    		
    		btnDrawer3.setOnClickListener(new OnClickListener() {     
    			public void onClick(View view) {
    				if (gResolution == 800) mDrawer.close();
    				release();
    				
    				Intent intent = new Intent(Step3.this, Step2.class);
    				startActivity(intent);
    				finish();    				
    			}
    		});
    		
    		// Button 4 only closes the drawer and does not leave this step.
    		btnDrawer4.setOnClickListener(new OnClickListener() {     
    			public void onClick(View view) {
    				if (gResolution == 800) mDrawer.close();
    			}
    		});

    		btnDrawer5.setOnClickListener(new OnClickListener() {     
    			public void onClick(View view) {
    				// Step5 is opened only when giNetStat is 1; any other state shows a long toast
    				// and stays here.
    				if (giNetStat!=1) 
    					Toast.makeText(Step3.this, "VOD재생은 Wi-Fi망에서만 가능합니다.\n네트워크 연결상태를 확인 후 사용하시기 바랍니다.", Toast.LENGTH_LONG).show();		
    				else {
        				if (gResolution == 800) mDrawer.close();
        				release();
        				
        				Intent intent = new Intent(Step3.this, Step5.class);
        				startActivity(intent);
        				finish();  
    				}
    			}
    		});

    		btnDrawer6.setOnClickListener(new OnClickListener() {     
    			public void onClick(View view) {
    				if (gResolution == 800) mDrawer.close();
    				release();
    				
    				Intent intent = new Intent(Step3.this, Step6.class);
    				startActivity(intent);
    				finish();
    			}
    		});

    		// Button 7 only closes the drawer.
    		btnDrawer7.setOnClickListener(new OnClickListener() {     
    			public void onClick(View view) {
    				if (gResolution == 800) mDrawer.close();
    			}
    		});         

    	}catch(Exception e) {
    		// A failure while binding views or listeners is logged and the activity stays up with
    		// whatever was set before it.
    		e.printStackTrace();
    		Util.writeError(e);
    	}
    }

	/**
	 * Decodes imgName from the package zip named by giPackageNo under LocalImagePath and shows it
	 * in ivSceneView. Mode 1 sets it as the background and mode 2 as the foreground scene layer;
	 * any other mode decodes the image but shows nothing. A failure, for example an archive that
	 * cannot be opened, is logged and leaves the view as it was.
	 */
	private void drawImage(int mode, String imgName) {
		try {
			ZipFile imgFile = new ZipFile(LocalImagePath + "package" + giPackageNo + ".zip");
			ZipEntry zEntry = imgFile.getEntry(imgName);
			BufferedInputStream bis = new BufferedInputStream(imgFile.getInputStream(zEntry));
			
			Bitmap bitmap = BitmapFactory.decodeStream(bis);	
		  	bis.close();
		  	imgFile.close();
		  	// drawable is an inherited field; it is set to null again below so the field keeps no
		  	// reference after this call.
		  	drawable = new BitmapDrawable(bitmap);

		  	if (mode == 1) {
		  		System.out.println("***** background image");
			  	ivSceneView.setBackgroundDrawable(drawable);		  	
		  	} else if (mode == 2) {
		  		System.out.println("***** scene image");
			  	ivSceneView.setImageDrawable(drawable);
			  	startStep = false;
		  	}
		  	
		  	drawable = null;
		}catch(Exception e) {
			e.printStackTrace();
			Util.writeError(e);
		}
	}
	
	/**
	 * Handles one unit per call and returns: the intro, or one sentence of the current pass. When
	 * a scene or a pass runs out, it moves the counters and calls itself directly to start the
	 * next one; otherwise the next call comes from a completion listener or from resultGood or
	 * resultFail.
	 */
	private void storyLoop() {
		ArrayList<SceneVO> sceneList = new ArrayList<SceneVO>();
		ArrayList<SentenceVO> sentenceList = new ArrayList<SentenceVO>();
		// Copy buffer for unpacking mp3 files. nRead starts at 1 so the copy loop runs at least
		// once.
		byte[] bData = new byte[1024];
		int nRead = 1;
		
		try {
			System.out.println("=== storyLoop stepLevel:" + stepLevel + ", sceneLevel:" + sceneLevel + ", step:" + step);
			// Intro: shows the lesson title and plays the intro sound. Only when that sound ends
			// are the title layout hidden, the lesson background drawn and the first sentence
			// started.
			if (stepLevel == 0) {
				stepLevel = 1;
				ivTitle.setImageResource(R.raw.tit_line);
				tvTitle1.setText(giSelLesson + "." + gLessonVO.getName());				
				tvTitle2.setText(gLessonVO.getTitle());

			  	// Opening the package zip throws before the intro plays if the archive cannot be
			  	// opened, and the catch at the end of this method then stops the lesson there.
			  	ZipFile sndFile = new ZipFile(LocalImagePath + "package" + giPackageNo + ".zip");
			  	sndFile.close();
			  	
			  	resPlayer = MediaPlayer.create(this, R.raw.a_linebyline);
	        	resPlayer.start();
	        	
	    		resPlayer.setOnCompletionListener(new OnCompletionListener() {			
					public void onCompletion(MediaPlayer mp) {
						resPlayer.release();
						ivTitle.setImageBitmap(null);
			        	btnNextLesson.setVisibility(View.INVISIBLE);
						titleLayout.setVisibility(View.INVISIBLE);
		        		linebylineLayout.setVisibility(View.VISIBLE);
		        		bgName = gLessonVO.getBackgroundImageFile() + ".png";
		        		drawImage(1, bgName);
		        		
						storyLoop();
					}
				});				
			} else if (stepLevel == 1) {
				sceneList = gLessonVO.getSceneVOList();
				int sceneCnt = sceneList.size();
				// In test mode each list is cut to at most iTestCnt entries. For example, with 5
				// scenes and iTestCnt 2, only scenes 0 and 1 are played.
				if (bTest) {
					if (sceneList.size() > iTestCnt) sceneCnt = iTestCnt;
					else sceneCnt = sceneList.size(); 
				}
					
				if (sceneLevel < sceneCnt) {
					SceneVO sceneVO = gLessonVO.getSceneVOList().get(sceneLevel);
					sentenceList = sceneVO.getSentenceList();
					int sentenceCnt = sentenceList.size();;
					if (bTest) {
						if (sentenceList.size() > iTestCnt) sentenceCnt = iTestCnt;
						else sentenceCnt = sentenceList.size(); 
					}
							
					// Once step reaches sentenceCnt, the else branch below moves on to the next
					// scene.
					if (step < sentenceCnt) {
						SentenceVO sentenceVO = sentenceList.get(step);
						if (startStep) {
							imgName = sceneVO.getLayerImageFile() + ".png";
			        		drawImage(2, imgName);
						}
						
						SentenceText = sentenceVO.getText();
						System.out.println("=== len: " + sentenceVO.getText().length() + ":" + sentenceVO.getText());
						// Sentences longer than 75 characters (60 on the default layout) get a
						// taller bar placed higher. For example, on the 1024 layout an
						// 80-character sentence gets height 80 at top margin 470 instead of 50 at
						// 500.
						ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(ivDialogBar.getLayoutParams());
						if(gResolution == 1024) {
							if (sentenceVO.getText().length() > 75) {
								margin.height = 80;
								margin.setMargins(0,470,0,0);
							} else { 
								margin.height = 50;
								margin.setMargins(0,500,0,0);
							}
						}else if(gResolution == 1280) {
							if (giOSVer == 2) {
								if (sentenceVO.getText().length() > 75) {
									margin.height = 80;
									margin.setMargins(0,670,0,0);
									} else { 
										margin.height = 65;
										margin.setMargins(0,690,0,0);
									}
								} else {
									if (sentenceVO.getText().length() > 75) {
										margin.height = 85;
										margin.setMargins(0,620,0,0);
										} else { 
											margin.height = 55;
											margin.setMargins(0,650,0,0);
										}
									}
						} else {
							if (sentenceVO.getText().length() > 60) {
								margin.height = 80;
								margin.setMargins(0,351,0,0);
								} else { 
									margin.height = 50;
									margin.setMargins(0,380,0,0);
							}
						}

						// Only the width, height and margins carry over into the new
						// RelativeLayout parameters set on the bar.
						ivDialogBar.setLayoutParams(new RelativeLayout.LayoutParams(margin));    	
						ivDialogBar.setImageResource(R.raw.sbar_01);
						tvDialogRight.setText(SentenceText);	

						// Sentence audio is played from a loose file under LocalAudioPath. If that
						// file does not exist yet, it is first extracted from the lesson's audio
						// zip, whose name is built from giSelLesson through Util.PadInteger.
						MP3_Name = sentenceVO.getAudioFile() + ".mp3";
						
						if (!Util.IsExists(LocalAudioPath + "/" + MP3_Name)) {						
							ZipFile zipFile = new ZipFile(LocalAudioPath + "audio" + Util.PadInteger(Integer.toString(giSelLesson), 2) + ".zip");
							ZipEntry zipEntry = zipFile.getEntry(MP3_Name);
							
							BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(zipEntry));
							File mp3file = new File(LocalAudioPath + "/" + MP3_Name);
							BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(mp3file, false));
							
					    	// Copies 1024-byte chunks until read returns -1 at end of stream.
					    	// Append is false, so any earlier file with that name is overwritten.
					    	while (nRead > 0) {
					    		nRead = bis.read(bData);
					    		if (nRead > 0) bos.write(bData, 0, nRead);
					    	}
					    	bos.close();
					    	bis.close();
					    	zipFile.close();
						}
							
					  	Uri uri = Uri.parse(LocalAudioPath + "/" + MP3_Name);
					  	player = new MediaPlayer();
				        player.setDataSource(this, uri);
				        player.prepare();
				        player.start(); 
				        
						// step moves on as soon as playback starts; to replay the same sentence,
						// resultFail subtracts one again.
						step++;
				        
				        // When the sentence audio ends, its duration in milliseconds is read
				        // before the player is released and passed on. giRecogEngine 1 leads to
				        // startVoiceRecognitionActivity; any other value leads to
				        // startNeuroRecognitionActivity.
				        player.setOnCompletionListener(new OnCompletionListener() {			
							public void onCompletion(MediaPlayer mp) {
								int iPlayTime = player.getDuration();
				        		
								if (player != null) {
									player.stop();
							        player.release();
				        			player = null;
								}
								
			            		if (giRecogEngine == 1) startVoiceRecognitionActivity(iPlayTime);
			            		else startNeuroRecognitionActivity(iPlayTime);
							}
						});			
					} else {		
						// Scene finished: reset step, move to the next scene and set startStep so
						// that scene's image is drawn, then recurse at once.
						step = 0;
						sceneLevel++;
						startStep = true;					
						storyLoop();
					}
				} else {
					// First pass finished: return to scene 0 for the second pass with the sentence
					// text hidden, so that pass gives audio only.
					step = 0;
					sceneLevel = 0;
					stepLevel++;
					tvDialogRight.setVisibility(View.INVISIBLE);
					startStep = true;					

					storyLoop();
				}
			} else if (stepLevel == 2) {
				// With the text hidden, the second pass uses one bar size per layout, whatever the
				// sentence length.
				ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(ivDialogBar.getLayoutParams());

				if(gResolution == 1024) {
					margin.height = 55; 
					margin.setMargins(0,500,0,0);
				} else if(gResolution == 1280) {
					if (giOSVer == 2) {
						margin.height = 65;
						margin.setMargins(0,690,0,0);
					} else {
						margin.height = 55;
						margin.setMargins(0,650,0,0);
					}
				} else {
					margin.height = 55;
					margin.setMargins(0,380,0,0);
				}
				
				ivDialogBar.setLayoutParams(new RelativeLayout.LayoutParams(margin));    	

				sceneList = gLessonVO.getSceneVOList();

				int sceneCnt = sceneList.size();
				if (bTest) {
					if (sceneList.size() > iTestCnt) sceneCnt = iTestCnt;
					else sceneCnt = sceneList.size(); 
				}					

				if (sceneLevel < sceneCnt) {
		        	SceneVO sceneVO = sceneList.get(sceneLevel);

		        	// Here the image is drawn before sentences are counted, so a scene with no
		        	// sentences still has its image drawn before the loop moves past it.
		        	if (startStep) {
		        		imgName = sceneVO.getLayerImageFile() + ".png";
		        		drawImage(2, imgName);
					}
					
					sentenceList = sceneVO.getSentenceList();
					
		        	int sentenceCnt = sentenceList.size();
					if (bTest) {
						if (sentenceList.size() > iTestCnt) sentenceCnt = iTestCnt;
						else sentenceCnt = sentenceList.size(); 
					}
							
					if (step < sentenceCnt) {			
						SentenceVO sentenceVO = sentenceList.get(step);
						SentenceText = sentenceVO.getText();
						// SentenceCode is assigned only in this pass, which is the only pass whose
						// results resultGood and resultFail save.
						SentenceCode = sentenceVO.getCode();

						MP3_Name = sentenceVO.getAudioFile() + ".mp3";

						if (!Util.IsExists(LocalAudioPath + "/" + MP3_Name)) {						
							ZipFile zipFile = new ZipFile(LocalAudioPath + "audio" + Util.PadInteger(Integer.toString(giSelLesson), 2) + ".zip");
							ZipEntry zipEntry = zipFile.getEntry(MP3_Name);
							
							BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(zipEntry));
							File mp3file = new File(LocalAudioPath + "/" + MP3_Name);
							BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(mp3file, false));
							
					    	while (nRead > 0) {
					    		nRead = bis.read(bData);
					    		if (nRead > 0) bos.write(bData, 0, nRead);
					    	}
					    	bos.close();
					    	bis.close();
					    	zipFile.close();
						}
							
					  	Uri uri = Uri.parse(LocalAudioPath + "/" + MP3_Name);
					  	player = new MediaPlayer();
				        player.setDataSource(this, uri);
				        player.prepare();
				        player.start(); 
				        
						step++;
				        
				        player.setOnCompletionListener(new OnCompletionListener() {			
							public void onCompletion(MediaPlayer mp) {
								int iPlayTime = player.getDuration();
				        		
								if (player != null) {
									player.stop();
							        player.release();
				        			player = null;
								}
								
			            		if (giRecogEngine == 1) startVoiceRecognitionActivity(iPlayTime);
			            		else startNeuroRecognitionActivity(iPlayTime);
							}
						});			
					} else {		
						step = 0;
						sceneLevel++;
						startStep = true;
						storyLoop();
					}
				} else {
					// Second pass finished: stepLevel becomes 3, which no branch handles, so later
					// storyLoop calls do nothing. The scene views are cleared, the step is marked
					// finished and the report takes over the screen.
					step = 0;
					sceneLevel = 0;
					stepLevel++;									
					startStep = true;
					
					ivDialogBar.setImageBitmap(null);
					ivSceneView.setBackgroundDrawable(null);				
					ivSceneView.setImageDrawable(null);
					
					setEndStep(_LINEBYLINE);				    				

					DoLessonReport();
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
			Util.writeError(e);
		}
	}

	/**
	 * Switches the screen to the report: hides the dialog widgets, shows the result views, reloads
	 * the counts through getLessonResult and picks a face image from the score.
	 */
	public void DoLessonReport() { 
		try {
			Util.writeLog("=== DoLessonReport");
			
			btnNextLesson.setImageResource(R.raw.bt_nextlesson);
			ivDialogBar.setVisibility(View.INVISIBLE);	   
			tvDialogRight.setVisibility(View.INVISIBLE);	  
			lblTranslation.setVisibility(View.INVISIBLE); 
			
			ivResultFace.setVisibility(View.VISIBLE); 
			tvCustName.setVisibility(View.VISIBLE);
			tvCurrDate.setVisibility(View.VISIBLE); 
			tvTotSentence.setVisibility(View.VISIBLE); 
			tvFinalScore.setVisibility(View.VISIBLE); 
			tvFinalScore2.setVisibility(View.VISIBLE);
			
			btnNextLesson.setVisibility(View.VISIBLE); 
			
			ivSceneView.setBackgroundResource(R.raw.bg_report);
			ivSceneView.setImageResource(R.raw.bg_report);
			ivSceneView.setTag("lessonReport");				    				
			
			getLessonResult(Integer.toString(giSelLesson));
			
			int iScore = 0;
			Bitmap orgBMP = null;
			
			// An empty score counts as 0; any other value is parsed as an integer. The bands are
			// 20 points wide: 45 falls in 40 to 59 and shows score3, and 80 or more shows score5.
			if (gLessonVO.getLessonScore().equals("")) iScore = 0;
			else iScore = Integer.parseInt(gLessonVO.getLessonScore());
			
			if (iScore < 20) orgBMP = BitmapFactory.decodeResource(getResources(), R.raw.score1);						   
			else if (iScore < 40) orgBMP = BitmapFactory.decodeResource(getResources(), R.raw.score2);						   
			else if (iScore < 60) orgBMP = BitmapFactory.decodeResource(getResources(), R.raw.score3);						   
			else if (iScore < 80) orgBMP = BitmapFactory.decodeResource(getResources(), R.raw.score4);						   
			else orgBMP = BitmapFactory.decodeResource(getResources(), R.raw.score5);						   
			
			ivResultFace.setImageBitmap(orgBMP);
			
			// The date shown is today in the Asia/Seoul zone, formatted with a year, month and day
			// pattern.
			Calendar cal = Calendar.getInstance (TimeZone.getTimeZone("Asia/Seoul"));
			SimpleDateFormat df = new SimpleDateFormat ("yyyy년 MM월 dd일");
			df.setTimeZone(cal.getTimeZone());
			String presentTime = df.format(cal.getTime());
			
			tvCustName.setText("");
			tvCurrDate.setText(presentTime);
			// These come from gLessonVO. When giNetStat is 0, getLessonResult reads nothing and
			// these views show whatever gLessonVO already held.
			tvTotSentence.setText(gLessonVO.getsentenceCnt());											
			tvFinalScore.setText(gLessonVO.getLessonScore() + "%");				
			tvFinalScore2.setText(gLessonVO.getLessonScore() + "%");
			
			// Moves both lesson counters forward by one, loads that lesson's info into gLessonVO
			// and runs LessonDownload, which opens Step1 once the lesson's files are in place.
			btnNextLesson.setOnClickListener(new OnClickListener() {		
				public void onClick(View v) { 
					giSelLessonOrder++;
					giSelLesson++;
				 	gLessonVO = getLessonInfo(Integer.toString(giSelLesson));
					LessonDownload();
				}
			});				
		} catch (Exception e ) {
			Util.writeError(e);
			Util.writeLog("DoLessonReport Exception: " + e.toString());
			e.printStackTrace();
		}					  	
	}
	
	/**
	 * Counts one lesson's sentences and successes in tbl_sentence and stores the score, sentence
	 * count and success count in gLessonVO as strings. Nothing is read when giNetStat is 0.
	 */
	public void getLessonResult(String sLessonNo) {
		try {
			String sqlSelect;
			Cursor c = null;
			SQLiteDatabase mDB;

			Util.writeLog("=== getLessonResult");

			// The lesson number goes through Util.PadInteger when shorter than three characters
			// and is then wrapped as e21_l…_s0000 to form the lesson_code value.
			if (sLessonNo.length() < 3) sLessonNo = Util.PadInteger(sLessonNo, 3);				
			sLessonNo = "e21_l" + sLessonNo + "_s0000";
			
			if (giNetStat != 0) {				    
				mDB = openOrCreateDatabase(LocalContentsPath + gsDBName, SQLiteDatabase.CREATE_IF_NECESSARY, null);

				// COUNT(*) counts all rows of the lesson, and the CASE count counts rows whose
				// success is '1'. The third column, non-null success values, is selected but not
				// read.
				sqlSelect = "SELECT lesson_code, max(date), COUNT(*) , COUNT(success)," +
							" COUNT(CASE WHEN success = '1' THEN 1 ELSE null END)" +
							" FROM tbl_sentence WHERE lesson_code = ?";
				try{
					c = mDB.rawQuery(sqlSelect, new String[] { sLessonNo });

					// An aggregate query with no GROUP BY returns exactly one row, so getCount is
					// 1 even for a lesson with no sentences.
					c.moveToFirst();					
					if (c.getCount() > 0) {	
						String lessonCode = c.getString(0);		
						int sentenceCnt = c.getInt(2);	
						int successCnt = c.getInt(4);

						// The success percentage, truncated: 7 of 9 gives 77.7 and so 77. With no
						// rows, 0.0/0.0 is NaN and the int cast gives 0.
						int score = (int)((double)successCnt/(double)sentenceCnt * 100);										

						System.out.println("=== [" + lessonCode + "][" + sentenceCnt + "][" + successCnt + "][" + score + "]");
						gLessonVO.setLessonScore(Integer.toString(score));							
						gLessonVO.setsentenceCnt(Integer.toString(sentenceCnt));
						gLessonVO.setSuccessCnt(Integer.toString(successCnt));
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The cursor and database are closed even when the query throws; that
					// exception is printed but not logged.
					if (c != null) c.close();
					if (mDB != null) mDB.close();
				}				
			}		    
		} catch (Exception e) {
			Util.writeError(e);
			Util.writeLog("getLessonResult Exception: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Makes btnRec a two-state toggle keyed by its tag. "play" records the microphone to voice.3gp
	 * under LocalContentsPath; "stop" ends the recording, hides the button and plays the recording
	 * back, and storyLoop continues only when that playback ends. No score comes from this path,
	 * so nothing is saved for the sentence. iPlayTime is only logged.
	 */
	private void voiceRecord(final int iPlayTime) {
		final MediaRecorder recorder = new MediaRecorder();
	    MediaPlayer mMPlayer = new MediaPlayer(); 
	    
		try {			
        	String pathForAppFiles = LocalContentsPath + "voice.3gp";
        	
        	System.out.println("=== voiceRecord " + iPlayTime + "sec");
        	
			btnRec.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    try{
                		System.out.println("=== btnRec.setOnClickListener, tag: " + btnRec.getTag());
                		
                		// The tag must already be "play" and mAnimation must exist; startAnimation
                		// sets up both, and startVoiceRecognitionActivity calls it just before
                		// this method.
                		if( btnRec.getTag().equals("play")) {                   		
                    	    Bitmap orgBMP = BitmapFactory.decodeResource(getResources(), R.raw.bt_stop2);	
                    	    btnRec.setImageBitmap(orgBMP);
                    	    btnRec.setTag("stop");
                			mAnimation.start();
          			
                    		ivMic.setVisibility(View.VISIBLE);

                    		// Any earlier recording is deleted before a new one is written to the
                    		// same path.
                    		File file = new File(pathForAppFiles);
                    	    file.delete();          
                    	    
                    	    Util.writeLog("=== voiceRecord");
                    	    
        		        	recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        		    		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        		        	recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        		        	recorder.setOutputFile(pathForAppFiles);
        		        	// The recorder stops on its own after 30000 ms (30 s).
        		        	recorder.setMaxDuration(30000);		

        		        	recorder.prepare();
        		        	Util.writeLog("=== voice record prepare");
        		        	
        		        	recorder.start();
        		        	Util.writeLog("=== voice record start");
                		} else if( btnRec.getTag().equals("stop")) {
                    	    Bitmap orgBMP = BitmapFactory.decodeResource(getResources(), R.raw.bt_record);	
                    	    btnRec.setImageBitmap(orgBMP);
                    	    btnRec.setTag("play");
                			mAnimation.stop();

                    		ivMic.setVisibility(View.INVISIBLE);        		                    		

        		        	// Hiding the button blocks another tap while the recording plays back.
        		        	btnRec.setVisibility(View.INVISIBLE);        
                    	    
                    		recorder.stop();
                    		recorder.release();
                    		Util.writeLog("=== voice record stop");
                    		
                    		// Waits 500 ms after the recorder stops before the file is opened for
                    		// playback.
                    		Thread.sleep(500);
                    		
                    	    Uri uri = Uri.parse(pathForAppFiles);
      			          
                    	    player = new MediaPlayer();
        			        player.setDataSource(Step3.this, uri);
    	        	    	player.prepare();
                     	    	player.start();
                     	        Util.writeLog("=== voice play start");
                      	 	player.setOnCompletionListener(new OnCompletionListener() {			
                      			public void onCompletion(MediaPlayer mp) {	
                                  	try{
                                  		player.release();
                      					Util.writeLog("=== voice play end"); 
                                  		storyLoop();
        		 				   	} catch(Exception e) {
        		 				   		e.printStackTrace();
        		 				   		Util.writeError(e);
        		 				   	}                                				
                                   }
                           });
                       }
                }catch(Exception e) {
                	Util.writeError(e);
                	Util.writeLog("btnRec.setOnClickListener Exception: " + e.toString());
                	e.printStackTrace();
                }
                }
             });

		} catch(Exception e) {
			Util.writeError(e);
			Util.writeLog("voiceRecord Exception: " + e.toString());
			e.printStackTrace();
		} 
	}
	
	/**
	* 음성 인식Activity를 실행한다.
	*/
	private void startVoiceRecognitionActivity(final int iPlayTime) {
		try {
			// On device "e201" or when giNetStat is 0, local recording and playback replace
			// recognition. Otherwise the platform recognizer is asked for English.
			if (gsDevice.equals("e201") || giNetStat == 0) {
				btnRec.setVisibility(View.VISIBLE);
				ivMic.setVisibility(View.INVISIBLE);
				startAnimation();
				voiceRecord(iPlayTime);
			} else {				
				// The platform speech recognizer answers with GOOGLE_CODE, and
				// onActivityResult scores its text.
				Intent recogIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				recogIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, "따라해 보세요.");
				recogIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.ENGLISH.toString());
				startActivityForResult(recogIntent, GOOGLE_CODE);
			}

			Util.writeLog("=== VoiceRecognitionActivity end");
		} catch(ActivityNotFoundException ex) {
			Util.writeLog("startVoiceRecognitionActivity ActivityNotFoundException: " + ex.toString());
			Toast.makeText(this, "Activity Not Found", Toast.LENGTH_LONG).show();
		} catch(Exception e) {
			Util.writeError(e);
			Util.writeLog("startVoiceRecognitionActivity Exception: " + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	* 음성 인식Activity를 실행한다.
	*/
	private void startNeuroRecognitionActivity(final int iPlayTime) {
		try {
			// The Recognition activity answers with NEURO_CODE, carrying its own SCORE.
			Intent intent = new Intent(this, Recognition.class);
	  		// DURATION is the sentence audio length in milliseconds from MediaPlayer.getDuration,
	  		// and RECOG_TEXT is the sentence the learner should say.
	  		intent.putExtra("DURATION", iPlayTime);	  				
	  		intent.putExtra("RECOG_TEXT", SentenceText);
	  		startActivityForResult(intent, NEURO_CODE);	  		
		}catch(ActivityNotFoundException ex) {
			Util.writeError(ex);
		}catch(Exception e) {
			Util.writeError(e);
			e.printStackTrace();
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	StringBuffer sbTrans = new StringBuffer();
    	try {
    		sTransText = "";
    		// An attempt with no result, such as a cancelled one, scores 0 and not the last score.
    		iScore = 0;
    		
    		Util.writeLog("=== onActivityResult requestCode: " + requestCode + ", resultCode:" + resultCode);
    		
    		if(requestCode == GOOGLE_CODE && resultCode == RESULT_OK) {
    			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
    			// All recognizer alternatives are joined with no separator before scoring, so
    			// ["hello", "yellow"] becomes "helloyellow".
    			for (int i = 0; i < matches.size(); i++) {
    				sbTrans.append(matches.get(i));
    			}

    			if (bTest) lblTranslation.setText(sbTrans.toString());
    			
    			sTransText = sbTrans.toString();
    			iScore = getScore(SentenceText, sTransText);

    		} else if (requestCode == NEURO_CODE && resultCode == RESULT_OK) {
    			// A missing SCORE extra gives -1.
    			iScore =  data.getIntExtra("SCORE", -1);

    		} else if(requestCode == LESSONDOWN_CODE && resultCode == RESULT_OK) {
            	// the next lesson starts only once all its files arrived
            	release();
              	Intent intent = new Intent(Step3.this, Step1.class);
              	startActivity(intent);
              	finish();
			}
    		
    		if (requestCode == GOOGLE_CODE || requestCode == NEURO_CODE) {
    			Util.writeLog("===== Sentence Recog. Result ====");
    			Util.writeLog(" [" + SentenceText + "]");
    			
    			if (giRecogEngine == 1) Util.writeLog(" [" + sTransText + "]");

    			Util.writeLog("=================================");

    			// The test is strictly greater than giTargetScore, the same one getACSResult uses
    			// for TYPE, so a score equal to the target counts as a failure.
    			if (iScore > giTargetScore) {
    				sPass = "1";
    				sSuccess = "1";   				
    				resultGood();   				
    			} else {
    				sPass = "2";
    				sSuccess = "0";   				
    				resultFail();    				
    			}    							
    		}

        	super.onActivityResult(requestCode, resultCode, data);
        }catch(Exception e) {
			Util.writeError(e);
			Util.writeLog("onActivityResult Exception: " + e.toString());
			e.printStackTrace();
		}
    }

    /** 인식 점수로 결과 XML을 만든다. */
    public StringBuffer getACSResult(String sentenceCode, int iScore) {
    	// Builds one Result element with TYPE 1 or 0 wrapping a Sentence element. For code s1,
    	// score 85 and target 70 the result is <Result TYPE="1"><Sentence ID="s1"
    	// SCORE="85"></Sentence><Extra></Extra></Result>.
    	StringBuffer sbACSResult = new StringBuffer();
    	
    	try {        
    		if (iScore > giTargetScore) {
        		sbACSResult.append("<Result TYPE=\"1\">");				
    		} else {
        		sbACSResult.append("<Result TYPE=\"0\">");				    			
			}

    		sbACSResult.append("<Sentence ID=\"" + sentenceCode + "\" SCORE=\"" + iScore + "\">");
    		sbACSResult.append("</Sentence>");
    		sbACSResult.append("<Extra>");
    		sbACSResult.append("</Extra>");
    		sbACSResult.append("</Result>");
    		   		
    		return sbACSResult;
        }catch(Exception e){
        	Util.writeLog("getACSResult Exception: " + e.toString());
        	e.printStackTrace();
        }
		return null;
    }	
	
	/**
	 * Plays the success sound; when it ends, the result is saved if this is the second pass, and
	 * storyLoop moves to the next sentence. bFail is cleared so the next sentence gets its own
	 * retry.
	 */
	private void resultGood() {
		try {
			bFail = false;
  	  		resPlayer = MediaPlayer.create(this, R.raw.a_dingdongdang);
    	  	if(resPlayer != null) {
    	  		resPlayer.start();
    			
    	  		resPlayer.setOnCompletionListener(new OnCompletionListener() {
    				public void onCompletion(MediaPlayer mp) {
    		    		resPlayer.release();
    		    		lblTranslation.setText("");
    		    		    		            		
    		    		StringBuffer sbACSResult = getACSResult(SentenceCode, iScore);
  		    		
    		    		// Results are saved only in the second pass; first-pass results are not
    		    		// saved.
    		    		if (stepLevel == 2) {
        		    		setStudy(sPass, sSuccess, SentenceCode, sbACSResult);
        		    		Util.writeLog("===== setStudy: sPass[" + sPass + "], sentence[" + SentenceText + "], sbACSResult[" + sbACSResult + "]");
    		    		}
    					
    		    		storyLoop();
    				}
    			});  	  	
    	  	}	
		}catch(Exception e) {
			Util.writeError(e);
			Util.writeLog("resultGood Exception: " + e.toString());
			e.printStackTrace();
		}
		
	}
	
	/**
	 * On a first failure it plays the try-again sound, steps step back by one and replays the same
	 * sentence. A second failure in a row saves the failed result in the second pass and moves on
	 * without a sound. For example, sentence 3 fails with step at 4: step goes back to 3 and the
	 * sentence replays (step is 4 again). On a second failure, bFail is already set, so the result
	 * is saved with success "0" and the next sentence follows.
	 */
	private void resultFail() {
		try {
	  		if (bFail) {
	    		StringBuffer sbACSResult = getACSResult(SentenceCode, iScore);
	    		
	    		if (stepLevel == 2) {
		    		setStudy(sPass, sSuccess, SentenceCode, sbACSResult);		    			    		
		    		Util.writeLog("===== setStudy: sPass[" + sPass + "], sSuccess[" + sSuccess + "], sentence[" + SentenceText + "], sbACSResult[" + sbACSResult + "]");
	    		}

	    		bFail = false;
	    		storyLoop();		       		
	  		} else {
	  			bFail = true;
	  	  		resPlayer = MediaPlayer.create(this, R.raw.a_tryagain);
		    	  if(resPlayer != null) {
		    	  		resPlayer.start();
		    			
		    	  		resPlayer.setOnCompletionListener(new OnCompletionListener() {
		    				public void onCompletion(MediaPlayer mp) {
		    		    		resPlayer.release();
		    		    		
		    		    		lblTranslation.setText("");
		    		            // Undoes the increment storyLoop made when playback started, so
		    		            // the next call plays this sentence again.
		    		            step = step - 1;						
		    					
		    		    		storyLoop();
		    				}
		    			});  	  	
		    	  	}	  				
	  		}
		}catch(Exception e) {
			Util.writeError(e);
			Util.writeLog("resultFail Exception: " + e.toString());
			e.printStackTrace();
		}	  	  
	}
	
	/**
	 * Builds an eight-frame looping animation of 250 ms per frame (2 s per cycle) as ivMic's
	 * background. It also resets btnRec to the record image with tag "play", the state
	 * voiceRecord's listener expects to find first.
	 */
	private void startAnimation() {		
		int Duration = 250;
		/** Set the resource with the AnimationDrawable */		
		BitmapDrawable frame1 = (BitmapDrawable)getResources().getDrawable(R.raw.speaknow_01);
		BitmapDrawable frame2 = (BitmapDrawable)getResources().getDrawable(R.raw.speaknow_02);
		BitmapDrawable frame3 = (BitmapDrawable)getResources().getDrawable(R.raw.speaknow_03);
		BitmapDrawable frame4 = (BitmapDrawable)getResources().getDrawable(R.raw.speaknow_04);
		BitmapDrawable frame5 = (BitmapDrawable)getResources().getDrawable(R.raw.speaknow_05);
		BitmapDrawable frame6 = (BitmapDrawable)getResources().getDrawable(R.raw.speaknow_06);
		BitmapDrawable frame7 = (BitmapDrawable)getResources().getDrawable(R.raw.speaknow_07);
		BitmapDrawable frame8 = (BitmapDrawable)getResources().getDrawable(R.raw.speaknow_08);

		mAnimation = new AnimationDrawable();
		
		mAnimation.addFrame(frame1, Duration);
		mAnimation.addFrame(frame2, Duration);
		mAnimation.addFrame(frame3, Duration);
		mAnimation.addFrame(frame4, Duration);
		mAnimation.addFrame(frame5, Duration);
		mAnimation.addFrame(frame6, Duration);
		mAnimation.addFrame(frame7, Duration);
		mAnimation.addFrame(frame8, Duration);

	    Bitmap orgBMP = BitmapFactory.decodeResource(getResources(), R.raw.bt_record);	
	    btnRec.setImageBitmap(orgBMP);
	    btnRec.setTag("play");

		ivMic.setBackgroundDrawable(mAnimation);
		mAnimation.setOneShot(false);
		mAnimation.start();					 		
	}			

	/**
	 * Writes sSuccess and today's date (yyyyMMdd, Asia/Seoul) into the tbl_sentence row whose code
	 * is sSentenceCode; a code with no row updates nothing. sPass and sbACSResult are not used by
	 * the update.
	 */
	public void setStudy(String sPass, String sSuccess, String sSentenceCode, StringBuffer sbACSResult) {
		try {
			Calendar cal = Calendar.getInstance (TimeZone.getTimeZone("Asia/Seoul"));
			SimpleDateFormat df = new SimpleDateFormat ("yyyyMMdd");
			df.setTimeZone(cal.getTimeZone());
			String presentDate = df.format(cal.getTime());

			SQLiteDatabase mDB = openOrCreateDatabase(LocalContentsPath + gsDBName, SQLiteDatabase.CREATE_IF_NECESSARY, null);  	
			mDB.execSQL("UPDATE tbl_sentence SET success = ?, date = ? WHERE code = ?;", new Object[] { sSuccess, presentDate, sSentenceCode });
			mDB.close();    
		}catch(Exception e) {
			Util.writeLog("setStudy Exception: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Builds a config entry for each of three files of the current lesson that is missing locally
	 * or whose local length differs from the size Util.getRemoteFileSize reports: the
	 * image-mapping video, the lesson mp3 from MP3FileList and the audio zip that storyLoop
	 * unpacks sentences from. It returns the config when at least one entry was added, otherwise
	 * an empty string.
	 */
	protected String checkLessonDownload() {
		try {
			boolean bDown = false;
			StringBuffer sbConfig = new StringBuffer();
			
			Util.writeLog("=== start LessonDownload...");

			sbConfig.append("<config>\n");
			
			System.out.println("== local vod: " + LocalVODPath + gLessonVO.getImageMappingVODFile());
			if (!Util.IsExists(LocalVODPath + gLessonVO.getImageMappingVODFile())) {
				bDown = true;
				// Each entry gives a remote src and a local dest; the video is always fetched from
				// the galaxy folder under its path.
				sbConfig.append("< file src=\"" + VOD_Url + "/" + gLessonVO.getImageMappingVODPath() + "/galaxy/" + gLessonVO.getImageMappingVODFile() + ".mp4\"\n");
				sbConfig.append("\tdest=\"" + LocalVODPath + gLessonVO.getImageMappingVODFile() + "\"/>\n");
			} else {
				System.out.println("== server vod: " + VOD_Url + "/" + gLessonVO.getImageMappingVODPath() + "/" + gLessonVO.getImageMappingVODFile() + ".mp4");				           
		    	int iFileSize = Util.getRemoteFileSize(VOD_Url + "/" + gLessonVO.getImageMappingVODPath() + "/galaxy/" + gLessonVO.getImageMappingVODFile() + ".mp4");

		    	File file = new File(LocalVODPath + gLessonVO.getImageMappingVODFile());

		    	if (iFileSize != file.length()) {
					bDown = true;
					sbConfig.append("< file src=\"" + VOD_Url + "/" + gLessonVO.getImageMappingVODPath() + "/galaxy/" + gLessonVO.getImageMappingVODFile() + ".mp4\"\n");
					sbConfig.append("\tdest=\"" + LocalVODPath + gLessonVO.getImageMappingVODFile() + "\"/>\n");
		    	}
			}

			// MP3FileList is indexed by giSelLessonOrder minus one, so the lesson order counts
			// from 1.
			if (!Util.IsExists(LocalAudioPath + MP3FileList[giSelLessonOrder-1])) {
				bDown = true;
				sbConfig.append("< file src=\"" + MP3AudioUrl + "/" + MP3AudioPath + "/" + MP3FileList[giSelLessonOrder-1]  + ".mp3\"\n");
				sbConfig.append("\tdest=\"" + LocalAudioPath + MP3FileList[giSelLessonOrder-1] + "\"/>\n");
			} else {           
		    	int iFileSize = Util.getRemoteFileSize(MP3AudioUrl + "/" + MP3AudioPath + "/" + MP3FileList[giSelLessonOrder-1]  + ".mp3");

		    	File file = new File(LocalAudioPath + MP3FileList[giSelLessonOrder-1]);

		    	if (iFileSize != file.length()) {
					bDown = true;
					sbConfig.append("< file src=\"" + MP3AudioUrl + "/" + MP3AudioPath + "/" + MP3FileList[giSelLessonOrder-1]  + ".mp3\"\n");
					sbConfig.append("\tdest=\"" + LocalAudioPath + MP3FileList[giSelLessonOrder-1] + "\"/>\n");
		    	}
			}

			if (!Util.IsExists(LocalAudioPath + "audio" + Util.PadInteger(Integer.toString(giSelLesson), 2) + ".zip")) {		     
				bDown = true;
				sbConfig.append("< file src=\"" + Audio_Url + "/mp3/audio" + Util.PadInteger(Integer.toString(giSelLesson), 2) + ".zip\"\n");
				sbConfig.append("\tdest=\"" + LocalAudioPath + "audio" + Util.PadInteger(Integer.toString(giSelLesson), 2) + ".zip\"/>\n");
			} else {           
		    	int iFileSize = Util.getRemoteFileSize(Audio_Url + "/mp3/audio" + Util.PadInteger(Integer.toString(giSelLesson), 2) + ".zip");

		    	File file = new File(LocalAudioPath + "audio" + Util.PadInteger(Integer.toString(giSelLesson), 2) + ".zip");
		    	
		    	System.out.println("=== remote size:" + iFileSize + ", local size:" + file.length());

		    	if (iFileSize != file.length()) {
					bDown = true;
					sbConfig.append("< file src=\"" + Audio_Url + "/mp3/audio" + Util.PadInteger(Integer.toString(giSelLesson), 2) + ".zip\"\n");
					sbConfig.append("\tdest=\"" + LocalAudioPath + "audio" + Util.PadInteger(Integer.toString(giSelLesson), 2) + ".zip\"/>\n");
		    	}
			}
			sbConfig.append("</config>\n");
            
            if (bXMLLog) {
            	Util.writeLog("=== filedown xml ===");
            	Util.writeLog(sbConfig.toString());
            	Util.writeLog("=== filedown xml ===");
            }
            
            // An empty string means nothing needs fetching, and LessonDownload then goes straight
            // to Step1.
            if (bDown)
            	return sbConfig.toString();
            else 
            	return "";
		} catch (Exception e) {
			Util.writeError(e);
			e.printStackTrace();
		}
		
		// An exception also returns an empty string, so LessonDownload then behaves as if every
		// file were current.
		return "";
	}
	
	/**
	 * With nothing to fetch, or with giNetStat 0, it opens Step1 at once. With giNetStat 2 it asks
	 * first and downloads only on confirm. Download completion returns to onActivityResult under
	 * LESSONDOWN_CODE.
	 */
	protected void LessonDownload() {
		try {
			final String sConfig = checkLessonDownload();

			if (sConfig.equals("")) {
            	release();
              	Intent intent = new Intent(Step3.this, Step1.class);
              	startActivity(intent);
              	finish();				
			} else {
				if (giNetStat == 0)  {
	            	release();
	              	Intent intent = new Intent(Step3.this, Step1.class);
	              	startActivity(intent);
	              	finish();				
				} else if (giNetStat == 0) {
	        		Toast.makeText(this, "\n서버에 연결할 수 없습니다.\n\n오프라인 상태로 진행합니다.\n", Toast.LENGTH_LONG).show();			
				} else if (giNetStat == 1) {
	                // When giNetStat is 1, download without asking. The result comes back as
	                // LESSONDOWN_CODE.
	                Intent intent = new Intent(this, DownloaderActivity.class);
	                intent.putExtra("EXTRA_FILE_CONFIG", sConfig);
	                startActivityForResult(intent, LESSONDOWN_CODE);
				} else if (giNetStat == 2) {				
		            AlertDialog.Builder bld = new AlertDialog.Builder(this);
		            bld.setMessage("3G 망으로 연결하시겠습니까?\n\n레슨당 30~40MB 정도의 컨텐츠가 다운로드 됩니다.");
		            bld.setTitle("알림");
		            bld.setIcon(R.drawable.icon);

		        	bld.setPositiveButton("확인", new DialogInterface.OnClickListener() {				
		        		public void onClick(DialogInterface dialog, int whichButton) {
		                    Intent intent = new Intent(Step3.this, DownloaderActivity.class);
		                    intent.putExtra("EXTRA_FILE_CONFIG", sConfig);
		                    startActivityForResult(intent, LESSONDOWN_CODE);
						}
					});				
					
					// Cancelling only logs; the report stays on screen, and the lesson counters
					// keep the values the next-lesson button gave them.
					bld.setNegativeButton("취소", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
				    		Util.writeLog("=== cancel onClick");
				    	}
					});
		            
					bld.show(); 
				}
			}
		}catch(Exception e) { 
			Util.writeError(e);
			Util.writeLog("LessonDownload Exception: " + e.toString());
			e.printStackTrace();
		}		
	}	
	
	/**
	 * Frees both players, drops the images of the inherited background views and of this step's
	 * scene and drawer views, and sets all of them to null. Each finish() in this class comes
	 * right after a call to it, since ivSceneView and the drawer buttons are null afterwards.
	 */
	private void release() {
        // resPlayer 리소스 해제
        if (resPlayer != null) {
        	resPlayer.release();
        	resPlayer = null;
        }

        // player 리소스 해제
        if (player != null) { 
        	player.release();
        	player = null;
        }

        // bgHome 리소스 해제
        if (bgHome != null) { 
        	bgHome.setImageDrawable(null);
        }
        bgHome = null; 
        
        // bgMain 리소스 해제
        if (bgMain != null) { 
        	bgMain.setImageDrawable(null);
        }
        bgMain = null; 
        
        // background 리소스 해제
        if (background != null) {
        	background.setImageDrawable(null);
        }
        background = null;      
        
        if (ivSceneView != null) {
        	ivSceneView.setImageDrawable(null);
        }
        ivSceneView = null;
        
        // btnHandle 리소스 해제
        if (btnHandle != null) {
        	btnHandle.setImageBitmap(null);
        }
        btnHandle = null;

        // btnDrawer1 리소스 해제
        if (btnDrawer1 != null) {
        	btnDrawer1.setImageBitmap(null);
        }
        btnDrawer1 = null;

        // btnDrawer2 리소스 해제
        if (btnDrawer2 != null) {
        	btnDrawer2.setImageBitmap(null);
        }
        btnDrawer2 = null;

        // btnDrawer3 리소스 해제
        if (btnDrawer3 != null) {
        	btnDrawer3.setImageBitmap(null);
        }
        btnDrawer3 = null;

        // btnDrawer4 리소스 해제
        if (btnDrawer4 != null) {
        	btnDrawer4.setImageBitmap(null);
        }
        btnDrawer4 = null;

        // btnDrawer5 리소스 해제
        if (btnDrawer5 != null) {
        	btnDrawer5.setImageBitmap(null);
        }
        btnDrawer5 = null;

        // btnDrawer6 리소스 해제
        if (btnDrawer6 != null) {
        	btnDrawer6.setImageBitmap(null);
        }
        btnDrawer6 = null;

        // btnDrawer7 리소스 해제
        if (btnDrawer7 != null) {
        	btnDrawer7.setImageBitmap(null);
        }
        btnDrawer7 = null;

        // Requests a garbage collection once the references are gone.
        System.gc();
	}
}
