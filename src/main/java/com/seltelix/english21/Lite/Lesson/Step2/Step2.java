/*
 * An Android screen for one lesson step that plays a conversation scene by scene. It chooses a
 * layout from the display width and wires drawer buttons that release media and switch to other
 * steps. Then storyLoop plays a title clip, shows each scene image and sentence while its mp3
 * plays, and replays all audio without text before moving on to Step3. Each mp3 is extracted from
 * a per-lesson zip on first use. Completion listeners drive the sequence one call at a time, while
 * onPause and onResume hold and replay a call through bLive and bMissed.
 */
package com.seltelix.english21.Lite.Lesson.Step2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.seltelix.english21.Lite.Common.Dao.SceneVO;
import com.seltelix.english21.Lite.Common.Dao.SentenceVO;
import com.seltelix.english21.Lite.Common.Util;
import com.seltelix.english21.Lite.Lesson.Step1.Step1;
import com.seltelix.english21.Lite.Lesson.Step3.Step3;
import com.seltelix.english21.Lite.Lesson.Step5.Step5;
import com.seltelix.english21.Lite.Lesson.Step6.Step6;
import com.seltelix.english21.Lite.Lesson.StepCommon.StepBase;
import com.seltelix.english21.Lite.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Step2 extends StepBase
{
    private RelativeLayout titleLayout;
    private RelativeLayout linebylineLayout;
    /**
     * Looked up only when the display width is 800, so on other widths it stays null; every use
     * below is guarded by the same width check.
     */
    private SlidingDrawer mDrawer;

    private ImageView ivTitle;
    private ImageView ivDialogBar;
    private ImageView ivSceneView;

    /**
     * The handle image is set only on the non-1024/1280 path; on 1024 and 1280 it keeps whatever
     * the layout gives it.
     */
    private ImageView btnHandle;
    private ImageView btnDrawer1;
    private ImageView btnDrawer2;
    private ImageView btnDrawer3;
    private ImageView btnDrawer4;
    private ImageView btnDrawer5;
    private ImageView btnDrawer6;
    private ImageView btnDrawer7;

    private TextView tvTitle1;
    private TextView tvTitle2;
    private TextView tvDialogRight;

    int giLinebylineStep;

    /**
     * True from construction and again in onStart and onResume, false after onPause; storyLoop
     * advances the sequence only while it is true.
     */
    boolean bLive = true;
    /**
     * Plays the bundled title clip in stage 0 and is kept apart from player, which plays the
     * per-sentence mp3 files, so release and onDestroy free both.
     */
    MediaPlayer resPlayer = null;
    /**
     * Index of the next sentence to play in the current scene; it is incremented as soon as
     * playback starts.
     */
    int step;								//스텝
    /**
     * Stage of storyLoop: 0 title, 1 text with audio, 2 audio only; it reaches 3 only as the
     * screen hands off to Step3.
     */
    int stepLevel;							//스텝레벨
    Boolean bContinue = true;
    Boolean bBreak = true;
    Boolean bConversationFinish = false;
    Boolean bLineByLineExit = false;
    Boolean bConversationExit = false;
    Boolean bLineByLineFinish = false;
    String BG_Name = "";
    String PNG_Name = "";
    String SentenceText = "";
    String BlockText = "";
    /**
     * Index of the current scene, starting from the field default of 0, since onCreate does not
     * reset it.
     */
    int sceneLevel;
    /**
     * True while the current scene's layer image still has to be drawn; drawImage mode 2 clears it
     * and moving to the next scene sets it again, so each scene image is decoded once per stage.
     */
    boolean startStep = true;
    boolean startScene = true;
    /**
     * Zip entry names of the last scene and background images drawn, built as the lesson's file
     * name plus ".png".
     */
    String imgName = "";
    String bgName = "";

    private View temp_view = null;
    /**
     * Holds at most one missed call, so several storyLoop calls made while paused collapse into a
     * single replay on resume.
     */
    boolean bMissed = false;
    /**
     * The layout is swapped for a blank view before the state is saved, so super saves that view's
     * state instead of the lesson layout's, and is put back afterwards. The blank view is created
     * once and reused.
     */
    @Override  protected void onSaveInstanceState(Bundle outState) {
        if(temp_view == null)        temp_view = new View(this);
        // Child 0 of the content frame is the layout view that onCreate set with setContentView,
        // kept here so it can be restored after the save.
        View content_view = ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);
        setContentView(temp_view);
        super.onSaveInstanceState(outState);
        setContentView(content_view);
    }

    /**
     * Both players may already have been released and nulled by release(), so each is freed only
     * if still present.
     */
    @Override protected void onDestroy() {
        System.out.println("======= Step2 onDestroy");

        if(player != null) {
            player.release();
            player = null;
        }
        if(this.resPlayer != null) {
            this.resPlayer.release();
            this.resPlayer = null;
        }

        super.onDestroy();
    }

    /**
     * bLive is set before super so that the flag is already true when later lifecycle steps run.
     */
    @Override protected void onStart() {
        System.out.println("======= Step2 onStart");
        bLive = true;
        super.onStart();
    }
    @Override protected void onRestart() {
        super.onRestart();
    }
    /**
     * The flag is restored before the missed call is replayed, otherwise storyLoop would only mark
     * itself missed again.
     */
    @Override protected void onResume() {
        super.onResume();
        bLive = true;
        // a storyLoop call that came while the screen was away is made now
        if(bMissed) {
            bMissed = false;
            storyLoop();
        }
    }
    @Override protected void onStop() {
        super.onStop();
    }
    /**
     * Playback already started is not paused here; when that clip ends its listener calls
     * storyLoop, which then only records bMissed.
     */
    @Override protected void onPause() {
        bLive = false;
        super.onPause();
    }


    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        System.out.println("======= Step2 onCreate");

        // requestFeature has to come before setContentView, which is why the window is set up
        // here, ahead of choosing a layout.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();

        // Width in pixels from the deprecated Display.getWidth, which is why the method suppresses
        // deprecation warnings. A width of exactly 1024 or 1280 picks a dedicated layout, with
        // giOSVer equal to 2 selecting the 1280 variant. Any other width, such as 800, uses the
        // default layout.
        gResolution = d.getWidth();
        if(gResolution == 1024)   setContentView(R.layout.step2_1024);
        else if(gResolution == 1280)
        {
            if(giOSVer == 2)    setContentView(R.layout.step2_1280);
            else    setContentView(R.layout.step2_1280x750);
        }
        else   setContentView(R.layout.step2);

        try
        {
            titleLayout = (RelativeLayout)findViewById(R.id.titleLayout);
            linebylineLayout = (RelativeLayout)findViewById(R.id.linebylineLayout);

            // A width other than 800, 1024 or 1280 gets the default layout but no drawer
            // reference, so no drawer listeners are attached for it.
            if(gResolution == 800)
                mDrawer = (SlidingDrawer)findViewById(R.id.slidingdrawer);

            ivTitle = (ImageView)findViewById(R.id.ivTitle);
            tvTitle1 = (TextView)findViewById(R.id.title1);
            tvTitle2 = (TextView)findViewById(R.id.title2);
            tvDialogRight = (TextView)findViewById(R.id.dialogue_right);
            ivDialogBar = (ImageView)findViewById(R.id.dialog_bar);
            ivSceneView = (ImageView)findViewById(R.id.sceneView);

            //SlidingDrawer 초기화
            btnHandle = (ImageView)findViewById(R.id.handle);
            btnDrawer1 = (ImageView)findViewById(R.id.btn1);
            btnDrawer2 = (ImageView)findViewById(R.id.btn2);
            btnDrawer3 = (ImageView)findViewById(R.id.btn3);
            btnDrawer4 = (ImageView)findViewById(R.id.btn4);
            btnDrawer5 = (ImageView)findViewById(R.id.btn5);
            btnDrawer6 = (ImageView)findViewById(R.id.btn6);
            btnDrawer7 = (ImageView)findViewById(R.id.btn7);

            // 1024 and 1280 use the rbt_ image set, all other widths the bt_ set; button 7 shows
            // bar3 in both.
            if(gResolution == 1024 || gResolution == 1280)
            {
                btnDrawer1.setImageResource(R.raw.rbt_lesson_on);
                btnDrawer2.setImageResource(R.raw.rbt_im_on);
                btnDrawer3.setImageResource(R.raw.rbt_con_2);
                btnDrawer4.setImageResource(R.raw.rbt_line_on);
                btnDrawer5.setImageResource(R.raw.rbt_vod_on);
                btnDrawer6.setImageResource(R.raw.rbt_mp3_on);
                btnDrawer7.setImageResource(R.raw.bar3);
            }
            else
            {
                btnHandle.setImageResource(R.raw.handle);
                btnDrawer1.setImageResource(R.raw.bt_lesson_on);
                btnDrawer2.setImageResource(R.raw.bt_im_on);
                btnDrawer3.setImageResource(R.raw.bt_con_2);
                btnDrawer4.setImageResource(R.raw.bt_line_on);
                btnDrawer5.setImageResource(R.raw.bt_vod_on);
                btnDrawer6.setImageResource(R.raw.bt_mp3_on);
                btnDrawer7.setImageResource(R.raw.bar3);
            }


            //변수 초기화
            step = 0;
            stepLevel = 0;
            startStep = true;

            // For a new instance bLive is still true from its field initializer, since onStart has
            // not run yet, so the title stage starts right away.
            if(bLive) {
                System.out.println("======= live"); 
                storyLoop();
            } 
            else System.out.println("======= not live");


            if(gResolution == 800)
            {
                //SlidingDrawer 초기화
                mDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
                    // Each time the drawer opens, buttons 2 to 4 are reset to their default
                    // images.
                    public void onDrawerOpened() {
                        try
                        {
                            //이미지 초기화
                            btnDrawer2.setImageResource(R.raw.bt_im_on);
                            btnDrawer3.setImageResource(R.raw.bt_con_2);
                            btnDrawer4.setImageResource(R.raw.bt_line_on);
                        }
                        catch(Exception e)
                        {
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

            //수업선택
            btnDrawer1.setOnClickListener(new OnClickListener() {
                // Finishes without starting another activity, so the user returns to whatever
                // screen started this one.
                public void onClick(View v)
                {
                    Util.writeLog("=== Button ChangeLesson clicked");
                    if(gResolution == 800)	mDrawer.close();

                    // Releasing both players first stops the current clip, and its completion
                    // listener is not expected to fire afterwards, so storyLoop is not driven
                    // again after the screen is left.
                    release();

                    finish();

                }
            });

            //그림에 맞는 말 찾아 주십시오.
            btnDrawer2.setOnClickListener(new OnClickListener() {
                public void onClick(View v)
                {
                    Util.writeLog("=== Button ImageMapping clicked");
                    if(gResolution == 800)	mDrawer.close();

                    release();

                    Intent intent = new Intent(Step2.this, Step1.class);

                    startActivity(intent);
                    finish();
                }
            });

            //대화보기
            btnDrawer3.setOnClickListener(new OnClickListener() {
                // Only closes the drawer on 800-wide displays; the running sequence is not
                // touched.
                public void onClick(View v) {
                    if(gResolution == 800)	mDrawer.close();
                }
            });

            //라인별로 듣기
            btnDrawer4.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    try
                    {
                        // A giSelLesson of -1 shows a toast saying no lesson is selected and
                        // asking the user to pick one, and the screen stays.
                        if(giSelLesson == -1)
                        {
                            Toast.makeText(Step2.this, "선택된 레슨이 없습니다.\n레슨을 선택하시기 바랍니다.", Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            if(gResolution == 800)	mDrawer.close();

                            release();

                            Intent intent = new Intent(Step2.this, Step3.class);

                            startActivity(intent);
                            finish();
                        }
                    }
                    catch(Exception e)
                    {
                        Util.writeError(e);
                        Util.writeLog("btnDrawer4.setOnClickListener Exception:" + e.toString());
                        e.printStackTrace();
                    }
                }
            });

            //비디오 강의
            btnDrawer5.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    //Internet Enable Check
                    if(giNetStat != 1)
                        Toast.makeText(Step2.this, "VOD재생은 Wi-Fi망에서만 가능합니다.\n네트워크 연결상태를 확인 후 사용하시기 바랍니다.", Toast.LENGTH_LONG).show();
                    else
                    {
                        if(gResolution == 800)	mDrawer.close();
                        release();

                        Intent intent = new Intent(Step2.this, Step5.class);

                        startActivity(intent);
                        finish();
                    }
                }
            });

            //Mp3
            btnDrawer6.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if(gResolution == 800)	mDrawer.close();

                    release();

                    Intent intent = new Intent(Step2.this, Step6.class);

                    startActivity(intent);
                    finish();
                }
            });

            // Like button 3, this only closes the drawer on 800-wide displays.
            btnDrawer7.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if(gResolution == 800)	mDrawer.close();
                }
            });


        }
        catch(Exception e)
        {
            // An exception here is logged and stops setup, so listeners after the failing line are
            // never attached.
            Util.writeError(e);
            e.printStackTrace();
        }
    }   

    /***********************************************************************
     * 설명 : 이미지 출력
     **********************************************************************/
    private void drawImage(int mode, String imgName)
    {
        // The package archive is opened anew on every call, for example "package3.zip" under
        // LocalImagePath when giPackageNo is 3, and closed once the bitmap is decoded. If the
        // entry is missing, getEntry returns null and the stream call throws into the catch below,
        // leaving startStep true so the next call in that scene tries again.
        try
        {
            //그림가져오기
            ZipFile zipFile = new ZipFile(LocalImagePath + "package" + giPackageNo + ".zip");
            ZipEntry zipEntry = zipFile.getEntry(imgName);
            BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(zipEntry));

            Bitmap bitmap = BitmapFactory.decodeStream(bis);
            bis.close();
            zipFile.close();

            drawable = new BitmapDrawable(bitmap);

            // Mode 1 sets the view's background, so the lesson background stays behind each scene
            // image; mode 2 sets the foreground image; any other mode decodes the bitmap but shows
            // nothing.
            if(mode == 1)
            {
                System.out.println("***** background image");
                this.ivSceneView.setBackgroundDrawable(drawable);
            }
            else if(mode == 2)
            {
                System.out.println("***** scene image");
                this.ivSceneView.setImageDrawable(drawable);

                startStep = false;
            }

            // The drawable field is not declared in this class; clearing it drops only this
            // reference, while the view keeps the drawable it was given.
            drawable = null;

            System.gc();
        }
        catch(Exception e)
        {
            Util.writeError(e);
            e.printStackTrace();
        }
    }
    
    /***********************************************************************
     * 설명 : 장면과 문장을 차례로 보여주고 음성을 재생
     **********************************************************************/
    private void storyLoop()
    {
        ArrayList <SceneVO> sceneList = new ArrayList <SceneVO> ();
        ArrayList <SentenceVO> sentenceArray = new ArrayList <SentenceVO> ();
        SceneVO scene;
        SentenceVO sentence;
        
        // Both are local, so each call starts with nRead at 1 so the copy loop can start, and each
        // call extracts at most one mp3.
        byte[] bData = new byte[1024];
        int nRead = 1;
        try
        {
            // storyLoop is a state machine driven by stepLevel, sceneLevel and step. Stage 0 is
            // the title intro, stage 1 shows each sentence with its audio, and stage 2 replays all
            // audio without text. Each call does one unit of work and is called again from a
            // completion listener or directly. bLive is cleared in onPause, so a callback that
            // arrives after that does nothing but mark itself missed. onResume sets bLive again
            // and makes the missed call, so the sequence goes on.
            if(bLive)
            {
                System.out.println("=== storyLoop stepLevel:" + stepLevel + ", sceneLevel:" + sceneLevel + ", step:" + step);

                //인트로
                if(stepLevel == 0)
                {
                    // The stage moves to 1 before the title clip starts, so the completion
                    // listener's storyLoop call enters the sentence stage.
                    stepLevel = 1;

                    ivTitle.setImageResource(R.raw.tit_con);
                    // Shown as the lesson number, a dot and the lesson name, for example "5.Name"
                    // when giSelLesson is 5.
                    tvTitle1.setText(giSelLesson + "." + gLessonVO.getName());
                    tvTitle2.setText(gLessonVO.getTitle());
                    
                    //그림가져오기
                    ZipFile zipFile = new ZipFile(LocalImagePath + "package" + giPackageNo + ".zip");
                    zipFile.close();

                    //타이틀 음성을 들려준다.
                    resPlayer = MediaPlayer.create(this, R.raw.a_conv);
                    resPlayer.start();
                    resPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                    {
                        @Override
                        public void onCompletion(MediaPlayer mp)
                        {
                            // After the title clip, the title panel is hidden, the line-by-line
                            // panel is shown and the lesson background is drawn, and then the next
                            // call starts scene 0.
                            ivTitle.setImageBitmap(null);
                            titleLayout.setVisibility(View.INVISIBLE);
                            linebylineLayout.setVisibility(View.VISIBLE);

                            bgName = gLessonVO.getBackgroundImageFile() + ".png";

                            drawImage(1, bgName);

                            storyLoop();
                        }
                    });

                }
                //문장과 음성 함께 보기
                else if(stepLevel == 1)
                {
                    sceneList = gLessonVO.getSceneVOList();

                    // In test mode the scene count is capped at iTestCnt: with 8 scenes and
                    // iTestCnt 2 only 2 play, while with 1 scene that 1 plays. Sentences are
                    // capped the same way below.
                    int sceneCnt = sceneList.size();
                    if(bTest == true) {
                        if(sceneList.size() > iTestCnt) sceneCnt = iTestCnt;
                        else sceneCnt = sceneList.size();
                    }

                    if(sceneLevel < sceneCnt)
                    {
                        scene = sceneList.get(sceneLevel);

                        // The scene image is drawn at the first sentence of each scene; a scene
                        // with no sentences still draws it, then moves straight to the next scene.
                        if(startStep)
                        {
                            imgName = scene.getLayerImageFile() + ".png";
                            drawImage(2, imgName);
                        }

                        sentenceArray = scene.getSentenceList();

                        int sentenceCnt =  sentenceArray.size();
                        if(bTest == true) {
                            if(sentenceArray.size() > iTestCnt) sentenceCnt = iTestCnt;
                            else sentenceCnt =  sentenceArray.size();
                        }

                        if(step < sentenceCnt)
                        {
                            sentence = sentenceArray.get(step);

                            System.out.println("=== len: " + sentence.getText().length() + ":" + sentence.getText());

                            //새로운 레이아웃설정
                            ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(ivDialogBar.getLayoutParams());

                            if(gResolution == 1024)
                            {
                                if(sentence.getText().length() > 75)
                                {
                                    margin.height = 80;
                                    margin.setMargins(0, 470, 0, 0);
                                }
                                else{
                                    margin.height = 50;
                                    margin.setMargins(0, 500, 0, 0);
                                }
                            }
                            else if(gResolution == 1280)
                            {
                                if(giOSVer == 2)
                                {
                                    if(sentence.getText().length() > 75)
                                    {
                                        margin.height = 90;
                                        margin.setMargins(0, 670, 0, 0);
                                    }
                                    else{
                                        margin.height = 65;
                                        margin.setMargins(0, 690, 0, 0);
                                    }
                                }
                                else
                                {
                                    if(sentence.getText().length() > 75)
                                    {
                                        margin.height = 85;
                                        margin.setMargins(0, 620, 0, 0);
                                    }
                                    else{
                                        margin.height = 55;
                                        margin.setMargins(0, 650, 0, 0);
                                    }

                                }

                            }
                            else
                            {
                                if(sentence.getText().length() > 60)
                                {
                                    margin.height = 80;
                                    margin.setMargins(0, 351, 0, 0);
                                }
                                else{
                                    margin.height = 50;
                                    margin.setMargins(0, 380, 0, 0);
                                }

                            }
                            // The MarginLayoutParams built from getLayoutParams copies only width
                            // and height, so the margins set above are the only offsets the bar
                            // has within its RelativeLayout parent.
                            ivDialogBar.setLayoutParams(new RelativeLayout.LayoutParams(margin));

                            ivDialogBar.setImageResource(R.raw.sbar_01);
                            tvDialogRight.setText(sentence.getText());
                            // MP3_Name is a field not declared here and is overwritten for every
                            // sentence.
                            MP3_Name = sentence.getAudioFile() + ".mp3";

                            // An mp3 is extracted from the lesson archive only if it is not
                            // already under LocalAudioPath. The archive name is "audio" plus the
                            // lesson number padded by Util.PadInteger to width 2, plus ".zip".
                            // Later passes over the same sentence then use the extracted file.
                            if (!Util.IsExists(LocalAudioPath + "/" + MP3_Name))
                            {
                                //음성파일
                                ZipFile zipFile = new ZipFile(LocalAudioPath + "audio" + Util.PadInteger(Integer.toString(giSelLesson),2) + ".zip");
                                ZipEntry zipEntry = zipFile.getEntry(MP3_Name);
                                BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(zipEntry));

                                File mp3file = new File(LocalAudioPath + "/" + MP3_Name);
                                BufferedOutputStream bos;
                                // The file is opened with append set to false, so it is written
                                // from its start; the loop copies up to 1024 bytes a read until
                                // read returns -1.
                                bos = new BufferedOutputStream(new FileOutputStream(mp3file, false));
                                while (nRead > 0)
                                {
                                    nRead = bis.read(bData);
                                    if (nRead > 0) bos.write(bData, 0, nRead);
                                }
                                bos.close();
                                bis.close();
                                zipFile.close();
                            }

                            Uri uri = Uri.parse(LocalAudioPath + "/" + MP3_Name);

                            // A new player is made for every sentence, and the completion listener
                            // releases it before the next one is created.
                            player = new MediaPlayer();

                            player.setDataSource(this, uri);
                            // prepare is synchronous, so the UI thread waits here until the file
                            // is ready to play.
                            player.prepare();

                            player.start();
                            // step advances before the clip ends, so the listener's call plays the
                            // next sentence. With 3 sentences, calls play steps 0, 1 and 2, and
                            // the fourth call finds 3 not below 3 and moves to the next scene.
                            step++;

                            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                            {
                                public void onCompletion(MediaPlayer mp)
                                {
                                    // The player may already have been released and nulled by
                                    // release() or onDestroy, so it is stopped and freed only if
                                    // still present.
                                    if(player != null) {
                                        player.stop();
                                        player.release();
                                        player = null;
                                    }
                                    storyLoop();
                                }
                            });
                        }
                        else
                        {
                            // End of a scene: the next call is made directly rather than from a
                            // listener, so it runs at once and draws the next scene image.
                            step = 0;
                            sceneLevel++;
                            startStep = true;

                            storyLoop();
                        }
                    }
                    else
                    {
                        // After the last scene, the sentence text is hidden and the whole lesson
                        // restarts from scene 0 in the audio-only stage. The dialog bar image
                        // stays visible.
                        step = 0;
                        sceneLevel = 0;
                        stepLevel++;

                        tvDialogRight.setVisibility(View.INVISIBLE);

                        startScene = true;
                        startStep = true;

                        storyLoop();
                    }
                }
                //음성전체듣기
                else if(stepLevel == 2)
                {
                    //새로운 레이아웃설정
                    ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(ivDialogBar.getLayoutParams());

                    if(gResolution == 1024)
                    {
                        margin.height = 55;
                        margin.setMargins(0, 500, 0, 0);
                    }
                    else if(gResolution == 1280)
                    {
                        if(giOSVer == 2)
                        {
                            margin.height = 65;
                            margin.setMargins(0, 690, 0, 0);
                        }
                        else
                        {
                            margin.height = 55;
                            margin.setMargins(0, 650, 0, 0);
                        }
                    }
                    else
                    {
                        margin.height = 55;
                        margin.setMargins(0, 380, 0, 0);
                    }
                    ivDialogBar.setLayoutParams(new RelativeLayout.LayoutParams(margin));

                    sceneList = gLessonVO.getSceneVOList();

                    int sceneCnt = sceneList.size();
                    if(bTest == true) {
                        if(sceneList.size() > iTestCnt) sceneCnt = iTestCnt;
                        else sceneCnt = sceneList.size();
                    }

                    if(sceneLevel < sceneCnt)
                    {
                        // Stage 2 walks the same scenes and sentences with the same test caps as
                        // stage 1.
                        scene = gLessonVO.getSceneVOList().get(sceneLevel);
                        sentenceArray = scene.getSentenceList();

                        int sentenceCnt =  sentenceArray.size();
                        if(bTest == true) {
                            if(sentenceArray.size() > iTestCnt) sentenceCnt = iTestCnt;
                            else sentenceCnt =  sentenceArray.size();
                        }

                        if(step < sentenceCnt)
                        {
                            sentence = scene.getSentenceList().get(step);

                            // Here the scene image is drawn only after a sentence is found, so a
                            // scene with no sentences draws no image in this stage.
                            if(startStep)
                            {
                                imgName = scene.getLayerImageFile() + ".png";
                                drawImage(2, imgName);
                            }

                            MP3_Name = sentence.getAudioFile() + ".mp3";

                            // Normally true after stage 1, since that stage played the same
                            // sentences, so extraction is usually skipped.
                            if (!Util.IsExists(LocalAudioPath + "/" + MP3_Name))
                            {
                                //음성파일
                                ZipFile zipFile = new ZipFile(LocalAudioPath + "audio" + Util.PadInteger(Integer.toString(giSelLesson),2) + ".zip");
                                ZipEntry zipEntry = zipFile.getEntry(MP3_Name);
                                BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(zipEntry));

                                File mp3file = new File(LocalAudioPath + "/" + MP3_Name);
                                BufferedOutputStream bos;
                                bos = new BufferedOutputStream(new FileOutputStream(mp3file, false));
                                while (nRead > 0)
                                {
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

                            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                            {
                                public void onCompletion(MediaPlayer mp)
                                {
                                    if(player != null) {
                                        player.stop();
                                        player.release(); 
                                        player = null;
                                    }
                                    storyLoop();
                                }
                            });
                        }
                        else
                        {
                            step = 0;
                            sceneLevel++;
                            startStep = true;

                            storyLoop();
                        }
                    }
                    else
                    {
                        // After the last scene of the audio-only pass, media and images are
                        // released and the screen hands over to the line-by-line step.
                        step = 0;
                        sceneLevel = 0;
                        stepLevel++;

                        startStep = true;

                        release();

                        Intent intent = new Intent(Step2.this, Step3.class);

                        startActivity(intent);
                        finish();
                    }
                }
            }
            else bMissed = true;
        }
        catch(Exception e)
        {
            // An exception stops the chain, because the listener that would make the next call is
            // never set, and the screen stays on the current sentence.
            Util.writeError(e);
            e.printStackTrace();
        }
    }
    
    /***********************************************************************
     * 설명 : 메모리 해제
     **********************************************************************/
    private void release()
    {
        // Frees both players and clears and nulls the image views. Later calls to storyLoop or
        // drawImage would find these fields null, which is why every caller finishes the activity
        // right after calling this.
        if(this.resPlayer != null) 	{  this.resPlayer.release(); this.resPlayer = null;     }
        if(player != null)	{player.release(); player = null;   }

        if(ivDialogBar != null) 			{ivDialogBar.setImageDrawable(null); 		   }				ivDialogBar = null;
        // The background is cleared too, since drawImage mode 1 put the lesson background there.
        if(ivSceneView != null) 		 	{ivSceneView.setImageDrawable(null); ivSceneView.setBackgroundDrawable(null);   }		ivSceneView = null;

        // Button images are dropped so the bitmaps they hold are no longer referenced through
        // these views.
        if(btnHandle != null)				{ btnHandle.setImageBitmap(null);      }			    		btnHandle = null;
        if(btnDrawer1 != null)			{ btnDrawer1.setImageBitmap(null);      }					btnDrawer1 = null;
        if(btnDrawer2 != null)			{ btnDrawer2.setImageBitmap(null);      }					btnDrawer2 = null;
        if(btnDrawer3 != null)			{ btnDrawer3.setImageBitmap(null);      }					btnDrawer3 = null;
        if(btnDrawer4 != null)			{ btnDrawer4.setImageBitmap(null);      }					btnDrawer4 = null;
        if(btnDrawer5 != null)		    { btnDrawer5.setImageBitmap(null);      }					btnDrawer5 = null;
        if(btnDrawer6 != null)			{ btnDrawer6.setImageBitmap(null);      }					btnDrawer6 = null;
        if(btnDrawer7 != null)			{ btnDrawer7.setImageBitmap(null);      }					btnDrawer7 = null;

        System.gc();
    }
}
