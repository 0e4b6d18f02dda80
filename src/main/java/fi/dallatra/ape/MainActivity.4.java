package fi.dallatra.ape;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import fi.dallatra.ape.comm.ApeCommException;
import fi.dallatra.ape.comm.IApeCommHandler;
import fi.dallatra.ape.comm.IXmlFileHandler;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.pricecalc.PriceCalculator;
import fi.dallatra.ape.pricecalc.PriceList;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.log4j.Logger;

public class MainActivity extends SQLiteSelectBaseActivity {

    // debugging / log4j
    private Logger log;

    // progress dialog for updating...
    private ProgressDialog progress;

    // UI: list view
    ListView list;


    /**
     * Initialize TDS module.
     *
     * Sets up the TDS and private travel switches and restores the TDS state.
     */
    private void initTDSModule(Bundle b) {

        Switch swTDS = (Switch) findViewById(R.id.main_accepttds);

        swTDS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                try {
                    Switch mySwitch = (Switch)buttonView;
                    Log.d("MainActivity","Switch state: "+mySwitch.isChecked());

                    // The server status is sent before the local flag is changed. If the send
                    // throws, the local accepting-orders state stays as it was. Off sends status 5
                    // and on sends 1.
                    if (!mySwitch.isChecked()) {
                        // Stop using TDS
                        AppGlobals.Comm(getApplicationContext()).setClientStatus(5, "", 0, "", "", "", "");
                        AppGlobals.TDS(getApplicationContext()).setAcceptingOrders(false);
                    } else {
                        AppGlobals.Comm(getApplicationContext()).setClientStatus(1, "", 0, "", "", "", "");
                        AppGlobals.TDS(getApplicationContext()).setAcceptingOrders(true);
                    }

                } catch (ApeCommException ex) {
                    log.error("onBreakClicked:" + ex.getMessage());
                }
            }
        });

        final ImageView bgYit = (ImageView)findViewById(R.id.image_bg_yit);
        Switch privateSwitch = (Switch)findViewById(R.id.main_privateTravel_switch);
        privateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    Switch mySwitch = (Switch)buttonView;
                    Log.d("MainActivity","Switch private drive state: "+mySwitch.isChecked());
                    if (!mySwitch.isChecked()){
                        AppGlobals.Comm(getApplicationContext()).setSelfDriveOffStatus(false);
                        AppGlobals.Comm(getApplicationContext()).setTrackableStatus(false);
                        bgYit.setVisibility(View.INVISIBLE);
                    } else {
                        AppGlobals.Comm(getApplicationContext()).setSelfDriveOffStatus(true);
                        AppGlobals.Comm(getApplicationContext()).setTrackableStatus(true);
                    }
                } catch (Exception e) {
                    log.error("privateDriveClicked: "+e.getMessage());
                }
            }
        });


        // Initialize TDS
        log.debug("TDS Init: "+AppGlobals.EMOD_TDS);
        // Locations are fetched and the state is restored only when the TDS module is enabled; the
        // switch listeners are attached either way.
        if (AppGlobals.EMOD_TDS) {
            AppGlobals.TDS(getApplicationContext()).fetchLocations();

            // restore TDS state
            if (b != null) {
                // The accepting state is restored from the saved instance bundle. A bundle without
                // the key yields false, and a fresh start always begins accepting orders.
                AppGlobals.TDS(getApplicationContext()).setAcceptingOrders(b.getBoolean("tdsAcceptOrders"));
                log.debug("TDS Init state from memory");
            } else {
                AppGlobals.TDS(getApplicationContext()).setAcceptingOrders(true);
                log.debug("TDS Init state to true");
            }
        }
    }

    /**
     * Set up update handlers and request data and pricelist updates.
     */
    private void getUpdates() {
        // The activity is captured here so the inner handler classes can pass it as the dialog's
        // context.
        final Activity self = this;
        // Setup handler for app version update prompt
        AppGlobals.Comm(this.getApplicationContext()).setAppVersionUpdateHandler(new IApeCommHandler() {
            @Override
            public void handleAppVersionUpdate(final int newV, final String url) {
                Log.d("MainActivity", "Version update: " + newV + " @ " + url);
                // The update prompt is shown through runOnUiThread because the dialog has to be
                // created on the UI thread.
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // prompt for updating
                        ApeAndroid.showDialog2Input(getString(R.string.dlg_app_update_title),
                                getString(R.string.dlg_app_update_brief, String.valueOf(newV)),
                                self, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        try {
                                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                                    Uri.parse(url));
                                            startActivity(intent);
                                        } catch (Exception e) {
                                            log.error("appUpdate", e);
                                        }
                                    }
                                });
                    }
                });
            }
        });

        // Setup handler for pricelist download
        AppGlobals.Comm(this.getApplicationContext()).setPricelistUpdateHandler(new IXmlFileHandler() {
            @Override
            public void handle(String fileName) {
                FileInputStream fis = null;
                try {
                    fis = openFileInput(fileName);
                    log.info("** Updated pricelist received: " + fileName);
                    PriceList plist = new PriceList(MainActivity.this.getApplicationContext());
                    plist.Load(AppGlobals.AFS(getApplicationContext()).readXmlDocument(fis));
                    // The new list replaces the active prices only after Load has succeeded. Any
                    // failure is logged and the previous prices stay in use.
                    PriceCalculator.getInstance().loadPrices(plist);
                    log.info("Pricelist successfully activated for: " + plist.DescriptionField());
                } catch (Exception e) {
                    log.error("load updated pricelist", e);
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        try {
            progress.show();

            AppGlobals.Comm(this.getApplicationContext()).GetPatsDataUpdateCSV(true, "2000-01-01");

            // pricelist
            if (AppGlobals.Comm(getApplicationContext()).getSessionInfo().selectedCarPreset != null) {
                AppGlobals.Comm(this.getApplicationContext()).GetPricelistXmlByPreset(
                        AppGlobals.Comm(getApplicationContext()).getSessionInfo().selectedCarPreset.pricelistId);
                AppGlobals.appPrefs(getApplicationContext()).edit().putInt("saved_sessioninfo_billing_id", AppGlobals.Comm(getApplicationContext()).getSessionInfo().selectedCarPreset.billingCompanyId).commit();

                Log.wtf("instancetest","saving billing id "+AppGlobals.Comm(getApplicationContext()).getSessionInfo().selectedCarPreset.billingCompanyId + " to prefs");
            } else {
                AppGlobals.Comm(this.getApplicationContext()).GetPricelistXml(
                        "2000-01-01");
                // billing id does not change in this case
            }
        } catch (Exception e) {
            // All requests share one try block, so a failure in the data update skips both price
            // list requests.
            log.error("getUpdates", e);
        }
    }

    private void fileGetHandler() {
        // Setup handler for FILE_GET
        AppGlobals.Comm(this.getApplicationContext()).setFileGetHandler(new IApeCommHandler() {
            @Override
            public void handleFILE_GET(String fn) {
                FileInputStream stream = null;
                // fn -> open file
                try {
                    // "ls" is reserved for the directory listing, so a stored file with that exact
                    // name can never be fetched.
                    if (fn.equals("ls")) {
                        // List AFS directory listing
                        AppGlobals.Comm(getApplicationContext()).SendSqlMessageResponse(fn,
                                AppGlobals.AFS(getApplicationContext()).listFiles(), 0);
                        return;
                    }

                    log.debug("Trying " + fn);
                    // Names are first looked up in the app's private files; only a
                    // FileNotFoundException falls back to the log directory, while other failures
                    // go straight to the error response.
                    stream = openFileInput(fn);
                    byte[] b = ApeUtil.streamReadToEndBytes(stream);
                    AppGlobals.Comm(getApplicationContext()).SendSqlMessageResponse(fn,
                            b, 0);
                } catch (FileNotFoundException fnfex) {
                    // try logs
                    String logf = AppGlobals.LogFileRoot + File.separator + fn;
                    log.debug("FNF: trying " + logf);
                    try {
                        // The path is made canonical before the root check so that a name
                        // containing ".." or symbolic links is resolved first; a name that
                        // resolves outside the log root is rejected.
                        File logFile = new File(logf).getCanonicalFile();
                        if (!isInLogFileRoot(logFile)) {
                            // This is caught by the catch just below, so a rejected name is
                            // answered with an "ERROR" response carrying the requested name, the
                            // same as a missing file.
                            throw new FileNotFoundException(fn);
                        }
                        stream = new FileInputStream(logFile);
                        byte b[] = ApeUtil.streamReadToEndBytes(stream);
                        AppGlobals.Comm(getApplicationContext()).SendSqlMessageResponse(fn, b, 0);
                    } catch (Exception e) {
                        // We got nothing; sorrow.
                        try {
                            AppGlobals.Comm(getApplicationContext()).SendSqlMessageResponse("ERROR", e.getMessage(), 0);
                        } catch (Exception ex) {
                            Log.e("MainActivity", "Allfail!", ex);
                        }
                    }
                } catch (Exception e) {
                    log.error("FILE_GET error: " + e.getMessage());
                    try {
                        AppGlobals.Comm(getApplicationContext()).SendSqlMessageResponse("ERROR", e.getMessage(), 0);
                    } catch (Exception ex) {
                        log.error("Error in error", ex);
                    }
                } finally {
                    // Both the private-file and the log-file paths assign the same variable, so
                    // this single close covers whichever stream was opened.
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (Exception e) {
                            // close errors are ignored
                        }
                    }
                }

            }
        });
    }

    /**
     * Checks that a canonical file lies below the log file root.
     */
    private static boolean isInLogFileRoot(File file) throws IOException {
        String root = new File(AppGlobals.LogFileRoot + File.separator).getCanonicalPath();
        if (!root.endsWith(File.separator)) {
            root = root + File.separator;
        }
        // The separator is appended before the prefix test so that a sibling directory whose name
        // merely begins with the root's name (for example "logs2" next to "logs") does not count
        // as inside it. The argument must already be canonical, because the check compares path
        // strings only.
        return file.getPath().startsWith(root);
    }

    /// GPS-specific functionality

    private void buildAlertMessageNoGps() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog is not cancelable, so back or an outside tap cannot close it; the user has to
        // pick yes or no.
        builder.setMessage(R.string.no_gps_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }
}
