/*
 * A JUnit rule that sets up a fresh device and content server before each test and tears them down
 * after it. before() points StepBase's static folder paths into a temporary folder, resets
 * StepBase's other statics and starts an HTTP server on a free local port that serves files from
 * served. The helpers then build the test data in a fixed order. install() must come first,
 * because db(), exec and the row helpers open the copied database file. The serve helpers must run
 * before the install helpers, because copy reads its sources from served. The static helpers drive
 * Robolectric's main looper and hand over the activities the app starts.
 */
package com.seltelix.english21.Lite.Lesson.StepCommon;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.seltelix.english21.Lite.Common.LessonMenu;
import com.seltelix.english21.Lite.Lesson.Step1.Step1;
import com.seltelix.english21.Lite.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Plays the device's and the content server's part for each test: the app's folders in a
 * temporary one, its database copied from the assets, a plain HTTP server on 127.0.0.1 serving
 * what the test puts in it, and lesson content made here in code.
 */
public class Host extends ExternalResource {

	/**
	 * Not annotated as a rule, so this class creates the folder in before() and deletes it in
	 * after().
	 */
	private final TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Root of what the server hands out; file() creates it and its subfolders on first write, so
	 * before anything is served every request gets a 404.
	 */
	public File served;
	public String url;
	private HttpServer server;

	@Override
	protected void before() throws Throwable {
		tmp.create();
		File dir = tmp.getRoot();
		// Each path ends in "/" because names are appended directly, as in LocalImagePath +
		// "package1.zip".
		StepBase.LocalContentsPath = dir + "/file/";
		StepBase.LocalImagePath = dir + "/image/";
		StepBase.LocalAudioPath = dir + "/mp3/";
		StepBase.LocalVODPath = dir + "/vod/";
		for (String path : new String[] { StepBase.LocalContentsPath, StepBase.LocalImagePath, StepBase.LocalAudioPath, StepBase.LocalVODPath })
			new File(path).mkdirs();

		// StepBase's statics are set back to the values each test starts from, since static fields
		// can outlive a single test.
		StepBase.gUserVO = null;
		StepBase.gPackageVO = null;
		StepBase.gLessonVO = null;
		StepBase.player = null;
		StepBase.giNetStat = 0;
		StepBase.giPackageNo = 1;
		StepBase.giSelLesson = -1;
		StepBase.giSelLessonOrder = 0;
		// A fresh ten-slot array, the same count as the audiofile1..audiofile10 columns that
		// packageRow fills.
		StepBase.MP3FileList = new String[10];
		// Both cleared, so the speech library starts each test with nothing heard and no error.
		System.clearProperty("vlbm.heard");
		System.clearProperty("vlbm.error");
		// every clip the app plays lasts a second
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

		served = new File(dir, "served");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The request path is resolved under served, so GET /song/song01.mp3 reads
			// served/song/song01.mp3.
			File file = new File(served, exchange.getRequestURI().getPath());
			if (file.isFile()) {
				// The length is known, so it goes out as Content-Length; the 404 branch passes -1,
				// which sends no body.
				exchange.sendResponseHeaders(200, file.length());
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(file.toPath(), out);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@Override
	protected void after() {
		// A delay of 0 stops the server at once, without waiting for exchanges still open.
		server.stop(0);
		tmp.delete();
	}

	/** Until this is called the device is one on which the app has not run yet. */
	public void install() throws IOException {
		// Resolved against the working directory, which is the module root under Gradle;
		// Files.copy without REPLACE_EXISTING throws if the database is already there, so call
		// this once per test.
		Files.copy(Paths.get("src/main/assets", StepBase.gsDBName), Paths.get(StepBase.LocalContentsPath, StepBase.gsDBName));
	}

	/** A file in the app's folders. */
	public File local(String path) {
		// Relative to the temporary root, so local("vod/dlg001") is the same file as LocalVODPath
		// + "dlg001".
		return new File(tmp.getRoot(), path);
	}

	public static void netStat(int stat) {
		StepBase.giNetStat = stat;
	}

	/**
	 * Opens a new connection on each call, and the caller closes it.
	 */
	public SQLiteDatabase db() {
		return SQLiteDatabase.openDatabase(StepBase.LocalContentsPath + StepBase.gsDBName, null, SQLiteDatabase.OPEN_READWRITE);
	}

	public void exec(String sql, Object... args) {
		SQLiteDatabase db = db();
		db.execSQL(sql, args);
		db.close();
	}

	public String query(String sql, String... args) {
		SQLiteDatabase db = db();
		Cursor c = db.rawQuery(sql, args);
		// Returns the first column of the first row, or null when the query matches no row.
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		db.close();
		return value;
	}

	/** The tbl_session row that a login leaves behind. */
	public void storedLogin(String autologin) {
		exec("INSERT INTO tbl_session (couponno, autologin, lastlesson, lessonid, endstep) VALUES ('3F1A', ?, '', '', '0')", autologin);
	}

	/** Package 1: icons c01..c10 in image/p1/package1.zip, songs song01..song10 under song/. */
	public void packageRow() {
		// Five fixed columns plus three for each of ten songs; for i = 3 the loop adds ciconfile3,
		// biconfile3, audiofile3 with the values 'c03', 'b03', 'song03'. The two ? parameters both
		// take url.
		StringBuilder cols = new StringBuilder("id, audio_url, image_url, audio_path, image_path");
		StringBuilder vals = new StringBuilder("'1', ?, ?, 'song', 'image/p1'");
		for (int i = 1; i <= 10; i++) {
			cols.append(String.format(", ciconfile%d, biconfile%d, audiofile%d", i, i, i));
			vals.append(String.format(", 'c%02d', 'b%02d', 'song%02d'", i, i, i));
		}
		exec("INSERT INTO tbl_package (" + cols + ") VALUES (" + vals + ")", url, url);
	}

	/** Lesson n: one scene with two sentences. */
	public void lesson(int n) {
		// For n = 1 the code is "e21_l001_s0000". This insert has no column list, so its 15 values
		// follow the column order of tbl_lesson in the asset database.
		String code = String.format("e21_l%03d_s0000", n);
		exec("INSERT INTO tbl_lesson VALUES (?, ?, ?, ?, ?, ?, 'im', 'vod', ?, 'bg', 'img', ?, 'dlg', 'dialogue', ?)",
				code, "Lesson " + n, "At the market " + n, url, url, url, name("im", n), name("bg", n), name("dlg", n));
		exec("INSERT INTO tbl_scene VALUES (?, ?, 'Scene', 'ly', 'img', ?)", name("sc", n), code, name("layer", n));
		// The sentence audio names a001_1 and a001_2 match the entries that serveLesson zips for
		// the same n.
		exec("INSERT INTO tbl_sentence (code, lesson_code, scene_code, speaker, text, audio_file) VALUES (?, ?, ?, 'A', 'I like red apples', ?)",
				name("s", n) + "_1", code, name("sc", n), name("a", n) + "_1");
		exec("INSERT INTO tbl_sentence (code, lesson_code, scene_code, speaker, text, audio_file) VALUES (?, ?, ?, 'B', 'See you tomorrow', ?)",
				name("s", n) + "_2", code, name("sc", n), name("a", n) + "_2");
	}

	public static String name(String prefix, int n) {
		// name("dlg", 1) gives "dlg001"; names always use three digits, while song and audio file
		// names use two.
		return String.format("%s%03d", prefix, n);
	}

	/** The server's package1.zip: the ten icons and lessons 1 and 2's images. */
	public void servePackage() throws IOException {
		// The same 8×8 PNG bytes go into every image entry.
		byte[] png = png();
		Map<String, byte[]> entries = new LinkedHashMap<>();
		for (int i = 1; i <= 10; i++)
			entries.put(String.format("c%02d.png", i), png);
		// The zip holds images only for lessons 1 and 2.
		for (int n = 1; n <= 2; n++) {
			entries.put(name("bg", n) + ".png", png);
			entries.put(name("layer", n) + ".png", png);
		}
		zip("image/p1/package1.zip", entries);
	}

	/** The server's files of lesson n: image-mapping video, song, audio zip and dialogue video. */
	public void serveLesson(int n) throws IOException {
		write(file(served, "vod/galaxy/" + name("im", n) + ".mp4"), "image mapping video " + n);
		write(file(served, String.format("song/song%02d.mp3", n)), "song " + n);
		write(file(served, "dialogue/" + name("dlg", n) + ".mp4"), "dialogue video " + n);
		Map<String, byte[]> entries = new LinkedHashMap<>();
		for (int s = 1; s <= 2; s++)
			entries.put(name("a", n) + "_" + s + ".mp3", ("sentence " + s).getBytes(StandardCharsets.UTF_8));
		// For n = 1 this is mp3/audio01.zip, which holds a001_1.mp3 and a001_2.mp3.
		zip(String.format("mp3/audio%02d.zip", n), entries);
	}

	private void zip(String path, Map<String, byte[]> entries) throws IOException {
		// Entries go in the map's insertion order; closing the stream writes the zip's central
		// directory, which the try block guarantees.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file(served, path).toPath()))) {
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				zip.putNextEntry(new ZipEntry(entry.getKey()));
				zip.write(entry.getValue());
			}
		}
	}

	/** Copies what the server has into the app's folders, as an earlier download left it. */
	public void installPackage() throws IOException {
		// The package zip keeps its name locally, while installLesson drops the extensions:
		// vod/galaxy/im001.mp4 becomes vod/im001 and song/song01.mp3 becomes mp3/song01.
		copy("image/p1/package1.zip", StepBase.LocalImagePath + "package1.zip");
	}

	public void installLesson(int n) throws IOException {
		copy("vod/galaxy/" + name("im", n) + ".mp4", StepBase.LocalVODPath + name("im", n));
		copy(String.format("song/song%02d.mp3", n), StepBase.LocalAudioPath + String.format("song%02d", n));
		copy(String.format("mp3/audio%02d.zip", n), StepBase.LocalAudioPath + String.format("audio%02d.zip", n));
	}

	private void copy(String from, String to) throws IOException {
		// Throws if the served file is missing or the local one already exists, so each install
		// helper runs once, after its serve helper.
		Files.copy(new File(served, from).toPath(), Paths.get(to));
	}

	private static File file(File dir, String path) {
		File file = new File(dir, path);
		// The path always has a folder part under dir, so getParentFile is never null here.
		file.getParentFile().mkdirs();
		return file;
	}

	private static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] png() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/**
	 * Lesson 1 chosen on the menu, with its content made, served and already downloaded: the
	 * menu loads the session, the package and the lesson, and starts Step1 (returned).
	 */
	public Intent lessonChosen() throws IOException {
		// Needs install() to have run first, since these inserts go into the copied database.
		storedLogin("no");
		packageRow();
		lesson(1);
		servePackage();
		serveLesson(1);
		installPackage();
		installLesson(1);
		// setup() takes the menu through create, start and resume before the icon is clicked.
		Activity menu = Robolectric.buildActivity(LessonMenu.class).setup().get();
		menu.findViewById(R.id.icon01).performClick();
		Intent step1 = shadowOf(menu).getNextStartedActivity();
		// Takes whatever the menu started for a result off its queue, without using it.
		shadowOf(menu).getNextStartedActivityForResult();
		assertTrue(String.valueOf(step1), step1.getComponent().getClassName().equals(Step1.class.getName()));
		return step1;
	}

	/** Runs the main looper, with real time for the app's own threads, until cond holds. */
	public static void until(BooleanSupplier cond) {
		// Gives up after 15 seconds of wall-clock time. Each pass sleeps 10 ms of real time for
		// background threads, then moves the main looper 100 ms ahead, so three passes before cond
		// holds advance the clock by 300 ms. If cond already holds, the clock is not moved at all.
		long end = System.currentTimeMillis() + 15000;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** Lets the clips that are playing end, as a device would. */
	public static void play(long millis) {
		// Clips last 1000 ms here, so play(1000) runs the completion callbacks of a clip that has
		// just started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Android's part in startActivityForResult: starts the activity the caller asked for, lets it
	 * run to its end and hands its result back to the caller.
	 */
	public static <A extends Activity> A answer(Activity caller, Class<A> cls) {
		// The caller must already have started an activity for a result; this takes that request
		// off the caller's queue.
		Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
		assertTrue(request.getComponent().getClassName(), request.getComponent().getClassName().equals(cls.getName()));
		// The child is built with the request intent, so it sees that intent's extras.
		A child = Robolectric.buildActivity(cls, request).setup().get();
		until(child::isFinishing);
		// Delivers the finished child's result code and intent to the caller's onActivityResult.
		shadowOf(caller).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		return child;
	}

	/** The activity the app started last, started as Android would. */
	public static <A extends Activity> A follow(Activity from, Class<A> cls) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertTrue(String.valueOf(next), next != null && next.getComponent().getClassName().equals(cls.getName()));
		return Robolectric.buildActivity(cls, next).setup().get();
	}
}
