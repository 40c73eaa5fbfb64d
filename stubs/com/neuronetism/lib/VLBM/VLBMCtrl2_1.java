/*
 * STAND-IN for the outside VLBM speech-scoring library, which no package registry serves.
 * It is not that library: it has no microphone and no recognizer. It takes the learner's speech
 * as text from the system property vlbm.heard (unset: nothing heard) and scores it as the share
 * of the given text's words found in it, from 0 to 100. It sends the handler the messages the
 * app reads: what 1 / arg1 1 when listening starts; after the given seconds what 1 / arg1 2, then
 * what 3 with arg1 1 (0 when nothing was heard) and arg2 the score. With the system property
 * vlbm.error set it stands for a recognizer that cannot listen: it sends only what 2 with that
 * error code as arg1.
 */
package com.neuronetism.lib.VLBM;

import android.os.Handler;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class VLBMCtrl2_1 {

	private final Handler handler;

	public VLBMCtrl2_1(Handler handler) {
		this.handler = handler;
	}

	public void setUserID(String userId) {
	}

	public void startRecognition(String language, String text, int mode, int seconds) {
		String error = System.getProperty("vlbm.error");
		if (error != null) {
			handler.sendMessage(handler.obtainMessage(2, Integer.parseInt(error), 0));
			return;
		}
		String heard = System.getProperty("vlbm.heard", "");
		handler.sendMessage(handler.obtainMessage(1, 1, 0));
		long end = seconds * 1000L;
		handler.sendMessageDelayed(handler.obtainMessage(1, 2, 0), end);
		handler.sendMessageDelayed(handler.obtainMessage(3, heard.trim().isEmpty() ? 0 : 1, score(text, heard)), end + 100);
	}

	private static int score(String text, String heard) {
		List<String> said = words(heard);
		List<String> expected = words(text);
		if (expected.isEmpty())
			return 0;
		int found = 0;
		for (String word : expected)
			if (said.contains(word))
				found++;
		return found * 100 / expected.size();
	}

	private static List<String> words(String s) {
		String clean = s.toLowerCase(Locale.ENGLISH).replaceAll("[^a-z0-9' ]", " ").trim();
		return clean.isEmpty() ? Arrays.<String>asList() : Arrays.asList(clean.split("\\s+"));
	}
}
