/*
 * Static helpers for the lesson screens: string cleanup and zero padding, a file existence check,
 * a remote size query, and logging. writeLog sends a line to the Android log and to standard
 * output, while writeError appends a stack trace with the lesson and user identifiers to a file
 * under LocalContentsPath. Several helpers catch their own exceptions and fall back to a default
 * result instead of throwing.
 */
package com.seltelix.english21.Lite.Common;

import android.util.Log;

import com.seltelix.english21.Lite.Lesson.StepCommon.StepBase;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class Util extends StepBase
{
	/**
	 * Null, empty and the literal text null all give an empty string, and other input is trimmed,
	 * so "  " also becomes empty while " null " becomes "null".
	 */
	public static String IsNullStr(String str){
        if(str == null || str.equals("null") || str.equals("")) return "";
        else return str.trim();
    }
	
	/**
	 * Returns false both when the path is absent and when the check throws.
	 */
	public static boolean IsExists(String Filename)
	{
		boolean bResult = false;
		try
		{
			File file 		= new File(Filename);
			
			if(file.exists()) bResult = true;
			else			bResult = false;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return bResult;
	}
	
	/**
	 * Left-pads with zeros up to ilength and then keeps the first ilength characters, so longer
	 * values are cut from the right: (7,3) gives "007", (12345,3) gives "123", and (-5,3) gives
	 * "0-5".
	 */
	public static String PadInteger(int icipher, int ilength)
	{
		String fs 		= Integer.toString(icipher);					
		char pad 		= '0';
		
		try
		{			
			while (fs.length() < ilength) 
			{
				fs = pad + fs;
			}			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return fs.substring(0,ilength);				
	}

	/**
	 * Pads and cuts text the same way as the int version, so ("42",4) gives "0042" and ("abcde",3)
	 * gives "abc".
	 */
	public static String PadInteger(String icipher, int ilength)
	{
		String fs 		= icipher;					
		char pad 		= '0';
		
		try
		{			
			while (fs.length() < ilength) 
			{
				fs = pad + fs;
			}			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return fs.substring(0,ilength);				
	}
	
	/**
	 * Returns the server's Content-Length, or -1 when the connection fails or no length is sent.
	 */
	public static int getRemoteFileSize(String ServerPath)
	{
		int size = -1;
		URL url;
		URLConnection conn;
		try
		{
			url = new URL(ServerPath);
			conn = url.openConnection();
			conn.connect();

			InputStream stream = conn.getInputStream();
			if (stream == null) 
			{
				writeLog("== Error: FileDownload stream is null");
				throw new RuntimeException("stream is null");
			}
			size = conn.getContentLength();
		}
		catch (Exception e) 
		{
			writeLog("getFileSize Exception: " + e.toString());
			e.printStackTrace();			
		}
		
		return size;
	}
	
	public static void writeLog(String arg)
	{
		try
		{
			Log.i("cjw", "=== "+ arg);
			System.out.println("=== " + arg);		
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Appends a header line with the lesson and user ids, then the Asia/Seoul time and the full
	 * stack trace, to error.log; any failure while writing is silently dropped.
	 */
	public static void writeError(Exception e)
	{
		try
		{
			StringWriter errorwriter		= new StringWriter();
			PrintWriter errorprintwriter	= new PrintWriter(errorwriter, true);
			
			e.printStackTrace(errorprintwriter);
			errorprintwriter.flush();
			errorwriter.flush();
			
			Calendar now 			= Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"));
			SimpleDateFormat df		= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			df.setTimeZone(now.getTimeZone());
			String presentTime 		= df.format(now.getTime()); 
			
			FileOutputStream logfos	= new FileOutputStream(LocalContentsPath + "error.log" ,true);
			DataOutputStream logdos = new DataOutputStream(logfos);
												
			logdos.writeBytes(">> Lesson[" + gsLessonID + "], User[" + gsUserID + "] <<\n");
			logdos.writeBytes(presentTime + "> " + errorwriter.toString() + "\n");
			logdos.close();
			logfos.close();
		}
		catch(Exception ex)
		{
			
		}
	}
}
