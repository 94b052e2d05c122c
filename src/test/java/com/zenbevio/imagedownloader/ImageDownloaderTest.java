/*
 * Tests the Unity image downloader plug-in end to end under Robolectric, against a local HTTP
 * server that serves twelve package files from a temporary folder. Each test starts from a fresh
 * folder, server, Activity and an emptied Unity message list. Tests start downloads through the
 * downloader and use awaitDownload to run the main looper until the task logs its end. They then
 * compare the stored copies with the served bytes and check the Unity messages, the progress
 * dialog, toasts and logs.
 */
package com.zenbevio.imagedownloader;

import static com.zenbevio.imagedownloader.UnityHostExample.awaitDownload;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import example.downloads.PackageServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImageDownloaderTest {
	@Rule
	public TemporaryFolder packages = new TemporaryFolder();
	private File served;
	private PackageServer server;
	private ImageDownloader downloader;

	@Before
	public void setUp() throws Exception {
		// The server maps a request path onto the temporary root, so the packages sit under this
		// path, which the logged link in the missing-package test ends with.
		served = packages.newFolder("docs", "cami", "Andorid");
		// Sizes run from 3001 to 3012 bytes, so id 3 is 3003 bytes long and no two packages match.
		for (int id = 1; id <= 12; id++)
			Files.write(served(id).toPath(), new byte[3000 + id]);
		server = new PackageServer(packages.getRoot());
		// The proxy properties route the downloader's plain HTTP links to the local server's port.
		server.proxy();
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class)
				.setup().get();
		// The list is static and outlives a test, so it is cleared to keep earlier messages out of
		// later checks.
		UnityPlayer.messages.clear();
		downloader = new ImageDownloader();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private File served(int id) {
		return new File(served, id + ".unity3d");
	}

	private File stored(int id) {
		return new File(downloader.getStorageDirectory() + "/ArxPanoroma/"
				+ id + ".unity3d");
	}

	private String message(String method, int id) {
		return "AndroidImageDownloader." + method + "(" + id + ")";
	}

	@Test
	public void downloadsOnePackageBehindTheDialog() throws Exception {
		downloader.downloadImage(3);
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		awaitDownload();

		assertArrayEquals(Files.readAllBytes(served(3).toPath()),
				Files.readAllBytes(stored(3).toPath()));
		assertTrue(UnityPlayer.messages.contains(message("onDownloadComplete", 3)));
		assertEquals("1/1 Paketler indiriliyor", shadowOf(dialog).getMessage());
		assertEquals(100, dialog.getProgress());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void anIdAboveTwelveDownloadsEveryPackage() throws Exception {
		// Thirteen is above the twelve known packages, and every package from 1 to 12 is expected
		// to be stored.
		downloader.downloadImage(13);
		awaitDownload();

		for (int id = 1; id <= 12; id++) {
			assertArrayEquals(Files.readAllBytes(served(id).toPath()),
					Files.readAllBytes(stored(id).toPath()));
			assertTrue(UnityPlayer.messages.contains(message(
					"onDownloadComplete", id)));
		}
	}

	@Test
	public void getImagePathDownloadsAMissingPackage() throws Exception {
		// Nothing is stored yet, so the call returns null while a download starts; afterwards it
		// returns the stored path.
		assertNull(downloader.getImagePath(5));
		awaitDownload();

		assertEquals(stored(5).toString(), downloader.getImagePath(5));
	}

	@Test
	public void deleteImageRemovesAStoredPackage() throws Exception {
		Files.write(ImageDownloader.makeFile(4).toPath(), new byte[10]);
		downloader.deleteImage(4);

		assertFalse(stored(4).exists());
	}

	@Test
	public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
		ProgressDialog dialog;
		// Unity's messages wait while this holds their list, so the download
		// cannot end before "İptal" is pressed
		synchronized (UnityPlayer.messages) {
			downloader.downloadImage(3);
			dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
			long end = System.currentTimeMillis() + 10000;
			// Waits up to ten seconds for the partial file, so the cancel button is pressed
			// mid-download.
			while (!stored(3).exists() && System.currentTimeMillis() < end)
				Thread.sleep(5);
			assertTrue(stored(3).exists());
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			// Runs the work the click posted to the main looper.
			shadowOf(Looper.getMainLooper()).idle();
		}
		awaitDownload();

		assertTrue(UnityPlayer.messages.contains(message("onDownloadCanceled", 3)));
		assertFalse(stored(3).exists());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void noConnectionShowsAToastAndDownloadsNothing() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) UnityPlayer.currentActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the downloader must report no connection before any request.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		downloader.downloadImage(3);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Lütfen internet bağlantınızı kontrol ediniz!",
				ShadowToast.getTextOfLatestToast());
		assertFalse(stored(3).exists());
		assertTrue(UnityPlayer.messages.isEmpty());
	}

	@Test
	public void aMissingOrEmptyPackageIsNotStored() throws Exception {
		served(7).delete();
		downloader.downloadImage(7);
		awaitDownload();

		// A 404 still ends the task, and it reports id 0 rather than 7.
		assertEquals(message("onDownloadComplete", 0), UnityPlayer.messages
				.get(UnityPlayer.messages.size() - 1));
		assertFalse(stored(7).exists());
		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			logged |= item.msg.endsWith("/Andorid/7.unity3d");
		assertTrue(logged);

		// An empty file makes the server send no body (Content-Length 0).
		Files.write(served(8).toPath(), new byte[0]);
		downloader.downloadImage(8);
		awaitDownload();

		assertFalse(stored(8).exists());

		// A second listener on a free loopback port takes over as proxy, keeping the proxy host
		// that proxy() set.
		try (ServerSocket cut = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			System.setProperty("http.proxyPort", "" + cut.getLocalPort());
			new Thread(() -> {
				for (;;)
					try (Socket socket = cut.accept()) {
						socket.getInputStream().read(new byte[999]);
						// The response promises a 9-byte chunk, sends 3 and closes, so the body
						// arrives cut short.
						socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n9\r\nabc".getBytes());
					} catch (IOException e) {
						// Closing the listener makes accept fail, which ends this thread.
						return;
					}
			}).start();
			downloader.downloadImage(9);
			awaitDownload();
		}
		assertFalse(stored(9).exists());
		assertFalse(UnityPlayer.messages.contains(message("onDownloadComplete", 9)));
	}
}
