/*
 * Runs one lesson step: an intro title with a narration sound, then a locally stored video, then
 * it moves on to Step2. storyLoop is a small state machine driven by stepLevel. At stage 0 it
 * fills the title and starts the sound; that sound's completion listener swaps the layouts and
 * calls storyLoop again. At stage 1 it renames the video file to add ".mp4", plays it, and on
 * completion renames it back and starts Step2. Drawer buttons stop playback, call release, then
 * finish or start another step activity. onDestroy puts the file name back if the ".mp4" name
 * still exists.
 */
package com.seltelix.english21.Lite.Lesson.Step1;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.seltelix.english21.Lite.Common.Util;
import com.seltelix.english21.Lite.Lesson.Step2.Step2;
import com.seltelix.english21.Lite.Lesson.Step3.Step3;
import com.seltelix.english21.Lite.Lesson.Step5.Step5;
import com.seltelix.english21.Lite.Lesson.Step6.Step6;
import com.seltelix.english21.Lite.Lesson.StepCommon.StepBase;
import com.seltelix.english21.Lite.R;

import java.io.File;

public class Step1 extends StepBase {
	
	/**
	 * Set true in onStart and onResume and false in onPause. storyLoop does nothing while it is
	 * false and marks the call as missed, so a completion callback that fires after a pause
	 * advances the step only when the screen is back.
	 */
	boolean	bLive = true;
	/**
	 * Set when storyLoop is called while bLive is false; onResume clears it and repeats the missed
	 * call once.
	 */
	boolean	bMissed = false;
	/**
	 * Set to null by release and onDestroy, so every later use checks for null first.
	 */
	VideoView video = null;

	private RelativeLayout	titleLayout, vodLayout;

	private ImageView	ivTitle;
	private ImageView	 btnHandle, btnDrawer1, btnDrawer2, btnDrawer3, btnDrawer4, btnDrawer5, btnDrawer6;
	private ImageView btnDrawer7;
	private TextView	tvTitle1, tvTitle2;
	
	/**
	 * Stage of storyLoop: 0 before the intro, 1 once the intro sound has started, 2 once the video
	 * has started; at 2 storyLoop does nothing.
	 */
	int stepLevel;
	MediaPlayer	resPlayer = null;
	private SlidingDrawer mDrawer;

    /**
     * Both names are relative to LocalVODPath; they are filled in onCreate before the first
     * storyLoop call, and VOD_Name2 is VOD_Name1 plus ".mp4".
     */
    String VOD_Name1 = "";
    String VOD_Name2 = "";

    
    @Override
    protected void onDestroy() {
    	
		System.out.println("=== Step1 Destroy");

    	if(video != null) {
	    	if (video.isPlaying()) {
	    		video.stopPlayback();
	    	}
	    	video = null;
    	}
		if(player != null)
		{
			player.release();
			player = null;
		}
		if(resPlayer != null)
		{
			resPlayer.release();
			resPlayer = null;
		}
    	
		// restore the original VOD file name if it was renamed for playback
	 	if(Util.IsExists(LocalVODPath + VOD_Name2)) {
			File vodFile1 = new File(LocalVODPath + VOD_Name1);
			File vodFile2 = new File(LocalVODPath + VOD_Name2);
			vodFile2.renameTo(vodFile1);
	 	}
			
    	super.onDestroy();
    }
    
    @Override
    protected void onStart() {
		System.out.println("=== Step1 onStart");
    	bLive = true;
    	super.onStart();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	bLive = true;
    	// A completion callback that arrived while paused only set bMissed, so the story continues
    	// from here.
    	if(bMissed) {
    		bMissed = false;
    		storyLoop();
    	}
    }
    
    @Override
    protected void onPause() {
		System.out.println("=== Step1 onPause");
    	bLive = false;
    	super.onPause();
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		System.out.println("=== Step1 onCreate");
		
		// requestFeature must run before setContentView below, or Android throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							 WindowManager.LayoutParams.FLAG_FULLSCREEN);

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		WindowManager  wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display         d = wm.getDefaultDisplay();
		// Width in pixels picks the layout: 1024 gives step1_1024; 1280 gives step1_1280 when
		// giOSVer is 2, else step1_1280x750; any other width gives step1.
		gResolution = d.getWidth();
		
		if(gResolution == 1024)
			setContentView(R.layout.step1_1024);		
		else if(gResolution == 1280) {
			if(giOSVer==2) {
				setContentView(R.layout.step1_1280);
			}
			else {
				setContentView(R.layout.step1_1280x750);
			}
		}
		else
			setContentView(R.layout.step1);
		
		try {
			titleLayout = (RelativeLayout) findViewById(R.id.titleLayout);
			vodLayout = (RelativeLayout) findViewById(R.id.vodLayout);
			// mDrawer stays null at width 1024; the listeners touch it only when the width is 800.
			if(gResolution != 1024)
				mDrawer 	= (SlidingDrawer) findViewById(R.id.slidingdrawer);		
			
	        video = (VideoView) findViewById(R.id.videoView);
			
			ivTitle = (ImageView) findViewById(R.id.ivTitle);
			tvTitle1 = (TextView) findViewById(R.id.title1);
			tvTitle2 = (TextView) findViewById(R.id.title2);		
			
			btnHandle = (ImageView) findViewById(R.id.handle);
			
			btnDrawer1 = (ImageView) findViewById(R.id.btn1);		// 레슨선택
			btnDrawer2 = (ImageView) findViewById(R.id.btn2);		// 이미지매핑
			btnDrawer3 = (ImageView) findViewById(R.id.btn3);		// 교사용
			btnDrawer4 = (ImageView) findViewById(R.id.btn4);		// 교과용
			btnDrawer5 = (ImageView) findViewById(R.id.btn5);		// VOD
			btnDrawer6 = (ImageView) findViewById(R.id.btn6);		// 노래듣기
			btnDrawer7 = (ImageView) findViewById(R.id.btn7);
			
			stepLevel = 0;
			// The 1024 and 1280 layouts use the rbt_ images; any other width uses the bt_ images
			// plus the handle image.
			if(gResolution == 1024 || gResolution == 1280) {
				btnDrawer1.setImageResource(R.raw.rbt_lesson_on);
				btnDrawer2.setImageResource(R.raw.rbt_im_2);
				btnDrawer3.setImageResource(R.raw.rbt_con_on);
				btnDrawer4.setImageResource(R.raw.rbt_line_on);
				btnDrawer5.setImageResource(R.raw.rbt_vod_on);
				btnDrawer6.setImageResource(R.raw.rbt_mp3_on);
				btnDrawer7.setImageResource(R.raw.bar3);
			}
	        else {
				btnHandle.setImageResource(R.raw.handle);
				
				btnDrawer1.setImageResource(R.raw.bt_lesson_on);
				btnDrawer2.setImageResource(R.raw.bt_im_2);
				btnDrawer3.setImageResource(R.raw.bt_con_on);
				btnDrawer4.setImageResource(R.raw.bt_line_on);
				btnDrawer5.setImageResource(R.raw.bt_vod_on);
				btnDrawer6.setImageResource(R.raw.bt_mp3_on);
				btnDrawer7.setImageResource(R.raw.bar3);
	        }
			
			// The names must be set before storyLoop, because stage 1 builds the file paths from
			// them.
			VOD_Name1 = gLessonVO.getImageMappingVODFile();
			VOD_Name2 = gLessonVO.getImageMappingVODFile() + ".mp4";
			
			// First call, with stepLevel 0, runs the intro stage.
			storyLoop();
			
			// Drawer listeners are attached only at width 800; opening the drawer resets the
			// images of buttons 2 to 4.
			if(gResolution == 800) {
				mDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener(){
				@Override
				public void onDrawerOpened(){
					try {
						btnDrawer2.setImageResource(R.raw.bt_im_2);
						btnDrawer3.setImageResource(R.raw.bt_con_on);
						btnDrawer4.setImageResource(R.raw.bt_line_on);
					}
					catch(Exception e) {
						Util.writeError(e);
						Util.writeLog("setOnDrawerOpenListener Exception:" + e.toString());
						e.printStackTrace();
					}
				}});
	
				mDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener(){
				@Override
				public void onDrawerClosed(){
					Log.v("SlidingDrawerActivity", "onDrawerClosed()");
				}});		
	        }
	        
			btnDrawer1.setOnClickListener(new View.OnClickListener() {   //레슨선택 버튼 누를때
				@Override
				public void onClick(View v) {
					Util.writeLog("=== Button ChangeLesson clicked");
					// Stops playback and frees resources, then finishes without starting another
					// step.
					if(gResolution == 800) mDrawer.close();
					if(video != null) video.stopPlayback();
					if(video != null && video.isPlaying()) video.stopPlayback();
		        	release();
					finish();
				}
			});
			
			btnDrawer2.setOnClickListener(new View.OnClickListener() {   //이미지매핑 버튼 누를때
				@Override
				public void onClick(View v) {
					Util.writeLog("=== Button ImageMapping clicked");
					if(gResolution == 800) mDrawer.close();
				}
			});
			
			btnDrawer3.setOnClickListener(new View.OnClickListener() {	//교사용
				@Override
				public void onClick(View v) {
					try {
						// A giSelLesson of -1 only shows the toast, and the screen stays as it is.
						if(giSelLesson == -1) {		//선택된 레슨 없으면
							Toast.makeText(Step1.this, "선택된 레슨이 없습니다.\n레슨을 선택하시기 바랍니다.", Toast.LENGTH_SHORT).show();
						}
						else {
							if(gResolution == 800) mDrawer.close();
							if(video != null) video.stopPlayback();
							if(video != null && video.isPlaying()) video.stopPlayback();
				        	// Resources are freed before Step2 starts, and this activity then
				        	// finishes.
				        	release();
							Intent intent = new Intent(Step1.this, Step2.class);
							startActivity(intent);
							finish();
						}
					}
					catch(Exception e) {
						Util.writeError(e);
						Util.writeLog("btnDrawer3.setOnClickListener Exception:" + e.toString());
						e.printStackTrace();
					}
				}
			});
			
			btnDrawer4.setOnClickListener(new View.OnClickListener() {	//교과용
				@Override
				public void onClick(View v) {
					try {
						if(giSelLesson == -1) {		//선택된 레슨 없으면
							Toast.makeText(Step1.this, "선택된 레슨이 없습니다.\n레슨을 선택하시기 바랍니다.", Toast.LENGTH_SHORT).show();
						}
						else {
							if(gResolution == 800) mDrawer.close();
							if(video != null) video.stopPlayback();
							if(video != null && video.isPlaying()) video.stopPlayback();
				        	release();
							Intent intent = new Intent(Step1.this, Step3.class);
							startActivity(intent);
							finish();
						}
					}
					catch(Exception e) {
						Util.writeError(e);
						Util.writeLog("btnDrawer4.setOnClickListener Exception:" + e.toString());
						e.printStackTrace();
					}
				}
			});
			
			btnDrawer5.setOnClickListener(new View.OnClickListener() {		//VOD
				@Override
				public void onClick(View v) {
					// Any giNetStat other than 1 blocks the move to Step5 and only shows the
					// toast.
					if(giNetStat != 1) {	//WIFI가 아니면
						Toast.makeText(Step1.this, "VOD재생은 Wi-Fi망에서만 가능합니다.\n네트워크 연결상태를 확인 후 사용하시기 바랍니다.", Toast.LENGTH_LONG).show();
					}
					else {
						if(gResolution == 800) mDrawer.close();
						if(video != null) video.stopPlayback();
						if(video != null && video.isPlaying()) video.stopPlayback();
			        	release();
						Intent intent = new Intent(Step1.this, Step5.class);
						startActivity(intent);
						finish();
					}
				}
			});
			
			btnDrawer6.setOnClickListener(new View.OnClickListener() {   //노래듣기
				@Override
				public void onClick(View v) {
					// Same teardown as the other buttons, then Step6 is started.
					if(gResolution == 800) mDrawer.close();
					if(video != null) video.stopPlayback();
					if(video != null && video.isPlaying()) video.stopPlayback();
		        	release();
					Intent intent = new Intent(Step1.this, Step6.class);
					startActivity(intent);
					finish();
				}
			});
			
			// Button 7 only closes the drawer, and only at width 800.
			btnDrawer7.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(gResolution == 800) mDrawer.close();
				}
			});
			
		} catch(Exception e) {
			Util.writeError(e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Each call runs one stage and moves stepLevel forward; it is called from onCreate, from the
	 * intro sound's completion listener and from onResume. While bLive is false it only sets
	 * bMissed, and any exception is logged.
	 */
	private void storyLoop() {
		try {
				
		if(bLive) {
		System.out.println("=== storyLoop stepLevel:" + stepLevel);
		if(stepLevel == 0) {	//INTRO
			stepLevel = 1;
			ivTitle.setImageResource(R.raw.tit_im);
			// Title line reads lesson number, a dot and the name; lesson 3 named "Colors" shows
			// "3.Colors".
			tvTitle1.setText(giSelLesson+"."+gLessonVO.getName());
			tvTitle2.setText(gLessonVO.getTitle());
			resPlayer = MediaPlayer.create(this, R.raw.a_imagemapping);
			resPlayer.start();
			// Hides the title, shows the video layout, then calls storyLoop, which is now at stage
			// 1.
			resPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
				public void onCompletion(MediaPlayer mp) {
					ivTitle.setImageBitmap(null);
					titleLayout.setVisibility(View.INVISIBLE);
					vodLayout.setVisibility(View.VISIBLE);
					video.setVisibility(View.VISIBLE);
					storyLoop();
				}
			});
		}
		else if(stepLevel == 1) {
			// the VOD file is renamed with an .mp4 extension for playback
			File vodFile1 = new File(LocalVODPath + VOD_Name1);
			File vodFile2 = new File(LocalVODPath + VOD_Name2);
			// The file keeps the ".mp4" name until the video's completion listener or onDestroy
			// renames it back.
			vodFile1.renameTo(vodFile2);
			
			Util.writeLog("=== FileDownload: vodurl[" + VOD_Url  + "], localpath[" + LocalVODPath + "], vodname["+VOD_Name2+"]");
        	// Plays the renamed path, so playback sees the ".mp4" extension.
        	video.setVideoPath(LocalVODPath + VOD_Name2);
            
            MediaController mc = new MediaController(this);
            video.setMediaController(mc);
            video.start();
            // Stage 2 makes any further storyLoop call do nothing.
            stepLevel++;

            // This listener does not check bLive: it renames the file back, frees resources and
            // starts Step2 even while paused.
            video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {        	
    	        	File vodFile1 = new File(LocalVODPath + VOD_Name1);
    	        	File vodFile2 = new File(LocalVODPath + VOD_Name2);
    	        	vodFile2.renameTo(vodFile1);
    	        	release();
    	        	
    				Intent intent = new Intent(Step1.this, Step2.class);
    				startActivity(intent);
    				finish();
                }
            });
		}
		}
		else bMissed = true;
		}
		catch(Exception e) {
			Util.writeError(e);
			e.printStackTrace();
		}	
	}
	
	/**
	 * Stops the video, frees both players and drops the images and references of the inherited
	 * background views and the drawer buttons. Each button handler calls it before finish. Because
	 * video and both players end up null, onDestroy's own cleanup of them is skipped.
	 */
	private void release() {
		if(video != null) {
			video.stopPlayback();
			video = null;
		}
		if(resPlayer != null) {	//Sound
			resPlayer.release();
			resPlayer = null;
		}
		if(player != null) {	//배경음악
			player.release();
			player = null;
		}
		// bgHome, bgMain, background and ivSceneView are inherited fields and are cleared in the
		// same way as the buttons.
		if(bgHome != null)
			bgHome.setImageDrawable(null);
		bgHome = null;
		if(bgMain != null)
			bgMain.setImageDrawable(null);
		bgMain = null;
		if(background != null) {
			background.setImageDrawable(null);
		}
		background = null;
		if(ivSceneView != null)
			ivSceneView.setImageDrawable(null);
		ivSceneView = null;
		if(btnHandle != null)
			btnHandle.setImageBitmap(null);
		btnHandle = null;
		if(btnDrawer1 != null)
			btnDrawer1.setImageBitmap(null);
		btnDrawer1 = null;
		if(btnDrawer2 != null)
			btnDrawer2.setImageBitmap(null);
		btnDrawer2 = null;
		if(btnDrawer3 != null)
			btnDrawer3.setImageBitmap(null);
		btnDrawer3 = null;
		if(btnDrawer4 != null)
			btnDrawer4.setImageBitmap(null);
		btnDrawer4 = null;
		if(btnDrawer5 != null)
			btnDrawer5.setImageBitmap(null);
		btnDrawer5 = null;
		if(btnDrawer6 != null)
			btnDrawer6.setImageBitmap(null);
		btnDrawer6 = null;
		if(btnDrawer7 != null)
			btnDrawer7.setImageBitmap(null);
		btnDrawer7 = null;
	}
}
