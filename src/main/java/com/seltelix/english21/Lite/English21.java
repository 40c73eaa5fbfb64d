/*
 * Runs the login screen: it picks a layout from the display width, shows a timed intro image
 * unless started with MODE 1, creates the local content folders, and copies the bundled SQLite
 * database from assets on first run. It then probes connectivity and reads the saved session row
 * (encrypted coupon number and autologin flag). With autologin it logs in at once; otherwise it
 * waits for the login button. DoLogin calls getUserInfo, which encrypts the typed coupon, checks
 * it against the coupon table, writes or reads tbl_session and builds the UserVO kept in gUserVO
 * before LessonMenu opens and this activity finishes. Each method reopens the shared mDB handle
 * and closes it in a finally block, so no open database is carried between calls.
 */
package com.seltelix.english21.Lite;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seltelix.english21.Lite.Common.Dao.UserVO;
import com.seltelix.english21.Lite.Common.LessonMenu;
import com.seltelix.english21.Lite.Common.Util;
import com.seltelix.english21.Lite.Common.WCEncrypt;
import com.seltelix.english21.Lite.Lesson.StepCommon.StepBase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Login 페이지
 */
public class English21 extends StepBase 
{
	static final int PROGRESS_DIALOG = 0; // 진행바 표시
	Handler mHandler; 					  // 메시지 핸들러 선언

	WCEncrypt enc = new WCEncrypt();
      
	/**
	 * Used for both Encrypt and Decrypt. Coupons are stored and matched only in encrypted form, so
	 * changing this value makes every saved coupon and every coupon table entry stop matching.
	 */
	int nKey = 3281;	// Encrypt를 위한 Key 정의값
 
	/**
	 * Shared by onCreate, DoLogin, getUserInfo and createTable. Each opens it on the same file and
	 * closes it again, so it is only valid inside one of those calls.
	 */
	private SQLiteDatabase mDB;

	/**
	 * Lesson 정의 변수들
	 */
	private RelativeLayout loginLayout = null;  // 로그인 레이아웃
	/**
	 * Set from introLayout in onCreate but reassigned by IntroThread to the titleLayout view,
	 * which is the view the thread shows and later hides.
	 */
	private RelativeLayout introLayout = null;  // 인트로 레이아웃
	private ImageView ivLogin = null;           // 배경 이미지
	private ImageView ivTitle = null;           // 타이틀 이미지
	private EditText etAuthCode = null;			// 인증 코드 입력 에디트 박스
	private CheckBox chkAutoLogin = null;		// 다음부터 자동 로그인 체크버튼
	private TextView tvLoading = null;			// Loading 문구 TextView
	private ImageView btnLogin = null;			// 로그인 버튼 이미지
	
	/**
	 * MODE extra from the launching Intent, 0 when absent. Only the value 1 skips the intro
	 * thread.
	 */
	int iMode;
	
	/**
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	protected void onPause(){ 
		// bFirst is a StepBase flag, cleared both here and in onStop.
		bFirst = false;
		super.onPause(); 
	} 

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	protected void onStop() { 
		bFirst = false;
		super.onStop(); 
	} 
	
	//FilenameFilter 를 구현중 
	class MP3FileFilter implements FilenameFilter 
	{ 
		public boolean accept(File dir, String name) 
		{ 
			// The match ignores case, so "Track.MP3" is accepted while "a.mp3.bak" is not.
			return (name.toLowerCase().endsWith(".mp3")); 
		} 
	} 
	
	/**
	 * The check keeps onDestroy from listing a path that is missing or is a plain file, in which
	 * case fileList stays null and nothing is deleted.
	 */
	public boolean isAvailable(File dir) { 
		
		//열고자 하는 디렉토리가 있고 파일이 아닌 패스명을 포함한 이름일 경우에 true 리턴 
		if(dir.exists() && dir.isDirectory()) return true; 
		return false; 
	}
	/**
	 * Deletes every cached .mp3 in LocalAudioPath (subfolders are not searched) and releases the
	 * shared player before the base class tears down.
	 */
	@Override
	protected void onDestroy() {
		
		/** 로컬 MP3 파일 삭제 시작 **/
		File f = new File(LocalAudioPath); 
		File[] fileList = null; 
      
		if(isAvailable(f)) { 
			MP3FileFilter mp3f = new MP3FileFilter(); 
			fileList = f.listFiles(mp3f);
		} 
      
		// MP3 파일 삭제
		if (fileList != null)
		{
			for (int i=0; i<fileList.length; i++)
			{
				// The result of delete is ignored, so a file that cannot be removed is left in
				// place without any log entry.
				File delFile = new File(fileList[i].getAbsolutePath());
				delFile.delete();
			}
		}
		// End MP3 파일 삭제
		/**  MP3 파일 삭제 끝 **/
		      
		// 음성 파일 초기화
		if (player != null)
		{
			// The player is nulled after release so later code that checks for null does not reuse
			// a released instance.
			player.release();
			player = null;
		}
		// End 음성 파일 초기화
		
		super.onDestroy();
	}
	
	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Keeps the display on for as long as this window is showing.
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
      
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay(); 

		// Width in pixels, also kept in the shared gResolution for later screens.
		gResolution = d.getWidth(); 
		int iHeight = d.getHeight(); 
		// Only the first character of the release string is parsed: "2.3.3" gives 2 and "4.0"
		// gives 4, while "10" gives 1. A release string starting with a non-digit throws here,
		// before any layout is set.
		giOSVer = Integer.parseInt(Build.VERSION.RELEASE.substring(0, 1));

		System.out.println("=== width:"+gResolution+
		             ", height:"+iHeight+
		             ", version:"+giOSVer);
		
		// Width 1024 uses main_1024. Width 1280 uses main_1280 when the major version is 2 and
		// main_1280x750 otherwise. Any other width falls back to main.
		if (gResolution == 1024)
		{
			setContentView(R.layout.main_1024);
		}
		else if (gResolution == 1280){
			if (giOSVer == 2)
			{
				setContentView(R.layout.main_1280);
			}
			else
			{
				setContentView(R.layout.main_1280x750);			
			}
		}
		else
		{
			setContentView(R.layout.main);
		}
		
		try
		{

			Intent intent = getIntent();
			iMode = intent.getIntExtra("MODE",0);		

			// intro 화면을 2.5초동안 보여줌
			if (iMode != 1)
			{
				// The thread runs alongside the rest of onCreate and changes views only through
				// runOnUiThread, so login, including an immediate autologin, does not wait for the
				// intro.
				IntroThread introThread = new IntroThread();
				introThread.start();
			}
        
			// 디렉토리 생성
			File f = new File(LocalContentsPath);
			// The four local folders are created if missing. mkdirs failures are not checked; they
			// surface later as file errors.
			if (!f.exists())
				f.mkdirs();
        
			f = new File(LocalImagePath);
			if (!f.exists())
				f.mkdirs();
      
			f = new File(LocalAudioPath);
			if (!f.exists())
				f.mkdirs();

			f = new File(LocalVODPath);
			if (!f.exists())
				f.mkdirs();
      
			// Must run before any openOrCreateDatabase call. Otherwise an empty database file
			// would be created, and because copyDB copies only when the file is missing, the
			// bundled one would never be copied.
			copyDB();
	  
			// 서버 연결상태 체크
			checkNetwork();
	  
			// giNetStat as set by checkNetwork: 0 means offline or server unreachable, 1 means
			// Wi-Fi, 2 means mobile data.
			if (giNetStat == 0) {// 서버 연결이 되지 않는 경우
				Toast.makeText(this, "\n서버에 연결할 수 없습니다.\n\n오프라인 상태로 진행합니다.\n", Toast.LENGTH_LONG).show();	
			}
			else if (giNetStat == 2)
			{

				// The dialog does not block. onCreate keeps going and may even log in and finish
				// before the user answers. Confirm keeps the value 2; Cancel drops to 0 and shows
				// the offline toast.
				AlertDialog.Builder bld = new AlertDialog.Builder(this); 
				bld.setMessage("Wi-Fi 망이 연결되어 있지 않습니다.\n3G 망으로 연결하시겠습니까?");
				bld.setTitle("알림");
				bld.setIcon(R.drawable.icon);
				bld.setPositiveButton("확인", 
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) 
										{ 
											giNetStat = 2;
									    } 
									} 
				);
				bld.setNegativeButton("취소", new DialogInterface.OnClickListener(){
										public void onClick(DialogInterface dialog, int which){
											Util.writeLog("=== cancel onClick"); 
											giNetStat = 0;
											Toast.makeText(English21.this, "\n서버에 연결할 수 없습니다.\n\n오프라인 상태로 진행합니다.\n", Toast.LENGTH_LONG).show(); 
										}
									}
				);
	                                          
				bld.show();         
			}

			Util.writeLog("=== devie:" + Build.DEVICE);
			gsDevice = Build.DEVICE;

			// Stored in the shared gsSerialNo along with the device name above.
			gsSerialNo = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

			System.out.println("=== gsDevice: "+gsDevice+", gsSerialNo: "+gsSerialNo);			
			
			// Lesson UI 불러오기
			loginLayout = (RelativeLayout) findViewById(R.id.loginLayout);
			introLayout = (RelativeLayout) findViewById(R.id.introLayout);
			ivLogin = (ImageView) findViewById(R.id.loginBG);
			etAuthCode = (EditText) findViewById(R.id.authcode);
			chkAutoLogin = (CheckBox) findViewById(R.id.chkAutoLogin);			
			btnLogin = (ImageView) findViewById(R.id.btnLogin);

			System.out.println("=== btnLogin1:"+btnLogin);			
			
			// Resource로 이미지 뿌려주기
			ivLogin.setImageResource(R.raw.bg_login);
			btnLogin.setImageResource(R.raw.bt_login);

			// 자동로그인 체크 및 Login Layout Show (SQLite DB 조회)
			String selectCouponno = "";
			String selectAutologin = "";
			
			Cursor c = null;
			try
			{
				try  
				{
					// Opens the database copied by copyDB to read the saved session.
					mDB = this.openOrCreateDatabase(LocalContentsPath+gsDBName, SQLiteDatabase.CREATE_IF_NECESSARY, null);          

					String sql = "SELECT couponno, autologin, lastlesson, endstep " + 
											 " FROM tbl_session";

					c = mDB.rawQuery(sql, null);

					// Only the first tbl_session row is read. When the table is empty, both
					// strings stay empty.
					if (c.getCount() > 0)
					{
						//db 에 저장된 쿠폰번호를 읽어서 디코딩하여 설정한다.
						c.moveToFirst();
				            	
						selectCouponno = c.getString(0);
						selectAutologin = c.getString(1);
				            	
						// The stored coupon is the encrypted value written by getUserInfo, so it
						// is decrypted with the same nKey before being shown.
						selectCouponno = enc.Decrypt(selectCouponno.getBytes(), nKey);
				          
						Util.writeLog("== SQLite> autologin["+selectAutologin+"]");
					}
				}  
				catch(Exception e) {  
					Util.writeLog("OnCreate Exception:" + e.toString());
					e.printStackTrace();
				} 
				finally 	
				{
					// Both are closed here because DoLogin and getUserInfo reopen the database
					// themselves.
					if (c != null) c.close();
					if (mDB != null) mDB.close();
				}
	      
				etAuthCode.setText(selectCouponno);
				// selectAutologin stays "" when there is no row or the query failed, which falls
				// through to showing the login form.
				if (selectAutologin.equals("yes")) 
				{
					chkAutoLogin.setChecked(true);
					// On the autologin path, getUserInfo reads the coupon back from etAuthCode, so
					// the setText above has to come before DoLogin.
					loginLayout.setVisibility(View.INVISIBLE);
	        
					// 자동 로그인입니다.. 바로 Login Process 화면으로 이동 합니다.
					DoLogin();
				}
				else
				{
					chkAutoLogin.setChecked(false);
					loginLayout.setVisibility(View.VISIBLE);

					// 로그인 버튼 에 이벤트 리스너 부착
					btnLogin.setOnClickListener(
							new View.OnClickListener() {
							public void onClick(View v) 
							{
								try
								{
									boolean bSuccess = true;
									// 로그를 쓰기 위하여 디스크에 쓰기위하여 임시로 쓴다.
									FileOutputStream logfos = null;
									try
									{
										// Opening the log file in append mode and closing it at
										// once only tests that storage is writable. On
										// FileNotFoundException the user gets a toast and login is
										// not attempted.
										logfos = new FileOutputStream(LocalContentsPath+"21english.log", true);
										logfos.close();
									}
									catch(FileNotFoundException e2)
									{
										Toast.makeText(English21.this, "\n디스크 접근권한이 없습니다.\n\n디스크 상태를 확인 후 다시 시도하시기 바랍니다.\n", Toast.LENGTH_LONG).show();	
										bSuccess = false;
									}
									if (bSuccess == false)
										return;

									Util.writeLog("=== btnLogin click");
									DoLogin();
								}
								catch(Exception e)
								{   			            
									Util.writeLog("btnLogin Exception:" + e.toString());
									e.printStackTrace();
								}
							}
						}
					);
				}
			}
			catch(Exception e)
			{
				Util.writeLog("OnCreate Exception:" + e.toString());
				e.printStackTrace();
			}
			System.out.println("=== btnLogin2:"+btnLogin);			
		}
		catch(Exception e) 
		{	
			e.printStackTrace();
			Util.writeLog("onCreate Exception: " + e.toString());
		} 
	}

	public void onListItemClick(ListView l, View v, int position, long id)
	{
		Util.writeLog("=== onListItemClick");
	}

	// Splash Thread Class
	class IntroThread extends Thread
	{
		public void run()
		{ 
			try
			{
				// The views are looked up on this background thread but changed only inside the
				// runOnUiThread blocks.
				introLayout = (RelativeLayout) findViewById(R.id.titleLayout);
				ivTitle = (ImageView) findViewById(R.id.title);
				
				runOnUiThread(new Runnable() {
								public void run() {
									ivTitle.setImageResource(R.raw.bg_default);
									introLayout.setVisibility(View.VISIBLE);
									ivTitle.setVisibility(View.VISIBLE);
								}
							});
          
				// The intro image stays visible for 2.5 seconds before being hidden again.
				Thread.sleep(2500);// 캡션 보여주는 시간    			
				
				runOnUiThread(new Runnable() {
					public void run() {
						introLayout.setVisibility(View.INVISIBLE);
					}
				});
			}
			catch(Exception e)
			{			
				// stdout logger
				Util.writeLog("IntroThread Exception:" + e.toString());
				e.printStackTrace();
			}
		}
	}

	 
	// 로그인을 수행합니다.
	public void DoLogin()
	{		
		try
		{
			// Hidden on both the button and the autologin path; its checked state is still read
			// below.
			chkAutoLogin.setVisibility(View.INVISIBLE);

			// The connection is probed again only when the last result was offline.
			if (giNetStat == 0)
			{
				// 서버 연결상태 체크
				checkNetwork();
			}
			
			// 사용자 정보 조회
			gUserVO = getUserInfo();

			// getUserInfo returns null when the coupon does not match or an exception escapes, and
			// in that case the activity stays on the login screen.
			if (gUserVO != null)
			{
				// The checkbox overrides the autologin value that getUserInfo read back.
				gUserVO.setAutoLogin(chkAutoLogin.isChecked());
        
				try
				{
					mDB = this.openOrCreateDatabase(LocalContentsPath+gsDBName, SQLiteDatabase.CREATE_IF_NECESSARY, null); 
					// The update below has no where clause, so the autologin flag is written to
					// every tbl_session row.
					ContentValues values = new ContentValues(); 

					if (chkAutoLogin.isChecked())
						values.put("autologin", "yes");
					else
						values.put("autologin", "no");

					// 업데이트 sql문
					mDB.update("tbl_session", values, null, null);
				            
					if (bSQLiteLog)
						Util.writeLog("=== SQLite> session updated....");
				}
				catch (SQLiteException se)
				{
					Util.writeLog("SQLite Exception: " + se.toString());
					se.printStackTrace();
				}
				finally 
				{
					// mDB is assumed non-null here because openOrCreateDatabase either returned or
					// threw inside the try.
					mDB.close();
				} 

				// 로그인을 성공했을 경우 메뉴 페이지로 이동한다.
				release();

				// Images and the player are released first. finish removes the login screen from
				// the back stack, so Back from the menu does not return here.
				Intent intent = new Intent(this, LessonMenu.class);
          
				startActivity(intent);
              
				finish();
			}
		}
		catch (Exception e) 
		{				
			Util.writeLog("DoLogin Exception: " + e.toString());
			e.printStackTrace();
		}
	}
	 
	// 입력한 인증코드로 사용자 정보를 가져온다.
	public UserVO getUserInfo()
	{		
		// On a matching coupon the result carries the encrypted coupon, autologin flag, last
		// lesson, lesson id and start step read from tbl_session. The fixed user id and password
		// are set on every success.
		UserVO userVO = new UserVO();

		String dbCouponNo = "";
		String dbAutologin = "";
		String dbLastlesson = "";
		String dbLessonid = "";
		String dbEndStep = "";

		try
		{
			Cursor c = null;
			// The coupon comes from the text field, which holds either the user's input or the
			// decrypted stored coupon on autologin.
			String couponNo = etAuthCode.getText().toString();
			String sEnc = "";	//SQLite에 저장될 CouponNo를 인코딩해놓자..

			// 사용자가 입력한 쿠폰번호를 인코딩하여 sEnc 에 설정하고...
			sEnc = enc.Encrypt(couponNo.getBytes(),nKey);          

			System.out.println("=== getUserInfo");  

			try 
			{
				// SQLite DB 열고 ...

				mDB = this.openOrCreateDatabase(LocalContentsPath+gsDBName, SQLiteDatabase.CREATE_IF_NECESSARY, null);       

				String sql = "SELECT no FROM coupon WHERE no = ?";
      
				// Bound as a parameter so the encrypted text is matched literally.
				c = mDB.rawQuery(sql, new String[]{sEnc});

				if (c.getCount() > 0) // 입력한 쿠폰번호가 있다.			          	
				{   
					userVO.setCouponNo(sEnc);
					c.close();

					// 세션 정보를 저장한다.
					try
					{
						sql = "SELECT * FROM tbl_session";
						c = mDB.rawQuery(sql, null);

						ContentValues values = new ContentValues();
						values.put("couponno", userVO.getCouponNo());
						if (chkAutoLogin.isChecked())
							values.put("autologin", "yes");
						else
							values.put("autologin", "no");

						// If a session row exists, its progress columns are read and kept, and
						// only the coupon and autologin flag are updated. If not, a row is
						// inserted with the start values from the fresh UserVO.
						if (c.getCount() > 0)
						{
							// The stored progress stays as it is and is read back.
							c.moveToFirst();
							dbLastlesson = Util.IsNullStr(c.getString(c.getColumnIndex("lastlesson")));
							dbLessonid = Util.IsNullStr(c.getString(c.getColumnIndex("lessonid")));
							dbEndStep = Util.IsNullStr(c.getString(c.getColumnIndex("endstep")));
							mDB.update("tbl_session", values, null, null);
						}
						else
						{
							values.put("lastlesson", userVO.getStartLesson());
							values.put("lessonid", userVO.getLessonId());
							values.put("endstep", userVO.getStartStep());
							mDB.insert("tbl_session", null, values);
						}
						// Both values come from the ContentValues just written, not from a re-read
						// of the table.
						dbCouponNo = values.getAsString("couponno");
						dbAutologin = values.getAsString("autologin");
					}
					catch (SQLiteException se)
					{
						se.printStackTrace();
					}
					finally
					{
						c.close();
						mDB.close();
					}
				}
				else
				{
					// Unknown coupon: the user sees the entered text in a dialog and null is
					// returned. The finally block below still runs and closes the cursor and
					// database.
					AlertDialog.Builder bld = new AlertDialog.Builder(this); 
					bld.setMessage("쿠폰번호[" + couponNo + "]가 일치하지 않습니다.");
					bld.setTitle("알림");
					bld.setIcon(R.drawable.icon);
					bld.setPositiveButton("확인", 
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) 
											{ 
												giNetStat = 2;
											} 
										}
					);
															
					bld.show();
					return null;
				}
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();		        	
			} 
			finally 
			{
				// This also runs on the mismatch return, and after the inner finally has already
				// closed the same cursor and database.
				c.close();
				mDB.close();
			} 
			
			// 사용자 ID & Password 설정
			userVO.setUserId("demo_user");
			userVO.setPasswd("YOUR_PASSWORD");
			
			userVO.setCouponNo(dbCouponNo);
			// Only the exact string "yes" turns autologin on; anything else, including "", turns
			// it off.
			if (dbAutologin.equals("yes"))
				userVO.setAutoLogin(true);
			else
				userVO.setAutoLogin(false);

			// startLesson(lessonid) 셋업
			userVO.setStartLesson(dbLastlesson);
			userVO.setLessonId(dbLessonid);

			// The stored step name is mapped to a StepBase step constant. An empty or unknown name
			// leaves the start step unset from here, so the UserVO default applies.
			if (dbEndStep.equals("imagemapping"))
				userVO.setStartStep(super._IMAGEMAPPING);
			else if (dbEndStep.equals("conversation"))
				userVO.setStartStep(super._CONVERSATION);
			else if (dbEndStep.equals("linebyline"))
				userVO.setStartStep(super._LINEBYLINE);
			else if (dbEndStep.equals("beanstalk"))
				userVO.setStartStep(super._BEANSTALK);
			else if (dbEndStep.equals("vod"))
				userVO.setStartStep(super._VOD);
			else if (dbEndStep.equals("mp3"))
				userVO.setStartStep(super._MP3);
     		
			Util.writeLog("=== getUserInfo autologin1: " + userVO.getAutoLogin());
				
		}  
		catch(Exception e) 
		{      	
			Util.writeLog("getUserInfo Exception3: " + e.toString());
			e.printStackTrace();

			userVO = null;
		}

		return userVO;
	}

	/**
	 * Sets giNetStat from the device's Wi-Fi and mobile state, then downgrades it to 0 if the
	 * login server cannot be reached.
	 */
	public void checkNetwork()
	{
		try
		{
			// Stays -1 only if an exception escapes before the interface check completes.
			giNetStat = -1;

			String LMS_Url = "http://lms.example/";

			ConnectivityManager cm = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo ni3g =cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        
			// Wi-Fi takes priority: with both connected the result is 1.
			if (ni != null && ni.isAvailable()&&ni.isConnected())			
				giNetStat = 1;
			else if (ni3g != null && ni3g.isAvailable()&&ni3g.isConnected()) 
				giNetStat = 2;  
			else			
				giNetStat = 0;
        
			try	       
			{              	
				// Only whether the connection opens within 5000 ms matters; no response is read.
				// The attempt runs even when neither interface is connected, and any exception
				// sets the status to 0.
				URL url = new URL(LMS_Url + "api/login.aspx?clientid="+gsClientId+"&user=demo_user&psd=YOUR_PASSWORD");
				URLConnection cn = url.openConnection();
				cn.setConnectTimeout(5000);
				cn.connect();
			}
			catch (Exception e) 
			{
				Util.writeLog("=== LMS Server Connect Error....");
				giNetStat = 0;
			}	       
			
			Util.writeLog("=== end checknetwork giNetStat:" +giNetStat);
			
		}
		catch(Exception e)
		{
			e.printStackTrace();         
		} 
      
	}
	    	      
	//	db 없으면 만든다. 최초실행이거나 테이블 구조 변경시 실행...
	private void createTable()
	{
		// Each table is probed with a SELECT, and a SQLiteException is taken to mean it is
		// missing, so it is created. Tables that already exist are left as they are, so columns
		// added to these statements do not reach an existing database.
		String sql = "";
        
		try
		{
	        mDB = this.openOrCreateDatabase(LocalContentsPath+gsDBName, SQLiteDatabase.CREATE_IF_NECESSARY, null); 

	        sql = "SELECT * from tbl_session";
	        
	        try
	        {
	        	Cursor c = mDB.rawQuery(sql, null);
	            
	        	if (bSQLiteLog)
	            	Util.writeLog("=== SQLite> tbl_session cnt: " + c.getCount());	
	        	
	        	c.close();
	        }
	        catch (SQLiteException se)
	        {
	        	// The column set matches what onCreate and getUserInfo read: couponno, autologin,
	        	// lastlesson, lessonid and endstep.
	        	sql = "CREATE TABLE tbl_session (" +
	        		"	couponno TEXT, " +
	        		"	autologin TEXT, " +
	        		"	lastlesson TEXT, " +
	        		"	lessonid TEXT, " +
	        		"	endstep TEXT, " +
	        		"	username TEXT" +	        		
	        		");";
            	mDB.execSQL(sql);
	        }	        
	              		           		        
	        sql = "SELECT * FROM tbl_package";
	     
	        try
	        {
	        	Cursor c = mDB.rawQuery(sql, null);
		            
	        	if (bSQLiteLog)
	            	Util.writeLog("=== SQLite> tbl_package cnt: " + c.getCount());
	        	
	        	c.close();
		    }
	        catch (SQLiteException se)
	        {
	        	sql = "CREATE TABLE tbl_package (" +
	        		"	id TEXT, " +
	        		"	audio_url TEXT, " +
	        		"	image_url TEXT, " +
	        		"	audio_path TEXT, " +
	        		"	image_path TEXT, " +
	        		"	ciconfile1 TEXT, " + 
	        		"	ciconfile2 TEXT, " +
	        		"	ciconfile3 TEXT, " +
	        		"	ciconfile4 TEXT, " +
	        		"	ciconfile5 TEXT, " +
	        		"	ciconfile6 TEXT, " +
	        		"	ciconfile7 TEXT, " +
	        		"	ciconfile8 TEXT, " +
	        		"	ciconfile9 TEXT, " +
	        		"	ciconfile10 TEXT, " +
	        		"	biconfile1 TEXT, " +
	        		"	biconfile2 TEXT, " +
	        		"	biconfile3 TEXT, " +
	        		"	biconfile4 TEXT, " +
	        		"	biconfile5 TEXT, " +
	        		"	biconfile6 TEXT, " +
	        		"	biconfile7 TEXT, " +
	        		"	biconfile8 TEXT, " +
	        		"	biconfile9 TEXT, " +
	        		"	biconfile10 TEXT, " +
	        		"	audiofile1 TEXT, " +
	        		"	audiofile2 TEXT, " +
	        		"	audiofile3 TEXT, " +
	        		"	audiofile4 TEXT, " +
	        		"	audiofile5 TEXT, " +
	        		"	audiofile6 TEXT, " +
	        		"	audiofile7 TEXT, " +
	        		"	audiofile8 TEXT, " +
	        		"	audiofile9 TEXT, " +
	        		"	audiofile10 TEXT " +
	        		");";
	          	mDB.execSQL(sql);
	         }	        

	        sql = "SELECT * FROM tbl_lesson";
	     
	        try
	        {
	        	Cursor c = mDB.rawQuery(sql, null);

	            if (bSQLiteLog)
	            	Util.writeLog("=== SQLite> tbl_lesson cnt: " + c.getCount());
            
	            c.close();
	        }
	        catch (SQLiteException se)
	        {
        		Util.writeLog("tbl_lesson does not exist, so create it");
	        	
	        	sql = "CREATE TABLE tbl_lesson ( " +
      		       "  code TEXT, " + 
      		       "  name TEXT, " +
      		       "  title TEXT, " + 
      		       "  vod_url TEXT, " +
    		       "  audio_url TEXT, " + 
      		       "  image_url TEXT, " +
      		       "  imagemappingvod_id TEXT, " + 
      		       "  imagemappingvod_path TEXT, " +
      		       "  imagemappingvod_file TEXT, " +
      		       "  backgroundimage_id TEXT, " +
      		       "  backgroundimage_path TEXT, " +
      		       "  backgroundimage_file TEXT " +
      		       ");";	        	
	          	mDB.execSQL(sql);
	         }

	        sql = "SELECT * FROM tbl_scene";
	     
	        try
	        {
	        	Cursor c = mDB.rawQuery(sql, null);
	        	
	        	if (bSQLiteLog)
            		Util.writeLog("=== SQLite> tbl_scene cnt: " + c.getCount());
            
	            c.close();
	        }
	        catch (SQLiteException se)
	        {
	        	sql = "CREATE TABLE tbl_scene ( " +
      		       "  code TEXT, " + 
      		       "  lesson_code TEXT, " +
      		       "  title TEXT, " + 
      		       "  layerimage_id TEXT, " +
      		       "  layerimage_path TEXT, " + 
      		       "  layerimage_file TEXT " +
      		       ");";	
	          	mDB.execSQL(sql);
	        }	        	        
	        
	        
	        sql = "SELECT * FROM tbl_sentence";
	     
	        try
	        {
	        	Cursor c = mDB.rawQuery(sql, null);
	        	
	        	 if (bSQLiteLog)
	            	Util.writeLog("=== SQLite> tbl_sentence cnt: " + c.getCount());
	            
	             c.close();
	         }
	        catch (SQLiteException se)
	        {
          		sql = "CREATE TABLE tbl_sentence ( " +
      		       "  code TEXT, " + 
      		       "  lesson_code TEXT, " +
      		       "  scene_code TEXT, " + 
      		       "  speaker TEXT, " +
      		       "  text TEXT, " + 
      		       "  keyword TEXT, " +
      		       "  audio_id TEXT, " + 
      		       "  audio_path TEXT, " +
      		       "  audio_file TEXT, " +
      		       "  audio_playtime TEXT " +      		       
      		       ");";	
	          	mDB.execSQL(sql);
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
	
	//	db 없으면 복사 최초실행이면 실행..
	private void copyDB()
	{
		// Copies the bundled database only when the target file is missing, so an existing
		// database with saved sessions is never overwritten.
		InputStream is 	= null;
		BufferedInputStream bis = null;
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
        
		File f = null;
		
		try
		{			
    		f = new File(LocalContentsPath+gsDBName);
      
    		if(f.exists())	// 이미 만들어져 있다.
    		{     	      	
    		}
    		else // 최초 1회 실행..
    		{       	       	
    			AssetManager am = getResources().getAssets();

    			is = am.open(gsDBName);    
    			bis = new BufferedInputStream(is);
    			fos = new FileOutputStream(f);
    			bos = new BufferedOutputStream(fos);

    			int read = -1;
    			// The asset is copied in 1024-byte chunks until read returns -1. The buffered
    			// stream is flushed before the finally block closes anything.
    			byte[] buffer = new byte[1024];

    			// db 생성
    			while( (read=is.read(buffer, 0, buffer.length)) != -1)  
    			{
    				bos.write(buffer,0,read);
    			}
    			bos.flush(); 
    		} 
    	}
		catch (Exception e)
    	{   		
    		e.printStackTrace();
    		Util.writeError(e);
    		// A half-copied file is removed, so the next start copies it again.
    		if (f != null) f.delete();
    	}
    	finally
    	{
    		// 클로징.....
    		if (is!=null)
    			try{is.close();}catch(Exception exee){}
    		// Each close has its own try so that one failure does not stop the remaining streams
    		// from being closed.
    		if (bis!=null)
    			try{bis.close();}catch(Exception exee){}
    		if (fos!=null)
    			try{fos.close();}catch(Exception exee){}
    		if (bos!=null)
    			try{bos.close();}catch(Exception exee){}    		
    	}
	}
        
	/**
	 * Releases the player and clears the login images so their drawables are no longer held once
	 * the menu starts.
	 */
	private void release()
	{		
		if (player != null)
		{
			player.release();
			player = null;
		}
		
	    if (ivLogin != null)	
	    	ivLogin.setImageDrawable(null);
	    ivLogin = null;
	    	    
	    if (btnLogin != null)	    	
	    	btnLogin.setImageDrawable(null);
	    btnLogin = null;
	    
	    // Only a request to the runtime; collection is not guaranteed to run.
	    Runtime.getRuntime().gc();	
	}
}
