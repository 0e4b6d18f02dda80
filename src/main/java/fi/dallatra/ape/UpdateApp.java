/*
 * Downloads an APK from the URL given as the first execute argument into the app's external
 * downloads folder, then starts the system installer on it. The constructor posts a progress
 * dialog to the UI thread. doInBackground copies the stream and reports percentages, which
 * onProgressUpdate shows in that dialog. It returns the file path, or null on any failure, and
 * onPostExecute uses that result to choose a toast.
 */
package fi.dallatra.ape;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * The types are the URL string, a percentage from 0 to 100, and the saved file path.
 */
public class UpdateApp extends AsyncTask<String,Integer,String> {
    static final  String FILE_NAME = "RahtiAPE.apk";
    private final WeakReference<Activity> mActivity;
    private  ProgressDialog mPDialog;

    UpdateApp(Activity activity){
        mActivity = new WeakReference<>(activity);
        // The dialog is created later on the UI thread, so mPDialog may still be null in the
        // callbacks; that is why each of them checks for null.
        mActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPDialog = new ProgressDialog(mActivity.get());
                mPDialog.setMessage("Please wait...");
                mPDialog.setIndeterminate(true);
                mPDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mPDialog.setCancelable(false);
                mPDialog.show();

            }
        });

    }

    @Override
    protected String doInBackground(String... arg0) {

        HttpURLConnection c = null;
        FileOutputStream fos = null;
        InputStream is = null;
        try {
            // If the activity has been collected, the get() calls below throw, and the catch makes
            // the task return null.
            URL url = new URL(arg0[0]);
            c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.setDoOutput(false);
            c.connect();

            // Any status other than 200 gives a null result, which onPostExecute reports as an
            // error.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.wtf("UpdateAPP","Update error! HTTP " + c.getResponseCode());
                return null;
            }

            // This is -1 when the server sends no length; then no progress is published and the
            // dialog stays indeterminate.
            int fileLength = c.getContentLength();

            String PATH = mActivity
                            .get()
                            .getApplicationContext()
                            .getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                            .toString();

            File file = new File(PATH);
            File outputFile = new File(file, FILE_NAME);
            if (outputFile.exists()) {
                outputFile.delete();
            }
            fos = new FileOutputStream(outputFile);

            is = c.getInputStream();

            byte[] buffer = new byte[1024];
            int len1;
            long total = 0;
            while ((len1 = is.read(buffer)) != -1) {
                total += len1;
                fos.write(buffer, 0, len1);
                if (fileLength > 0) {
                    // total is a long, so total * 100 cannot overflow. For example, 512000 of
                    // 1024000 bytes gives 50.
                    publishProgress((int) (total * 100 / fileLength));
                }
            }
            // The streams are closed before installing so the file is complete; the second close
            // in the finally block has no effect.
            fos.close();
            is.close();

            if (mPDialog != null) {
                mPDialog.dismiss();
            }

            // The installer is started here on the background thread, before onPostExecute shows
            // its toast.
            installApk();
            return outputFile.getPath();

        } catch (Exception e) {
            Log.wtf("UpdateAPP","Update error! " + e.getMessage());
        } finally {
            closeQuietly(fos);
            closeQuietly(is);
            if (c != null) {
                c.disconnect();
            }
        }
        return null;
    }

    /**
     * Cleanup errors are ignored so they cannot replace the task's result.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(mPDialog != null)
            mPDialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // The first update switches the dialog from its indeterminate state to a 0 to 100 bar.
        if(mPDialog != null) {
            mPDialog.setIndeterminate(false);
            mPDialog.setMax(100);
            mPDialog.setProgress(progress[0]);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (mPDialog != null) {
            mPDialog.dismiss();
        }
        Activity activity = mActivity.get();
        if (activity == null) {
            // No toast is shown once the activity is gone.
            return;
        }
        if (result == null) {
            Toast.makeText(activity.getApplicationContext(), "Download error: "+result, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(activity.getApplicationContext(), "File Downloaded", Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * Builds the same path as doInBackground. On API 24 and above it uses a FileProvider content
     * URI with authority package name plus ".provider" and grants read and write access to every
     * activity that can handle it; on older versions it uses a plain file URI. Exceptions are only
     * printed, so doInBackground still returns the path.
     */
    private void installApk() {
        try {
          String  PATH = mActivity
                    .get()
                    .getApplicationContext()
                    .getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                    .toString();

            File outputFile = new File(PATH, FILE_NAME);

            Intent intent = new Intent(Intent.ACTION_VIEW);


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                Uri uri = FileProvider.getUriForFile(mActivity.get().getApplicationContext(), mActivity.get().getApplicationContext().getPackageName()+".provider", outputFile);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                List<ResolveInfo> resInfoList = mActivity.get().getApplicationContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    mActivity.get().getApplicationContext().grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                // setFlags replaces all earlier flags; the grant flags let the installer read the
                // content URI.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK  |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                intent.setAction(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                intent.setDataAndType(Uri.fromFile(outputFile), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            mActivity.get().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
