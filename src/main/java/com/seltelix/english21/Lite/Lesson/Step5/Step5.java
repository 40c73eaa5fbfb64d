/*
 * Plays the selected lesson's dialogue video as one lesson step, in a full-screen activity.
 * onCreate picks a layout from the display width, wires the drawer buttons that jump to other
 * steps, and calls VODDownload. VODDownload either starts storyLoop at once or, after the user
 * confirms, launches DownloaderActivity and resumes storyLoop from onActivityResult. storyLoop
 * advances on stepLevel: first an intro sound with the lesson title, then the video itself. The
 * video file is renamed to end in ".mp4" while it plays and renamed back in onDestroy, and release
 * frees players and images before every finish that leaves this step.
 */
package com.seltelix.english21.Lite.Lesson.Step5;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.SlidingDrawer.OnDrawerCloseListener;
import android.widget.SlidingDrawer.OnDrawerOpenListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.seltelix.english21.Lite.Common.DownloaderActivity;
import com.seltelix.english21.Lite.Common.Util;
import com.seltelix.english21.Lite.Lesson.Step1.Step1;
import com.seltelix.english21.Lite.Lesson.Step2.Step2;
import com.seltelix.english21.Lite.Lesson.Step3.Step3;
import com.seltelix.english21.Lite.Lesson.Step6.Step6;
import com.seltelix.english21.Lite.Lesson.StepCommon.StepBase;
import com.seltelix.english21.Lite.R;

import java.io.File;

/**
 * Relies on fields inherited from StepBase, such as player, gLessonVO, LocalVODPath, VOD_Url,
 * giNetStat and gResolution, for lesson data, paths and shared media objects.
 */
public class Step5 extends StepBase {

	// UI Component
	private ImageView ivTitle, btnHandle;
	/**
	 * Looked up only when the display is 800 pixels wide and stays null on other widths, which is
	 * why every use is guarded by gResolution == 800.
	 */
	private SlidingDrawer mDrawer;
	private ImageView btnDrawer1, btnDrawer2, btnDrawer3, btnDrawer4, btnDrawer5, btnDrawer6, btnDrawer7;
	private TextView tvTitle1, tvTitle2;
	private RelativeLayout titleLayout, vodLayout;
	boolean startStep;
	int step;
	/**
	 * stepLevel drives storyLoop: 0 plays the intro sound, 1 starts the video, and 2 or more makes
	 * storyLoop do nothing.
	 */
	int stepLevel;
	int sceneLevel;
	/**
	 * Set true in onStart and false in onPause.
	 */
	boolean bLive = true;
	
	// Sub Component
	VideoView video = null;
	/**
	 * Holds the intro sound created in storyLoop and is released in release and onDestroy.
	 */
	MediaPlayer resPlayer = null;

	/**
	 * VOD_Name1 is the dialogue file name as downloaded, with no extension, and VOD_Name2 adds
	 * ".mp4", so "d01" becomes "d01.mp4". The file sits under LocalVODPath as VOD_Name1 except
	 * while this step is showing the video.
	 */
	private String VOD_Name1 = "";
	private String VOD_Name2 = "";
	String imgName = "";
	String bgName = "";

	/**
	 * Undoes the rename done in storyLoop so the file is back under VOD_Name1, the name
	 * checkVODDownload looks for on the next visit, then frees the video and both players.
	 */
	protected void onDestroy()
	{
		System.out.println("=== Step5 Destroy");
		
		try
		{
			File origFile = new File(LocalVODPath + VOD_Name1);
			File destFile = new File(LocalVODPath + VOD_Name2);
			
			// renameTo reports failure only through its boolean result, for example false when
			// VOD_Name2 does not exist because the video never started.
			destFile.renameTo(origFile);
			Util.writeLog("rename: " + VOD_Name1 + "->" + VOD_Name2);
			
			if( video != null )
			{
				if(video.isPlaying()) video.stopPlayback();
    			video = null;
			}

			if( player != null )
			{
				player.release();
    			player = null;
			}

			if( resPlayer != null )
			{
				resPlayer.release();
				resPlayer = null;
			}
		}
		catch(Exception e)
    	{
			Util.writeError(e);
    		e.printStackTrace();							
    	}
		
		// Reached even when cleanup throws, because the catch only logs.
		super.onDestroy();
	}

	protected void onStart()
	{
		System.out.println("=== Step5 onStart");
		bLive = true;
		super.onStart();
	}
	
	protected void onPause()
	{
		System.out.println("=== Step5 onPause");
		bLive = false;
		super.onPause();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		System.out.println("=== Step5 onCreate");

		// requestFeature must be called before setContentView, so the window setup comes before
		// the layout is chosen.
		getWindow().requestFeature( Window.FEATURE_NO_TITLE ); 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // power saving 방지
		
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		
		// The width in pixels picks the layout: 1024 gives step5_1024, 1280 gives step5_1280 when
		// giOSVer is 2 and step5_1280x750 otherwise, and any other width, such as 800, gives
		// step5.
		gResolution = d.getWidth();
		
		if( gResolution == 1024 )
			setContentView(R.layout.step5_1024);
		else if( gResolution == 1280 )
		{
			if( giOSVer == 2 )
				setContentView(R.layout.step5_1280);
			else
				setContentView(R.layout.step5_1280x750);
		}
		else
			setContentView(R.layout.step5);
		
		try
		{
			titleLayout		 	= (RelativeLayout)findViewById(R.id.titleLayout);
			vodLayout		 	= (RelativeLayout)findViewById(R.id.vodLayout);

			if( gResolution == 800 )
				mDrawer 		= (SlidingDrawer)findViewById(R.id.slidingdrawer);

			video 				= (VideoView)findViewById(R.id.videoView);			

			ivTitle 			= (ImageView)findViewById(R.id.ivTitle);			
			tvTitle1 			= (TextView)findViewById(R.id.title1);
			tvTitle2 			= (TextView)findViewById(R.id.title2);
			btnHandle			= (ImageView)findViewById(R.id.handle);
			btnDrawer1 			= (ImageView)findViewById(R.id.btn1);
			btnDrawer2 			= (ImageView)findViewById(R.id.btn2);
			btnDrawer3 			= (ImageView)findViewById(R.id.btn3);
			btnDrawer4 			= (ImageView)findViewById(R.id.btn4);
			btnDrawer5 			= (ImageView)findViewById(R.id.btn5);
			btnDrawer6 			= (ImageView)findViewById(R.id.btn6);
			btnDrawer7 			= (ImageView)findViewById(R.id.btn7);
			
			// Wide layouts use the rbt_ images; the drawer layout also needs the handle image set.
			if( gResolution == 1024 || gResolution == 1280 )
			{
				btnDrawer1.setImageResource(R.raw.rbt_lesson_on);
				btnDrawer2.setImageResource(R.raw.rbt_im_on);
				btnDrawer3.setImageResource(R.raw.rbt_con_on);
				btnDrawer4.setImageResource(R.raw.rbt_line_on);
				btnDrawer5.setImageResource(R.raw.rbt_vod_2);
				btnDrawer6.setImageResource(R.raw.rbt_mp3_on);
				btnDrawer7.setImageResource(R.raw.bar3);
			}
			else
			{
				btnHandle.setImageResource(R.raw.handle);
				btnDrawer1.setImageResource(R.raw.bt_lesson_on);
				btnDrawer2.setImageResource(R.raw.bt_im_on);
				btnDrawer3.setImageResource(R.raw.bt_con_on);
				btnDrawer4.setImageResource(R.raw.bt_line_on);
				btnDrawer5.setImageResource(R.raw.bt_vod_2);
				btnDrawer6.setImageResource(R.raw.bt_mp3_on);
				btnDrawer7.setImageResource(R.raw.bar3);
			}

			// State is reset before VODDownload because that call may run storyLoop straight away
			// when no download is needed.
			step = 0;
			stepLevel = 0;
			startStep = true;
			VOD_Name1 = gLessonVO.getDialogVODFile();
			VOD_Name2 = gLessonVO.getDialogVODFile() + ".mp4";

			VODDownload();
			
			if( gResolution == 800 )
			{
				// Each time the drawer opens, the images of buttons 2 to 4 are set again.
				mDrawer.setOnDrawerOpenListener(new OnDrawerOpenListener() {
					public void onDrawerOpened()
					{
						try {
							btnDrawer2.setImageResource(R.raw.bt_im_on);
							btnDrawer3.setImageResource(R.raw.bt_con_on);
							btnDrawer4.setImageResource(R.raw.bt_line_on);
						} catch (Exception e) {
							Util.writeError(e);
							Util.writeLog("setOnDrawerOpenListener Exception:"+e.toString());
							e.printStackTrace();
						}
					}
				});

				mDrawer.setOnDrawerCloseListener(new OnDrawerCloseListener() {
					@Override
					public void onDrawerClosed() {
						Log.v("SlidingDrawerActivity", "onDrawerClosed()");
					}
				});
			}

			// Leaves this step without starting another activity: it stops the video, releases
			// media and finishes.
			btnDrawer1.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Util.writeLog("=== Button ChangeLesson clicked");
					if( gResolution == 800 )
						mDrawer.close();
					if( video != null )
						video.stopPlayback();
					if(video.isPlaying()) video.stopPlayback();
					release();
					finish();
				}
			});
			btnDrawer2.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Util.writeLog("=== Button ImageMapping clicked");
					if( gResolution == 800 )
						mDrawer.close();
					release();
					Intent intent = new Intent(Step5.this, Step1.class);
					startActivity(intent);
					finish();
				}
			});
			// Opens Step2 unless, on the 800 layout, the button's tag is "off"; then a toast is
			// shown and the drawer stays open. Any exception is logged and the activity stays
			// where it is.
			btnDrawer3.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					try
					{
						if( gResolution == 800 )
						{
							if( btnDrawer3.getTag().equals("off") )
							{
								Toast.makeText(Step5.this, "이전 스텝이 완료되지 않았습니다.", Toast.LENGTH_SHORT)
								.show();
								return;
							}
							else
								mDrawer.close();
						}
						if( video != null )
							video.stopPlayback();
						if(video.isPlaying()) video.stopPlayback();
						video.stopPlayback();
						release();
						Intent intent = new Intent(Step5.this, Step2.class);
						startActivity(intent);
						finish();
					}
					catch(Exception e)
					{
						Util.writeError(e);
						Util.writeLog("btnDrawer3.setOnClickListener Exception:"+e.toString());
						e.printStackTrace();
					}
				}
			});
			
			btnDrawer4.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					try {
						// A giSelLesson of -1 means no lesson is selected, so only a toast is
						// shown and Step3 is not opened.
						if( giSelLesson == -1 )
						{
							Toast.makeText(Step5.this, "선택된 레슨이 없습니다.\n레슨을 선택하시기 바랍니다.", Toast.LENGTH_SHORT)
							.show();
						}
						else
						{
							if( gResolution == 800 )
								mDrawer.close();
							release();
							Intent intent = new Intent(Step5.this, Step3.class);
							startActivity(intent);
							finish();
						}
					} catch (Exception e) {
						Util.writeError(e);
						Util.writeLog("btnDrawer4.setOnClickListener Exception:"+e.toString());
						e.printStackTrace();
					}
				}
			});
			
			// Only closes the drawer; the video keeps playing and no activity changes.
			btnDrawer5.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if( gResolution == 800 )
						mDrawer.close();
				}
			});
			
			btnDrawer6.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if( gResolution == 800 )
						mDrawer.close();
					release();
					Intent intent = new Intent(Step5.this, Step6.class);
					startActivity(intent);
					finish();
				}
			});
			btnDrawer7.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {		
					if( gResolution == 800 )
						mDrawer.close();
				}
			});
		}
		catch(Exception e)
    	{
			Util.writeError(e);
    		e.printStackTrace();							
    	}
		
	}

	/**
	 * Each call runs the stage chosen by stepLevel and moves it forward. Calls from VODDownload,
	 * onActivityResult and the intro sound's completion listener all advance the same sequence,
	 * and a call at stepLevel 2 or more matches neither branch.
	 */
	private void storyLoop()
	{		
    	try
    	{
			Util.writeLog("=== storyLoop stepLevel:"+stepLevel+", sceneLevel:"+sceneLevel+", step:"+step);
			
			if(stepLevel == 0)
			{
				stepLevel = 1;

				ivTitle.setImageResource(R.raw.tit_vod);

				tvTitle1.setText( giSelLesson+"."+gLessonVO.getName());
				tvTitle2.setText(gLessonVO.getTitle());

				// MediaPlayer.create returns an already prepared player, so start can follow at
				// once. The completion listener swaps the title screen for the video area and
				// calls storyLoop again, now at stepLevel 1.
				resPlayer = MediaPlayer.create(this, R.raw.a_vod);
				resPlayer.start();

				resPlayer.setOnCompletionListener(new OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						ivTitle.setImageBitmap(null);
						titleLayout.setVisibility(View.INVISIBLE);
						vodLayout.setVisibility(View.VISIBLE);
						video.setVisibility(View.VISIBLE);
						storyLoop();
					}
				});
			}
			else if(stepLevel == 1)
			{
				video.stopPlayback();
				// The file is renamed to VOD_Name2 so its path ends in ".mp4" before the VideoView
				// plays it; onDestroy renames it back.
				File origFile = new File(LocalVODPath + VOD_Name1);
				File destFile = new File(LocalVODPath + VOD_Name2);

				origFile.renameTo(destFile);
				Util.writeLog(LocalVODPath + VOD_Name2);
				video.setVideoPath(LocalVODPath + VOD_Name2);
				
				MediaController mc = new MediaController(this);
				video.setMediaController(mc);
				video.start();
				
				// Moving to 2 means any later storyLoop call does nothing, so the video is not
				// restarted.
				stepLevel++;
				
				// When the video ends, the step releases media and closes itself.
				video.setOnCompletionListener(new OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						release();
						finish();
					}
				});	
			}
    	}
    	catch(Exception e)
    	{
			Util.writeError(e);
    		e.printStackTrace();							
    	}    	
	}
	
	/**
	 * Returns an XML config naming the one file to fetch, or "" when the local copy exists and its
	 * length equals the remote size. The remote URL ends in ".mp4" but the destination keeps the
	 * bare VOD_Name1 name. For example, a remote size of 5000 with a local length of 5000 gives
	 * "", while a local length of 4000 gives the config. An exception also yields "", which
	 * VODDownload treats as nothing to download.
	 */
	protected String checkVODDownload()
	{
		try {
			boolean	bDown = false;
			StringBuffer sbConfig = new StringBuffer();

			Util.writeLog("checkVODDownload");

			sbConfig.append("<config>\n");
			
			System.out.println("== local vod: " + LocalVODPath + gLessonVO.getImageMappingVODFile());
			
			if( !Util.IsExists(LocalVODPath + gLessonVO.getDialogVODFile()) )
			{
				bDown = true;
				sbConfig.append("< file src=\"" + VOD_Url + "/dialogue/" + gLessonVO.getDialogVODFile() + ".mp4\"\n");
				sbConfig.append("\tdest=\"" + LocalVODPath + gLessonVO.getDialogVODFile() + "\"/>\n");
			}
			else
			{
				System.out.println("== server vod: " + VOD_Url + "/dialogue/" + gLessonVO.getDialogVODFile() + ".mp4");
				
				// The int remote size is compared with the long local length, and any difference,
				// larger or smaller, schedules a new download.
				int iFileSize = Util.getRemoteFileSize(VOD_Url + "/dialogue/" + gLessonVO.getDialogVODFile() + ".mp4");
    			File file = new File(LocalVODPath + gLessonVO.getDialogVODFile());
    			
    			if (iFileSize != file.length())
    			{
    				bDown = true;
    				sbConfig.append("< file src=\"" + VOD_Url + "/dialogue/" + gLessonVO.getDialogVODFile() + ".mp4\"\n");
    				sbConfig.append("\tdest=\"" + LocalVODPath + gLessonVO.getDialogVODFile() + "\"/>\n");
    			}
			}
			
			sbConfig.append("</config>\n");

			if( bXMLLog )
				Util.writeLog(sbConfig.toString());
			
			if( bDown )
			{
				return sbConfig.toString();
			}
			else
				return "";
		} catch (Exception e) {
    		Util.writeError(e);
        	e.printStackTrace();
        	return "";
		}
	}
	
	/**
	 * An empty config plays at once. Otherwise giNetStat decides: 0 shows a toast that the server
	 * can't be reached and plays nothing, 1 and 2 each ask before downloading (2 asks about using
	 * 3G), and any other value does nothing. Cancelling either dialog only logs, so playback does
	 * not start.
	 */
	protected void VODDownload() {
    	try
    	{
    		Util.writeLog("VODDownload");
    		
    		// Declared final so the dialog listeners can capture it and pass it to
    		// DownloaderActivity as EXTRA_FILE_CONFIG.
    		final String sConfig = checkVODDownload();
    		
    		Util.writeLog("sConfig: "+sConfig);
        	if(sConfig.equals("")) storyLoop();
        	else
        	{
       			if (giNetStat == 0) {
       				Toast.makeText(this, "\n서버에 연결할 수 없습니다.\n\n네트워크 상태를 확인하시기 바랍니다.\n",
       						Toast.LENGTH_LONG).show();
    	        } else if (giNetStat == 1) {
    	        	AlertDialog.Builder bld = new AlertDialog.Builder(this);
    	        	bld.setMessage("동영상을 다운로드 받으시겠습니까?\n\n레슨당 200MB 정도의 동영상이 다운로드 됩니다.");
    	        	bld.setTitle("알림");
    	        	bld.setIcon(R.drawable.icon);
    	        	bld.setPositiveButton("확인",
    	         			new DialogInterface.OnClickListener() {
    	         				public void onClick(
    	         						DialogInterface dialog, int whichButton) {
    	         					Intent intent = new Intent(Step5.this, DownloaderActivity.class);
    	         					intent.putExtra("EXTRA_FILE_CONFIG", sConfig);
    	         					// VODDOWN_CODE is what onActivityResult matches to resume
    	         					// playback.
    	         					startActivityForResult(intent, VODDOWN_CODE);
    	         				}
    	         			});
    				bld.setNegativeButton("취소",
    					new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int which) {
    							Util.writeLog("=== cancel onClick");
    						}
    					});
    				bld.show();
    	        } else if (giNetStat == 2) {
    	        	AlertDialog.Builder bld = new AlertDialog.Builder(this);
    	        	bld.setMessage("3G 망으로 연결하시겠습니까?\n\n레슨당 200MB 정도의 동영상이 다운로드 됩니다.");
    	        	bld.setTitle("알림");
    	        	bld.setIcon(R.drawable.icon);
    	        	bld.setPositiveButton("확인",
    	         			new DialogInterface.OnClickListener() {
    	         				public void onClick(
    	         						DialogInterface dialog, int whichButton) {
    	         					Intent intent = new Intent(Step5.this, DownloaderActivity.class);
    	         					intent.putExtra("EXTRA_FILE_CONFIG", sConfig);
    	         					startActivityForResult(intent, VODDOWN_CODE);
    	         				}
    	         			});
    				bld.setNegativeButton("취소",
    					new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int which) {
    							Util.writeLog("=== cancel onClick");
    						}
    					});
    				bld.show();
    	        }        		
        	}        	
    	}
    	catch(Exception e)
    	{
			Util.writeError(e);
    		Util.writeLog("VODDownload Exception: "+e.toString());
    		e.printStackTrace();							
    	}
	}
	
	/**
	 * storyLoop resumes for VODDOWN_CODE whatever the resultCode is, so it also runs when the
	 * download did not complete; other request codes only reach super.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		try {
			Util.writeLog( "onActivityResult requestCode:" + requestCode);
			if( requestCode == VODDOWN_CODE ) // 강좌동영상
			{
				storyLoop();
			}
			super.onActivityResult(requestCode, resultCode, data);

		} catch (Exception e) {
			Util.writeError(e);
    		Util.writeLog("onActivityResult Exception: "+e.toString());
    		e.printStackTrace();							
		}
	}
	
	/**
	 * Frees both players, clears and nulls the inherited image views so their drawables can be
	 * reclaimed, then requests a garbage collection. A second call finds the fields null and does
	 * nothing except request the collection again.
	 */
	private void release()
	{
		if( resPlayer != null )
		{
			resPlayer.release();
			resPlayer = null;
		}

		if( player != null )
		{
			player.release();
			player = null;
		}
		
		if( bgHome != null )
			bgHome.setImageDrawable(null);
		bgHome = null;
		
		if( bgMain != null )
			bgMain.setImageDrawable(null);
		bgMain = null;
		
		if( background != null )
			background.setImageDrawable(null);
		background = null;
		
		if( ivSceneView != null )
			ivSceneView.setImageDrawable(null);
		ivSceneView = null;

		System.gc();
	}
}
