/*
 * Runs one lesson step as a spoken drill. After a title sound it walks the lesson's scenes, their
 * sentences and each sentence's blocks, playing each block's audio and asking the learner to
 * repeat it, then shows a score report. storyLoop is the single driver: it keeps its place in
 * stepLevel, sceneLevel, step and blockLevel. Each asynchronous end (title sound, block audio,
 * recognition result, feedback sound, recorded playback) calls storyLoop again to take the next
 * action. Speech is scored by the platform recognizer plus getScore or by the Recognition
 * activity; on one device or with no network it is only recorded and played back. Drawer buttons
 * leave for other steps, and the report's next button checks downloads and then moves to Step1.
 */
package com.seltelix.english21.Lite.Lesson.Step4;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.seltelix.english21.Lite.Common.Dao.BeanstalkVO;
import com.seltelix.english21.Lite.Common.Dao.BlockVO;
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

public class Step4 extends StepBase {
	/**
	 * Built by startAnimation; the record button's listener and the waiting thread in voiceRecord
	 * start and stop it, so startAnimation has to run before them.
	 */
	private AnimationDrawable mAnimation;
	/**
	 * Scratch bitmaps: each use decodes or scales into them, hands the result to a view and sets
	 * them back to null.
	 */
	static Bitmap orgBMP, resizeBMP, bitmap;
	
	/**
	 * storyLoop does nothing while this is false. onDestroy clears it so media or recognition
	 * callbacks that arrive later do not restart the lesson, and onStart sets it again.
	 */
	boolean bLive = true;
	/**
	 * bFail records that the current block has already failed once. startStep means the current
	 * scene's layer image still has to be drawn.
	 */
	boolean bFail, startStep;
	
	/**
	 * Plays the title and feedback sounds; block audio and recorded playback go through the
	 * separate player field.
	 */
	MediaPlayer resPlayer = null;
	Boolean bContinue = true, bBreak = true, bConversationFinish = false, 
	bLineByLineExit = false, bConversationExit = false, bLineByLineFinish = false;	
	
	private RelativeLayout titleLayout, linebylineLayout;
	private ImageView ivTitle, btnDrawer1, btnDrawer2, btnDrawer3, btnDrawer4, 
	btnDrawer5, btnDrawer6, btnDrawer7, ivSceneView, ivDialogBar, ivMic, 
	ivResultFace, btnNextLesson;
	private ImageButton btnRec;
	private TextView tvTitle1, tvTitle2, tvDialogRight, tvMic, lblTranslation, 
	tvCustName, tvCurrDate, tvTotSentence, tvFinalScore, tvFinalScore2;
	private SlidingDrawer mDrawer;
	/**
	 * BlockText is the text of the block now being practised: it is shown, passed to Recognition
	 * and scored against. sPass is set to "1" on a pass and "2" on a fail.
	 */
	String BG_Name = "", PNG_Name = "", BlockText = "", sPass, sSuccess;
	
	/**
	 * stepLevel is the phase (0 title, 1 drill, 2 report); sceneLevel, step and blockLevel are the
	 * indexes of the scene, the sentence within it and the next block within that sentence.
	 */
	int step, sceneLevel, stepLevel, blockLevel, giLinebylineStep;
	String imgName = "", bgName = "";	
	private String sTransText = "";
	BeanstalkVO gBeanstalkVO = null;
	
	/**
	 * Releases both players so no completion callback plays on, and clears bLive before the base
	 * teardown.
	 */
	protected void onDestroy() {
		System.out.println("=== Step4 Destroy");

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
	
	protected void onPause() {
		System.out.println("=== Step4 onPause");
		super.onPause();
	}
	
	protected void onStart() {
		System.out.println("=== Step4 onStart");
		bLive = true;		
		super.onStart();
	}	

	/**
	 * Sets up a full-screen window that keeps the screen on, picks a layout by display width,
	 * binds the views, resets the lesson position and runs storyLoop once; everything after that
	 * is driven by callbacks and button listeners.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("=== Step4 onCreate");

        // hide title bar
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        	WindowManager.LayoutParams.FLAG_FULLSCREEN);		
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // The layout depends on the width in pixels. For example, width 1280 with giOSVer 2 gives
        // step4_1280, width 1280 with any other giOSVer gives step4_1280x750, and width 800 or any
        // unlisted width gives step4.
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        gResolution = d.getWidth();

        if (gResolution == 1024) {
        	setContentView(R.layout.step4_1024);
        } else if (gResolution == 1280) {
        	if (giOSVer == 2){
        		setContentView(R.layout.step4_1280);
        	} else {
        		setContentView(R.layout.step4_1280x750);
        	}
        } else {
        	setContentView(R.layout.step4);
        }		
		
		try {
			titleLayout = (RelativeLayout) this.findViewById(R.id.titleLayout);				
			linebylineLayout = (RelativeLayout) this.findViewById(R.id.linebylineLayout);				
			
			// the sliding drawer is only used with the 800-wide layout
			if (gResolution == 800) {
				mDrawer = (SlidingDrawer) this.findViewById(R.id.slidingdrawer);							
			}
			
			ivTitle = (ImageView) this.findViewById(R.id.ivTitle);
			tvTitle1 = (TextView) this.findViewById(R.id.title1);
			tvTitle2 = (TextView) this.findViewById(R.id.title2);
			
			btnDrawer1 = (ImageView) this.findViewById(R.id.btn1);
			btnDrawer2 = (ImageView) this.findViewById(R.id.btn2);
			btnDrawer3 = (ImageView) this.findViewById(R.id.btn3);
			btnDrawer4 = (ImageView) this.findViewById(R.id.btn4);
			btnDrawer5 = (ImageView) this.findViewById(R.id.btn5);
			btnDrawer6 = (ImageView) this.findViewById(R.id.btn6);
			btnDrawer7 = (ImageView) this.findViewById(R.id.btn7);
			
			tvDialogRight = (TextView) this.findViewById(R.id.dialogue_right);
			ivDialogBar = (ImageView) this.findViewById(R.id.dialog_bar);
			
			ivSceneView = (ImageView) this.findViewById(R.id.sceneView);
			ivMic = (ImageView) this.findViewById(R.id.ivMic);	
			tvMic = (TextView) this.findViewById(R.id.tvMic);
			btnRec = (ImageButton) findViewById(R.id.btnRec);
			lblTranslation = (TextView) this.findViewById(R.id.lblTranslation);
			
			ivResultFace = (ImageView) this.findViewById(R.id.faceView);
			tvCustName = (TextView) this.findViewById(R.id.custName);
			tvCurrDate = (TextView) this.findViewById(R.id.currDate);
			tvTotSentence = (TextView) this.findViewById(R.id.totSentence);
			tvFinalScore = (TextView) this.findViewById(R.id.finalScore);
			tvFinalScore2 = (TextView) this.findViewById(R.id.finalScore2);
			btnNextLesson = (ImageView) this.findViewById(R.id.btnNextLesson);
			
			// Starts at the title phase and at the first block. sceneLevel keeps its default 0 in
			// a new activity.
			step = 0;
			stepLevel = 0;
			blockLevel = 0;
			startStep = true;					

			// Must be loaded before storyLoop, because phase 1 reads the scene list from it.
			gBeanstalkVO = this.getBeanstalkInfo(Integer.toString(giSelLesson));
			Util.writeLog("=== getBeanstalkInfo size:" + gBeanstalkVO.getSceneVOList().size());			
			
			// With stepLevel 0 this only shows the title and starts its sound; the drill begins
			// from that sound's completion listener.
			this.storyLoop();
	
			// Listener Setting
			if (gResolution == 800) {
				// Opening the drawer only swaps three button images; any failure is logged.
				mDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
					public void onDrawerOpened() {					
						try {
							btnDrawer2.setImageResource(R.raw.bt_im_on);
							btnDrawer3.setImageResource(R.raw.bt_con_on);
							btnDrawer4.setImageResource(R.raw.bt_line_on);
						} catch (Exception e) {
							Util.writeError(e);
							Util.writeLog("setOnDrawerOpenListener Exception:" + e.toString());
							e.printStackTrace();
						}
					}
				});
	
				mDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
					public void onDrawerClosed() {
						Log.v("SlidingDrawerActivity", "onDrawerClosed()");
					}
				});
			}
						
			// Ends this step without starting another, so the user returns to whatever activity
			// started it.
			btnDrawer1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Util.writeLog("=== Button ChangeLesson clicked");
					
					if (gResolution == 800) {
						mDrawer.close();						
					}
					
					finish();
				}
			});			

			// Each navigation button starts its target step and then finishes this one, so Back
			// does not return to this step.
			btnDrawer2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Util.writeLog("=== Button ImageMapping clicked");
					
					if (gResolution == 800) {
						mDrawer.close();						
					}
					
					Intent intent = new Intent(Step4.this, Step1.class);
					startActivity(intent);
					
					finish();
				}
			});			
			
			btnDrawer3.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {		
					if (gResolution == 800) {
						mDrawer.close();						
					}
					
					Intent intent = new Intent(Step4.this, Step2.class);
					startActivity(intent);				
					
					finish();
				}
			});
			
			// This button and the last one belong to the current step, so they only close the
			// drawer.
			btnDrawer4.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {		
					if (gResolution == 800) {
						mDrawer.close();						
					}
				}
			});			
			
			btnDrawer5.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Step5 opens only when giNetStat is 1; with any other value a notice is shown
					// and the step stays.
					if (giNetStat != 1) {
						Toast.makeText(Step4.this, "VOD재생은 Wi-Fi망에서만 가능합니다.\n네트워크 연결상태를 확인 후 사용하시기 바랍니다.", Toast.LENGTH_LONG).show();
					} else {
						if (gResolution == 800) {
							mDrawer.close();						
						}
	
						Intent intent = new Intent(Step4.this, Step5.class);
						startActivity(intent);	
						
						finish();
					}
				}
			});			
			
			btnDrawer6.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {	
					if (gResolution == 800) {
						mDrawer.close();						
					}
					
					Intent intent = new Intent(Step4.this, Step6.class);
					startActivity(intent);		
					
					finish();
				}
			});			
			
			btnDrawer7.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {		
					if (gResolution == 800) {
						mDrawer.close();						
					}
				}
			});			
			
		} catch (Exception e) {
			// A failure anywhere in setup is only logged; views bound before it stay usable.
			Util.writeError(e);
			e.printStackTrace();
		}
	}
	
	/* Bitmap 파일을 Load해서 보여줌 */
	private void drawImage(int mode, String imgName) {
		// Decodes one PNG from the package zip selected by giPackageNo and shows it in
		// ivSceneView. Mode 1 sets it as the view's background; mode 2 sets it as the view's image
		// and clears startStep; other modes decode the image but show nothing.
		try {
			// The zip is opened and closed on each call. A missing zip or entry throws into the
			// catch, which only logs; in mode 2 startStep then stays true, so the next block tries
			// the layer image again.
			ZipFile zipFile = new ZipFile(LocalImagePath + "package"+ giPackageNo +".zip");				
			ZipEntry zipEntry = zipFile.getEntry(imgName); 
			BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(zipEntry));
            // bitmap variable set
            bitmap = BitmapFactory.decodeStream(bis);
			// input stream close
            bis.close();
            zipFile.close();
            
			//--- draw drawable ---//
			drawable = new BitmapDrawable(bitmap); 

			if (mode == 1) {
				System.out.println("***** background image");
				ivSceneView.setBackgroundDrawable(drawable);
			} else if (mode ==2) {
				System.out.println("***** scene image");				
				ivSceneView.setImageDrawable(drawable);
				startStep = false;
			}
			
			// The view keeps its own reference to the drawable, so these fields can be cleared at
			// once.
			drawable = null;
			bitmap = null;
			System.gc(); 
			/* 쓰지않는 object GC 에게 처리 */
		} catch (Exception e) {
			Util.writeError(e);
			e.printStackTrace();
		}
	}	
	
	/**
	 * Takes one action and returns; callbacks call it again. Phase 0 shows the title, phase 1
	 * finds the next block and plays it, and phase 2 shows the report. It calls itself directly to
	 * skip exhausted lists. For example, for a scene whose two sentences hold 3 and 0 blocks, the
	 * fourth call finds blockLevel 3 ≥ 3 and moves to sentence 1; that sentence has no blocks, so
	 * the next call moves to the next scene without waiting.
	 */
	private void storyLoop() {		
		ArrayList<SceneVO> sceneList = new ArrayList<SceneVO>(); 	// Beanstalk에 속한 scene list
		ArrayList<SentenceVO> sentenceList = new ArrayList<SentenceVO>(); 	// Scene에 속한 sentence list
		ArrayList<BlockVO> blockList = new ArrayList<BlockVO>(); 	// Sentence에 속한 block list
		// Copy buffer for extracting block audio. nRead starts at 1, so the copy loop makes at
		// least one read.
		byte[] bData = new byte[1024];
		int nRead = 1, sceneCnt, blockCnt, sentenceCnt;		
		
		try {
			if (bLive) {
				System.out.println("=== storyLoop stepLevel:" + stepLevel + ", sceneLevel:" + sceneLevel + ", step:" + step);
			
				if (stepLevel == 0) {
					// stepLevel is raised before the sound starts, so the completion listener's
					// storyLoop call enters the drill phase.
					stepLevel = 1;						
												
					ivTitle.setImageResource(R.raw.tit_bean);					
					tvTitle1.setText(giSelLesson + "." + gLessonVO.getName());
					tvTitle2.setText(gLessonVO.getTitle());						

					// Opening and closing the package zip throws if it cannot be opened, which
					// reaches the catch before the title sound starts.
					ZipFile zipFile = new ZipFile(LocalImagePath + "package"+ giPackageNo +".zip");				
					zipFile.close();
					resPlayer = MediaPlayer.create(this, R.raw.a_beanstalk); 							
					resPlayer.start();	
					
					// When the title sound ends, the title is hidden, the drill layout is shown,
					// the lesson background is drawn in mode 1 and the drill begins.
					resPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {	
							resPlayer.release();
							ivTitle.setImageBitmap(null);
							titleLayout.setVisibility(RelativeLayout.INVISIBLE);
							btnNextLesson.setVisibility(RelativeLayout.INVISIBLE);
							linebylineLayout.setVisibility(RelativeLayout.VISIBLE);

							bgName = gLessonVO.getBackgroundImageFile() + ".png";
							drawImage(1, bgName);
							
							storyLoop();
						}
					});
				} else if (stepLevel == 1) {
					sceneList = gBeanstalkVO.getSceneVOList();
					// In test mode each count (scenes here, then sentences and blocks below) is
					// capped at iTestCnt; for example, with iTestCnt 2 and 5 scenes, only the
					// first 2 scenes are played.
					if (bTest) {
						if (sceneList.size() > iTestCnt) {
							sceneCnt = iTestCnt;
						} else {
							sceneCnt = sceneList.size();
						}
					} else {
						sceneCnt = sceneList.size();	
					}
					 
					if (sceneLevel < sceneCnt) {
						SceneVO sceneVO = sceneList.get(sceneLevel);
						sentenceList = sceneVO.getSentenceList();
						if (bTest) {
							if (sentenceList.size() > iTestCnt) {
								sentenceCnt = iTestCnt;
							} else {
								sentenceCnt = sentenceList.size();
							}
						} else {
							sentenceCnt = sentenceList.size();	
						}						
						
						if (step < sentenceCnt) {
							SentenceVO sentenceVO = sentenceList.get(step);	
							
							// startStep is true only at the start of the lesson and after each
							// scene change, so the scene's layer image is drawn at its first
							// block.
							if (startStep) {
								imgName = sceneVO.getLayerImageFile() + ".png";
								drawImage(2, imgName);
							}

							blockList = sentenceVO.getBlockList();							
							if (bTest) {
								if (blockList.size() > iTestCnt) {
									blockCnt = iTestCnt;
								} else {
									blockCnt = blockList.size();
								}
							} else {
								blockCnt = blockList.size();	
							}							
							
							if (blockLevel < blockCnt) {	// block 존재
								BlockVO blockVO = blockList.get(blockLevel);
								BlockText = blockVO.getText();
								tvDialogRight.setText(BlockText);
								
								MP3_Name = blockVO.getAudioFile() + ".mp3";

								// extract the block audio from the lesson zip if it is not there yet
								if (!Util.IsExists(LocalAudioPath + "/" + MP3_Name)) {
									// The block audio comes from the lesson's audio zip, whose
									// name holds the lesson number padded to width 2. The same zip
									// name is checked by checkLessonDownload.
									ZipFile zipFile = new ZipFile(LocalAudioPath + "audio" + Util.PadInteger(Integer.toString(giSelLesson)
											,2) + ".zip");	
																			
									ZipEntry zipEntry = zipFile.getEntry(MP3_Name); 
									BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(zipEntry));
																		
									File mp3file = new File(LocalAudioPath + "/" + MP3_Name);
									BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(mp3file, false));
									// Copies until read returns -1. The output stream overwrites
									// rather than appends.
									while (nRead > 0) {
										nRead = bis.read(bData);
										if (nRead > 0) {
											bos.write(bData, 0, nRead);
										}
									}
									bos.close();
									bis.close();
									zipFile.close();
								}
								
								// A new player is created for each block and prepared
								// synchronously before it starts.
								Uri uri = Uri.parse(LocalAudioPath + "/" + MP3_Name);
								player = new MediaPlayer();				
								player.setDataSource(this, uri);
								player.prepare();
								player.start();
								// blockLevel advances as soon as playback starts, so the storyLoop
								// call after the result moves on; resultFail steps it back to
								// replay the block.
								blockLevel++;
																
								player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									public void onCompletion(MediaPlayer mp) {
										// The duration is read before release, because a released
										// player can no longer be queried.
										int iPlayTime = player.getDuration();
										
										if (player != null) {
											player.stop();
											player.release();
											player = null;			
										}											
										
										// Engine 1 goes to the platform recognizer path. Any other
										// value goes to Recognition with at least 1500 ms; for
										// example, a 900 ms block is passed as 1500.
										if (Step4.giRecogEngine == 1) {
											startVoiceRecognitionActivity(iPlayTime);
										} else {
											if (iPlayTime < 1500) {
												iPlayTime = 1500;
											}
											
											startNeuroRecognitionActivity(iPlayTime);
										}
									}
								});
							} else {	// block 이 없을시 다음 문장
								// No blocks are left in this sentence, so the next sentence starts
								// at block 0.
								blockLevel = 0;
								step++;
								storyLoop();
							}
						} else {
							// No sentences are left in this scene, so the next scene starts, and
							// its layer image is drawn again.
							step = 0;
							sceneLevel++;
							startStep = true;
							storyLoop();
						}					
					} else {
						// All scenes are done; the indexes are reset and phase 2 runs at once.
						step = 0;
						sceneLevel = 0;
						stepLevel++;
						startStep = true;
						storyLoop();
					}
				} else if (stepLevel == 2) {
					// Line by Line Step
					setEndStep(_LINEBYLINE);
					// After setEndStep records the end of this step, the report is shown;
					// storyLoop is not entered again from this point.
					DoLessonReport();
				}
			}
		} catch (Exception e) {
			Util.writeError(e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Turns the drill screen into the report: it hides the dialogue views, shows the report
	 * fields, picks a face image by score band and fills in the date, sentence count and score.
	 */
	public void DoLessonReport() {
		try {
			Util.writeLog("=== DoLessonReport");

			ivDialogBar.setVisibility(RelativeLayout.INVISIBLE);
			tvDialogRight.setVisibility(RelativeLayout.INVISIBLE);
			lblTranslation.setVisibility(RelativeLayout.INVISIBLE);
			ivResultFace.setVisibility(RelativeLayout.VISIBLE);
			tvCustName.setVisibility(RelativeLayout.VISIBLE);
			tvCurrDate.setVisibility(RelativeLayout.VISIBLE);
			tvTotSentence.setVisibility(RelativeLayout.VISIBLE);
			tvFinalScore.setVisibility(RelativeLayout.VISIBLE);
			tvFinalScore2.setVisibility(RelativeLayout.VISIBLE);
			btnNextLesson.setVisibility(RelativeLayout.VISIBLE);
			
			// The tag marks the scene view as showing the report.
			ivSceneView.setBackgroundResource(R.raw.bg_report);
			ivSceneView.setImageResource(R.raw.bg_report);
			ivSceneView.setTag("lessonReport");
			
			getLessonResult(Integer.toString(giSelLesson));
			
			int iScore;
			
			// An empty score counts as 0. Any other text is parsed; a non-numeric score throws
			// into the catch and leaves the report half filled.
			if (gLessonVO.getLessonScore().equals("")){
				iScore = 0;
			} else {
				iScore = Integer.parseInt(gLessonVO.getLessonScore());
			}
			
			// Bands are 20 points wide, each with its upper bound excluded: for example, 0 gives
			// score1, 45 gives score3 and 80 or more gives score5.
			if (iScore < 20) {
				orgBMP = BitmapFactory.decodeResource(getResources(), R.raw.score1);		
			} else if (iScore < 40) {
				orgBMP = BitmapFactory.decodeResource(getResources(), R.raw.score2);
			} else if (iScore < 60) {
				orgBMP = BitmapFactory.decodeResource(getResources(), R.raw.score3);
			} else if (iScore < 80) {
				orgBMP = BitmapFactory.decodeResource(getResources(), R.raw.score4);
			} else {
				orgBMP = BitmapFactory.decodeResource(getResources(), R.raw.score5);	
			}
			
			ivResultFace.setImageBitmap(orgBMP);
			orgBMP = null;

			// The formatter uses the same fixed zone as the calendar, so the date follows that
			// zone whatever the device is set to.
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"));
			SimpleDateFormat df = new SimpleDateFormat("yyyy년 MM월 dd일");
			df.setTimeZone(cal.getTimeZone());
			String presentTime = df.format(cal.getTime());
			
			tvCustName.setText("");
			tvCurrDate.setText(presentTime);
			// Both score views show the same percentage text.
			tvTotSentence.setText(gLessonVO.getsentenceCnt());
			tvFinalScore.setText(gLessonVO.getLessonScore() + "%");
			tvFinalScore2.setText(gLessonVO.getLessonScore() + "%");
			
			// next button listener
			btnNextLesson.setOnClickListener(new View.OnClickListener() {
			    // Reloads the lesson record before LessonDownload, which builds its file list from
			    // gLessonVO; then Step1 is started and this step finishes.
			    public void onClick(View v) {
			    	// db search
			    	gLessonVO = getLessonInfo(Integer.toString(giSelLesson));
			    	
			    	LessonDownload();
			    	
					Intent intent = new Intent(Step4.this, Step1.class);
					startActivity(intent);	
					finish();
			    }
			});			
		} catch (Exception e) {
			Util.writeError(e);
			Util.writeLog("DoLessonReport Exception: " + e.toString());
			e.printStackTrace();
		}
	}	

	public void getLessonResult(String sLessonNo){
		try {
			Util.writeLog("=== getLessonResult");
			
			// Lesson numbers shorter than three characters pass through Util.PadInteger with width
			// 3; longer ones are used as given. The result sits between a fixed prefix and suffix.
			// Failures are only logged.
			String sCtnt = "e21_l" + (sLessonNo.length() < 3 ? Util.PadInteger(sLessonNo,3):sLessonNo) 
			+ "_s0000";
		} catch (Exception e) {
			Util.writeError(e);
			Util.writeLog("getLessonResult Exception: " + e.toString());
			e.printStackTrace();
		}
		
	}

	/**
	 * Lets the learner record their voice and hear it back when speech is not scored. The record
	 * button toggles on its tag between starting and stopping a recording, and a background thread
	 * waits for bRecordEnd before resuming storyLoop.
	 */
	private void voiceRecord(int iPlayTime) {
		// One recorder serves each call. The button's listener captures it and releases it when
		// recording stops.
		final MediaRecorder recorder = new MediaRecorder();	
		
		try {
			final String pathForAppFiles = LocalContentsPath + "voice.3gp";
		    
			// Reset before the waiting thread starts; if it stayed true from the previous block,
			// the thread would resume the lesson without waiting for a recording.
			bRecordEnd = false;
			
			runOnUiThread(new Runnable() {
				public void run() {
					btnRec.setVisibility(RelativeLayout.VISIBLE);
					ivMic.setVisibility(RelativeLayout.INVISIBLE);					
				}
			});
			
		    btnRec.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {					
					try {													
						// The tag "play" means the button is idle, and a press starts recording;
						// "stop" means a recording is running.
						if (btnRec.getTag().equals("play")) {
							orgBMP = BitmapFactory.decodeResource(getResources(), R.raw.bt_stop2);		
							resizeBMP = Bitmap.createScaledBitmap(orgBMP, 155, 50, true);
							btnRec.setImageBitmap(resizeBMP);
							btnRec.setTag("stop");
							orgBMP = null; resizeBMP = null;
							
							runOnUiThread(new Runnable() {
								public void run() {
									mAnimation.start();
									ivMic.setVisibility(RelativeLayout.VISIBLE);
								}
							});
							
							// The previous take is deleted so the file holds only this recording.
							File file = new File(pathForAppFiles);
							file.delete();
							
							Util.writeLog("=== voiceRecord");
							
							// MediaRecorder needs this order: source, format, encoder, output
							// file, prepare, start. Recording is capped at 30000 ms, that is 30
							// seconds.
							recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
							recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
							recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
							recorder.setOutputFile(pathForAppFiles);
							recorder.setMaxDuration(30000);
							recorder.prepare();
							
							Util.writeLog("=== voice record prepare");
							
							recorder.start();
							
							Util.writeLog("=== voice record start");
						} else if (btnRec.getTag().equals("stop")) {
							orgBMP = BitmapFactory.decodeResource(getResources(), R.raw.bt_record);		
							resizeBMP = Bitmap.createScaledBitmap(orgBMP, 155, 50, true);
							btnRec.setImageBitmap(resizeBMP);
							btnRec.setTag("play");
							orgBMP = null; resizeBMP = null;
							
							runOnUiThread(new Runnable() {
								public void run() {
									mAnimation.stop();
									ivMic.setVisibility(RelativeLayout.INVISIBLE);
									btnRec.setVisibility(RelativeLayout.INVISIBLE);									
								}
							});	
							
							// The recorder is stopped and released here, so it serves only one
							// recording.
							recorder.stop();
							recorder.release();
							Util.writeLog("=== voice record stop");
							
							// Waits 500 ms after stopping before the file is opened for playback.
							Thread.sleep(500);
							Uri uri = Uri.parse(pathForAppFiles);
							player = new MediaPlayer();
							player.setDataSource(Step4.this, uri);						
							player.prepare();
							
							Util.writeLog("=== voice play prepare");
							player.start();
							Util.writeLog("=== voice play start");
							
							// The end of playback sets bRecordEnd, which the waiting thread polls.
							player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								public void onCompletion(MediaPlayer mp) {
									try {
										player.release();
										Util.writeLog("=== voice play end");
										bRecordEnd = true;
									} catch (Exception e) {
										Util.writeError(e);
										e.printStackTrace();
									}
								}
							});							
						}
					} catch (Exception e) {
						Util.writeError(e);
						Util.writeLog("btnRec.setOnClickListener Exception: " + e.toString());
						e.printStackTrace();
					}
				}
			});
		    
			// A thread of its own polls every 3 seconds until playback of the recording sets
			// bRecordEnd, so the UI thread that plays it is never blocked. Then the lesson goes
			// on with the next block, up to 3 seconds after the playback.
			new Thread() {
				public void run() {
					try {
						do {
							Thread.sleep(3000);
							Util.writeLog("wait recording");				
						} while (!bRecordEnd);
			
						// storyLoop runs on the UI thread. blockLevel was already advanced when
						// the block played, so this moves on to the next block.
						runOnUiThread(new Runnable() {
							public void run() {
								mAnimation.start();
								btnRec.setVisibility(RelativeLayout.INVISIBLE);
								ivMic.setVisibility(RelativeLayout.INVISIBLE);					
								storyLoop();
							}
						});
					} catch (Exception e) {
						Util.writeError(e);
						e.printStackTrace();
					}
				}
			}.start();
		} catch (Exception e) {
			Util.writeError(e);
			Util.writeLog("voiceRecord Exception: " + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Fire an intent to start the voice recognition activity.
	 */
	private void startVoiceRecognitionActivity(int iPlayTime) {
		// Either records and replays the learner's voice or starts the platform recognizer; only
		// the recognizer path reaches onActivityResult.
		try {
			Util.writeLog("=== VoiceRecognitionActivity start, bLineByLineExit:" + bLineByLineExit);

			// On the "e201" device or with no network, the learner's voice is only recorded and
			// played back, with no score; the lesson goes on after that playback ends.
			// startAnimation must run before voiceRecord: it creates mAnimation and sets the
			// "play" tag that the record button's listener relies on.
			if (gsDevice.equals("e201") || giNetStat == 0) {
				startAnimation();
				voiceRecord(iPlayTime);

				bContinue=true;	
			} else {
				// The recognizer is asked for English; all its candidate transcripts come back
				// under EXTRA_RESULTS.
				Intent recogIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
										
				recogIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, "따라해 보세요.");
				recogIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.ENGLISH.toString());	
				// GOOGLE_CODE routes the recognizer result to the first branch of
				// onActivityResult.
				startActivityForResult(recogIntent, GOOGLE_CODE);
			}

			Util.writeLog("=== VoiceRecognitionActivity end");
		} catch (ActivityNotFoundException ex) {
			Util.writeError(ex);
			Util.writeLog("startVoiceRecognitionActivity ActivityNotFoundException: " + ex.toString());			
			Toast.makeText(this, "Activity Not Found", Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Util.writeError(e);
			Util.writeLog("startVoiceRecognitionActivity Exception: " + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Hands the expected text and a listening time in milliseconds to Recognition, which returns a
	 * score in its result.
	 */
	private void startNeuroRecognitionActivity(int iPlayTime) {
		try {
			Util.writeLog("=== startNeuroRecognitionActivity");
			Intent intent = new Intent(this, Recognition.class); 
			intent.putExtra("DURATION", iPlayTime);
			intent.putExtra("RECOG_TEXT", BlockText);
			// NEURO_CODE routes this result to the SCORE branch of onActivityResult.
			startActivityForResult(intent, NEURO_CODE);			
		} catch (ActivityNotFoundException ex) {
			Util.writeError(ex);
		} catch (Exception e) {
			Util.writeError(e);
			e.printStackTrace();
		}
	}	
	
	/**
	 * Turns a recognition result into a score and passes it to resultGood or resultFail, each of
	 * which resumes storyLoop after its feedback.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		StringBuffer sbTrans = new StringBuffer();	
		try {
			int iScore = -1;
			sTransText = "";
			
			Util.writeLog("=== onActivityResult requestCode: " + requestCode + ", resultCode:" + resultCode);
			
			if (requestCode == GOOGLE_CODE && resultCode == RESULT_OK) {
				// All candidate transcripts are joined with no separator, so the candidates
				// "hello" and "hello there" are scored as "hellohello there".
				ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				for (int i =0; i < matches.size(); i++) {
					sbTrans.append(matches.get(i));
				}				
				
				// In test mode the heard text is shown on screen; resultGood and resultFail clear
				// it.
				if (bTest) {
					lblTranslation.setText(sbTrans.toString());
				}
				
				sTransText = sbTrans.toString();
				iScore = getScore(BlockText, sTransText);	
				
				Util.writeLog("===== Block Recog. Result ====");				
				Util.writeLog(" [" + BlockText + "]");		
				Util.writeLog(" [" + sTransText + "]");
				Util.writeLog("=================================");
			} else if (requestCode == NEURO_CODE && resultCode == RESULT_OK) {
				// A result without SCORE counts as -1.
				iScore = data.getIntExtra("SCORE", -1);
				Util.writeLog("===== Block Recog. Result ====");
				Util.writeLog(" [" + BlockText + "], Score:" + iScore);	
			}
				
			bContinue = true;
			
			// The score must be strictly above the target: with giTargetScore 70, a score of 70
			// fails and 71 passes. Any other request code or a result that is not OK keeps iScore
			// at -1.
			if(iScore > giTargetScore) {
				sPass = "1";
				resultGood();
			} else {
				sPass = "2";
				resultFail();
			}
		
			// The base class sees the result only after the pass or fail handling has started.
			super.onActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
			Util.writeError(e);
			Util.writeLog("onActivityResult Exception: " + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears the retry flag and plays a chime. When the chime ends, the transcript is cleared and
	 * storyLoop moves on to the next block.
	 */
	private void resultGood() {
		try {
			bFail = false;	

			// MediaPlayer.create returns null when the sound cannot be loaded, hence the check.
			resPlayer = MediaPlayer.create(this, R.raw.a_dingdongdang);  

			if (resPlayer != null) {
				resPlayer.start();			
				bContinue = false;
				
				resPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						resPlayer.release();
						lblTranslation.setText("");
						storyLoop();
					}
				});
			}	
		} catch (Exception e) {
			Util.writeError(e);
			Util.writeLog("resultGood Exception: " + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Allows one retry per block. A first failure plays a try-again sound and steps blockLevel
	 * back so the same block plays again. A second failure in a row clears the flag and moves on
	 * to the next block with no sound.
	 */
	private void resultFail() {
		try {
			if (bFail) {
				bFail = false;
				storyLoop();
			} else {
				bFail = true;
				resPlayer = MediaPlayer.create(this, R.raw.a_tryagain);  
				if (resPlayer != null) {
					resPlayer.start();			
					bContinue = false;
					
					resPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {	
							resPlayer.release();
							lblTranslation.setText("");
							// Undoes the advance made when the block started playing, so storyLoop
							// replays this block.
							blockLevel--;
							storyLoop();
						}
					});
				}		
			}
		} catch (Exception e) {
			Util.writeError(e);
			Util.writeLog("resultFail Exception: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Builds the looping microphone animation and resets the record button to its idle "play" tag;
	 * voiceRecord relies on both.
	 */
	private void startAnimation() {
		// Eight frames of 250 ms each give a loop of 2 seconds.
		int Duration = 250;		
		BitmapDrawable frame1 = (BitmapDrawable) getResources().getDrawable(R.raw.speaknow_01);		
		BitmapDrawable frame2 = (BitmapDrawable) getResources().getDrawable(R.raw.speaknow_02);			
		BitmapDrawable frame3 = (BitmapDrawable) getResources().getDrawable(R.raw.speaknow_03);
		BitmapDrawable frame4 = (BitmapDrawable) getResources().getDrawable(R.raw.speaknow_04);			
		BitmapDrawable frame5 = (BitmapDrawable) getResources().getDrawable(R.raw.speaknow_05);			
		BitmapDrawable frame6 = (BitmapDrawable) getResources().getDrawable(R.raw.speaknow_06);			
		BitmapDrawable frame7 = (BitmapDrawable) getResources().getDrawable(R.raw.speaknow_07);			
		BitmapDrawable frame8 = (BitmapDrawable) getResources().getDrawable(R.raw.speaknow_08);				
		
	    mAnimation = new AnimationDrawable();
	    mAnimation.addFrame(frame1, Duration);
	    mAnimation.addFrame(frame2, Duration);
	    mAnimation.addFrame(frame3, Duration);
	    mAnimation.addFrame(frame4, Duration);
	    mAnimation.addFrame(frame5, Duration);
	    mAnimation.addFrame(frame6, Duration);
	    mAnimation.addFrame(frame7, Duration);
	    mAnimation.addFrame(frame8, Duration);
	    
		// The record image is scaled to 155 by 50 pixels, the same size used when the button
		// toggles in voiceRecord.
		orgBMP = BitmapFactory.decodeResource(getResources(), R.raw.bt_record);		
		resizeBMP = Bitmap.createScaledBitmap(orgBMP, 155, 50, true);
		btnRec.setImageBitmap(resizeBMP);
		btnRec.setTag("play");
		orgBMP = null; 
		resizeBMP = null;	    

		ivMic.setBackgroundDrawable( mAnimation);
		// Not one-shot, so the frames repeat until voiceRecord stops the animation.
		mAnimation.setOneShot(false);
		mAnimation.start();
	}

	public BeanstalkVO getBeanstalkInfo(String sLessonNo) {		
		return null;
	}	
	
	/**
	 * Lists up to three lesson files for download: the image-mapping video, the lesson's MP3 and
	 * its audio zip. A file is listed when it is missing locally or when its local length differs
	 * from the size Util.getRemoteFileSize gives for it. The list text is returned only when at
	 * least one entry was added; otherwise, or after any exception, the empty string is returned
	 * and no download starts.
	 */
	protected String checkLessonDownload() {
		boolean bDown = false;
		
		try {
			StringBuffer sbConfig = new StringBuffer();
			
			Util.writeLog("=== start LessonDownload...");
			sbConfig.append("<config>\n");
			
            // image mapping 필수 파일 확인
			System.out.println("== local vod: " + LocalVODPath + gLessonVO.getImageMappingVODFile());		
			// The video is fetched from a "galaxy" folder with an .mp4 suffix but saved and
			// checked under the bare file name.
			if (!Util.IsExists(LocalVODPath + gLessonVO.getImageMappingVODFile())) {
				bDown = true;
				sbConfig.append("< file src=\"" + VOD_Url + "/" + gLessonVO.getImageMappingVODPath() 
						+ "/galaxy/" + gLessonVO.getImageMappingVODFile() + ".mp4\"\n");
				sbConfig.append("\tdest=\"" + LocalVODPath + gLessonVO.getImageMappingVODFile() + "\"/>\n");
			} else {
				// image mapping 업데이트 확인
				System.out.println("== server vod: " + VOD_Url + "/" + gLessonVO.getImageMappingVODPath() + "/" + gLessonVO.getImageMappingVODFile() + ".mp4");						
				int iFileSize = Util.getRemoteFileSize(VOD_Url + "/" + gLessonVO.getImageMappingVODPath() 
						+ "/galaxy/" + gLessonVO.getImageMappingVODFile() + ".mp4");
				File file = new File(LocalVODPath + gLessonVO.getImageMappingVODFile()); 
				if (iFileSize != file.length()) {
					bDown = true;
					sbConfig.append("< file src=\"" + VOD_Url + "/" + gLessonVO.getImageMappingVODPath() 
							+ "/galaxy/" + gLessonVO.getImageMappingVODFile() + ".mp4\"\n");
					sbConfig.append("\tdest=\"" + LocalVODPath + gLessonVO.getImageMappingVODFile() + "\"/>\n");
				}
			}
			
			// giSelLessonOrder counts from 1, so lesson order 1 uses MP3FileList[0].
			if (!Util.IsExists(LocalAudioPath + MP3FileList[giSelLessonOrder - 1])) {
				bDown = true;
				sbConfig.append("< file src=\"" + MP3AudioUrl + "/" + MP3AudioPath + "/" + MP3FileList[giSelLessonOrder - 1] + ".mp3\"\n");
				sbConfig.append("\tdest=\"" + LocalAudioPath + MP3FileList[giSelLessonOrder - 1] + "\"/>\n");
			} else {
				int iFileSize = Util.getRemoteFileSize(MP3AudioUrl + "/" + MP3AudioPath + "/" + MP3FileList[giSelLessonOrder - 1] + ".mp3");
				File file = new File(LocalAudioPath + MP3FileList[giSelLessonOrder - 1]); 
				
				if (iFileSize != file.length()) {
					bDown = true;
					sbConfig.append("< file src=\"" + MP3AudioUrl + "/" + MP3AudioPath + "/" + MP3FileList[giSelLessonOrder - 1] + ".mp3\"\n");
					sbConfig.append("\tdest=\"" + LocalAudioPath + MP3FileList[giSelLessonOrder - 1] + "\"/>\n");
				}
			}
			
			// audio file 확인
			if (!Util.IsExists(LocalAudioPath + "audio" + Util.PadInteger(Integer.toString(giSelLesson),2) + ".zip")) {
				// Same zip name storyLoop opens to extract block audio, so a missing or changed
				// zip is fetched before the drill needs it.
				bDown = true;
				sbConfig.append("< file src=\"" + Audio_Url + "/mp3/audio" + Util.PadInteger(Integer.toString(giSelLesson),2) + ".zip\"\n");
				sbConfig.append("\tdest=\"" + LocalAudioPath + "audio" + Util.PadInteger(Integer.toString(giSelLesson),2) + ".zip\"/>\n");		
			} else {
				// audio file사이즈 비교
				int iFileSize = Util.getRemoteFileSize(Audio_Url + "/mp3/" + "audio" 
						+ Util.PadInteger(Integer.toString(giSelLesson),2) + ".zip");
				File file = new File(LocalAudioPath + "audio" + Util.PadInteger(Integer.toString(giSelLesson),2) + ".zip"); 
				
				System.out.println("=== remote size:" + iFileSize + ", local size:" + file.length());
				
				if (iFileSize != file.length()) {
					bDown = true;
					sbConfig.append("< file src=\"" + Audio_Url + "/mp3/audio" + Util.PadInteger(Integer.toString(giSelLesson),2) + ".zip\"\n");
					sbConfig.append("\tdest=\"" + LocalAudioPath + "audio" + Util.PadInteger(Integer.toString(giSelLesson),2) + ".zip\"/>\n");		
				}	
			}
			
			sbConfig.append("</config>\n");
			
			// The finished list is logged only when bXMLLog is set.
			if (bXMLLog) {
				Util.writeLog("=== filedown xml ===");
				Util.writeLog(sbConfig.toString());
				Util.writeLog("=== filedown xml ===");
			}

			// The closing tag is always appended, so an empty return is the only sign that nothing
			// needs downloading.
			return bDown?sbConfig.toString():"";
		} catch (Exception e) {
			Util.writeError(e);
			e.printStackTrace();
			return "";
		}
	}
	
	protected void LessonDownload() {
		try {
			// An empty list means every file is present and matches its remote size, so nothing
			// below runs.
			final String sConfig = checkLessonDownload();
			
			// Offline, a notice says so; with giNetStat 1 the download starts at once; with 2 the
			// user must confirm first, and cancelling only logs. Other values start nothing.
			if (!sConfig.equals("")){
				if (giNetStat == 0) {
					Toast.makeText(this, "\n서버에 연결할 수 없습니다.\n\n오프라인 상태로 진행합니다.\n", Toast.LENGTH_LONG).show();
				} else if (giNetStat == 1) {
					Intent intent = new Intent(this, DownloaderActivity.class);
					intent.putExtra("EXTRA_FILE_CONFIG", sConfig);
					// The download runs as a separate activity started with LESSONDOWN_CODE.
					startActivityForResult(intent, LESSONDOWN_CODE);	
				} else if (giNetStat == 2) {
					AlertDialog.Builder bld = new AlertDialog.Builder(this);
					bld.setMessage("3G 망으로 연결하시겠습니까?\n\n레슨당 30~40MB 정도의 컨텐츠가 다운로드 됩니다.");
					bld.setTitle("알림");
					bld.setIcon(R.drawable.icon);
					// Confirming starts the same download activity as giNetStat 1, with the same
					// list and request code.
					bld.setPositiveButton("확인", new  DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {										
							Intent intent = new Intent(Step4.this, DownloaderActivity.class);
							intent.putExtra("EXTRA_FILE_CONFIG", sConfig);
							startActivityForResult(intent, LESSONDOWN_CODE);		
						}
					});				 
					bld.setNegativeButton("취소", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Util.writeLog("=== cancel onClick");	
						}
					});
					bld.show();	
				}				
			}
		} catch (Exception e) {
			Util.writeError(e);
			Util.writeLog("LessonDownload Exception: " + e.toString());
			e.printStackTrace();
		}
	}
}
