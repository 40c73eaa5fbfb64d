/*
 * Runs one speech-recognition attempt on a full-screen view and hands its score back to the
 * activity that started it. onCreate reads the expected text and a duration from the starting
 * intent, builds the recognizer around the handler, and then storyLoop starts a looping speak-now
 * animation and, 100 ms later, the recognition itself. The recognizer reports back through handler
 * messages. Recorder state changes start or cancel a timeout. A result, an error before recording,
 * or the timeout each put SCORE into the intent and finish the activity. The animation and timeout
 * timers are shared fields that onDestroy cancels.
 */
package com.seltelix.english21.Lite.Common;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.seltelix.english21.Lite.Lesson.StepCommon.StepBase;
import com.seltelix.english21.Lite.R;
import com.neuronetism.lib.VLBM.VLBMCtrl2_1;

import java.util.Timer;
import java.util.TimerTask;

public class Recognition extends StepBase
{
	private String sOrgText = "";
	ImageView ivSpeakNow;
	RelativeLayout speakLayout;
	private VLBMCtrl2_1 mVLBM;
	int stepLevel, index;
	Intent intent;
	private int iDuration;
	int iScore;
	Timer timeoutTimer, animationTimer;
	int iTimeout;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	
		// The title must be dropped before setContentView, because requestWindowFeature throws
		// once content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The layout is picked by gResolution. The values 1024 and 1280 have their own layouts,
		// 1280 has a second variant when giOSVer is not 2, and any other value takes the default
		// layout.
		if (gResolution == 1024)
			setContentView(R.layout.recognition_1024);
		else if(gResolution == 1280) {
		    if (giOSVer == 2) setContentView(R.layout.recognition_1280);
		    else setContentView(R.layout.recognition_1280x750);
		}
		else setContentView(R.layout.recognition);
		
		speakLayout = (RelativeLayout)this.findViewById(R.id.speakLayout);
		ivSpeakNow = (ImageView)this.findViewById(R.id.ivSpeak);
		
		intent 		= this.getIntent();
		// Without a DURATION extra the attempt is sized as 3000 ms. RECOG_TEXT has no default, so
		// it is null when the extra is absent.
		iDuration 	= intent.getIntExtra("DURATION", 3000);		
		sOrgText = intent.getStringExtra("RECOG_TEXT");
		
		Util.writeLog("=== Recognition onCreate Duration:" + iDuration + ", sOrgText:" + sOrgText);	
		
		// The handler field is built with the instance, before onCreate runs, so the recognizer
		// gets a live handler here.
		mVLBM = new VLBMCtrl2_1(handler);		
		mVLBM.setUserID(gUserVO.getUserId());		
		
		stepLevel = 0;
		storyLoop();
	}
	
	/**
	 * The animation and the zero-score timeout end with the screen, however it ends.
	 */
	@Override
	protected void onDestroy()
	{
		if(animationTimer != null) animationTimer.cancel();
		if(timeoutTimer != null) timeoutTimer.cancel();
		super.onDestroy();
	}
	
	/**
	 * Works as a two-step sequence driven by stepLevel: step 0 starts the animation and recurses
	 * into step 1, which schedules recognition, and any other level does nothing.
	 */
	private void storyLoop()
	{	
		try
		{			
			if(stepLevel == 0) {
				index = 0;
				TimerTask animationTask = new TimerTask()
				{
					public void run()
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								// index is never reset, so the four images repeat in order every
								// two seconds: frames 0, 4 and 8 show image 01, frames 1, 5 and 9
								// show image 03, and so on.
								if(index % 4 == 0) {
									ivSpeakNow.setImageResource(R.raw.speaknow_01);
									index++;
								} else if(index % 4 == 1) {
									ivSpeakNow.setImageResource(R.raw.speaknow_03);
									index++;
								} else if(index % 4 == 2) {
									ivSpeakNow.setImageResource(R.raw.speaknow_05);
									index++;
								} else if(index % 4 == 3) {
									ivSpeakNow.setImageResource(R.raw.speaknow_07);
									index++;
								}
							}
						});
					}
				};
				animationTimer = new Timer();
				// The first frame comes after 10 ms and each later one after 500 ms; the timer
				// thread only posts the image change to the UI thread.
				animationTimer.schedule(animationTask, 10, 500);
				
				stepLevel++;
				storyLoop();
			} else if(stepLevel == 1) {
				TimerTask recognitionTask = new TimerTask()
				{
					public void run()
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								try								
								{									
									// The duration is scaled before it is cut to whole seconds:
									// 2500 gives 5, 6500 gives (int)8.45=8, 4500 gives (int)6.75=6,
									// and 800 gives 1.
									if(iDuration < 3000) {
										mVLBM.startRecognition("en-US", sOrgText, 0, iDuration * 2 / 1000);
									} else if(iDuration > 6000) {
										mVLBM.startRecognition("en-US", sOrgText, 0, (int) (iDuration * 1.3 / 1000));
									} else {
										mVLBM.startRecognition("en-US", sOrgText, 0, (int) (iDuration * 1.5 / 1000));	
									}
								}
								catch(Exception ex)
								{
									ex.printStackTrace();
								}
							}
						});
					}
				};
	
				// Recognition starts 100 ms later on the UI thread, so onCreate returns before the
				// recognizer starts; this one-shot timer is not kept in a field.
				Timer recognitionTimer = new Timer();
				recognitionTimer.schedule(recognitionTask, 100);
				
				Util.writeLog("=== call mVLBM.startRecognition, sOrgText:" + sOrgText);
				Util.writeLog("=== end mVLBM.startRecognition");
			}			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}	
		
	/**
	 * A Handler built without a looper uses the creating thread's, here the one constructing the
	 * activity, so views are changed directly in it.
	 */
	private Handler handler = new Handler() {
		@Override 
		public void handleMessage(Message msg)
		{
			switch( msg.what )
			{
			case 1: // recorder state change
			{
				int iCode 		= msg.arg1;
				switch( iCode )
				{
				case 0:
						break;						
				case 1:
					// finish with a zero score if the recording does not end in time
					TimerTask timeoutTask = new TimerTask()
					{
						public void run()
						{
							runOnUiThread(new Runnable()
							{
								public void run()
								{
									try
									{
										System.out.println("=== time out: " + iTimeout);
										intent.putExtra("SCORE", 0);
										setResult(RESULT_OK, intent);
										finish();
									}
									catch(Exception ex)
									{
										ex.printStackTrace();
									}
								}
							});
						}
					};
					timeoutTimer = new Timer();
					// The delay grows by one second per package number, so giPackageNo 2 schedules
					// the zero-score finish 9000 ms after state 1.
					iTimeout = giPackageNo * 1000 + 9000;
					timeoutTimer.schedule(timeoutTask, giPackageNo * 1000 + 7000);
					break;
				// In states 2 and 3 the animation and the timeout stop, and the working image
				// stays until a result or error message arrives.
				case 2:
				case 3:
					animationTimer.cancel();
					timeoutTimer.cancel();
					ivSpeakNow.setImageResource(R.raw.working);
					break;
				}
				break;
			}
			case 2: // error
			{
				int iCode = msg.arg1;
				Util.writeLog("VLBM>> error-" + Integer.toString(iCode));
				// The image is hidden and cleared whether or not the attempt then ends here.
				ivSpeakNow.setVisibility(View.INVISIBLE);
				ivSpeakNow.setImageBitmap(null);
				// Before recording starts there is no timeout yet, and no result will come: the
				// attempt ends here with a zero score, as the timeout would end it.
				if(timeoutTimer == null) {
					intent.putExtra("SCORE", 0);
					setResult(RESULT_OK, intent);
					finish();
				}
				break;
			}

			case 3: // recognition result
				// arg1 is only logged, and the score in arg2 is returned as it is, whatever its
				// value.
				int bSuccess 	= msg.arg1;
				iScore   		= msg.arg2;
				
				Util.writeLog("VLBM>> result-successed[" + Integer.toString( bSuccess ) + "] score[" + iScore + "]");				

				intent.putExtra("SCORE", iScore);
				setResult(RESULT_OK, intent);	
				ivSpeakNow.setImageBitmap(null);
				ivSpeakNow = null;
				finish();
				break;
			case 4: System.out.println("VLBM>> startTestComplate"); break;
			}
			
		}
	};
	
	
}
