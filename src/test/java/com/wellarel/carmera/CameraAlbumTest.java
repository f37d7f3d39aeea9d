/*
 * Robolectric tests that drive the album screens end to end: opening the album from the camera
 * screen stops recording, lists camera and phone files in four tabs, plays and views them, and
 * downloads, deletes, locks and shares them, and each failure is reported. Rows are read by asking
 * each list's adapter for a freshly bound view, so assertions see the adapter's data, and clicks
 * on a row's children run the listeners the adapter set. The tests share the harness's simulated
 * card (AppHarness.camera), the OnekeyShare.shares record, the static VLCApplication.LastConnectIP
 * and the EventBus default instance, which is reset before each test. Tests either go through
 * openAlbum, which logs in and passes through the camera screen, or call AppHarness.boot and start
 * screens directly with open.
 */
package com.wellarel.carmera;

import static com.wellarel.carmera.CameraLiveTest.cmd;
import static com.wellarel.testing.AppHarness.text;
import static com.wellarel.testing.AppHarness.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alririx.dzgz.R;
import com.tordevia.vlc.VLCApplication;
import com.wellarel.core.AppConfig;
import com.wellarel.testing.AppHarness;

import cn.sharesdk.onekeyshare.OnekeyShare;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CameraAlbumTest {
	/**
	 * One account serves every test; each openAlbum registers and logs in with this same pair.
	 */
	static final String PHONE = "13910000010", PW = "album10";

	/** Login, main screen, camera screen, album button, confirm the stop-recording prompt: the album. */
	Activity openAlbum() throws Exception {
		// No lock is sent, so the locked-clips folder holds only what the card already had.
		return openAlbum(false);
	}

	/** The same, locking the clip being recorded first (the G-sensor's event) when lockClip. */
	Activity openAlbum(boolean lockClip) throws Exception {
		// Registration and login lead to the main screen; the camera must be announced before its
		// tile can be tapped and the camera screen awaited.
		Activity main = AppHarness.registerAndLogin(PHONE, PW);
		AppHarness.announceCamera();
		Activity camera = CameraLiveTest.tapCamera(main).get();
		// The lock is sent while the camera screen is still recording, before the album button
		// stops it.
		if (lockClip)
			AppHarness.camera.lock();
		camera.findViewById(R.id.carmera_photo).performClick();
		// The album button raises the stop-recording prompt, and only confirming it starts the
		// album, which awaitNext waits up to 10 s for.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_queding).performClick();
		Activity album = AppHarness.awaitNext(10000);
		assertTrue(album instanceof CarmeraPhotoManagerActivity);
		// Recording stays off while the album is open;
		// playsCameraAndPhoneVideosAndLeavingResumesRecording checks that it resumes only once the
		// album is destroyed.
		assertTrue(!AppHarness.camera.isRecording());
		return album;
	}

	/** Activities a test started are never destroyed under Robolectric: give each test a bus they are not on. */
	@Before
	public void freshEventBus() {
		// With the static field null, the next EventBus.getDefault() call builds a new bus, so
		// subscribers left registered by an earlier test's activities don't receive this test's
		// events.
		ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
	}

	/** Finished and destroyed, as the system does after finish(). */
	static void leave(Activity a) {
		// finish() alone only marks the activity as finishing; calling onDestroy through the
		// activity's own Instrumentation runs its teardown, which the recording check after
		// leave(album) depends on.
		a.finish();
		((Instrumentation) ReflectionHelpers.getField(a, "mInstrumentation")).callActivityOnDestroy(a);
	}

	/** The bound row of a list (header rows count). */
	static View row(ListView lv, int position) {
		// With no convertView the adapter inflates and binds a new row each call, so two calls
		// give two views; a ListView with header rows returns a wrapping adapter, which is why
		// positions include the header.
		return lv.getAdapter().getView(position, null, lv);
	}

	/**
	 * Reads the name text of every row from position from to the adapter's end; callers pass 1 for
	 * the camera video list to skip its locked-clips header and 0 for the headerless lists.
	 */
	static List<String> names(ListView lv, int from) {
		List<String> l = new ArrayList<String>();
		for (int i = from; i < lv.getAdapter().getCount(); i++)
			l.add(text(row(lv, i), R.id.name));
		return l;
	}

	/** The card's names by the time in their names, newest first (files of one second keep the page's order). */
	static List<String> newestFirst(String folder) {
		// Copies the card's listing so sorting doesn't touch the harness's list.
		List<String> l = new ArrayList<String>(AppHarness.camera.files(folder));
		// The first 16 characters hold the time, e.g. "2016_0512_103045_001A.MOV" gives
		// "2016_0512_103045"; reversed gives newest first, and List.sort is stable, so names of
		// the same second keep their order in files(folder). Every name must be at least 16
		// characters long.
		l.sort(Comparator.comparing((String n) -> n.substring(0, 16)).reversed());
		return l;
	}

	static ListView list(Activity a, int id) {
		return (ListView) a.findViewById(id);
	}

	static void media(String source, int ms) {
		// Registers a duration of ms and a preparation delay of 0 for the source, so a MediaPlayer
		// given exactly that string prepares at once and reports that duration; a source with no
		// entry is one the player can't open, as failuresAreReported relies on.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(ms, 0));
	}

	/** Plays the player the app started: prepared after its 1 s start delay, with times and seek bar. */
	static Activity playing(int ms) throws Exception {
		// The player is the next activity started, not an awaited one, so the click that opened it
		// must already have run.
		Activity player = AppHarness.next();
		assertTrue(player instanceof CarmerMoiveViewActivity);
		// Advancing the looper by 1000 ms passes the player's start delay; only then does it
		// prepare and size the seek bar.
		AppHarness.idleFor(1000);
		SeekBar bar = (SeekBar) player.findViewById(R.id.seekbar);
		// The seek bar's maximum becoming ms shows the player took its duration from the
		// registered media info.
		AppHarness.waitFor(() -> bar.isShown() && bar.getMax() == ms, 5000);
		// The end time is checked against the player's own formatter, so the test doesn't fix the
		// time format except where it asserts "00:02".
		assertEquals(CarmerMoiveViewActivity.toTime(ms), text(player, R.id.end_time));
		return player;
	}

	static void touch(View v, int action, float... xy) {
		// xy holds one x,y pair per pointer; four values make n = 2 pointers with ids 0 and 1.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down and event times, meta and button state, device id, edge flags, source and flags are
		// all 0, with precision 1; the event goes straight to the view's dispatch, so the view's
		// own touch handling receives it without any layout hit test.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	static Activity edit(Activity album) throws Exception {
		// rightLabel opens the editor for whichever side and tab the album shows: the camera side
		// gives the dvr_album_edit title, the phone photo tab gives local_album_edit.
		album.findViewById(R.id.rightLabel).performClick();
		Activity edit = AppHarness.next();
		assertTrue(edit instanceof CarmeraPhotoEditActivity);
		return edit;
	}

	static void tapRow(ListView lv, int position) {
		// select_layout's listener toggles the row's selection, and on a row that is downloading
		// it cancels that download, as downloadsSelectedCameraFilesToThePhoneAndCancels checks.
		row(lv, position).findViewById(R.id.select_layout).performClick();
	}

	/** A row's share button, then OK on the share prompt. */
	static void share(ListView lv, int position, int button) {
		// The share buttons ask first; OK on the prompt (btn_queding) starts the share.
		row(lv, position).findViewById(button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_queding).performClick();
	}

	/** Threads still running a photo viewer's inner code (its download ring). */
	static long viewerThreads() {
		// Counts live threads whose stack includes a frame from any nested or anonymous class of
		// PhotoViewerActivity, found by the "$" suffix on its class name; the current thread is
		// counted too if it is inside one.
		return Thread.getAllStackTraces().values().stream().filter(s -> java.util.Arrays.stream(s).anyMatch(
				e -> e.getClassName().startsWith(PhotoViewerActivity.class.getName() + "$"))).count();
	}

	static boolean loaded(Activity a) {
		// The loading view goes GONE when a list's load ends, whether or not it succeeded, which
		// is why failuresAreReported can wait on it with the camera unreachable.
		return a.findViewById(R.id.loading).getVisibility() == View.GONE;
	}

	static Activity open(Class<?> screen) throws Exception {
		// Starts a screen directly, skipping login and the camera screen, so the tests that use it
		// call AppHarness.boot first.
		return AppHarness.start(new Intent(RuntimeEnvironment.getApplication(), screen));
	}

	@Test
	public void albumListsCameraAndPhoneFilesInFourTabs() throws Exception {
		Activity album = openAlbum();
		ListView videos = list(album, R.id.dvr_video_listview);
		AppHarness.waitFor(() -> videos.getVisibility() == View.VISIBLE, 10000);
		// row 0 is the locked-clips header, then the camera's clips, newest first, with their sizes
		assertEquals(newestFirst("MOVIE"), names(videos, 1));
		String first = newestFirst("MOVIE").get(0);
		// Locale.ROOT keeps the decimal point a "." whatever the default locale; bytes are divided
		// by 1048576, so 1572864 bytes give "1.50 MB".
		assertEquals(String.format(Locale.ROOT, "%.2f MB", new File(AppHarness.camera.movie, first).length() / 1048576.0),
				text(row(videos, 1), R.id.size));
		ImageView thumb = (ImageView) row(videos, 1).findViewById(R.id.imageView);
		// Thumbnails load asynchronously into the bound row's image view; the wait ends only once
		// a 160-pixel-wide bitmap is set.
		AppHarness.waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 160, 10000);

		// Sends the harness command until the card holds at least two photos, so the photo list
		// has at least two rows.
		while (AppHarness.camera.files("PHOTO").size() < 2)
			cmd("1001");
		album.findViewById(R.id.photoSwitch).performClick();
		ListView photos = list(album, R.id.dvr_photo_listview);
		AppHarness.waitFor(() -> photos.getVisibility() == View.VISIBLE, 10000);
		// The camera photo list has no header row, so names start at 0.
		assertEquals(newestFirst("PHOTO"), names(photos, 0));
		assertEquals(View.GONE, videos.getVisibility());
		// The selected tab's label takes one colour and the other tab's label another, as checked
		// here and on the phone side below.
		assertEquals(Color.parseColor("#71003E"), ((TextView) album.findViewById(R.id.photo_text)).getCurrentTextColor());
		assertEquals(0xff848484, ((TextView) album.findViewById(R.id.video_text)).getCurrentTextColor());

		// the phone's folders
		Files.write(new File(AppConfig.appCarmeraVideoPath, "2016_0512_103045_001A.MOV").toPath(), new byte[3 * 1048576 / 2]);
		Files.write(new File(AppConfig.appCarmeraImagePath, "2016_0512_103046_002.JPG").toPath(), new byte[1024]);
		Files.write(new File(AppConfig.appCarmeraImagePath, "2016_0513_080000_003.JPG").toPath(), new byte[1024]);
		// photo.jpg is the name with no time in it.
		Files.write(new File(AppConfig.appCarmeraImagePath, "photo.jpg").toPath(), new byte[1024]);
		album.findViewById(R.id.localFileSwitch).performClick();
		ListView localPhotos = list(album, R.id.local_photo_listview);
		AppHarness.waitFor(() -> localPhotos.getVisibility() == View.VISIBLE, 10000);
		// a name that carries no time goes last
		assertEquals(java.util.Arrays.asList("2016_0513_080000_003.JPG", "2016_0512_103046_002.JPG", "photo.jpg"), names(localPhotos, 0));
		assertEquals(Color.parseColor("#71003E"), ((TextView) album.findViewById(R.id.local_text)).getCurrentTextColor());
		assertEquals(0xff848484, ((TextView) album.findViewById(R.id.dvr_text)).getCurrentTextColor());
		// videoSwitch keeps the phone side, so it shows the phone's video list.
		album.findViewById(R.id.videoSwitch).performClick();
		ListView localVideos = list(album, R.id.local_video_listview);
		AppHarness.waitFor(() -> localVideos.getVisibility() == View.VISIBLE, 10000);
		assertEquals("2016_0512_103045_001A.MOV", text(row(localVideos, 0), R.id.name));
		assertEquals("1.50 MB", text(row(localVideos, 0), R.id.size));
	}

	@Test
	public void playsCameraAndPhoneVideosAndLeavingResumesRecording() throws Exception {
		Activity album = openAlbum();
		// The phone file is only 1024 zero bytes; the media info registered for its path, not its
		// content, makes the player take it as a 3 s clip.
		Files.write(new File(AppConfig.appCarmeraVideoPath, "2016_0512_103045_001A.MOV").toPath(), new byte[1024]);
		// The source string joins the folder path and name with no separator, the same string the
		// player is expected to be given.
		media(AppConfig.appCarmeraVideoPath + "2016_0512_103045_001A.MOV", 3000);
		album.findViewById(R.id.localFileSwitch).performClick();
		ListView local = list(album, R.id.local_video_listview);
		AppHarness.waitFor(() -> local.getVisibility() == View.VISIBLE, 5000);
		// performItemClick passes the bound row, its position and id 0 to the list's item click
		// listener.
		local.performItemClick(row(local, 0), 0, 0);
		leave(playing(3000));

		// Back to the camera side; more than one row means at least one clip besides the header.
		album.findViewById(R.id.drvFileSwitch).performClick();
		ListView videos = list(album, R.id.dvr_video_listview);
		AppHarness.waitFor(() -> videos.getVisibility() == View.VISIBLE && videos.getAdapter().getCount() > 1, 10000);
		String name = names(videos, 1).get(0);
		// Camera clips are played over HTTP from /CARDV/MOVIE/ on the harness host.
		media("http://" + AppHarness.HOST + "/CARDV/MOVIE/" + name, 8000);
		videos.performItemClick(row(videos, 1), 1, 0);
		// Playing a camera clip asks first; the prompt is kept so its closing can be checked.
		Dialog prompt = ShadowDialog.getLatestDialog();
		prompt.findViewById(R.id.btn_queding).performClick();
		Activity player = playing(8000);
		assertEquals(name, ((TextView) player.findViewById(R.id.maintitle)).getText().toString());
		AppHarness.waitFor(() -> !prompt.isShowing(), 5000);
		// 2 s of looper time at play speed moves the seek bar to at least 2000 ms, shown as
		// "00:02".
		AppHarness.idleFor(2000);
		SeekBar bar = (SeekBar) player.findViewById(R.id.seekbar);
		AppHarness.waitFor(() -> bar.getProgress() >= 2000, 5000);
		assertEquals("00:02", text(player, R.id.start_time));
		// playBtn pauses: had playback gone on through the next 2 s the bar would reach about
		// 4000, so under 3000 shows it stopped.
		player.findViewById(R.id.playBtn).performClick();
		AppHarness.idleFor(2000);
		assertTrue(bar.getProgress() < 3000);
		// The back key is handed straight to onKeyDown, which must finish the player.
		player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(player.isFinishing());
		leave(player);

		// With the player gone, recording stays off while the album lives; destroying the album
		// starts it again within 5 s.
		assertTrue(!AppHarness.camera.isRecording());
		leave(album);
		AppHarness.waitFor(() -> AppHarness.camera.isRecording(), 5000);
	}

	@Test
	public void viewsCameraAndPhonePhotosWalksThemAndZooms() throws Exception {
		Activity album = openAlbum();
		while (AppHarness.camera.files("PHOTO").size() < 2)
			cmd("1001");
		album.findViewById(R.id.photoSwitch).performClick();
		ListView photos = list(album, R.id.dvr_photo_listview);
		AppHarness.waitFor(() -> photos.getVisibility() == View.VISIBLE, 10000);
		List<String> names = names(photos, 0);
		// Row 0 opens the photo viewer; its ring shows the download, and the wait ends when the
		// ring is gone and a bitmap is in.
		photos.performItemClick(row(photos, 0), 0, 0);
		Activity viewer = AppHarness.next();
		ImageView image = (ImageView) viewer.findViewById(R.id.pimg_mult);
		View ring = viewer.findViewById(R.id.roundProgressBar2);
		AppHarness.waitFor(() -> ring.getVisibility() == View.GONE && image.getDrawable() instanceof BitmapDrawable, 10000);
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.rl_button).getVisibility());
		// On the first photo, previous stays put and only toasts.
		viewer.findViewById(R.id.btn_front_pic).performClick();
		assertEquals(viewer.getString(R.string.now_one_photo), toast());
		// Each next shows the list's next name in the title and starts a new download, which must
		// finish before the next step.
		for (int i = 1; i < names.size(); i++) {
			viewer.findViewById(R.id.btn_next_pic).performClick();
			assertEquals(names.get(i), ((TextView) viewer.findViewById(R.id.maintitle)).getText().toString());
			AppHarness.waitFor(() -> ring.getVisibility() == View.GONE, 10000);
		}
		// Past the last photo, next only toasts.
		viewer.findViewById(R.id.btn_next_pic).performClick();
		assertEquals(viewer.getString(R.string.last_one_photo_le), toast());
		// the download ring's threads end with their downloads
		AppHarness.waitFor(() -> viewerThreads() == 0, 2000);

		// share the photo shown: the file the download was written to
		int shares = OnekeyShare.shares.size();
		// The share records the path of the downloaded file as imagePath; shares is the record's
		// size before, so the new entry sits at that index.
		viewer.findViewById(R.id.photoshare).performClick();
		AppHarness.waitFor(() -> OnekeyShare.shares.size() > shares, 5000);
		assertTrue(new File(OnekeyShare.shares.get(shares).get("imagePath").toString()).length() > 0);

		// pinch: two fingers 100 px apart spread to 200 px double the image (shown once its bitmap is in)
		AppHarness.waitFor(() -> image.getDrawable() instanceof BitmapDrawable, 10000);
		touch(image, MotionEvent.ACTION_DOWN, 100, 100);
		// Pointer index 1 shifted into the action bits marks the second finger going down; every
		// event carries all pointers' coordinates.
		touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
		touch(image, MotionEvent.ACTION_MOVE, 50, 100, 250, 100);
		float[] m = new float[9];
		image.getImageMatrix().getValues(m);
		assertEquals(2f, m[Matrix.MSCALE_X], 0.01f);

		// phone photos open from their files; the one paged to is the one shared
		for (String n : names.subList(0, 2))
			Files.copy(new File(AppHarness.camera.photo, n).toPath(), new File(AppConfig.appCarmeraImagePath, n).toPath());
		album.findViewById(R.id.localFileSwitch).performClick();
		ListView local = list(album, R.id.local_photo_listview);
		AppHarness.waitFor(() -> local.getVisibility() == View.VISIBLE, 5000);
		local.performItemClick(row(local, 0), 0, 0);
		Activity phone = AppHarness.next();
		// A phone photo that exists keeps the viewer open; failuresAreReported shows a missing one
		// finishing it.
		assertTrue(!phone.isFinishing());
		ImageView shown = (ImageView) phone.findViewById(R.id.pimg_mult);
		AppHarness.waitFor(() -> shown.getDrawable() instanceof BitmapDrawable, 10000);
		phone.findViewById(R.id.btn_next_pic).performClick();
		// After one next, the title must name the second row of the phone list.
		String paged = text(phone, R.id.maintitle);
		assertEquals(names(local, 0).get(1), paged);
		phone.findViewById(R.id.photoshare).performClick();
		AppHarness.waitFor(() -> OnekeyShare.shares.size() > shares + 1, 5000);
		// Phone photos are shared from the phone folder path joined with the paged name, with no
		// download.
		assertEquals(AppConfig.appCarmeraImagePath + paged, OnekeyShare.shares.get(shares + 1).get("imagePath"));
		// Only two phone photos exist, so a second next is past the last.
		phone.findViewById(R.id.btn_next_pic).performClick();
		assertEquals(phone.getString(R.string.last_one_photo_le), toast());
	}

	@Test
	public void downloadsSelectedCameraFilesToThePhoneAndCancels() throws Exception {
		Activity album = openAlbum();
		while (AppHarness.camera.files("PHOTO").size() < 2)
			cmd("1001");
		String videoDir = AppConfig.appCarmeraVideoPath, photoDir = AppConfig.appCarmeraImagePath;
		Activity edit = edit(album);
		// The camera side's editor carries the dvr_album_edit title.
		assertEquals(edit.getString(R.string.dvr_album_edit), ((TextView) edit.findViewById(R.id.maintitle)).getText().toString());
		ListView videos = list(edit, R.id.dvr_video_listview);
		AppHarness.waitFor(() -> videos.getVisibility() == View.VISIBLE && videos.getAdapter().getCount() > 0, 10000);
		TextView label = (TextView) edit.findViewById(R.id.download_text);
		String name = names(videos, 0).get(0);
		File local = new File(videoDir, name);

		// one clip: per-row progress, then the file on the phone and the phone tab lists it
		tapRow(videos, 0);
		edit.findViewById(R.id.downloadfile).performClick();
		// Right after the press, before any bytes arrive, the row shows "0%" and the label
		// switches to cancel-all.
		assertEquals("0%", text(row(videos, 0), R.id.progress));
		assertEquals(edit.getString(R.string.quan_bu_qu_xiao_xia_zai), label.getText().toString());
		// The label returns to download once every download is over, followed by the success
		// toast.
		AppHarness.waitFor(() -> edit.getString(R.string.download).equals(label.getText().toString()), 10000);
		assertEquals(edit.getString(R.string.download_succeed), toast());
		assertEquals(new File(AppHarness.camera.movie, name).length(), local.length());
		assertEquals(View.GONE, row(videos, 0).findViewById(R.id.progress).getVisibility());
		// The album's phone tab already lists the clip just downloaded, first.
		album.findViewById(R.id.localFileSwitch).performClick();
		assertEquals(name, text(row(list(album, R.id.local_video_listview), 0), R.id.name));

		// again: the phone has it, so it asks first
		tapRow(videos, 0);
		edit.findViewById(R.id.downloadfile).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		// Since the phone holds the file, the prompt's hint is the file name followed by the
		// file_exists_download_again text.
		assertEquals(name + edit.getString(R.string.file_exists_download_again), text(ask.getWindow().getDecorView(), R.id.tv_hint));
		// Cancelling the prompt deselects the row and leaves the label on download.
		ask.findViewById(R.id.btn_quxiao).performClick();
		assertEquals(View.VISIBLE, row(videos, 0).findViewById(R.id.unselect).getVisibility());
		assertEquals(edit.getString(R.string.download), label.getText().toString());

		// all photos
		edit.findViewById(R.id.photoSwitch).performClick();
		ListView photos = list(edit, R.id.dvr_photo_listview);
		AppHarness.waitFor(() -> photos.getVisibility() == View.VISIBLE && photos.getAdapter().getCount() > 0, 10000);
		List<String> all = names(photos, 0);
		// Select-all on the photo tab, then one press downloads every photo.
		edit.findViewById(R.id.selectall).performClick();
		edit.findViewById(R.id.downloadfile).performClick();
		AppHarness.waitFor(() -> edit.getString(R.string.download).equals(label.getText().toString()), 10000);
		for (String n : all)
			assertEquals(new File(AppHarness.camera.photo, n).length(), new File(photoDir, n).length());
		// cancel one (tap its row while it downloads), then all
		tapRow(photos, 0);
		// All photos are on the phone now, so even one selection asks; the hint starts with the
		// first photo's name.
		edit.findViewById(R.id.downloadfile).performClick();
		Dialog again = ShadowDialog.getLatestDialog();
		assertTrue(again.isShowing() && text(again.getWindow().getDecorView(), R.id.tv_hint).startsWith(all.get(0)));
		// Confirming starts the download, so the row shows its cancel button.
		again.findViewById(R.id.btn_queding).performClick();
		assertEquals(View.VISIBLE, row(photos, 0).findViewById(R.id.btn_cancel_download).getVisibility());
		// Tapping the row while it downloads cancels only that one: the cancel button hides, the
		// row is deselected and the label goes back to download.
		tapRow(photos, 0);
		assertEquals(View.INVISIBLE, row(photos, 0).findViewById(R.id.btn_cancel_download).getVisibility());
		assertEquals(View.VISIBLE, row(photos, 0).findViewById(R.id.unselect).getVisibility());
		assertEquals(edit.getString(R.string.download), label.getText().toString());
		// The second photo asks in a new prompt, and confirming it turns the label into
		// cancel-all.
		tapRow(photos, 1);
		edit.findViewById(R.id.downloadfile).performClick();
		Dialog third = ShadowDialog.getLatestDialog();
		assertTrue(third != again && third.isShowing());
		third.findViewById(R.id.btn_queding).performClick();
		assertEquals(edit.getString(R.string.quan_bu_qu_xiao_xia_zai), label.getText().toString());
		// Pressing the button while it reads cancel-all cancels every download; the label changes
		// at once, and the row ends deselected with no progress shown.
		edit.findViewById(R.id.downloadfile).performClick();
		assertEquals(edit.getString(R.string.download), label.getText().toString());
		AppHarness.waitFor(() -> row(photos, 1).findViewById(R.id.unselect).getVisibility() == View.VISIBLE
				&& row(photos, 1).findViewById(R.id.progress).getVisibility() == View.GONE, 10000);
	}

	@Test
	public void deletesSelectedFilesOnTheCameraAndOnThePhone() throws Exception {
		Activity album = openAlbum();
		Activity edit = edit(album);
		ListView videos = list(edit, R.id.dvr_video_listview);
		AppHarness.waitFor(() -> videos.getVisibility() == View.VISIBLE && videos.getAdapter().getCount() > 0, 10000);
		String name = names(videos, 0).get(0);
		tapRow(videos, 0);
		edit.findViewById(R.id.deletefile).performClick();
		// The delete prompt confirms with ok, not btn_queding.
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		// The editor's row at the deleted position binds as GONE, and the card no longer holds the
		// file.
		AppHarness.waitFor(() -> row(videos, 0).getVisibility() == View.GONE, 10000);
		assertTrue(!AppHarness.camera.files("MOVIE").contains(name));
		ListView albumVideos = list(album, R.id.dvr_video_listview);
		// The album's camera list reloads as well; the wait needs the name gone and at least one
		// clip left besides the header.
		AppHarness.waitFor(() -> !names(albumVideos, 1).contains(name) && albumVideos.getAdapter().getCount() > 1, 10000);
		assertEquals(newestFirst("MOVIE"), names(albumVideos, 1));

		File a = new File(AppConfig.appCarmeraImagePath, "2016_0512_103046_002.JPG");
		File b = new File(AppConfig.appCarmeraImagePath, "2016_0513_080000_003.JPG");
		Files.write(a.toPath(), new byte[1024]);
		Files.write(b.toPath(), new byte[1024]);
		// localFileSwitch then photoSwitch leaves the album on the phone photo tab, so rightLabel
		// opens the phone editor.
		album.findViewById(R.id.localFileSwitch).performClick();
		album.findViewById(R.id.photoSwitch).performClick();
		Activity phone = edit(album);
		assertEquals(phone.getString(R.string.local_album_edit), ((TextView) phone.findViewById(R.id.maintitle)).getText().toString());
		ListView photos = list(phone, R.id.local_photo_listview);
		AppHarness.waitFor(() -> photos.getVisibility() == View.VISIBLE && photos.getAdapter().getCount() == 2, 10000);
		// Row 0 is b, the newer of the two, so only b is deleted.
		tapRow(photos, 0);
		phone.findViewById(R.id.deletefile).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		// Phone files are gone as soon as the prompt is confirmed, before the list shrinks.
		assertTrue(!b.exists() && a.exists());
		AppHarness.waitFor(() -> photos.getAdapter().getCount() == 1, 10000);
		// The album's phone photo list drops the deleted name too.
		assertEquals(java.util.Arrays.asList(a.getName()), names(list(album, R.id.local_photo_listview), 0));
	}

	@Test
	public void locksClipsPlaysDownloadsAndDeletesThem() throws Exception {
		// Locking during recording puts that clip in the card's locked folder, MOVIE/RO.
		Activity album = openAlbum(true);
		ListView videos = list(album, R.id.dvr_video_listview);
		AppHarness.waitFor(() -> videos.getVisibility() == View.VISIBLE, 10000);
		// Row 0 of the camera video list is the locked-clips header; tapping it opens the locked
		// clips.
		videos.performItemClick(row(videos, 0), 0, 0);
		Activity locked = AppHarness.next();
		assertTrue(locked instanceof LockVideoActivity);
		ListView clips = list(locked, R.id.dvr_video_listview);
		AppHarness.waitFor(() -> locked.findViewById(R.id.loading).getVisibility() == View.GONE, 10000);
		// The locked list has no header and is ordered newest first.
		assertEquals(newestFirst("MOVIE/RO"), names(clips, 0));
		String name = names(clips, 0).get(0);

		// Locked clips stream from /CARDV/MOVIE/RO/.
		media("http://" + AppHarness.HOST + "/CARDV/MOVIE/RO/" + name, 4000);
		clips.performItemClick(row(clips, 0), 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_queding).performClick();
		leave(playing(4000));

		// rightLabel on the locked list opens its editor, listing the same clips.
		locked.findViewById(R.id.rightLabel).performClick();
		Activity manage = AppHarness.next();
		assertTrue(manage instanceof LockVideoDownloadActivity);
		ListView rows = list(manage, R.id.dvr_video_listview);
		AppHarness.waitFor(() -> rows.getVisibility() == View.VISIBLE && rows.getAdapter().getCount() > 0, 10000);
		assertEquals(name, names(rows, 0).get(0));
		tapRow(rows, 0);
		manage.findViewById(R.id.downloadfile).performClick();
		// Locked clips download to the same phone video folder as ordinary clips.
		File local = new File(AppConfig.appCarmeraVideoPath, name);
		AppHarness.waitFor(() -> manage.getString(R.string.download).equals(text(manage, R.id.download_text)), 10000);
		assertEquals(new File(AppHarness.camera.locked, name).length(), local.length());

		tapRow(rows, 0);
		manage.findViewById(R.id.deletefile).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		AppHarness.waitFor(() -> row(rows, 0).getVisibility() == View.GONE, 10000);
		assertTrue(!AppHarness.camera.files("MOVIE/RO").contains(name));
	}

	@Test
	public void sharesCameraAndPhoneFilesToWeChatAndTheCommunity() throws Exception {
		Activity album = openAlbum();
		// One photo is enough here: only row 0 of the photo list is shared.
		while (AppHarness.camera.files("PHOTO").isEmpty())
			cmd("1001");
		ListView videos = list(album, R.id.dvr_video_listview);
		AppHarness.waitFor(() -> videos.getVisibility() == View.VISIBLE && videos.getAdapter().getCount() > 1, 10000);
		String clip = names(videos, 1).get(0);
		int shares = OnekeyShare.shares.size();

		// a camera video to WeChat: downloaded, uploaded to the server, its play address shared
		share(videos, 1, R.id.share_to_wx);
		AppHarness.waitFor(() -> OnekeyShare.shares.size() > shares, 10000);
		// The shared url is fetched, and its body must be as long as the clip on the card.
		String playUrl = OnekeyShare.shares.get(shares).get("url").toString();
		assertEquals(new File(AppHarness.camera.movie, clip).length(), new java.net.URL(playUrl).openStream().readAllBytes().length);

		// a camera photo to WeChat, then to the community
		album.findViewById(R.id.photoSwitch).performClick();
		ListView photos = list(album, R.id.dvr_photo_listview);
		AppHarness.waitFor(() -> photos.getVisibility() == View.VISIBLE, 10000);
		String photo = names(photos, 0).get(0);
		share(photos, 0, R.id.share_to_wx);
		AppHarness.waitFor(() -> OnekeyShare.shares.size() > shares + 1, 10000);
		assertTrue(new File(OnekeyShare.shares.get(shares + 1).get("imagePath").toString()).length() > 0);
		// Sharing a photo to the community starts PostActivity and leaves a non-empty file at
		// SystemTools.HEAD_PATH.
		share(photos, 0, R.id.share_to_community);
		Intent post = AppHarness.awaitStarted(10000);
		assertEquals(com.wellarel.view.PostActivity.class.getName(), post.getComponent().getClassName());
		assertTrue(new File(com.wellarel.utils.SystemTools.HEAD_PATH).length() > 0);

		// a camera video to the community
		album.findViewById(R.id.videoSwitch).performClick();
		// The videos list still binds row 1 as the first clip after the header, although the tab
		// was switched.
		share(videos, 1, R.id.share_to_community);
		Intent postVideo = AppHarness.awaitStarted(10000);
		assertEquals(com.wellarel.view.PostVideoActivity.class.getName(), postVideo.getComponent().getClassName());
		// The community video post gets a phone path in its "url" extra, whose file has the clip's
		// length.
		assertEquals(new File(AppHarness.camera.movie, clip).length(), new File(postVideo.getStringExtra("url")).length());

		// phone files go from their paths
		File mine = new File(AppConfig.appCarmeraImagePath, photo);
		// The copy puts the shared camera photo in the phone folder, as the phone list's only row.
		Files.copy(new File(AppHarness.camera.photo, photo).toPath(), mine.toPath());
		album.findViewById(R.id.localFileSwitch).performClick();
		album.findViewById(R.id.photoSwitch).performClick();
		ListView local = list(album, R.id.local_photo_listview);
		AppHarness.waitFor(() -> local.getVisibility() == View.VISIBLE, 5000);
		share(local, 0, R.id.share_to_wx);
		AppHarness.waitFor(() -> OnekeyShare.shares.size() > shares + 2, 10000);
		// The phone photo goes to WeChat by its absolute path, with no download.
		assertEquals(mine.getAbsolutePath(), OnekeyShare.shares.get(shares + 2).get("imagePath"));
	}

	@Test
	public void emptyCameraFoldersSaySo() throws Exception {
		AppHarness.boot();
		// Every file of the photo and locked folders moves to a temporary folder under its
		// folder's name plus "_", so files of the two folders can't clash; only files that moved
		// are recorded.
		File aside = Files.createTempDirectory("card").toFile();
		List<File> moved = new ArrayList<File>();
		for (File d : new File[] { AppHarness.camera.photo, AppHarness.camera.locked })
			for (File f : d.listFiles())
				if (f.isFile() && f.renameTo(new File(aside, d.getName() + "_" + f.getName())))
					moved.add(f);
		try {
			Activity album = open(CarmeraPhotoManagerActivity.class);
			album.findViewById(R.id.photoSwitch).performClick();
			ListView photos = list(album, R.id.dvr_photo_listview);
			AppHarness.waitFor(() -> photos.getVisibility() == View.VISIBLE, 10000);
			assertEquals(0, photos.getAdapter().getCount());
			// An empty camera photo list also toasts no_data.
			assertEquals(album.getString(R.string.no_data), toast());

			// The empty locked list shows rl_empty, and its rightLabel only toasts, starting no
			// activity.
			Activity locked = open(LockVideoActivity.class);
			AppHarness.waitFor(() -> locked.findViewById(R.id.rl_empty).getVisibility() == View.VISIBLE, 10000);
			locked.findViewById(R.id.rightLabel).performClick();
			assertEquals("\u6682\u65e0\u52a0\u9501\u6587\u4ef6", toast());
			assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		} finally {
			// The finally puts each moved file back at its original path, even if an assertion
			// failed, since later tests read the same card.
			for (File f : moved)
				new File(aside, f.getParentFile().getName() + "_" + f.getName()).renameTo(f);
		}
	}

	@Test
	public void failuresAreReported() throws Exception {
		AppHarness.boot();
		// a camera photo that isn't there, a phone photo that isn't there
		ArrayList<String> gone = new ArrayList<String>(java.util.Arrays.asList("2016_0101_000000_999.JPG"));
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PhotoViewerActivity.class).putExtra("name", gone.get(0))
				.putStringArrayListExtra("list", gone);
		Activity viewer = AppHarness.start(i);
		// The viewer finishes once its download fails, toasting photo_xia_zai_shi_bai.
		AppHarness.waitFor(() -> viewer.isFinishing(), 10000);
		assertEquals(viewer.getString(R.string.photo_xia_zai_shi_bai), toast());
		// The same intent with type 1 looks for the photo on the phone and finishes at once, while
		// starting.
		Activity phone = AppHarness.start(new Intent(i).putExtra("type", 1));
		assertTrue(phone.isFinishing());
		assertEquals("\u56fe\u7247\u4e0d\u5b58\u5728\uff01", toast());

		// a video the player can't open; once it can, a tap on the reconnect panel plays it
		Activity player = AppHarness.start(new Intent(RuntimeEnvironment.getApplication(), CarmerMoiveViewActivity.class).putExtra("type", 0)
				.putExtra("name", "2016_0101_000000_999A.MOV"));
		AppHarness.idleFor(1000);
		assertEquals(View.VISIBLE, player.findViewById(R.id.reconnectdevice).getVisibility());
		assertEquals(View.GONE, player.findViewById(R.id.video_loading).getVisibility());
		media("http://" + AppHarness.HOST + "/CARDV/MOVIE/2016_0101_000000_999A.MOV", 2000);
		// With the media info now registered, the reconnect tap prepares and plays the clip.
		player.findViewById(R.id.reconnectdevice).performClick();
		SeekBar bar = (SeekBar) player.findViewById(R.id.seekbar);
		AppHarness.waitFor(() -> bar.isShown() && bar.getMax() == 2000, 5000);
		leave(player);

		// the camera out of reach: each list stops loading, and a later visit to the tab loads it
		com.tordevia.vlc.VLCApplication.LastConnectIP = "127.0.0.2";
		// All four screens start while the address is changed, so each tries the unreachable
		// camera.
		Activity album = open(CarmeraPhotoManagerActivity.class), editor = open(CarmeraPhotoEditActivity.class),
				locked = open(LockVideoActivity.class), lockEdit = open(LockVideoDownloadActivity.class);
		try {
			AppHarness.waitFor(() -> loaded(album) && loaded(editor) && loaded(locked) && loaded(lockEdit), 30000);
		} finally {
			// The static address is shared by every later step and test, so it is restored even if
			// the 30 s wait fails.
			com.tordevia.vlc.VLCApplication.LastConnectIP = AppHarness.HOST;
		}
		// With the address restored, switching each tab loads it again; the video list counts more
		// than one row, as it has a header.
		for (Activity a : new Activity[] { album, editor }) {
			a.findViewById(R.id.photoSwitch).performClick();
			AppHarness.waitFor(() -> list(a, R.id.dvr_photo_listview).getAdapter().getCount() > 0, 10000);
			a.findViewById(R.id.videoSwitch).performClick();
			AppHarness.waitFor(() -> list(a, R.id.dvr_video_listview).getAdapter().getCount() > 1, 10000);
		}

		// nothing selected; a clip gone from the card before its download
		cmd("2001&par=1");
		cmd("2001&par=0");
		Activity edit = open(CarmeraPhotoEditActivity.class);
		ListView videos = list(edit, R.id.dvr_video_listview);
		AppHarness.waitFor(() -> videos.getVisibility() == View.VISIBLE && videos.getAdapter().getCount() > 0, 10000);
		// With nothing selected, download and delete each only toast.
		edit.findViewById(R.id.downloadfile).performClick();
		assertEquals(edit.getString(R.string.select_file), toast());
		edit.findViewById(R.id.deletefile).performClick();
		assertEquals(edit.getString(R.string.select_delete_file_first), toast());
		// The clip is removed from the card behind the listed row; assertTrue proves it existed.
		assertTrue(new File(AppHarness.camera.movie, names(videos, 0).get(0)).delete());
		tapRow(videos, 0);
		edit.findViewById(R.id.downloadfile).performClick();
		// The failure toast comes from the download, so the wait lasts up to 10 s.
		AppHarness.waitFor(() -> edit.getString(R.string.download_file_fail).equals(toast()), 10000);
		// the row stops showing a download, and the label offers a download again
		assertEquals(edit.getString(R.string.download), text(edit, R.id.download_text));
		assertEquals(View.GONE, row(videos, 0).findViewById(R.id.progress).getVisibility());
		assertEquals(View.INVISIBLE, row(videos, 0).findViewById(R.id.btn_cancel_download).getVisibility());
	}

	@Test
	public void cancelAllAndTheLabelFollowTheRowsThatDownload() throws Exception {
		AppHarness.boot();
		// The command pair repeats until the card holds at least three clips, so rows 0 to 2
		// exist.
		while (AppHarness.camera.files("MOVIE").size() < 3) {
			cmd("2001&par=1");
			cmd("2001&par=0");
		}
		Activity edit = open(CarmeraPhotoEditActivity.class);
		ListView videos = list(edit, R.id.dvr_video_listview), photos = list(edit, R.id.dvr_photo_listview);
		AppHarness.waitFor(() -> videos.getVisibility() == View.VISIBLE && videos.getAdapter().getCount() > 2, 10000);
		// The photo tab is visited once so its list is loaded before the photo download below.
		edit.findViewById(R.id.photoSwitch).performClick();
		AppHarness.waitFor(() -> photos.getVisibility() == View.VISIBLE && photos.getAdapter().getCount() > 0, 10000);
		edit.findViewById(R.id.videoSwitch).performClick();
		TextView label = (TextView) edit.findViewById(R.id.download_text);
		String download = edit.getString(R.string.download);
		List<String> clips = names(videos, 0);

		// a clip downloads, select-all is cleared and an idle clip is selected: the label offers to download it
		tapRow(videos, 0);
		edit.findViewById(R.id.downloadfile).performClick();
		// Select-all pressed twice ends with nothing selected; selecting idle row 1 then leaves
		// the label on download.
		edit.findViewById(R.id.selectall).performClick();
		edit.findViewById(R.id.selectall).performClick();
		tapRow(videos, 1);
		assertEquals(download, label.getText().toString());
		edit.findViewById(R.id.downloadfile).performClick();
		AppHarness.waitFor(() -> download.equals(label.getText().toString()), 10000);
		// Both clips end up on the phone at the card's lengths.
		for (String n : clips.subList(0, 2))
			assertEquals(new File(AppHarness.camera.movie, n).length(), new File(AppConfig.appCarmeraVideoPath, n).length());

		// a clip downloads, then a photo in its tab (the camera sends photos late); cancel all in the clips' tab, and
		// download the clip again: it shows as downloading (the presses come before the looper runs the cancel
		// broadcast, which would cancel again)
		VLCApplication.LastConnectIP = AppHarness.relay(AppHarness.HOST, 0, AppHarness.HOST, u -> {
			try {
				Thread.sleep(u.startsWith("/CARDV/PHOTO/") ? 2000 : 0);
			} catch (InterruptedException e) {
			}
			return null;
		}).substring("http://".length());
		// Clip 2 starts downloading, then photo 0 in the photo tab, whose response the relay holds
		// back.
		tapRow(videos, 2);
		edit.findViewById(R.id.downloadfile).performClick();
		edit.findViewById(R.id.photoSwitch).performClick();
		tapRow(photos, 0);
		edit.findViewById(R.id.downloadfile).performClick();
		edit.findViewById(R.id.videoSwitch).performClick();
		// Back in the clips' tab the label reads cancel-all, so this press cancels every download
		// and turns the label back to download.
		edit.findViewById(R.id.downloadfile).performClick();
		assertEquals(download, label.getText().toString());
		// Pressed again, the clip downloads anew and its row shows the cancel button, before the
		// looper runs the cancel broadcast.
		edit.findViewById(R.id.downloadfile).performClick();
		assertEquals(View.VISIBLE, row(videos, 2).findViewById(R.id.btn_cancel_download).getVisibility());
		assertEquals(edit.getString(R.string.quan_bu_qu_xiao_xia_zai), label.getText().toString());
		AppHarness.waitFor(() -> download.equals(label.getText().toString()), 10000);
		// the cancel stopped the photo's download too: in its tab the photo downloads again and shows as downloading
		edit.findViewById(R.id.photoSwitch).performClick();
		// In the photo tab one press downloads the photo again, with the row's cancel button and
		// the cancel-all label.
		edit.findViewById(R.id.downloadfile).performClick();
		assertEquals(View.VISIBLE, row(photos, 0).findViewById(R.id.btn_cancel_download).getVisibility());
		assertEquals(edit.getString(R.string.quan_bu_qu_xiao_xia_zai), label.getText().toString());
		// The label returns to download once the photo's delayed download is over.
		AppHarness.waitFor(() -> download.equals(label.getText().toString()), 10000);
	}
}
