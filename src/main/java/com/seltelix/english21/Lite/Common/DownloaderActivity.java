/*
 * Parses the file list out of the intent extra, then copies each file in order on a worker thread.
 * The worker posts progress and the final result back to the UI thread, since views and setResult
 * must be touched there. The first failed file stops the loop, so later files are not fetched.
 */
package com.seltelix.english21.Lite.Common;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seltelix.english21.Lite.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the files named in EXTRA_FILE_CONFIG, each `< file src="URL"` with its
 * `dest="PATH"/>`, over HTTP into their local paths, off the UI thread, showing the progress.
 * Answers RESULT_OK when every file arrived and RESULT_CANCELED when one failed.
 */
public class DownloaderActivity extends Activity {

	/**
	 * Matches only a src attribute followed, after optional whitespace, by dest; any other text in
	 * the extra is skipped by find().
	 */
	private static final Pattern FILE = Pattern.compile("src=\"([^\"]*)\"\\s*dest=\"([^\"]*)\"");

	private ProgressBar progBar;
	private TextView progress;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloader);

		progBar = (ProgressBar) findViewById(R.id.progBar);
		progress = (TextView) findViewById(R.id.progress);

		final ArrayList<String[]> files = new ArrayList<String[]>();
		// Each match becomes one {src, dest} pair in document order; with no matches the loop
		// below runs zero times and the result is RESULT_OK.
		Matcher m = FILE.matcher(Util.IsNullStr(getIntent().getStringExtra("EXTRA_FILE_CONFIG")));
		while (m.find())
			files.add(new String[] { m.group(1), m.group(2) });

		// Gives each file a band of 100 on the bar, e.g. 3 files make a max of 300.
		progBar.setMax(files.size() * 100);

		new Thread(new Runnable() {
			public void run()
			{
				boolean bSuccess = true;
				// The bSuccess test in the loop condition ends the run at the first failure; files
				// already fetched stay in place.
				for (int i = 0; i < files.size() && bSuccess; i++)
					bSuccess = fetch(i, files.size(), files.get(i)[0], files.get(i)[1]);

				final int result = bSuccess ? RESULT_OK : RESULT_CANCELED;
				runOnUiThread(new Runnable() {
					public void run()
					{
						setResult(result);
						finish();
					}
				});
			}
		}).start();
	}

	/**
	 * Writes the file beside its dest first and moves it there once whole, so a failed fetch
	 * leaves no partial file under the dest name.
	 */
	private boolean fetch(int index, int count, String src, String dest)
	{
		// Uses a temporary name, dest plus ".part", so only the final renameTo puts the whole file
		// under its real name.
		File part = new File(dest + ".part");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(src).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Util.writeLog("=== download failed [" + conn.getResponseCode() + "] " + src);
				conn.disconnect();
				return false;
			}

			// getContentLength returns -1 when the server sends no length, which keeps the percent
			// at 0 below.
			long total = conn.getContentLength();
			long done = 0;
			int shown = -1;
			part.getParentFile().mkdirs();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(part);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				done += read;
				// Worked example: 4096 of 8192 bytes gives 50; the UI is only posted when the
				// whole percent changes, so at most about 101 posts per file.
				int percent = total > 0 ? (int) (done * 100 / total) : 0;
				if (percent != shown)
					showProgress(index, count, shown = percent, src);
			}
			out.close();
			in.close();
			conn.disconnect();

			// The fetch counts as a success only if the rename succeeds.
			return part.renameTo(new File(dest));
		} catch (Exception e) {
			Util.writeLog("=== download failed " + src + ": " + e.toString());
			// Removes the partial copy so a retry starts clean; the dest file is never touched on
			// failure.
			part.delete();
			return false;
		}
	}

	private void showProgress(final int index, final int count, final int percent, final String src)
	{
		runOnUiThread(new Runnable() {
			public void run()
			{
				// Worked example: the second of 3 files at 40% sets the bar to 140 and shows "2/3
				// name  40%", where name is the text after the last '/'.
				progBar.setProgress(index * 100 + percent);
				progress.setText((index + 1) + "/" + count + "  " + src.substring(src.lastIndexOf('/') + 1) + "  " + percent + "%");
			}
		});
	}
}
