/*
 * Checks two lesson steps after setUp has installed the database and chosen lesson 1 from the
 * menu. The first test downloads the dialogue video through Step5 and DownloaderActivity, then
 * checks that the video plays under an .mp4 name that is gone after destroy, and that a second
 * Step5 asks nothing. The second test checks Step6's song list: play and pause, stopping and
 * resuming with the activity, switching songs, and ignoring a song with no local file.
 */
package com.seltelix.english21.Lite.Lesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.widget.ListView;
import android.widget.VideoView;

import com.seltelix.english21.Lite.Common.DownloaderActivity;
import com.seltelix.english21.Lite.Lesson.Step5.Step5;
import com.seltelix.english21.Lite.Lesson.Step6.Step6;
import com.seltelix.english21.Lite.Lesson.StepCommon.Host;
import com.seltelix.english21.Lite.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoAndSongsTest {

	@Rule
	public final Host host = new Host();

	@Before
	public void setUp() throws Exception {
		// Must run before lessonChosen, which writes its rows into the copied database.
		host.install();
		host.lessonChosen();
	}

	@Test
	public void theDialogueVideoIsFetchedOnceThenPlaysUnderItsMp4Name() {
		// Set before Step5 is built, because the download question appears during setup.
		Host.netStat(1);
		ActivityController<Step5> first = Robolectric.buildActivity(Step5.class).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the click posted, so DownloaderActivity is on the queue before answer looks
		// for it.
		ShadowLooper.idleMainLooper();
		Host.answer(first.get(), DownloaderActivity.class);
		// The downloaded video is stored without an extension.
		assertTrue(host.local("vod/dlg001").exists());

		Host.play(1000);
		VideoView video = (VideoView) first.get().findViewById(R.id.videoView);
		assertEquals(host.local("vod/dlg001.mp4").getPath(), shadowOf(video).getVideoPath());
		first.pause().stop().destroy();
		assertTrue(host.local("vod/dlg001").exists());
		assertFalse(host.local("vod/dlg001.mp4").exists());

		// Cleared so that the null check sees only dialogs from the second Step5; with the file
		// already present, none appears.
		ShadowAlertDialog.reset();
		Step5 again = Robolectric.buildActivity(Step5.class).setup().get();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		Host.play(1000);
		assertEquals(host.local("vod/dlg001.mp4").getPath(), shadowOf((VideoView) again.findViewById(R.id.videoView)).getVideoPath());
	}

	@Test
	public void thePackagesSongsPlayPauseAndSwitchWhenTheirFileIsThere() throws Exception {
		List<MediaPlayer> players = new ArrayList<>();
		// Collects every MediaPlayer the app creates; the last one in the list is the current
		// song.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		host.serveLesson(2);
		// Besides song01 from installLesson(1), only song02 has a local file.
		Files.copy(new File(host.served, "song/song02.mp3").toPath(), host.local("mp3/song02").toPath());

		ActivityController<Step6> controller = Robolectric.buildActivity(Step6.class).setup();
		Step6 step = controller.get();
		ListView list = (ListView) step.findViewById(R.id.mp3List);
		// Ten rows, one for each audiofile column that packageRow filled.
		assertEquals(10, list.getCount());
		assertEquals("song01", list.getItemAtPosition(0));
		assertEquals(0, list.getCheckedItemPosition());
		MediaPlayer song = players.get(players.size() - 1);
		assertTrue(song.isPlaying());
		assertTrue(song.isLooping());
		assertTrue(host.local("mp3/song01.mp3").exists());

		step.findViewById(R.id.btnMP3Play).performClick();
		assertFalse(song.isPlaying());
		step.findViewById(R.id.btnMP3Play).performClick();
		assertTrue(song.isPlaying());

		// the song stops while the learner is away and goes on when they come back
		controller.pause().stop();
		assertFalse(song.isPlaying());
		controller.restart().start().resume();
		assertTrue(song.isPlaying());
		step.findViewById(R.id.btnMP3Play).performClick();
		assertFalse(song.isPlaying());
		step.findViewById(R.id.btnMP3Play).performClick();
		assertTrue(song.isPlaying());

		// Row 1 is song02, whose file exists, so a new player starts.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		MediaPlayer other = players.get(players.size() - 1);
		assertTrue(other != song && other.isPlaying());
		assertTrue(host.local("mp3/song02.mp3").exists());

		// Row 4 is song05, which has no local file, so clicking it creates no player and leaves
		// the row unchecked.
		int made = players.size();
		list.performItemClick(list.getAdapter().getView(4, null, list), 4, 4);
		assertEquals(made, players.size());
		assertFalse(list.isItemChecked(4));
	}
}
