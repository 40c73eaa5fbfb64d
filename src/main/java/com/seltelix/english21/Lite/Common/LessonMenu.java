/*
 * Shows the ten lessons of the current package as icons, downloads the package and lesson content
 * they need, and starts the first lesson step, with a progress page and an auto-login setting on
 * the same screen. onCreate reads the session and the package row from SQLite into gUserVO,
 * gPackageVO and the shared MP3 fields. PackageDownload then either hands a file config to
 * DownloaderActivity or goes straight to DoPackageStart, which fills the icons from the package
 * zip and binds their clicks. An icon click sets giSelLessonOrder and giSelLesson, DoStart loads
 * gLessonVO, and LessonDownload launches Step1 through DoTitle once no file is missing or changed,
 * either at once or from onActivityResult. The menu, setup and progress layouts are shown one at a
 * time, each switch starting with hideLayout, and network state is read from giNetStat, where
 * checkNetwork sets 0 for offline, 1 for Wi-Fi and 2 for mobile.
 */
package com.seltelix.english21.Lite.Common;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seltelix.english21.Lite.Common.Dao.MyPageVO;
import com.seltelix.english21.Lite.Common.Dao.PackageVO;
import com.seltelix.english21.Lite.Common.Dao.UserVO;
import com.seltelix.english21.Lite.English21;
import com.seltelix.english21.Lite.Lesson.Step1.Step1;
import com.seltelix.english21.Lite.Lesson.StepCommon.StepBase;
import com.seltelix.english21.Lite.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LessonMenu extends StepBase {

    /**
     * Cleared in onPause and set again in onStart; onCreate starts the package download and binds
     * the button listeners only while it is true.
     */
    boolean     bLive = true;
    MediaPlayer resPlayer = null;
    ArrayList   gSceneList = null;
    ArrayList   gSentenceList = null;
    ArrayList   gBlockList    = null;
    int         gBlockResultCode = -1;
    String      gBlockResultMessage = "";
    private ImageView ivIcon01;
    private ImageView ivIcon02;
    private ImageView ivIcon03;
    private ImageView ivIcon04;
    private ImageView ivIcon05;
    private ImageView ivIcon06;
    private ImageView ivIcon07;
    private ImageView ivIcon08;
    private ImageView ivIcon09;
    private ImageView ivIcon10;
    private TextView mplesson01;
    private TextView mplesson02;
    private TextView mplesson03;
    private TextView mplesson04;
    private TextView mplesson05;
    private TextView mplesson06;
    private TextView mplesson07;
    private TextView mplesson08;
    private TextView mplesson09;
    private TextView mplesson10;
    private TextView mptext01;
    private TextView mptext02;
    private TextView mptext03;
    private TextView mptext04;
    private TextView mptext05;
    private TextView mptext06;
    private TextView mptext07;
    private TextView mptext08;
    private TextView mptext09;
    private TextView mptext10;
    private TextView mpscore01;
    private TextView mpscore02;
    private TextView mpscore03;
    private TextView mpscore04;
    private TextView mpscore05;
    private TextView mpscore06;
    private TextView mpscore07;
    private TextView mpscore08;
    private TextView mpscore09;
    private TextView mpscore10;
    private ImageView ivIconBG;
    private ImageView ivMyPageBG;
    private ImageView ivSetup;
    private TextView tvMenuTitle;
    /**
     * Each database method opens this connection and closes it again in a finally block, so no
     * connection stays open between calls.
     */
    private SQLiteDatabase  mDB;
    private RelativeLayout setupLayout;
    private RelativeLayout menuLayout;
    private RelativeLayout mypage1Layout;
    private ImageView btnLogout;
    private ImageView btnMyPage;
    private ImageView btnSetup;
    private ImageView btnSetupHome;
    private CheckBox  chkAutoLogin2;
    private ImageView btnMypageHome;
    private ImageView loading;

    Handler mHandler;
    final static int PROGRESS_DIALOG = 0;

    /**
     * The initializer copies the values the ivIcon fields hold at construction, which are null.
     * onCreate then stores the views straight into the array slots, and the ivIcon fields
     * themselves are never assigned. Slot i is lesson order i+1 of the package.
     */
    private ImageView[] ICONS ={ivIcon01, ivIcon02, ivIcon03, ivIcon04, ivIcon05,
                                ivIcon06, ivIcon07, ivIcon08, ivIcon09, ivIcon10};

    /**
     * Row i of the progress page, which DoMyPage fills for lesson (giPackageNo-1)*10+i+1; as with
     * ICONS, the slots get their views in onCreate.
     */
    private TextView[] MYPAGELESSON = { mplesson01, mplesson02, mplesson03, mplesson04, mplesson05, 
    									mplesson06, mplesson07, mplesson08, mplesson09, mplesson10};

    /**
     * Percentage score per row, written only when the row has a score.
     */
    private TextView[] MYPAGESCORE = { mpscore01, mpscore02, mpscore03, mpscore04, mpscore05, 
    								   mpscore06, mpscore07, mpscore08, mpscore09, mpscore10};

    /**
     * Last study date per row, shown in yyyy-MM-dd form when one exists.
     */
    private TextView[] MYPAGEDATE = {  mptext01, mptext02, mptext03, mptext04, mptext05, 
    								   mptext06, mptext07, mptext08, mptext09, mptext10};

    @Override
    protected void onPause() 
    {
		bFirst = false;
		bLive = false;
        super.onPause();
    }

    @Override
    protected void onStop() 
    {
		bFirst = false;
        super.onStop();
    }

    @Override
    protected void onResume() 
    {
    	// Runs on every resume, including the one right after onCreate and each return from Step1
    	// or DownloaderActivity. Slots already tagged "1" are not decoded again, so repeat calls
    	// mainly rebind the icon listeners.
    	DoPackageStart();
        super.onResume();
    }

    @Override
    protected void onStart() 
    {
    	bLive = true;
        super.onStart();
    }

    @Override
    protected void onRestart() 
    {
        super.onRestart();
    }

    @Override
    protected void onDestroy() 
    {
		// Cleanup happens only when the activity is destroyed, so the audio files stay on disk
		// while the user moves between the menu and the lesson steps.
		File fa = new File(LocalAudioPath);
	   	File[] fList = null;
	   	
	   	// listFiles returns null for a path that is not a directory. Checking first leaves fList
	   	// null when the audio folder does not exist yet.
	   	if (isAvailable(fa))    
	   	{
	   		// Only direct children whose name ends in .mp3, in any letter case, are deleted;
	   		// subfolders and other files such as the audio zips stay.
	   		MP3FileFilter filter = new MP3FileFilter();
		   	fList = fa.listFiles(filter);      
	   	}
	   	
	   	// 재생이 끝난 mp3 파일 삭제
	   	if ( fList != null )
	   	{
		   	for(int i=0; i<fList.length; i++) 
		   	{
		   	  File del = new File(fList[i].getAbsolutePath());
		   	  del.delete();
		   	}
	   	}

        // Both players are released and nulled before super.onDestroy, so no MediaPlayer outlives
        // the activity.
        if ( player != null )
        {
	    	player.release();
	    	player = null;
    	}
        if ( resPlayer != null )
        {
	    	resPlayer.release();
	    	resPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
    	// Back never closes the screen directly. The confirm button releases views and the player
    	// and then finishes, and the cancel button only dismisses the dialog.
    	AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(getResources().getString(R.string.app_name) + "를 종료하시겠습니까?");
		bld.setTitle("알림");
		bld.setIcon(R.drawable.icon);
		bld.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			    release();
			    finish();
			}
		});
		
		bld.setNegativeButton("취소", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		});

		bld.show();
    }

    class MP3FileFilter implements FilenameFilter {
       public boolean accept (File dir, String name)
       {
          // The lower-casing lets ".MP3" and ".Mp3" match as well.
          return name.toLowerCase().endsWith (".mp3");
       }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);

        // Keeps the display on while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);  
        Display d = wm.getDefaultDisplay(); 

        // The default display width in pixels picks the layout below and, in DoPackageStart,
        // whether icons are scaled. For example, width 1280 with giOSVer 2 uses lessonmenu_1280,
        // width 1280 with any other giOSVer uses lessonmenu_1280x750, and widths other than 1024
        // and 1280 use lessonmenu.
        gResolution = d.getWidth();
        
        // requestFeature has to come before setContentView, which is why the layout is chosen only
        // after the window flags are set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // 상태바 없애기 
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if ( gResolution == 1024 )
        	setContentView(R.layout.lessonmenu_1024);
        else if ( gResolution == 1280 )
        {
            if ( giOSVer == 2 )
            	setContentView(R.layout.lessonmenu_1280);
            else
                setContentView(R.layout.lessonmenu_1280x750);
        }
        else
        	setContentView(R.layout.lessonmenu);

        // Reads tbl_session first, so gUserVO exists before the setup checkbox or a later step
        // reads it.
        getSessionInfo();

        setupLayout = (RelativeLayout) findViewById(R.id.setupLayout);
        menuLayout = (RelativeLayout) findViewById(R.id.menuLayout);
        mypage1Layout = (RelativeLayout) findViewById(R.id.mypage1Layout);

        ivSetup = (ImageView) findViewById(R.id.setupBG);
		chkAutoLogin2 = (CheckBox) findViewById(R.id.chkAutoLogin2);
        btnSetupHome = (ImageView) findViewById(R.id.setupHome);

        tvMenuTitle = (TextView) findViewById(R.id.menuTitle);
        ivIconBG = (ImageView) findViewById(R.id.iconBG);
        ICONS[0] = (ImageView) findViewById(R.id.icon01);
        ICONS[1] = (ImageView) findViewById(R.id.icon02);
        ICONS[2] = (ImageView) findViewById(R.id.icon03);
        ICONS[3] = (ImageView) findViewById(R.id.icon04);
        ICONS[4] = (ImageView) findViewById(R.id.icon05);
        ICONS[5] = (ImageView) findViewById(R.id.icon06);
        ICONS[6] = (ImageView) findViewById(R.id.icon07);
        ICONS[7] = (ImageView) findViewById(R.id.icon08);
        ICONS[8] = (ImageView) findViewById(R.id.icon09);
        ICONS[9] = (ImageView) findViewById(R.id.icon10);

        btnLogout        = (ImageView) findViewById(R.id.btnLogout);
        btnMyPage     = (ImageView) findViewById(R.id.btnMyPage);
        btnSetup         = (ImageView) findViewById(R.id.btnSetup);

        MYPAGELESSON[0] = (TextView) findViewById(R.id.mplesson01);
        MYPAGELESSON[1] = (TextView) findViewById(R.id.mplesson02);
        MYPAGELESSON[2] = (TextView) findViewById(R.id.mplesson03);
        MYPAGELESSON[3] = (TextView) findViewById(R.id.mplesson04);
        MYPAGELESSON[4] = (TextView) findViewById(R.id.mplesson05);
        MYPAGELESSON[5] = (TextView) findViewById(R.id.mplesson06);
        MYPAGELESSON[6] = (TextView) findViewById(R.id.mplesson07);
        MYPAGELESSON[7] = (TextView) findViewById(R.id.mplesson08);
        MYPAGELESSON[8] = (TextView) findViewById(R.id.mplesson09);
        MYPAGELESSON[9] = (TextView) findViewById(R.id.mplesson10);

        MYPAGEDATE[0] = (TextView) findViewById(R.id.mptext01);
        MYPAGEDATE[1] = (TextView) findViewById(R.id.mptext02);
        MYPAGEDATE[2] = (TextView) findViewById(R.id.mptext03);
        MYPAGEDATE[3] = (TextView) findViewById(R.id.mptext04);
        MYPAGEDATE[4] = (TextView) findViewById(R.id.mptext05);
        MYPAGEDATE[5] = (TextView) findViewById(R.id.mptext06);
        MYPAGEDATE[6] = (TextView) findViewById(R.id.mptext07);
        MYPAGEDATE[7] = (TextView) findViewById(R.id.mptext08);
        MYPAGEDATE[8] = (TextView) findViewById(R.id.mptext09);
        MYPAGEDATE[9] = (TextView) findViewById(R.id.mptext10);

        ivMyPageBG = (ImageView) findViewById(R.id.mypageBG);
        MYPAGESCORE[0] = (TextView) findViewById(R.id.mpscore01);
        MYPAGESCORE[1] = (TextView) findViewById(R.id.mpscore02);
        MYPAGESCORE[2] = (TextView) findViewById(R.id.mpscore03);
        MYPAGESCORE[3] = (TextView) findViewById(R.id.mpscore04);
        MYPAGESCORE[4] = (TextView) findViewById(R.id.mpscore05);
        MYPAGESCORE[5] = (TextView) findViewById(R.id.mpscore06);
        MYPAGESCORE[6] = (TextView) findViewById(R.id.mpscore07);
        MYPAGESCORE[7] = (TextView) findViewById(R.id.mpscore08);
        MYPAGESCORE[8] = (TextView) findViewById(R.id.mpscore09);
        MYPAGESCORE[9] = (TextView) findViewById(R.id.mpscore10);

        btnMypageHome = 	(ImageView) findViewById(R.id.btnMypageHome);

        try
        {
            // Starts with only the menu layout visible; the setup and progress layouts stay hidden
            // until their buttons are pressed.
            hideLayout();
            menuLayout.setVisibility(RelativeLayout.VISIBLE);
        	ivIconBG.setImageResource(R.raw.bg_mylesson);
        	btnLogout.setImageResource(R.raw.bt_logout);
        	btnMyPage.setImageResource(R.raw.bt_02);
        	btnSetup.setImageResource(R.raw.bt_04);
        	btnSetupHome.setImageResource(R.raw.bt_home);
        	
        	// Package numbers 1 to 7 get a title naming their lesson range; any other number keeps
        	// the title text from the layout.
        	if ( giPackageNo == 1 )
        		tvMenuTitle.setText("1st Package (Lesson1~10)");
        	else if ( giPackageNo == 2 )
        		tvMenuTitle.setText("2nd Package (Lesson11~20)");
        	else if ( giPackageNo == 3 )
        		tvMenuTitle.setText("3rd Package (Lesson21~30)");
        	else if ( giPackageNo == 4 )
        		tvMenuTitle.setText("4th Package (Lesson31~40)");
        	else if ( giPackageNo == 5 )
        		tvMenuTitle.setText("5th Package (Lesson41~50)");
        	else if ( giPackageNo == 6 )
        		tvMenuTitle.setText("6th Package (Lesson51~60)");
        	else if ( giPackageNo == 7 )
        		tvMenuTitle.setText("7th Package (Lesson61~70)");
        	
        	// Must run before PackageDownload. checkPackageDownload reads the image URL and path
        	// from gPackageVO, DoPackageStart reads the icon names, and checkLessonDownload later
        	// relies on the MP3AudioUrl, MP3AudioPath and MP3FileList values set here.
        	gPackageVO = getPackageInfo();

            if ( bLive )
            {
            	// May already call DoPackageStart here, and onResume calls it again right after.
            	// The "1" tags keep the second call from decoding the icons twice.
            	PackageDownload();
            	
                btnMyPage.setOnClickListener(new View.OnClickListener() {
               	@Override
                public void onClick(View v) 
             	{
            	       	DoMyPage();
            	   	}
            	});

            	// Shows the menu again and undoes what DoMyPage hid: the menu title and the two
            	// buttons.
            	btnMypageHome.setOnClickListener(new View.OnClickListener() {
               	@Override
                public void onClick(View v) 
             	{
            	       	hideLayout();
                        menuLayout.setVisibility(RelativeLayout.VISIBLE);
                        tvMenuTitle.setVisibility(Button.VISIBLE);
                        btnMyPage.setVisibility(Button.VISIBLE);
                        btnSetup.setVisibility(Button.VISIBLE);
            	}
            	});

            	btnLogout.setOnClickListener(new View.OnClickListener() {
               	@Override
                public void onClick(View v) 
           		{
            	  	// Passes MODE 1 to English21 and finishes this activity, so Back does not
            	  	// return to the lesson menu.
            	  	Intent intent = new Intent(LessonMenu.this, English21.class);
            	  	intent.putExtra("MODE", 1);
					startActivity(intent);
					finish();
            	}
            	});

            	// Fires both on taps and when btnSetup calls setChecked with a different value, so
            	// opening setup can itself rewrite tbl_session. The value is kept in gUserVO and
            	// stored as the text "yes" or "no".
            	chkAutoLogin2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            		
            		@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
            		{
					// the learner's choice, which setup shows when it is opened again
					gUserVO.setAutoLogin(isChecked);
					try 
					{
						// Opened per change and closed in the finally block, so each change costs
						// one open and one update.
						mDB = openOrCreateDatabase(LocalContentsPath + gsDBName, SQLiteDatabase.CREATE_IF_NECESSARY, null) ;
						ContentValues values = new ContentValues();
						// autologin
						if ( isChecked )
							values.put("autologin", "yes");
						else
							values.put("autologin", "no");
				    	
						// A null where clause updates every row of tbl_session.
						mDB.update("tbl_session", values, null, null);
						if ( bSQLiteLog ) Util.writeLog("=== SQLite> session updated....");
					} 
					catch (SQLiteException e) 
					{
						Util.writeLog("SQLite Exception:" + e.toString());
						e.printStackTrace();
					} 
					finally
					{
						mDB.close();
					}

				}
        	});


            btnSetup.setOnClickListener(new View.OnClickListener() {
             	@Override
              public void onClick(View v) 
           	{
            	    // Syncs the checkbox with gUserVO before the panel is shown, so the panel
            	    // reflects the last stored choice.
            	    chkAutoLogin2.setChecked(gUserVO.getAutoLogin());
  	            	hideLayout();
  	                ivSetup.setImageResource(R.raw.bg_setup);
  	            	btnSetupHome.setImageResource(R.raw.bt_home);
  	               	setupLayout.setVisibility(RelativeLayout.VISIBLE);

  	               	// The home listener is bound anew each time setup opens, replacing the
  	               	// previous one.
  	               	btnSetupHome.setOnClickListener(new View.OnClickListener() {
	               		@Override
		                public void onClick(View v) 
	            		{
							// Clearing the two images drops their drawables while the setup panel
							// is hidden; btnSetup sets them again on the next open.
							ivSetup.setImageDrawable(null);
							btnSetupHome.setImageDrawable(null);
		                	setupLayout.setVisibility(RelativeLayout.INVISIBLE);
		                	menuLayout.setVisibility(RelativeLayout.VISIBLE);
	            		}
            		});
            	}
            	});
            } 
        }
        catch(Exception e)
		{
			e.printStackTrace();
			Util.writeLog("onCreate Exception: " + e.toString());
		}
    }

    public void onListItemClick(ListView parent, View v, int position, long id) 
    {
    	Util.writeLog("=== onListItemClick");
    }

    public void DoPackageStart()
    {
    	try 
    	{
	    	menuLayout.setVisibility(RelativeLayout.VISIBLE);
	    	
    		// Opens the zip that PackageDownload fetched, LocalImagePath plus "package",
    		// giPackageNo and ".zip", for example package3.zip for package 3. A failure such as a
    		// missing zip, or a missing entry that makes getEntry return null, ends in the catch
    		// before initLessonIcon, so the icons get no click listeners until a later call
    		// succeeds.
    		ZipFile zf = new ZipFile(LocalImagePath + "package" + giPackageNo + ".zip");
			for(int i=0; i<10; i++)
		    {
		    	// 이미 아이콘이 설정된 경우 건너뜀
		    	if ( Util.IsNullStr((String)ICONS[i].getTag()).equals("1") ) continue;
				// The entry name is the ciconfile name for slot i from tbl_package plus ".png".
				ZipEntry ze = zf.getEntry(gPackageVO.getCIconFile(i) + ".png");
		    	if (ze.isDirectory() == false) 
		    	{
			        BufferedInputStream bis = new BufferedInputStream(zf.getInputStream(ze));
			        Bitmap orgBMP = BitmapFactory.decodeStream(bis);
			        bis.close();
			       	// At width 1024 the bitmap is used at its stored size; at every other width it
			       	// is scaled to 130 by 134 pixels with filtering.
			       	if ( gResolution == 1024 )
			       		ICONS[i].setImageBitmap(orgBMP);
			       	else
			       	{
		    	        Bitmap upscaledBitmap = Bitmap.createScaledBitmap(orgBMP,130,134,true);
				       	ICONS[i].setImageBitmap(upscaledBitmap);
					        
			       	}
			       	
			        // Set only after the bitmap is in place, so a slot that threw is tried again
			        // on the next call.
			        ICONS[i].setTag("1");
		    	}
		    }
			zf.close();
			// Listeners are bound only after all ten slots were handled without an exception.
			initLessonIcon();
    	}
        catch(Exception e)
		{
			Util.writeLog("DoLogin Exception: " + e.toString());
			e.printStackTrace();
		}
	}

	protected String checkPackageDownload()
	{
		// Returns an empty string only when an exception is thrown. bDown is set unconditionally,
		// so the package zip is listed on every call whether or not a local copy exists. The
		// config holds one file element with the remote src and the local dest, and is passed to
		// DownloaderActivity through EXTRA_FILE_CONFIG.
		String sRtn = "";
		
		try
		{
	   	    StringBuffer sbConfig = new StringBuffer();
	   	    Util.writeLog("=== start PackageDownload...");
	   	    boolean bDown = false;
	   	    
	   	    sbConfig.append("<config>\n");
   	    	bDown = true;
   	    	sbConfig.append("< file src=\"" + gPackageVO.getImageUrl() + "/" + gPackageVO.getImagePath() + "/package" + giPackageNo + ".zip\"\n");
   	    	sbConfig.append("\tdest=\"" + LocalImagePath + "package" + giPackageNo + ".zip\"/>\n");
	   	    
   	    	sbConfig.append("</config>\n");

   	    	if ( bXMLLog )
   	    	{
   	    		Util.writeLog("=== filedown xml ===");
	   	    	Util.writeLog(sbConfig.toString());
	   	    	Util.writeLog("=== filedown xml ===");
   	    	}

   	    	if ( bDown )
   	    		sRtn = sbConfig.toString();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return sRtn;
	}

	protected String checkLessonDownload()
	{
		// Lists up to three files for the selected lesson: the image-mapping video, the lesson MP3
		// and the lesson audio zip. It returns "" when none of them needs fetching. A file is
		// listed when it is missing locally, or when the device is online and the remote size
		// differs from the local length; for example, 1000 bytes locally against 1200 remotely
		// lists it again.
		String sRtn = "";
		
		try
		{
	   	    StringBuffer sbConfig = new StringBuffer();
	   	    Util.writeLog("=== start LessonDownload...");
	   	    long lRemoteSize = 0;
	   	    boolean bDown = false;
	   	    
	   	    sbConfig.append("<config>\n");
	   	    
		   	if ( !Util.IsExists(LocalVODPath + gLessonVO.getImageMappingVODFile()) )
		   	{
		   	    bDown = true;
   	    		// The remote URL adds ".mp4" under a fixed subfolder, while the local copy is
   	    		// saved under the bare file name that the existence check also uses.
   	    		sbConfig.append("< file src=\"" + VOD_Url + "/" + gLessonVO.getImageMappingVODPath() + "/" + "galaxy" + "/" + gLessonVO.getImageMappingVODFile() + ".mp4\"\n");
	   	    	sbConfig.append("\tdest=\"" + LocalVODPath + gLessonVO.getImageMappingVODFile() + "\"/>\n");
		   	}
		   	else
		   	{
		   		File tf = new File(LocalVODPath + gLessonVO.getImageMappingVODFile());
		   		// Offline, the local length stands in for the remote size, so an existing file is
		   		// never listed and no network request is made.
		   		if ( giNetStat == 0 )
		   			lRemoteSize = tf.length();
		   		else
			   		lRemoteSize = Util.getRemoteFileSize(VOD_Url + "/" + gLessonVO.getImageMappingVODPath() + "/" + "galaxy" + "/" + gLessonVO.getImageMappingVODFile() + ".mp4");
		   	    if (lRemoteSize != tf.length())
		   	    {
			   	    bDown = true;
	    		   	sbConfig.append("< file src=\"" + VOD_Url + "/" + gLessonVO.getImageMappingVODPath()  + "/" + "galaxy" + "/" +  gLessonVO.getImageMappingVODFile() + ".mp4\"\n");
		   	    	sbConfig.append("\tdest=\"" + LocalVODPath + gLessonVO.getImageMappingVODFile() + "\"/>\n");
		   	    }
		   	}
			
		   	// giSelLessonOrder runs from 1 to 10, so the index picks one of the ten names
		   	// getPackageInfo stored in MP3FileList.
		   	if ( !Util.IsExists(LocalAudioPath + MP3FileList[giSelLessonOrder-1])  )
		   	{
		   	    bDown = true;
	   	    	sbConfig.append("< file src=\""  + MP3AudioUrl + "/" + MP3AudioPath + "/" + MP3FileList[giSelLessonOrder-1]  + ".mp3\"\n");
		   	    sbConfig.append("\tdest=\"" + LocalAudioPath + MP3FileList[giSelLessonOrder-1] + "\"/>\n");
		   	}
		   	else
		   	{
		   		File tf = new File(LocalAudioPath + MP3FileList[giSelLessonOrder-1]);
		   		if ( giNetStat == 0 )
		   			lRemoteSize = tf.length();
		   		else
			   		lRemoteSize = Util.getRemoteFileSize(MP3AudioUrl + "/" + MP3AudioPath + "/" + MP3FileList[giSelLessonOrder-1]  + ".mp3");
		   	    if (lRemoteSize != tf.length())
		   	    {
			   	    bDown = true;
		   	    	sbConfig.append("< file src=\""  + MP3AudioUrl + "/" + MP3AudioPath + "/" + MP3FileList[giSelLessonOrder-1]  + ".mp3\"\n");
			   	    sbConfig.append("\tdest=\"" + LocalAudioPath + MP3FileList[giSelLessonOrder-1] + "\"/>\n");
		   	    }
		   	}
	   	
		   	// The zip name is "audio" plus the lesson number as Util.PadInteger formats it to
		   	// width 2, built the same way for the URL, the existence check and the dest.
		   	if ( !Util.IsExists(LocalAudioPath + "audio" + Util.PadInteger(Integer.toString(giSelLesson), 2) + ".zip")  )
		   	{
		   	    bDown = true;
	   	    	sbConfig.append("< file src=\""  + Audio_Url + "/mp3/" + "audio" + Util.PadInteger(Integer.toString(giSelLesson), 2) + ".zip\"\n");
		   	    sbConfig.append("\tdest=\"" + LocalAudioPath + "audio" + Util.PadInteger(Integer.toString(giSelLesson), 2) + ".zip\"/>\n");
		   	}
		   	else
		   	{
		   		File tf = new File(LocalAudioPath + "audio" + Util.PadInteger(Integer.toString(giSelLesson), 2) + ".zip");
		   		if ( giNetStat == 0 )
		   			lRemoteSize = tf.length();
		   		else
			   		lRemoteSize = Util.getRemoteFileSize(Audio_Url + "/mp3/" + "audio" + Util.PadInteger(Integer.toString(giSelLesson), 2) + ".zip");
		   	    if (lRemoteSize != tf.length())
		   	    {
			   	    bDown = true;
		   	    	sbConfig.append("< file src=\""  + Audio_Url + "/mp3/" + "audio" + Util.PadInteger(Integer.toString(giSelLesson), 2) + ".zip\"\n");
			   	    sbConfig.append("\tdest=\"" + LocalAudioPath + "audio" + Util.PadInteger(Integer.toString(giSelLesson), 2) + ".zip\"/>\n");
		   	    }
	   	    }

   	    	sbConfig.append("</config>\n");

   	    	// When no file was listed, the partial document is discarded, and the empty result
   	    	// tells LessonDownload to start the lesson directly.
   	    	if ( bDown )
   	    		sRtn = sbConfig.toString();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return sRtn;
	}

	
	protected void PackageDownload()
	{
		try
		{
			// An empty config means there is nothing to fetch, so the icons are loaded at once.
			String sConfig =  checkPackageDownload();
			
	   	    if ( sConfig.equals("") )
	   	    {
	   	    	DoPackageStart();
	   	    }
	   	    else
	   	    {
		   		// Offline, the download is skipped and the icons come from whatever zip is on
		   		// disk. Wi-Fi downloads at once, mobile asks first, and any other giNetStat value
		   		// does nothing. The downloader's result comes back in onActivityResult under
		   		// PACKAGEDOWN_CODE.
		   		if ( giNetStat == 0 )
		   			DoPackageStart();
		   		else if ( giNetStat == 0 )
		   			Toast.makeText(this, "\n서버에 연결할 수 없습니다.\n\n오프라인 상태로 진행합니다.\n", Toast.LENGTH_LONG).show();
		        else if ( giNetStat == 1 )
		       	{
					Intent intent = new Intent(this, DownloaderActivity.class);
					intent.putExtra("EXTRA_FILE_CONFIG", sConfig);
					startActivityForResult(intent, PACKAGEDOWN_CODE);
		       	}
		        else if ( giNetStat == 2 )
		       	{
		    		// Copied into a final local so the anonymous dialog listener can read it.
		    		final String sendConfig = sConfig;
		    		
		    		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		    		bld.setMessage("3G 망으로 연결하시겠습니까?\n\n레슨당 30~40MB 정도의 컨텐츠가 다운로드 됩니다.");
		    		bld.setTitle("알림");
		    		bld.setIcon(R.drawable.icon);
		    		bld.setPositiveButton("확인", new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int whichButton) {
							Intent intent = new Intent(LessonMenu.this, DownloaderActivity.class);
							intent.putExtra("EXTRA_FILE_CONFIG", sendConfig);
							startActivityForResult(intent, PACKAGEDOWN_CODE);
		    			}
		    		});
		    		bld.setNegativeButton("취소", new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int which) {
		    				Util.writeLog("=== cancel onClick");
		           			// Declining on mobile shows the menu and binds icon listeners without
		           			// loading any icon images.
		           			DoChangeLesson();
		    			}
		    		});
    		
		    		bld.show();
		       	}
	   	    }
        }
        catch(Exception e)
		{
			Util.writeLog("PackageDownload Exception: " + e.toString());
			e.printStackTrace();
		}
	}
	
	protected void LessonDownload()
	{
		try
		{
			// An empty config means all lesson files are present and match the server, so Step1
			// starts at once.
			String sConfig =  checkLessonDownload();
			
	   	    if ( sConfig.equals("") )
	   	    {
	   	       	DoTitle();
	   	    }
	   	    else
	   	    {
		   		// Offline with files still needed, only a toast is shown and the lesson does not
		   		// start. Otherwise the network handling matches PackageDownload, but results come
		   		// back under LESSONDOWN_CODE.
		   		if ( giNetStat == 0 )
		   			Toast.makeText(this, "\n선택하신 레슨이 다운로드 되지 않았습니다.\n", Toast.LENGTH_LONG).show();
		   		else if ( giNetStat == 0 )
		   			Toast.makeText(this, "\n서버에 연결할 수 없습니다.\n\n오프라인 상태로 진행합니다.\n", Toast.LENGTH_LONG).show();
		        else if ( giNetStat == 1 )
		       	{
					Intent intent = new Intent(this, DownloaderActivity.class);
					intent.putExtra("EXTRA_FILE_CONFIG", sConfig);
					startActivityForResult(intent, LESSONDOWN_CODE);
		       	}
		        else if ( giNetStat == 2 )
		       	{
		    		final String sendConfig = sConfig;
		    		
		    		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		    		bld.setMessage("3G 망으로 연결하시겠습니까?\n\n레슨당 30~40MB 정도의 컨텐츠가 다운로드 됩니다.");
		    		bld.setTitle("알림");
		    		bld.setIcon(R.drawable.icon);
		    		bld.setPositiveButton("확인", new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int whichButton) {
							Intent intent = new Intent(LessonMenu.this, DownloaderActivity.class);
							intent.putExtra("EXTRA_FILE_CONFIG", sendConfig);
							startActivityForResult(intent, LESSONDOWN_CODE);
		    			}
		    		});
		    		bld.setNegativeButton("취소", new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int which) {
		    				Util.writeLog("=== cancel onClick");
		           			DoChangeLesson();
		    			}
		    		});
    		
		    		bld.show();
		       	}
	   	    }
        }
        catch(Exception e)
		{
			Util.writeLog("LessonDownload Exception: " + e.toString());
			e.printStackTrace();
		}
	}

	public void DoStart(int order)
	{
		try
		{
        	// The lesson comes from giSelLesson, which the icon listener set just before.
        	// gLessonVO must be loaded before LessonDownload, because checkLessonDownload reads
        	// the video path and file from it.
        	gLessonVO = getLessonInfo(Integer.toString(giSelLesson));
			
			LessonDownload();
        }
        catch(Exception e)
		{
			Util.writeLog("DoStart Exception: " + e.toString());
			e.printStackTrace();
		}
	}

	public void DoChangeLesson()
	{
        try
		{
        	// Shows the menu with both buttons and rebinds the icon listeners; the icon images are
        	// left as they are.
        	hideLayout();
        	menuLayout.setVisibility(RelativeLayout.VISIBLE);
          	btnMyPage.setVisibility(Button.VISIBLE);
        	btnSetup.setVisibility(Button.VISIBLE);
        	initLessonIcon();
        }
        catch(Exception e)
		{
			Util.writeLog("DoChangeLesson Exception: " + e.toString());
			e.printStackTrace();
		}
	}
 
    public void DoTitle()
    {
    	try 
    	{
        	Util.writeLog("=== DoTitle");
    		// Step1 is started through runOnUiThread and this activity is not finished, so closing
    		// Step1 returns here and onResume runs DoPackageStart again.
    		runOnUiThread(new Runnable(){
    		 	public void run(){
    		 		try 
    		 		{
		        		Intent intent = new Intent(LessonMenu.this, Step1.class);
		        		startActivity(intent);
		    		}
		    	    catch(Exception e)
		    		{
		    			Util.writeLog("DoTitle Exception: " + e.toString());
		    			e.printStackTrace();
		    		}
    			}
	        });
    	}
        catch (NullPointerException e) 
        {
			Util.writeLog("DoTitle NullPointerException: " + e.toString());
			e.printStackTrace();
			if ( player != null ) player.release();
		}
	    catch(Exception e)
		{
			Util.writeLog("DoTitle Exception: " + e.toString());
			e.printStackTrace();
		}
    }

	public void DoMyPage()
	{
        try 
        {
        	hideLayout();
            // The progress layout is shown before the query, so an exception below leaves it
            // visible while the menu title and buttons are not yet hidden.
            mypage1Layout.setVisibility(RelativeLayout.VISIBLE);
        	// getMyPage returns null when tbl_sentence cannot be queried. The first getLessonScore
        	// call then throws, and the catch below ends the fill.
        	gMyPageVO = getMyPage();
        	for(int i=0; i<10; i++)
        	{
        		// Row i shows the lesson number within the whole course; for example, in package 3
        		// row 0 shows 21 and row 9 shows 30.
        		String tmpLesson = Integer.toString(((giPackageNo-1) * 10) + i + 1);
		    	MYPAGELESSON[i].setText(tmpLesson);
        		String tmpScore = gMyPageVO.getLessonScore(i);
		    	// An empty score leaves whatever text the score view already had.
		    	if ( !tmpScore.equals("") )
		    		MYPAGESCORE[i].setText(tmpScore + "%");

        		String tmpDate = gMyPageVO.getLessonDate(i);
		    	// yyyyMMdd -> yyyy-MM-dd
		    	if ( !tmpDate.equals("") )
		    		tmpDate = tmpDate.substring(0,4) + "-" + tmpDate.substring(4,6) + "-" + tmpDate.substring(6,8);
		    	MYPAGEDATE[i].setText(tmpDate);
        	}

    		// Hidden so the progress page has the screen; btnMypageHome shows them again.
    		tvMenuTitle.setVisibility(Button.INVISIBLE);
    		btnMyPage.setVisibility(Button.INVISIBLE);
        	btnSetup.setVisibility(Button.INVISIBLE);

        	ivMyPageBG.setBackgroundResource(R.raw.bg_mypage);
      }
      catch(Exception e1)
      {
    		Util.writeLog("DoMyPage Exception1: " + e1.toString());
    		e1.printStackTrace();
      }      
	}

	public void hideLayout()
	{
		try 
		{
			// Hides all three layouts; each caller then shows the one it wants, so only one is
			// visible after a switch.
			setupLayout.setVisibility(RelativeLayout.INVISIBLE);
	    	menuLayout.setVisibility(RelativeLayout.INVISIBLE);
	    	mypage1Layout.setVisibility(RelativeLayout.INVISIBLE);
		}
	    catch(Exception e)
		{
			Util.writeLog("hideLayout Exception: " + e.toString());
			e.printStackTrace();
		}
	}

	public void initLessonIcon()
	{
		try 
		{
			// Each listener sets giSelLessonOrder to its slot plus one and giSelLesson to the
			// lesson number in the whole course, then starts that lesson. For example, package 2
			// and icon 3 give order 3 and lesson (2-1)*10+3 = 13. Calling this method again
			// replaces the listeners.
			ICONS[0].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				giSelLessonOrder = 1;
        	    giSelLesson = ((giPackageNo - 1) * 10) + giSelLessonOrder;
				DoStart(giSelLessonOrder);
			}
        	});
        	
			ICONS[1].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				giSelLessonOrder = 2;
        	    giSelLesson = ((giPackageNo - 1) * 10) + giSelLessonOrder;
				DoStart(giSelLessonOrder);
			}
        	});
        	
			ICONS[2].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				giSelLessonOrder = 3;
        	    giSelLesson = ((giPackageNo - 1) * 10) + giSelLessonOrder;
				DoStart(giSelLessonOrder);
			}
        	});
        	
			ICONS[3].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				giSelLessonOrder = 4;
        	    giSelLesson = ((giPackageNo - 1) * 10) + giSelLessonOrder;
				DoStart(giSelLessonOrder);
			}
        	});
        	
			ICONS[4].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				giSelLessonOrder = 5;
        	    giSelLesson = ((giPackageNo - 1) * 10) + giSelLessonOrder;
				DoStart(giSelLessonOrder);
			}
        	});
        	
			ICONS[5].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				giSelLessonOrder = 6;
        	    giSelLesson = ((giPackageNo - 1) * 10) + giSelLessonOrder;
				DoStart(giSelLessonOrder);
			}
        	});
        	
			ICONS[6].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				giSelLessonOrder = 7;
        	    giSelLesson = ((giPackageNo - 1) * 10) + giSelLessonOrder;
				DoStart(giSelLessonOrder);
			}
        	});
        	
			ICONS[7].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				giSelLessonOrder = 8;
        	    giSelLesson = ((giPackageNo - 1) * 10) + giSelLessonOrder;
				DoStart(giSelLessonOrder);
			}
        	});
        	
			ICONS[8].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				giSelLessonOrder = 9;
        	    giSelLesson = ((giPackageNo - 1) * 10) + giSelLessonOrder;
        	    Util.writeLog("=== bef DoStart giSelLessonOrder:" + giSelLessonOrder + ", giSelLesson:" + giSelLesson );
				DoStart(giSelLessonOrder);
			}
        	});
        	
			ICONS[9].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				giSelLessonOrder = 10;
        	    giSelLesson = ((giPackageNo - 1) * 10) + giSelLessonOrder;
				DoStart(giSelLessonOrder);
			}
        	});
        }
        catch(Exception e)
		{
			Util.writeLog("initLessonIcon Exception: " + e.toString());
			e.printStackTrace();
		}
	}

	public PackageVO getPackageInfo() 
	{
		String sqlSelect = "";
		Cursor c = null;
		PackageVO packageVO = new PackageVO();
		int liLesson = 1;
		String sLesson = "";
		
		try 
		{
			// Packages 1 to 7 map to their first lesson, 1, 11 and so on up to 61, which is
			// (giPackageNo-1)*10+1; any other number falls back to lesson 1.
			if ( giPackageNo == 1 )
				liLesson = 1;
			else if ( giPackageNo == 2 )
				liLesson = 11;
			else if ( giPackageNo == 3 )
				liLesson = 21;
			else if ( giPackageNo == 4 )
				liLesson = 31;
			else if ( giPackageNo == 5 )
				liLesson = 41;
			else if ( giPackageNo == 6 )
				liLesson = 51;
			else if ( giPackageNo == 7 )
				liLesson = 61;
			else
				liLesson = 1;
			
			sLesson = "e21_l" + Util.PadInteger(Integer.toString(liLesson), 3) + "_s0000";
			try 
			{
				mDB = openOrCreateDatabase(LocalContentsPath + gsDBName, SQLiteDatabase.CREATE_IF_NECESSARY, null) ;
				
	    	    sqlSelect = "SELECT id, audio_url, image_url, audio_path, image_path "
						+ ", ciconfile1, ciconfile2, ciconfile3, ciconfile4, ciconfile5 "
	    	    		+ ", ciconfile6, ciconfile7, ciconfile8, ciconfile9, ciconfile10 "
						+ ", biconfile1, biconfile2, biconfile3, biconfile4, biconfile5 "
	    	    		+ ", biconfile6, biconfile7, biconfile8, biconfile9, biconfile10 "
						+ ", audiofile1, audiofile2, audiofile3, audiofile4, audiofile5 "
	    	    		+ ", audiofile6, audiofile7, audiofile8, audiofile9, audiofile10 "
						+ " FROM tbl_package WHERE id = ?";
	    	    
				// tbl_package rows are keyed by the first lesson number as text, for example "31"
				// for package 4.
				c = mDB.rawQuery(sqlSelect, new String[] { Integer.toString(liLesson) });
			
				if ( c.getCount() > 0 ) 
				{	
					// Column layout: 0 is id, 1 to 4 are the URLs and paths, 5 to 14 are
					// ciconfile1 to 10, 15 to 24 are biconfile1 to 10, and 25 to 34 are audiofile1
					// to 10, hence the offsets i+5, i+15 and i+25.
					c.moveToFirst();
					packageVO.setAudioUrl(c.getString(1));
					packageVO.setImageUrl(c.getString(2));
					packageVO.setAudioPath(c.getString(3));
					packageVO.setImagePath(c.getString(4));
					
					// Besides filling the returned object, copies the audio URL, path and file
					// names into shared fields that checkLessonDownload uses. With no matching row
					// these fields keep their previous values and an empty PackageVO is returned.
					MP3AudioUrl = packageVO.getAudioUrl();
					MP3AudioPath = packageVO.getAudioPath();
					for(int i=0; i<10; i++)
					{
						packageVO.setCIconFile(i, c.getString(i+5));
						packageVO.setBIconFile(i, c.getString(i+15));
						packageVO.setAudioFile(i, c.getString(i+25));
						MP3FileList[i] = packageVO.getAudioFile(i);
					}
				}
			}
	    	catch (Exception e1) 
	    	{
	    		Util.writeLog("getPackageInfo Exception1: " + e1.toString());
	    		e1.printStackTrace();
	    	}
			finally
			{
				// When the open fails, c is still null, so this throws and the outer catch makes
				// the method return null.
				c.close();
				mDB.close();
			}
		}
		catch (Exception e) 
		{
			Util.writeLog("getPackageInfo Exception3: " + e.toString());
			e.printStackTrace();
			packageVO = null;
		}
		return packageVO;
	}
	
	public void getLessonResult(String sLessonNo)
	{
		String sLessonCode = "";

		try 
		{
			// Lesson codes have the form "e21_l" plus a three-digit lesson plus "_s0000", for
			// example e21_l013_s0000, the same form getMyPage reads at characters 5 to 7. Input
			// shorter than three characters is padded by Util.PadInteger first.
			sLessonCode = sLessonNo;
			if ( sLessonCode.length() < 3 ) sLessonCode =  Util.PadInteger(sLessonCode, 3);
			sLessonCode = "e21_l" + sLessonCode + "_s0000";
		}
        catch(Exception e)
		{
			Util.writeLog("getLessonResult Exception: " + e.toString());
			e.printStackTrace();
		}
	}
	
	public MyPageVO getMyPage() 
	{
		String sqlSelect = "";
		Cursor c = null;
		MyPageVO myPageVO = new MyPageVO();
		String sLesson = "";

	    int rowIndex = 0;
		
		try 
		{
			// Same package-to-first-lesson mapping as getPackageInfo; here it is used as the
			// offset that turns a lesson number into a row index.
			int liLesson = 1;
			if ( giPackageNo == 1 )
				liLesson = 1;
			else if ( giPackageNo == 2 )
				liLesson = 11;
			else if ( giPackageNo == 3 )
				liLesson = 21;
			else if ( giPackageNo == 4 )
				liLesson = 31;
			else if ( giPackageNo == 5 )
				liLesson = 41;
			else if ( giPackageNo == 6 )
				liLesson = 51;
			else if ( giPackageNo == 7 )
				liLesson = 61;
			else
				liLesson = 1;
			
			sLesson = Integer.toString(liLesson);

			mDB = openOrCreateDatabase(LocalContentsPath + gsDBName, SQLiteDatabase.CREATE_IF_NECESSARY, null) ;
				
		    // 레슨별 최종 학습일, 문장 수, 성공 문장 수
		    sqlSelect = "SELECT lesson_code, max(date), COUNT(*) , COUNT(success), COUNT(CASE WHEN success = '1' THEN 1 ELSE null END)  FROM tbl_sentence GROUP BY lesson_code"; 
	    	    
			try 
			{
				c = mDB.rawQuery(sqlSelect, null);
				// On an empty result moveToFirst leaves the cursor after the last row, so the loop
				// is skipped and an empty MyPageVO is returned.
				c.moveToFirst();
				while (!c.isAfterLast()) 
				{
					String lessonCode;
					
					lessonCode = c.getString(0);
					// Column 2 counts all sentences of the lesson and column 4 only those whose
					// success is '1'; column 3 is not read. A group always has at least one row,
					// so totalCnt is never zero.
					int totalCnt = c.getInt(2);
					int successCnt = c.getInt(4);
					// The percentage is truncated, not rounded: 7 of 9 gives 77.7, which is stored
					// as 77.
					int score = (int)(((double)successCnt / (double)totalCnt) * 100);
					System.out.println("=== [" + lessonCode + "][" + totalCnt + "][" + successCnt + "][" + score + "]"); 
					// each lesson has the row of its place in the package: e21_l013_s0000 is row 2 of package 2
					rowIndex = Integer.parseInt(lessonCode.substring(5, 8)) - liLesson;
					// Codes from other packages give an index outside 0 to 9 and are skipped.
					if ( rowIndex >= 0 && rowIndex < 10 )
					{
						myPageVO.setLessonCode(rowIndex, lessonCode);
						myPageVO.setLessonDate(rowIndex, Util.IsNullStr(c.getString(1)));
						myPageVO.setSentenceCnt(rowIndex, Integer.toString(totalCnt));
						myPageVO.setSuccessCnt(rowIndex, Integer.toString(successCnt));
						myPageVO.setLessonScore(rowIndex, Integer.toString(score));
					}
					
					c.moveToNext();
				}
				
			}
	    	catch (Exception e1) 
	    	{
	    		if ( bSQLiteLog )
	    			Util.writeLog("SQLite> Table not exist.");
	    		// Any query or parsing failure, such as a missing table or a code too short for
	    		// the substring, makes the method return null.
	    		myPageVO = null;
	    	}
			finally
			{
				if ( c != null ) c.close();
			    mDB.close();
			}
		}
		catch (Exception e) 
		{
			Util.writeLog("getMyPage Exception: " + e.toString());
			e.printStackTrace();
			myPageVO = null;
		}
		return myPageVO;
	}

	@Override
	public void setEndStep(int iEndStep)
	{
		try 
		{
	    	String sEndStep = "";
	    	
	    	// Step numbers 1 to 5 map to stored names; any other number stores an empty string.
	    	if ( iEndStep == 1 )
	    		sEndStep = "imagemapping";
	    	else if ( iEndStep == 2 )
	    		sEndStep = "conversation";
	    	else if ( iEndStep == 3 )
	    		sEndStep = "linebyline";
	    	else if ( iEndStep == 4 )
	    		sEndStep = "vod";
	    	else if ( iEndStep == 5 )
	    		sEndStep = "mp3";

			// The step is written only while offline (giNetStat 0), and online this method changes
			// nothing. The null where clause updates every row of tbl_session.
			if ( giNetStat == 0 )
			{	
				try 
				{
					mDB = openOrCreateDatabase(LocalContentsPath + gsDBName, SQLiteDatabase.CREATE_IF_NECESSARY, null) ;
		    	    
					ContentValues values = new ContentValues();
					values.put("endstep", sEndStep);
			    	
					mDB.update("tbl_session", values, null, null);
					if ( bSQLiteLog ) Util.writeLog("=== SQLite> tbl_session [" + iEndStep + "] updated....");
				
				}
	        	catch (SQLiteException e) 
	        	{
	        		Util.writeLog("SQLite Exception: " + e.toString());
	        		e.printStackTrace();
	        	}
	        	finally
	        	{
	        		mDB.close();
	        	}
			}
        }
        catch(Exception e)
		{
			Util.writeLog("setEndStep Exception: " + e.toString());
			e.printStackTrace();
		}
	}
	
	public void checkNetwork() 
	{
		try 
		{
			// -1 remains only if the checks below throw before a value is assigned.
			giNetStat = -1;
			ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);     
			NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo ni3g = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			
			// Wi-Fi wins when both networks are up: 1 for Wi-Fi, 2 for mobile, 0 for neither.
			if (ni != null && ni.isAvailable() && ni.isConnected()) 
			{
				giNetStat = 1;
			}
			else if (ni3g != null && ni3g.isAvailable() && ni3g.isConnected()) 
			{
				giNetStat = 2;
			}
			else 
			{
				giNetStat = 0;
			}
	    	
			// LMS 서버 접속이 안 되면 오프라인으로 처리
			try 
			{
				final String LMS_Url = "http://lms.example/";
				URL urlUnit = new URL(LMS_Url + "api/login.aspx?clientid=" + gsClientId + "&user=testuser&psd=PASSWORD" );
					
				// A connection probe with a five-second connect timeout. Any failure forces
				// offline (0) even when Wi-Fi is up, so the download methods then skip the network
				// entirely.
				URLConnection contentUnit = urlUnit.openConnection();
		    	contentUnit.setConnectTimeout(5000);
		    	contentUnit.connect();
			}
			catch (Exception e) 
			{
				Util.writeLog("=== LMS Server Connect Error....");
				giNetStat = 0;
			}
	    	
			Util.writeLog("=== end checknetwork giNetStat:" + giNetStat );
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	private void queryTable(String table)
	{
		try 
		{
			mDB = openOrCreateDatabase(LocalContentsPath + gsDBName, SQLiteDatabase.CREATE_IF_NECESSARY, null) ;
			if ( bSQLiteLog ) Util.writeLog("SQLite> ==================" + " " + table + " " +  "====================");
			
	   	    // Writes every row of the named table to the log in "|| value || value ||" form, but
	   	    // only when bSQLiteLog is set; the rows are walked either way. An unreadable table
	   	    // returns early, and the finally block still closes the database.
	   	    String sqlSelect = "SELECT * FROM " + table;
			Cursor c;
			try 
			{
				c = mDB.rawQuery(sqlSelect, null);
			} 
			catch (Exception e1) 
	    	{
	    		if ( bSQLiteLog )
	    			Util.writeLog("SQLite> Table not exist.");
	    		return;
	    	}
			
		    String rowHeaders = "|| ";
		    for (int i = 0; i < c.getColumnCount(); i++) 
		    {
		        rowHeaders += c.getColumnName(i) + " || "; 
		    }

		    if ( bSQLiteLog )
		    {
		    		Util.writeLog(rowHeaders);
		    		Util.writeLog("SQLite> ======================================");
		    }
		    
		    c.moveToFirst();
		    
		    while (!c.isAfterLast()) 
		    {
		        String rowResults = "|| ";

		        for (int i = 0; i < c.getColumnCount(); i++) 
		        {
		            rowResults += c.getString(i) + " || ";
		        }

		        if ( bSQLiteLog ) Util.writeLog(rowResults);

		        c.moveToNext();
		    }
		    if ( bSQLiteLog ) Util.writeLog("SQLite> ======================================");
		    c.close();
		}
	    catch(Exception e)
		{
			Util.writeLog("queryTable Exception: " + e.toString());
			e.printStackTrace();
		}
		finally
		{
			mDB.close();
		}
	}
	
	
	private void createTable()
	{
		String sqlSelect = "";
		String sqlCreate = "";
		
		try 
		{
			mDB = openOrCreateDatabase(LocalContentsPath + gsDBName, SQLiteDatabase.CREATE_IF_NECESSARY, null) ;
			
			// Each of the five tables is probed with a SELECT, and only an SQLiteException such as
			// a missing table triggers its CREATE, so existing tables are never altered or
			// emptied.
			sqlSelect = "SELECT * from tbl_session";
			Cursor c;
			try 
			{
				c = mDB.rawQuery(sqlSelect, null);
	    	    if ( bSQLiteLog )
	    	    {
	    	    	Util.writeLog("=== SQLite> tbl_session cnt: " + c.getCount());
	    	    }
				c.close();
			}
        	catch (SQLiteException e) 
        	{
        		// The session table holds the login and progress state. Every update in this class
        		// uses a null where clause and so writes to all its rows.
        		sqlCreate = "CREATE TABLE tbl_session "
			        				+ "( authcode TEXT"
			        				+ ",  memberseq TEXT"
			        				+ ",  courseregseq TEXT"
			        				+ ",  autologin TEXT"
			        				+ ",  lastlesson TEXT"
			        				+ ",  lessonid TEXT"
			        				+ ",  endstep TEXT"
			        				+ ",  username TEXT"
			        				+ ",  telno TEXT"
			        				+ ",  email TEXT"
			        				+ ");";
				mDB.execSQL(sqlCreate);
        	}
        	
			sqlSelect = "SELECT * FROM tbl_package";
			
			try 
			{
				c = mDB.rawQuery(sqlSelect, null);
	    	    if ( bSQLiteLog )
	    	    {
	    	    	Util.writeLog("=== SQLite> tbl_package cnt: " + c.getCount());
	    	    }
				c.close();
			}
        	catch (SQLiteException e) 
        	{
	        	sqlCreate = "CREATE TABLE tbl_package "
	        				+ "( id TEXT"
	        				+ ", audio_url TEXT"
	        				+ ", image_url TEXT"
	        				+ ", audio_path TEXT"
	        				+ ", image_path TEXT"
							+ ", ciconfile1 TEXT, ciconfile2 TEXT, ciconfile3 TEXT, ciconfile4 TEXT, ciconfile5 TEXT"
	        				+ ", ciconfile6 TEXT, ciconfile7 TEXT, ciconfile8 TEXT, ciconfile9 TEXT, ciconfile10 TEXT"
							+ ", biconfile1 TEXT, biconfile2 TEXT, biconfile3 TEXT, biconfile4 TEXT, biconfile5 TEXT"
	        				+ ", biconfile6 TEXT, biconfile7 TEXT, biconfile8 TEXT, biconfile9 TEXT, biconfile10 TEXT"
							+ ", audiofile1 TEXT, audiofile2 TEXT, audiofile3 TEXT, audiofile4 TEXT, audiofile5 TEXT"
	        				+ ", audiofile6 TEXT, audiofile7 TEXT, audiofile8 TEXT, audiofile9 TEXT, audiofile10 TEXT);";
				mDB.execSQL(sqlCreate);
        	}
        	
			sqlSelect = "SELECT * FROM tbl_lesson";
			
			try 
			{
				c = mDB.rawQuery(sqlSelect, null);
	    	    if ( bSQLiteLog )
	    	    {
	    	    	Util.writeLog("=== SQLite> tbl_lesson cnt: " + c.getCount());
	    	    }
				c.close();
			}
			catch (SQLiteException sqle)
			{
				sqle.printStackTrace();
				sqlCreate = "CREATE TABLE tbl_lesson "
							+ "( code TEXT"
							+ ", name TEXT"
							+ ",  title TEXT"
							+ ", vod_url TEXT"
							+ ", audio_url TEXT"
							+ ", image_url TEXT"
							+ ", imagemappingvod_id TEXT, imagemappingvod_path TEXT, imagemappingvod_file TEXT"
							+ ", backgroundimage_id TEXT, backgroundimage_path TEXT, backgroundimage_file TEXT"
							+ ");";
				mDB.execSQL(sqlCreate);
			}
        	
			sqlSelect = "SELECT * FROM tbl_scene";
			
			try 
			{
				c = mDB.rawQuery(sqlSelect, null);
	    	    if ( bSQLiteLog )
	    	    {
	    	    	Util.writeLog("=== SQLite> tbl_scene cnt: " + c.getCount());
	    	    }
				c.close();
			}
        	catch (SQLiteException e) 
        	{
        		sqlCreate = "CREATE TABLE tbl_scene "
	        				+ "( code TEXT"
	        				+ ", lesson_code TEXT"
	        				+ ", title TEXT"
	        				+ ", layerimage_id TEXT, layerimage_path TEXT, layerimage_file TEXT"
	        				+ ");";
        		mDB.execSQL(sqlCreate);
        	}
        	
			sqlSelect = "SELECT * FROM tbl_sentence";
			
			try 
			{
				c = mDB.rawQuery(sqlSelect, null);
	    	    if ( bSQLiteLog )
	    	    {
	    	    	Util.writeLog("=== SQLite> tbl_sentence cnt: " + c.getCount());
	    	    }
				c.close();
			}
        	catch (SQLiteException e) 
        	{
	        	sqlCreate = "CREATE TABLE tbl_sentence "
	        				+ "( code TEXT"
	        				+ ", lesson_code TEXT"
	        				+ ", scene_code TEXT"
	        				+ ",  speaker TEXT"
	        				+ ", text TEXT"
	        				+ ", keyword TEXT"
	        				+ ", audio_id TEXT, audio_path TEXT, audio_file TEXT, audio_playtime TEXT"
	        				+ ");";
				mDB.execSQL(sqlCreate);
        	}
		}
    	catch(Exception e)
		{
			Util.writeLog("createTable Exception: " + e.toString());
			e.printStackTrace();
		}
		finally
		{
			mDB.close();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try 
    	{
			// A failed or cancelled package download finishes this activity and starts English21
			// without the MODE extra.
			if ( requestCode == PACKAGEDOWN_CODE )
			{
				if ( resultCode == RESULT_OK ) 
				{
					DoPackageStart();
				}
				else 
				{
					finish();
					Intent intent = new Intent(LessonMenu.this, English21.class);
					startActivity(intent);
				}
			}
			else if ( requestCode == LESSONDOWN_CODE )
			{
				// the lesson starts only once all its files arrived
				if ( resultCode == RESULT_OK )
					DoTitle();
			}
		    // The base class sees the result only after this class has handled it.
		    super.onActivityResult(requestCode, resultCode, data);
    	}
        catch(Exception e)
		{
			Util.writeLog("onActivityResult Exception: " + e.toString());
			e.printStackTrace();
		}
    }

    
	public void getSessionInfo()
	{
 	    // A local connection shadows the mDB field, so this method never touches the connection
 	    // stored in the field.
 	    SQLiteDatabase mDB = null;
 	    Cursor c = null;
		try
		{
 	        mDB = openOrCreateDatabase(LocalContentsPath + gsDBName, SQLiteDatabase.CREATE_IF_NECESSARY, null) ;
 	        
            String sqlSelect = "SELECT couponno, autologin, lastlesson, lessonid, endstep "
            				 + " FROM tbl_session";
            
			c = mDB.rawQuery(sqlSelect, null);
        
		    // Only the first row of tbl_session is read, and gUserVO is built only if none exists,
		    // so an existing gUserVO is never overwritten from the database.
		    if ( c.getCount() > 0 ) 
		    {	
		    	c.moveToFirst();
				String dbCouponNO = c.getString(0);
		        String dbAutologin = c.getString(1);
		        String dbLastlesson = c.getString(2);
		        String dbLessonid = c.getString(3);
		        String dbEndstep = c.getString(4);
		        
		    	if ( gUserVO == null )
		    	{
			    	gUserVO = new UserVO();
			    	gUserVO.setUserId("oneaday");
			    	gUserVO.setCouponNo(dbCouponNO);
			    	// Only the exact text "yes" turns auto-login on; any other stored value turns
			    	// it off.
			    	if ( dbAutologin.equals("yes") )
                		gUserVO.setAutoLogin(true);
			    	else
				    	gUserVO.setAutoLogin(false);
			    	gUserVO.setStartLesson(dbLastlesson);
			    	gUserVO.setLessonId(dbLessonid);
		    	}
		    }
		}
	    catch(Exception e)
		{
			Util.writeLog("OnCreate Exception:" + e.toString());
			e.printStackTrace();
		}
		finally
		{
 	        if ( c != null ) c.close();
 	        if ( mDB != null ) mDB.close();
		}
	}
	
	/**
	 * True only for an existing directory, not for a plain file or a missing path.
	 */
	public boolean isAvailable(File aFileName) 
	{
		   boolean flag = false;
		   if(aFileName.exists() && aFileName.isDirectory()){
		    flag = true;
		   }
		   return flag;
	} 
	
	/**
	 * Clears the image drawables and nulls the views and ICONS slots so their bitmaps can be
	 * collected; System.gc only requests a collection. It must run only right before finish,
	 * because DoPackageStart and initLessonIcon would then meet null slots.
	 */
	private void release() 
	{
		if ( player != null )
	    {
			player.release();
			player = null;
        }
		if ( ivSetup != null ) ivSetup.setImageDrawable(null);
		ivSetup = null;
		if ( ivMyPageBG != null ) ivMyPageBG.setImageDrawable(null) ;
		ivMyPageBG = null;
		
		for (int i=0; i<10; i++)
		{
			if ( ICONS[i] != null ) ICONS[i].setImageDrawable(null);
			ICONS[i] = null;
		}
		
		System.gc();
	}

	/**
	 * Loads every followed link in the same WebView and returns true, so no other app is asked to
	 * open it.
	 */
	private class LinkWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
	
}
