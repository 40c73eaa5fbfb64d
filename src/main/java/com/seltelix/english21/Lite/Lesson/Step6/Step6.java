/*
 * Shows the sixth lesson step, an audio player that lists ten audio files of the current package
 * and loops the one picked, alongside a row of buttons that move to the other steps. onCreate
 * picks a layout by screen width, binds the views and calls storyLoop, which fills the list and
 * starts the lesson's own track at once. Audio files are stored under their bare names and are
 * renamed to the same name plus ".mp3" before playback, and onDestroy renames every ".mp3" file
 * back. The play button's tag ("play" or "pause") is the shared playback state that the button
 * handler, onResume and the list handler all read or set.
 */
package com.seltelix.english21.Lite.Lesson.Step6;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.Toast;

import com.seltelix.english21.Lite.Common.Util;
import com.seltelix.english21.Lite.Lesson.Step1.Step1;
import com.seltelix.english21.Lite.Lesson.Step2.Step2;
import com.seltelix.english21.Lite.Lesson.Step3.Step3;
import com.seltelix.english21.Lite.Lesson.Step5.Step5;
import com.seltelix.english21.Lite.Lesson.StepCommon.StepBase;
import com.seltelix.english21.Lite.R;

import java.io.File;
import java.util.ArrayList;

public class Step6 extends StepBase {

	//하단 버튼
	static Bitmap orgBMP, resizeBMP;
	private ListView mp3List;
	private ImageView btnDrawer1, btnDrawer2, btnDrawer3, btnDrawer4, btnDrawer5, btnDrawer6, btnDrawer7;
	private ImageView btnHandle;
	private SlidingDrawer mDrawer;
	
	//mp3	
	private RelativeLayout mp3Layout;
	private ImageButton btnMP3Play;
	private ImageView ivMP3BG;
	private ArrayAdapter<String> adapter;
	/**
	 * Filled with exactly ten names taken from gPackageVO at indexes 0 to 9, so a list position is
	 * also the audio file index passed to getAudioFile.
	 */
	private ArrayList<String> arMP3List;
	private MediaPlayer bgPlayer;	
	/**
	 * 1-based lesson order copied from giSelLessonOrder, so the matching audio index is giCurrMP3
	 * - 1.
	 */
	int giCurrMP3;
	
	boolean bLive = true;
	/**
	 * The bare stored file name, while the inherited MP3_Name holds the same name with ".mp3"
	 * added; each pair is set together before any rename.
	 */
	private String M3P_Name = "";

	AdapterView.OnItemClickListener mItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Util.writeLog("==== AdapterView.OnItemClickListener");
			String mes = "Select Item = " + arMP3List.get(position);
			Util.writeLog("=== " + mes);
			Toast.makeText(Step6.this, mes, Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	protected void onDestroy() {

		System.out.println("=== Step6 Destroy");
	
		// The player is released first so the file it has open is no longer in use when the
		// renames below run.
		if (bgPlayer != null) {
			bgPlayer.release();
			bgPlayer = null;
		}		
		
		// Runs over the same ten indexes the list shows, renaming each "<name>.mp3" that exists
		// back to "<name>", whether or not it was ever played.
		for (int i = 0; i < 10; i++) {

			MP3_Name = gPackageVO.getAudioFile(i) + ".mp3";
			M3P_Name = gPackageVO.getAudioFile(i);
			System.out.println("=== mp3:" + MP3_Name);				
			if (Util.IsExists(LocalAudioPath + "/" + MP3_Name)) {
				
				System.out.println("== mp3 exist");
				
				File file_mp3 = new File(LocalAudioPath + "/" + MP3_Name);
				File file_m3p = new File(LocalAudioPath + "/" + M3P_Name);
				file_mp3.renameTo(file_m3p);
			} 			
		}	


		System.out.println("=== Step5 super.Destroy");
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		System.out.println("=== Step6 onStart");
		bLive = true;
		super.onStart();
	}

	@Override
	protected void onPause() {
		System.out.println("=== Step6 onPause");
		// bLive is true between onStart and onPause. Playback is paused here, so audio does not
		// continue once the screen is no longer active, and onResume goes on with it.
		bLive = false;
		if (bgPlayer != null && bgPlayer.isPlaying()) {
			bgPlayer.pause();
		}		
		super.onPause();
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		// a song that was playing when the screen was left plays on
		if (bgPlayer != null && "play".equals(btnMP3Play.getTag())) {
			bgPlayer.start();
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("=== Step6 onCreate");
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		@SuppressWarnings("deprecation")
		Display d = wm.getDefaultDisplay();

		// The display width alone chooses the layout: 1024 uses step6_1024, 1280 uses step6_1280
		// when giOSVer is 2 and step6_1280x750 otherwise, and any other width, such as 800, uses
		// the default step6 layout.
		gResolution = d.getWidth();

		if (gResolution == 1024) {
			setContentView(R.layout.step6_1024);
		}else if(gResolution ==1280){
			if(giOSVer ==2){
				setContentView(R.layout.step6_1280);
			}else{
				setContentView(R.layout.step6_1280x750);
			}
		} else {
			setContentView(R.layout.step6);
		}

		try {

			//mp3
			mp3Layout = (RelativeLayout) findViewById(R.id.mp3Layout);
			
			// Only at width 800 is the sliding drawer bound; at every other width mDrawer stays
			// null, which is why every drawer call below sits behind the same width check.
			if (gResolution == 800) {
				mDrawer = (SlidingDrawer) findViewById(R.id.slidingdrawer);
			}
			btnHandle = (ImageView) findViewById(R.id.handle);
			btnDrawer1 = (ImageView) findViewById(R.id.btn1);
			btnDrawer2 = (ImageView) findViewById(R.id.btn2);
			btnDrawer3 = (ImageView) findViewById(R.id.btn3);
			btnDrawer4 = (ImageView) findViewById(R.id.btn4);
			btnDrawer5 = (ImageView) findViewById(R.id.btn5);
			btnDrawer6 = (ImageView) findViewById(R.id.btn6);
			btnDrawer7 = (ImageView) findViewById(R.id.btn7);

			//mp3			
			ivMP3BG = (ImageView) findViewById(R.id.mp3BG);
			btnMP3Play = (ImageButton) findViewById(R.id.btnMP3Play);
			mp3List = (ListView) findViewById(R.id.mp3List);

			// Widths 1024 and 1280 get the "rbt_" icon set; every other width gets the "bt_" set
			// plus the handle image. btnDrawer6 always shows the highlighted mp3 icon.
			if (gResolution ==1024 || gResolution ==1280){
				btnDrawer1.setImageResource(R.raw.rbt_lesson_on);
				btnDrawer2.setImageResource(R.raw.rbt_im_on);
				btnDrawer3.setImageResource(R.raw.rbt_con_on);
				btnDrawer4.setImageResource(R.raw.rbt_line_on);
				btnDrawer5.setImageResource(R.raw.rbt_vod_on);
				btnDrawer6.setImageResource(R.raw.rbt_mp3_2);
				btnDrawer7.setImageResource(R.raw.bar3);
			} else {
				btnHandle.setImageResource(R.raw.handle);
				btnDrawer1.setImageResource(R.raw.bt_lesson_on);
				btnDrawer2.setImageResource(R.raw.bt_im_on);
				btnDrawer3.setImageResource(R.raw.bt_con_on);
				btnDrawer4.setImageResource(R.raw.bt_line_on);
				btnDrawer5.setImageResource(R.raw.bt_vod_on);
				btnDrawer6.setImageResource(R.raw.bt_mp3_2);
				btnDrawer7.setImageResource(R.raw.bar3);
			}

			// Must run after the views above are found, since it uses mp3Layout, mp3List, ivMP3BG
			// and btnMP3Play and starts playback.
			storyLoop();

			btnMP3Play.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Util.writeLog("== play button click");
					Util.writeLog("== play button tag:" + btnMP3Play.getTag());
					// The tag records the current state, not the action: "play" means audio is
					// running, so a click pauses it, swaps in the play icon and sets "pause"; a
					// click on "pause" does the reverse with the stop icon.
					if (btnMP3Play.getTag().equals("play")) {
						bgPlayer.pause();
						
						orgBMP = BitmapFactory.decodeResource(getResources(), R.raw.bt_play);
						resizeBMP = Bitmap.createScaledBitmap(orgBMP, 80, 80, true);
						btnMP3Play.setImageBitmap(resizeBMP);
						btnMP3Play.setTag("pause");
						orgBMP = null;
						resizeBMP =null;
					} else if (btnMP3Play.getTag().equals("pause")) {
						bgPlayer.start();
						
						orgBMP = BitmapFactory.decodeResource(getResources(), R.raw.bt_stop);
						resizeBMP = Bitmap.createScaledBitmap(orgBMP, 80, 80, true);
						btnMP3Play.setImageBitmap(resizeBMP);
						btnMP3Play.setTag("play");
						orgBMP = null;
						resizeBMP = null;
					}
				}
			});
			
			if (gResolution == 800) {
				// Each time the drawer opens, three step icons are set back to their "on" images.
				mDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

					@Override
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
			// Only ends this screen, so the user returns to whatever activity started it.
			btnDrawer1.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Util.writeLog("=== Button ChangeLesson clicked");
					if (gResolution == 800) {
						mDrawer.close();
					}					
					// Frees the inherited player and images before leaving; the same call comes
					// before every navigation below, while bgPlayer is left to onDestroy.
					release();
					finish();
				}
			});

			btnDrawer2.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Util.writeLog("=== Button ImageMapping clicked");
					if (gResolution == 800) {
						mDrawer.close();
					}
					release();
					Intent intent = new Intent(Step6.this, Step1.class);
					startActivity(intent);
					finish();
				}
			});

			btnDrawer3.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (gResolution == 800) {
						// The "off" tag check, which blocks moving to Step2 with a message, is
						// made only at width 800; other widths go straight on.
						if (btnDrawer3.getTag().equals("off")) {
							Toast.makeText(Step6.this, "이전 스텝이 완료되지 않았습니다.", Toast.LENGTH_SHORT).show();
							return;
						}
						mDrawer.close();
					}					
					release();
					Intent intent = new Intent(Step6.this, Step2.class);
					startActivity(intent);
					finish();
				}
			});		
			
			btnDrawer4.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// A giSelLesson of -1 means no lesson is chosen, so the user is told to pick
					// one and nothing else happens.
					if (giSelLesson == -1) {
						Toast.makeText(Step6.this, "선택된 레슨이 없습니다.\n레슨을 선택하시기 바랍니다.",
								Toast.LENGTH_SHORT).show();
						return;
					} else {
						if (gResolution == 800) {
							mDrawer.close();
						}
						release();
						Intent intent = new Intent(Step6.this, Step3.class);
						startActivity(intent);
						finish();
					}
				}
			});
			
			btnDrawer5.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Video opens only when giNetStat is 1; any other value shows the Wi-Fi
					// message and stays here.
					if (giNetStat != 1) {
						Toast.makeText(Step6.this,
								"VOD재생은 Wi-Fi망에서만 가능합니다.\n네트워크 연결상태를 확인 후 사용하시기 바랍니다.",
								Toast.LENGTH_LONG).show();
						return;
					} else {
						if (gResolution == 800) {
							mDrawer.close();
						}						
						release();
						Intent intent = new Intent(Step6.this, Step5.class);//VOD
						startActivity(intent);
						finish();
						return;
					}					
				}
			});    			
    
			
			// The mp3 step is this screen, so its button, and the bar button below, only close the
			// drawer.
			btnDrawer6.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					if (gResolution == 800) {
						mDrawer.close();
					}					
				}
			});
			
			btnDrawer7.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					if (gResolution == 800) {
						mDrawer.close();
					}					
				}
			});						
			
		} catch (Exception e) {
			Util.writeError(e);
			e.printStackTrace();
		}
	}

    private void storyLoop() {
    	
    	try {
    		
			System.out.println("=== Step5 storyLoop");
			
			// The item-click listener swaps tracks by replacing bgPlayer, while the code after the
			// listeners starts the lesson's own track.
			mp3Layout.setVisibility(View.VISIBLE);
			arMP3List = new ArrayList<String>();
			arMP3List.add(gPackageVO.getAudioFile(0));
			arMP3List.add(gPackageVO.getAudioFile(1));
			arMP3List.add(gPackageVO.getAudioFile(2));
			arMP3List.add(gPackageVO.getAudioFile(3));
			arMP3List.add(gPackageVO.getAudioFile(4));
			arMP3List.add(gPackageVO.getAudioFile(5));
			arMP3List.add(gPackageVO.getAudioFile(6));
			arMP3List.add(gPackageVO.getAudioFile(7));
			arMP3List.add(gPackageVO.getAudioFile(8));
			arMP3List.add(gPackageVO.getAudioFile(9));
			adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, arMP3List);
			mp3List.setAdapter(adapter);
			mp3List.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// The list is 0-based and giSelLessonOrder is 1-based: with order 3, row 2 is checked
			// and scrolled to, and the same index 2 is played below.
			mp3List.setItemChecked(giSelLessonOrder - 1, true);
			mp3List.setSelection(giSelLessonOrder - 1);
			
			mp3List.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {

						// Both names are rebuilt from the tapped row, so a later onDestroy or
						// rename works on that row's file.
						MP3_Name = gPackageVO.getAudioFile(position) + ".mp3";
						M3P_Name = gPackageVO.getAudioFile(position);
						
						
						System.out.println("=== mp3List.setOnItemClickListener");
						Util.writeLog(LocalAudioPath + M3P_Name);
						File file = new File(LocalAudioPath + M3P_Name);
						// Three cases: the bare file exists and is renamed to ".mp3"; only the
						// ".mp3" file exists and is used as is; neither exists, so the row is
						// unchecked and playback does not change.
						if (!file.exists()) {
							File file1 = new File(LocalAudioPath + MP3_Name);
							if(file1.exists() == false){
								System.out.println("=== MP3 or M3P not exist: " + M3P_Name);
								mp3List.setItemChecked(position, false);
								return;
							}
						} else {							
							File file_mp3 = new File(LocalAudioPath + MP3_Name);
							File file_m3p = new File(LocalAudioPath + M3P_Name);
							file_m3p.renameTo(file_mp3);					
						}						
						
						Uri uri = Uri.parse(LocalAudioPath + "/" + MP3_Name);	
						
						// The player, playing or paused, is released before a new one is created, so
						// that the two tracks do not play at the same time.
						if (bgPlayer != null) {
							bgPlayer.release();	
						}
						
						bgPlayer = new MediaPlayer();
						bgPlayer.setDataSource(Step6.this, uri);
						// prepare is synchronous, so start right after it plays at once; looping
						// repeats the track until it is paused or released.
						bgPlayer.setLooping(true);
						bgPlayer.prepare();	
						bgPlayer.start();
						
						orgBMP = BitmapFactory.decodeResource(getResources(), R.raw.bt_stop);
						resizeBMP = Bitmap.createScaledBitmap(orgBMP, 100, 100, true);
						btnMP3Play.setImageBitmap(resizeBMP);
	
						// Setting "play" keeps the play button and onResume in step with the new
						// player.
						btnMP3Play.setTag("play");
						orgBMP = null;
						resizeBMP = null;

					} catch (Exception e) {	
						Util.writeError(e);
						Util.writeLog("DoMP3 Exception1: " + e.toString());
						e.printStackTrace();
					}						
				}				
				
			});	
				
			mp3List.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					 Util.writeLog("=== mp3List.setOnItemSelectedListener ");
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					Util.writeLog("=== onNothingSelected ");
				}				
				
			});		
			
			mp3Layout.setVisibility(View.VISIBLE);
			ivMP3BG.setImageResource(R.raw.bg_mp3);
		
			orgBMP = BitmapFactory.decodeResource(getResources(), R.raw.bt_stop);
			resizeBMP = Bitmap.createScaledBitmap(orgBMP, 80, 80, true);
			btnMP3Play.setImageBitmap(resizeBMP);
			resizeBMP=null;
			// With giSelLessonOrder 3, giCurrMP3 is 3 and the file at audio index 2 is chosen.
			giCurrMP3 = giSelLessonOrder;
			Util.writeLog("=== DoMP3 giCurrMP3:" + giCurrMP3);
			MP3_Name = gPackageVO.getAudioFile(giCurrMP3 - 1) + ".mp3";
			M3P_Name = gPackageVO.getAudioFile(giCurrMP3 - 1);
			
			// When "<name>.mp3" is not present the bare "<name>" file is renamed to it, so the URI
			// below can point at the ".mp3" name.
			if (!Util.IsExists(LocalAudioPath + MP3_Name)) {
				File file_mp3 = new File(LocalAudioPath + MP3_Name);
				File file_m3p = new File(LocalAudioPath + M3P_Name);
				file_m3p.renameTo(file_mp3);
			}			
			
			Uri uri = Uri.parse(LocalAudioPath + MP3_Name);
			System.out.println("=== uri:" + LocalAudioPath + MP3_Name);
			
			// In onCreate bgPlayer is still null here, so a new player is always created.
			if (bgPlayer != null && bgPlayer.isPlaying()) {
				bgPlayer.release();	
			}
			
			bgPlayer = new MediaPlayer();
			bgPlayer.setDataSource(Step6.this, uri);
			bgPlayer.setLooping(true);
			bgPlayer.prepare();
			bgPlayer.start();
			
			// Tag set to "play" so the first button click pauses and onResume restarts the track
			// after a pause.
			btnMP3Play.setTag("play");			
			
    	} catch (Exception e) {	
			Util.writeError(e);
			Util.writeLog("DoMP3 Exception2: " + e.toString());
			e.printStackTrace();
		}    	
    }	
	
	/**
	 * Called before every step change; clears the inherited player and the image drawables of the
	 * base views and drops their references before asking for a garbage collection.
	 */
	private void release() {
		if(player!=null){
			player.release();
			player = null;
		}
		if(bgHome!=null){
			bgHome.setImageDrawable(null);
		}
		bgHome = null;
		if(bgMain!=null){
			bgMain.setImageDrawable(null);
		}
		bgMain = null;
		if(background!=null){
			background.setImageDrawable(null);
		}
		background = null;
		if(ivSceneView!=null){
			ivSceneView.setImageDrawable(null);
		}
		ivSceneView = null;
		System.gc();
	}

}
