/*
 * Holds the learner's session values in mutable fields. The strings start as "", AutoLogin as
 * false and StartStep as 0, so a fresh object reads as no coupon, no auto-login and step 0.
 */
package com.seltelix.english21.Lite.Common.Dao;

/**
 * The logged-in learner: the stored coupon (encrypted), the auto-login choice and where the
 * learner left off.
 */
public class UserVO {

	private String UserId = "";
	private String Passwd = "";
	/**
	 * Holds whatever string is set; English21Test stores WCEncrypt hex text in tbl_session, which
	 * English21 turns back into the plain coupon.
	 */
	private String CouponNo = "";
	private boolean AutoLogin = false;
	private String StartLesson = "";
	private String LessonId = "";
	private int StartStep = 0;

	public String getUserId() { return UserId; }
	public void setUserId(String userId) { UserId = userId; }

	public void setPasswd(String passwd) { Passwd = passwd; }

	public String getCouponNo() { return CouponNo; }
	public void setCouponNo(String couponNo) { CouponNo = couponNo; }

	public boolean getAutoLogin() { return AutoLogin; }
	public void setAutoLogin(boolean autoLogin) { AutoLogin = autoLogin; }

	public String getStartLesson() { return StartLesson; }
	public void setStartLesson(String startLesson) { StartLesson = startLesson; }

	public String getLessonId() { return LessonId; }
	public void setLessonId(String lessonId) { LessonId = lessonId; }

	public int getStartStep() { return StartStep; }
	public void setStartStep(int startStep) { StartStep = startStep; }
}
