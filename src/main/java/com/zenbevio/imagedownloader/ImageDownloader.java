/*
 * Downloads numbered .unity3d package files from a fixed list of URLs into a folder on external
 * storage, and reports the results to the Unity object "AndroidImageDownloader" through
 * UnitySendMessage. A caller asks for a path by id. If the file is already on disk, the path comes
 * back at once; otherwise a background task starts and the caller gets null. The inner AsyncTask
 * shows a progress dialog on the UI thread and streams each URL into a file prepared by makeFile.
 * It publishes the percent done and the package position, and sends onDownloadComplete per file
 * and again through the listener in onPostExecute. Cancelling from the dialog sends
 * onDownloadCanceled, and onCancelled closes the open streams and deletes the partial file.
 */
package com.zenbevio.imagedownloader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutionException;

public class ImageDownloader implements OnTaskCompleted {
	private static String parentFolder = "/ArxPanoroma";
	/**
	 * An id maps to the entry at id - 1, so id 1 is the first link and id 12 the last.
	 */
	private String downloadLinks[] = {

	"http://downloads.example/docs/cami/Andorid/1.unity3d",
			"http://downloads.example/docs/cami/Andorid/2.unity3d",
			"http://downloads.example/docs/cami/Andorid/3.unity3d",
			"http://downloads.example/docs/cami/Andorid/4.unity3d",
			"http://downloads.example/docs/cami/Andorid/5.unity3d",
			"http://downloads.example/docs/cami/Andorid/6.unity3d",
			"http://downloads.example/docs/cami/Andorid/7.unity3d",
			"http://downloads.example/docs/cami/Andorid/8.unity3d",
			"http://downloads.example/docs/cami/Andorid/9.unity3d",
			"http://downloads.example/docs/cami/Andorid/10.unity3d",
			"http://downloads.example/docs/cami/Andorid/11.unity3d",
			"http://downloads.example/docs/cami/Andorid/12.unity3d" };

	public String getStorageDirectory() {
		return Environment.getExternalStorageDirectory().toString();
	}

	/**
	 * Returns null whenever a download is started, so the caller must wait for the
	 * onDownloadComplete message and then ask again.
	 */
	public String getImagePath(int id) throws InterruptedException,
			ExecutionException {
		String ret = null;

		if (isExists(id)) {
			File file = new File(getStorageDirectory() + parentFolder + "/"
					+ id + ".unity3d");
			ret = file.toString();
		} else {
			download(id, this);
		}
		return ret;
	}

	public void downloadImage(int id) throws InterruptedException,
			ExecutionException {
		download(id, this);
	}

	public void deleteImage(int id) {
		if (isExists(id)) {
			File file = new File(getStorageDirectory() + parentFolder + "/"
					+ id + ".unity3d");
			file.delete();
		}
	}

	@Override
	public void onTaskCompleted() {
	}

	@Override
	public void onTaskCompleted(int productID) {
		UnityPlayer.UnitySendMessage("AndroidImageDownloader",
				"onDownloadComplete", "" + productID);
	}

	private boolean isExists(int id) {
		String storage = Environment.getExternalStorageDirectory().toString();
		String fpath = storage + parentFolder;
		File myDir = new File(fpath);
		String fname = id + ".unity3d";
		File file = new File(myDir, fname);

		return file.exists();
	}

	private void download(int id, OnTaskCompleted listener)
			throws InterruptedException, ExecutionException {

		// With no active network, only a toast is shown and no task starts.
		if (!checkConnection()) {
			makeToast("Lütfen internet bağlantınızı kontrol ediniz!", 0);

		} else if (id <= downloadLinks.length) {
			BitmapDownloaderTask task = new BitmapDownloaderTask(id, listener);
			String url = downloadLinks[id - 1];
			task.execute(url);
		} else {
			// ids above the known packages download every package
			BitmapDownloaderTask task = new BitmapDownloaderTask(id, listener);
			task.execute(downloadLinks);
		}

	}

	public Boolean checkConnection() {
		ConnectivityManager connectivityManager = (ConnectivityManager) UnityPlayer.currentActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Any active network counts as a connection.
		return connectivityManager.getActiveNetworkInfo() != null;

	}

	/**
	 * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
	 * has one; delay is in milliseconds.
	 */
	public static void makeToast(final String message, long delay) {
		final Activity activity = UnityPlayer.currentActivity;

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();

			}
		}, delay);

	}

	public static void log(String message) {
		Log.d("Unity", message); // printing info - debug
	}

	/**
	 * Creates the folder if needed and deletes any existing file for this id, so each download
	 * writes into a fresh file.
	 */
	public static File makeFile(int id) {
		String storage = Environment.getExternalStorageDirectory().toString();
		String fpath = storage + parentFolder;

		File myDir = new File(fpath);
		if (!myDir.exists()) {
			myDir.mkdirs();
		}

		String fname = id + ".unity3d";
		File file = new File(myDir, fname);
		if (file.exists()) {
			file.delete();
		}

		return file;
	}

	public class BitmapDownloaderTask extends
			AsyncTask<String, Integer, Boolean> {
		private ProgressDialog pBar;
		private int id;
		private OnTaskCompleted listener;

		public BitmapDownloaderTask(int id, OnTaskCompleted listener) {

			this.id = id;
			this.listener = listener;
		}

		private boolean isSuccessful = true;

		/**
		 * The dialog is built on the UI thread. Its cancel button cancels the task and tells Unity
		 * which id was dropped.
		 */
		protected void onPreExecute() {

			final Activity act = UnityPlayer.currentActivity;

			act.runOnUiThread(new Runnable() {
				public void run() {
					pBar = new ProgressDialog(act);
					pBar.setTitle("Lütfen bekleyiniz...");
					pBar.setMessage("");
					pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					pBar.setCancelable(false);

					pBar.setButton(DialogInterface.BUTTON_NEGATIVE, "İptal",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									pBar.cancel();
									cancel(true);

									UnityPlayer
											.UnitySendMessage(
													"AndroidImageDownloader",
													"onDownloadCanceled",
													"" + id);
								}

							});

					pBar.show();
				}
			});

			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// A failure on one URL marks the whole run unsuccessful but does not stop the
			// remaining URLs.
			for (int i = 0; i < params.length; i++) {

				if (isCancelled())
					return false;

				// With several URLs, the id becomes the list position plus one, replacing the id
				// the task was built with, so files are named 1 to 12.
				if (params.length > 1) {
					id = i + 1;
				}

				log("Start download for: " + id);
				output = null;
				try {
					URL url = new URL(params[i]);
					HttpURLConnection connection = (HttpURLConnection) url
							.openConnection();
					connection.setDoInput(true);
					connection.connect();

					int lengthOfFile = connection.getContentLength();

					// An empty response cancels the task, so the read loop below stops at its
					// first check.
					if (lengthOfFile == 0)
						cancel(true);

					input = new BufferedInputStream(url.openStream());

					output = new FileOutputStream(makeFile(id));
					total = 0;
					byte data[] = new byte[1024];

					while (!isCancelled()) {
						int count = input.read(data);
						if (count == -1)
							break;

						total += count;
						// Example: 512 of 2048 bytes read gives 25.
						int per = (int) (total * 100 / lengthOfFile);
						// Sends the percent, the zero-based URL index and the URL count.
						publishProgress(per, i, params.length);
						output.write(data, 0, count);
					}

					output.flush();
					output.close();
					input.close();
				} catch (IOException e) {
					// Marks the run failed, closes the partly written file and deletes it, then
					// moves on to the next URL.
					isSuccessful = false;
					log(e.getMessage());
					if (output != null) {
						try {
							output.close();
						} catch (IOException ignored) {
						}
						deleteImage(id);
					}
					continue;
				}

				// The per-file completion message is sent only if the task was not cancelled while
				// reading.
				if (!isCancelled()) {
					log("download FINISHED for: " + id);
					UnityPlayer.UnitySendMessage("AndroidImageDownloader",
							"onDownloadComplete", "" + id);
				}
			}

			
			return isSuccessful;

		}

		/**
		 * These are fields rather than locals so that onCancelled can close the streams of the
		 * file in progress.
		 */
		double total = 0;
		OutputStream output;
		InputStream input;

		@Override
		protected void onProgressUpdate(final Integer... values) {
			super.onProgressUpdate(values);

			final Activity act = UnityPlayer.currentActivity;

			act.runOnUiThread(new Runnable() {
				public void run() {
					// Example: index 0 of 12 shows as "1/12".
					int index = values[1] + 1;
					pBar.setMessage(index + "/" + values[2] + " Paketler indiriliyor");
					pBar.setProgress(values[0]);
				}
			});
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			if (isCancelled()) {
				log("Download is cancelled.");
				try {
					output.close();
					input.close();
					// Uses the current id, which in multi-URL mode is the package being downloaded
					// when the cancel came.
					File file = new File(getStorageDirectory() + parentFolder
							+ "/" + id + ".unity3d");
					if (file.exists())
						file.delete();
				} catch (Exception e) {
					log("An error occured while cancelling the download. Details: "
							+ e.getMessage());
				}
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			log("DONE, GOT IMAGE");

			// False means at least one file failed, so the listener gets 0 instead of the id.
			if (result) {
				listener.onTaskCompleted(id);
			} else
				listener.onTaskCompleted(0);

			// AsyncTask skips onPostExecute after a cancel, so on that path the dialog is closed
			// by its own cancel button instead.
			pBar.dismiss();
		}

	}

}
