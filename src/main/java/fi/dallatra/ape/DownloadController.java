/*
 * Downloads an APK through the system DownloadManager into the app's external Downloads folder,
 * then opens the package installer once that download completes. enqueueDownload deletes any
 * earlier file, registers a completion receiver through showInstallOption and then enqueues the
 * request. The receiver matches downloadId, checks the status with isDownloadSuccessful, and
 * unregisters itself once the download finishes. At most one receiver is registered per
 * controller.
 */
package fi.dallatra.ape;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

import org.apache.log4j.Logger;

public class DownloadController {
	private Context context;
	private String downloadDestination;
	private String downloadUrl;
	private DownloadManager downloadManager;
	/**
	 * Holds -1 until enqueue returns; it is read by the receiver when the completion broadcast
	 * arrives.
	 */
	private volatile long downloadId = -1;
	private BroadcastReceiver installReceiver;
	private Logger log;

	static final String PROVIDER_PATH = ".provider";
	static final String FILE_NAME = "RahtiAPE.apk";

	DownloadController(Context ctx, String urlstring) {
		// The application context is used so that the registered receiver doesn't depend on a
		// short-lived activity.
		context = ctx.getApplicationContext();
		log = Logger.getLogger("DownloadController");
		downloadManager = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
		downloadDestination = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + "/" + FILE_NAME;
		downloadUrl = urlstring;
	}

	void enqueueDownload() {
		Uri uri = Uri.parse("file://" + downloadDestination);
		File file = new File(downloadDestination);
		// Removes an older file at the destination, since the new download targets the same path.
		if (file.exists()) {
			boolean del = file.delete();
			log.debug("Deleting old apk file: " + del);
		}
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
		request.setTitle("Sovelluksen lataus");
		request.setDescription("Ladataan sovellusta...");

		request.setDestinationUri(uri);

		// The receiver is registered before enqueue so that a fast completion broadcast is not
		// missed. Until enqueue returns, downloadId is -1, and the receiver ignores every
		// broadcast.
		showInstallOption(uri);
		// Enqueue a new download
		downloadId = downloadManager.enqueue(request);
		Toast.makeText(context, "Ladataan...", Toast.LENGTH_LONG).show();
	}

	private void showInstallOption(final Uri uri) {
		// Drops the receiver from an earlier enqueue so that only the newest download triggers
		// installation.
		if (installReceiver != null) {
			context.unregisterReceiver(installReceiver);
			installReceiver = null;
		}
		// set BroadcastReceiver to install app when .apk is downloaded
		BroadcastReceiver onComplete = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctxt, Intent intent) {
				long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				// The completion broadcast covers every download on the device, so other ids are
				// ignored and the receiver stays registered.
				if (completedId == -1 || completedId != downloadId) {
					return;
				}
				// A failed or missing download ends the wait without installing.
				if (!isDownloadSuccessful(completedId)) {
					context.unregisterReceiver(this);
					installReceiver = null;
					return;
				}
				Intent install = new Intent(Intent.ACTION_VIEW);
				// The read grant lets the installer open the content URI built below.
				install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				install.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				install.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
					Uri contentUri = FileProvider.getUriForFile(ctxt.getApplicationContext(), "fi.dallatra.rahtiape.provider", new File(downloadDestination));
					install.setDataAndType(contentUri, "application/vnd.android.package-archive");
				}else{
					install.setDataAndType(uri, "application/vnd.android.package-archive");
				}
				ctxt.startActivity(install);

				context.unregisterReceiver(this);
				installReceiver = null;
			}
		};
		// register receiver for when .apk download is complete
		installReceiver = onComplete;
		context.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	private boolean isDownloadSuccessful(long id) {
		// Returns true only when the row exists and its status is STATUS_SUCCESSFUL. A null cursor
		// counts as failure, and the cursor is closed on every path.
		Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id));
		if (cursor == null) {
			return false;
		}
		try {
			return cursor.moveToFirst()
					&& cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
		} finally {
			cursor.close();
		}
	}

}
