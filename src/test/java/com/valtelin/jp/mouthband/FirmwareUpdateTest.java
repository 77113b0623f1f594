package com.valtelin.jp.mouthband;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.valtelin.jp.gum.common.application.GumApplication;
import com.valtelin.jp.mouthband.Activity.HomeActivity;
import com.valtelin.jp.mouthband.fragment.FreeSelectFragment;
import com.valtelin.jp.mouthband.fragment.SelectSongFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static com.valtelin.jp.mouthband.HomeMenuUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The firmware update offered when the attachment connects: a firmware server on this machine
 * (a file: URL) offers version 2.0 while the attachment runs 1.0.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest extends AttachmentTestSupport {

	static final String OFFER = "A new firmware is available for the attachment. Update it now?";
	static final String LOW = "The attachment's battery is too low to update the firmware. Please charge it and try again.";
	static final String LAST_FAILED = "The last firmware update did not finish. Please update the firmware again.";
	static final String NO_DOWNLOAD = "The firmware could not be downloaded.";
	static final String UNUSABLE = "The firmware update failed: the file is not a firmware for this attachment.";

	File image;

	@Before
	public void setUpServer() throws IOException {
		image = new File(app.getCacheDir(), "server-firmware.bin");
		serve(4000);
		pref(GumApplication.FIRMWARE_SERVER, image.toURI().toString());
	}

	private void serve(int bodyBytes) throws IOException {
		FileOutputStream out = new FileOutputStream(image);
		out.write("GPFW 2.0\n".getBytes(StandardCharsets.US_ASCII));
		out.write(new byte[bodyBytes]);
		out.close();
	}

	private static boolean uploading() {
		return progressShowing() && !((ProgressDialog) latest()).isIndeterminate();
	}

	private static HomeActivity offeredFrom(int button) throws Exception {
		HomeActivity activity = startHome();
		if (button == R.id.main_menu_button_check) {
			click(activity, R.id.home_menu_button);
			idle(300);
		}
		click(activity, button);
		waitFor(() -> alert() != null);
		assertEquals(OFFER, alert());
		return activity;
	}

	@Test
	public void acceptedUpdateDownloadsUploadsThenConnects() throws Exception {
		HomeActivity activity = offeredFrom(R.id.home_start_button);
		ok();
		waitFor(() -> uploading());
		assertTrue(everShown("Downloading the firmware..."));
		ProgressDialog upload = (ProgressDialog) latest();
		assertTrue(upload.getProgress() > 0 && upload.getProgress() < 100);

		waitFor(() -> shown(activity, SelectSongFragment.class));
		assertFalse(upload.isShowing());
		assertEquals("2.0", pref(GumApplication.FIRMWARE));
		assertFalse(app.IsFirmwareFail());
		assertTrue(app.isConnect());
	}

	@Test
	public void batteryAt20GivesAlert10AndClosesTheActivity() throws Exception {
		pref(GumApplication.BATTERY, "20");
		HomeActivity activity = offeredFrom(R.id.home_start_button);
		ok();
		assertEquals(LOW, alert());
		ok();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void failedDownloadGivesAlert12ThenTheReconnectAlert() throws Exception {
		HomeActivity activity = offeredFrom(R.id.home_start_button);
		assertTrue(image.delete()); // the server no longer has it
		ok();
		waitFor(() -> NO_DOWNLOAD.equals(alert()));
		assertFalse(new File(activity.getFilesDir(), "tmp.bin").exists());
		ok();
		assertEquals(BluetoothFlowTest.FAIL, alert());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(progressShowing());
	}

	@Test
	public void unusableFirmwareFailsAndTheNextPlayScreenWarnsBeforeConnecting() throws Exception {
		serve(0); // a header and no firmware
		HomeActivity activity = offeredFrom(R.id.home_start_button);
		ok();
		waitFor(() -> UNUSABLE.equals(alert()));
		ok();
		assertTrue(app.IsFirmwareFail());

		clickAfterDebounce(activity, R.id.home_free_button);
		waitFor(() -> OFFER.equals(alert()));
		press(DialogInterface.BUTTON_NEGATIVE); // connect without updating
		waitFor(() -> shown(activity, FreeSelectFragment.class));
		assertEquals(LAST_FAILED, alert());
		ok();
		assertTrue(app.isConnect());
	}

	@Test
	public void menuCheckUpdateCutOffMidwayGivesAlert12ThenTheReconnectAlert() throws Exception {
		offeredFrom(R.id.main_menu_button_check);
		ok();
		waitFor(() -> uploading());
		pref(GumApplication.LINK_FAILS, "true"); // the attachment goes out of reach
		idle(200);
		assertEquals(NO_DOWNLOAD, alert());
		assertTrue(app.IsFirmwareFail());
		ok();
		assertEquals(BluetoothFlowTest.FAIL, alert());
	}

	@Test
	public void menuCheckWithTheFileGoneGivesAlert12AndUploadsNoOldFile() throws Exception {
		HomeActivity activity = offeredFrom(R.id.main_menu_button_check);
		// An earlier download left its file behind.
		assertTrue(image.renameTo(new File(activity.getFilesDir(), "tmp.bin")));
		ok();
		waitFor(() -> NO_DOWNLOAD.equals(alert()));
		assertFalse(new File(activity.getFilesDir(), "tmp.bin").exists());
		assertNull("nothing uploaded", pref(GumApplication.FIRMWARE));
		ok();
		assertEquals(BluetoothFlowTest.FAIL, alert());
	}
}
