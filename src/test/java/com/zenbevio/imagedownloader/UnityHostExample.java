package com.zenbevio.imagedownloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import example.downloads.PackageServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part and no more: serves the folder -Dpackages as
 * downloads.example, sets the current Activity as the Unity player does, and
 * asks the plug-in for each package of -Dids as a game would.
 * 
 * mvn -q test -Dtest=UnityHostExample -Dpackages=<folder> -Dids=3,13
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() throws Exception {
		PackageServer server = new PackageServer(new File(
				System.getProperty("packages")));
		server.proxy();
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class)
				.setup().get();
		ImageDownloader downloader = new ImageDownloader();

		for (String id : System.getProperty("ids", "3").split(",")) {
			int n = Integer.parseInt(id.trim());
			// Only a missing package starts a download; waiting otherwise would hit the time
			// limit, as no end is logged.
			if (downloader.getImagePath(n) == null)
				awaitDownload();
			// ids above the known packages stand for every package
			for (int i = n > 12 ? 1 : n; i <= (n > 12 ? 12 : n); i++)
				System.out.println("getImagePath(" + i + ") = "
						+ downloader.getImagePath(i));
		}
		server.stop();
	}

	/** Runs the main looper until the running download has ended. */
	static void awaitDownload() throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		// Counts ends already logged, so only a new one ends the wait; with 2 logged it waits for
		// 3.
		int ended = ends();
		while (ends() == ended) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the download did not end");
			// The end is logged on the main looper, so idle it or the count never changes.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	// the task logs one of these on the main looper when it ends
	private static int ends() {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			if (item.msg.equals("DONE, GOT IMAGE")
					|| item.msg.equals("Download is cancelled."))
				count++;
		return count;
	}
}
