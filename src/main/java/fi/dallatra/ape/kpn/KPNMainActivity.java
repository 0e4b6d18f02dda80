/*
 * Runs the main screen of the KPN mode. On creation it restores or looks up the car identity,
 * starts the location service, registers server handlers (app version, CSV database import, price
 * list, remote file requests) and starts a one-second tick on the UI thread. Each tick, bgTimer
 * checks the network class and the location service, then calls update or updateNoFix. Those
 * credit break and wait time, send waypoints at intervals that depend on speed, and refresh the
 * views from the static fields of ApeLocationService and the AppGlobals singletons. logOut tears
 * all of this down and then offers to end the shift, waiting up to 60 seconds for queued files to
 * be sent.
 */
package fi.dallatra.ape.kpn;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import fi.dallatra.ape.ApeLocationService;
import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.BaseActivity;
import fi.dallatra.ape.DiagnosticsListAdapter;
import fi.dallatra.ape.Mailbox;
import fi.dallatra.ape.ProductInfo;
import fi.dallatra.ape.R;
import fi.dallatra.ape.afs.ApeFS;
import fi.dallatra.ape.comm.ApeCommException;
import fi.dallatra.ape.comm.IApeCommHandler;
import fi.dallatra.ape.comm.IXmlFileHandler;
import fi.dallatra.ape.pricecalc.PriceCalculator;
import fi.dallatra.ape.pricecalc.PriceList;
import fi.dallatra.ape.shift.ShiftStatisticsKPN;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.util.ApeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Activity whose state is kept partly in its own fields and partly in static fields of AppGlobals
 * and ApeLocationService, which the tick reads every second.
 */
public class KPNMainActivity extends BaseActivity {

    /**
     * Created in onCreate on the UI thread, so every posted runnable, and with it bgTimer, runs on
     * the main thread.
     */
    public Handler handler;
    /**
     * Kept so that onDestroy and logOut can remove the pending tick with removeCallbacks.
     */
    private Runnable runnable;
    private TextView pauseTimeTV;

    private Logger log;

    //for location
    private int gpsFixLost = 0;
    /**
     * Makes the location text flash; updateViews starts it in the "not loaded" and "not accepting"
     * states and ends it while orders are accepted.
     */
    private ObjectAnimator colorAnim = null;
    /**
     * Time up to which break and wait time have already been credited; calculateTimes moves it
     * forward only by whole seconds.
     */
    private long lastUpdate = System.currentTimeMillis();
    /**
     * Null means this activity has no started location service; logOut sets it back to null after
     * stopping the service.
     */
    private Intent locationIntent = null;

    private static final String TAG = "MainActivity";
    /**
     * True for debuggable builds; it only decides whether the region-change menu item is visible.
     */
    private boolean isDebug = false;
    /**
     * Zero means no value was restored from saved state, and onCreate then reads the car from the
     * session info.
     */
    private int my_carId = 0;
    private String my_regNum = "";
    private int my_carType = 0;
    private boolean processingCargobook = false;

    /**
     * Tick countdown rather than seconds: one tick is about one second, so 1800 ticks give roughly
     * the 30 minutes between incremental database requests.
     */
    private int databaseUpdate = 1800; // update database every 30 min

    /**
     * Empty until the first tick reads the network class, after which it holds the last class
     * seen.
     */
    private String networkType = "";

    /**
     * Starting at 0 makes the first cooldown huge, so the first tick with a GPS fix always sends a
     * waypoint.
     */
    private long lastWaypointSendTime = 0;
    private float lastWaypointSpeed = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_activity_kpn);

        // Becomes true only when the bundle carries the "resume" flag written by
        // onSaveInstanceState, and then the full data download in getUpdates is skipped.
        boolean resumeActivity=false;

        AppGlobals.lmkLogin=false;

        pauseTimeTV = (TextView) findViewById(R.id.main_pausetime);

        // A non-null bundle means the activity is being recreated; the car fields come from it,
        // with 0 or "" where a key is absent.
        if (savedInstanceState != null) {
            resumeActivity = savedInstanceState.getBoolean("resume", false);

            my_regNum = savedInstanceState.getString("my_regNum", "");
            my_carId = savedInstanceState.getInt("my_carId", 0);
            my_carType = savedInstanceState.getInt("my_carType", 0);
        }

        // Initialised before the Comm, Database and TDS accessors used further down in this
        // method.
        AppGlobals.initialize(getApplicationContext());

        //setup logging
        log = Logger.getLogger("KPNMainActivity");
        log.info("MainActivity onCreate");

        // check if debug mode
        isDebug = (0 != (getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        // Fallback for a fresh start, where my_carId is still 0; a restored non-zero id is kept as
        // it is.
        if (my_carId == 0) {
            my_carId = AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId;
            my_regNum = AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber;
        }

        // For color flashing effect of 'no destination location selected'
        colorAnim = ObjectAnimator.ofInt(findViewById(R.id.main_tdslocation), "textColor", Color.GRAY, Color.RED);
        // The animation takes 1000 ms in each direction and reverses forever, so the text goes
        // gray to red and back every 2 seconds; the ArgbEvaluator blends the colours instead of
        // interpolating the raw int.
        colorAnim.setDuration(1000);
        colorAnim.setEvaluator(new ArgbEvaluator());
        colorAnim.setRepeatCount(ValueAnimator.INFINITE);
        colorAnim.setRepeatMode(ValueAnimator.REVERSE);


        handler = new Handler();
        // The runnable posts itself again after bgTimer returns, so ticks repeat about every
        // second plus bgTimer's own run time until removeCallbacks is called.
        runnable = new Runnable() {
            @Override
            public void run() {
                bgTimer();

                handler.postDelayed(this, 1000);
            }
        };
        handler.postDelayed(runnable, 1000);

        //Start the location service
        if (locationIntent == null) {
            locationIntent = new Intent(this, ApeLocationService.class);

            // From API 26 the service is started as a foreground service; on older versions a
            // plain startService is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(locationIntent);
            } else {
                startService(locationIntent);

            }
        }
        //check if GPS is on
        Context context = this;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The GPS check is made once per creation; when the provider is off the user is offered
        // the location settings.
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            this.buildAlertMessageNoGps();
        }

        //initialize distance counter
        ApeLocationService.nonProfitDistance = 0;

        //Start the Mailbox hub
        if (AppGlobals.Mailbox == null) {
            log.debug("Mailbox created");

            AppGlobals.Mailbox = new Mailbox(this);
        }

        // Needs the bundle so that the TDS accept-orders state saved before recreation can be
        // restored.
        initTDSModule(savedInstanceState);

        fileGetHandler();

        // On a fresh start this clears the KPN data and requests the whole database and the price
        // list; on recreation that is skipped.
        if (!resumeActivity) {
            getUpdates();
        } else {
            log.debug("Omitting getUpdates.");
        }

        showNotifications();

        // Called on every creation, including recreation from saved state.
        ShiftStatisticsKPN.getInstance(getApplicationContext()).startShift();
        // Repairs older saved rows before any screen shows them.
        updateDatabaseData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        this.menu = menu;

        // Outside debuggable builds the region change is hidden, so it can only be selected in
        // debug builds.
        if (!isDebug) menu.findItem(R.id.action_change_region).setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        int id = item.getItemId();

        if(id == R.id.action_chauffeursettings){
            showChauffeurSettingsDialog();
            return true;
        }else if(id == R.id.action_test_activity){
            return true;
        }else if ( id == R.id.action_change_region ) {
            changeRegionDialog();
            return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Check APE application status and notify user about potential issues
     */
    protected void showNotifications() {
        // checkErrors returns the problem texts; each becomes a line prefixed with "*", so two
        // errors A and B give "*A\n*B\n". No dialog is shown when the array is empty.
        DiagnosticsListAdapter dla=new DiagnosticsListAdapter(this);

        String[] err=dla.checkErrors();
        if (err.length>0) {
            StringBuilder sb=new StringBuilder();
            for (int i=0;i<err.length;i++) {
                sb.append("*"+err[i]+"\n");
            }

            ApeAndroid.showDialogOk(getString(R.string.diag_errors_title), sb.toString(),this);
        }

    }




    /**
     * Fills the dialog from AppGlobals.Conf using the opt getters, and on OK writes the fields
     * back and persists them with saveClientConf; the dialog closes only after a successful save.
     */
    public void showChauffeurSettingsDialog() {

        final Dialog dlg = new Dialog(this);
        dlg.setContentView(R.layout.dialog_chauffeursettings);
        dlg.setTitle(getString(R.string.action_chauffeursettings));

        final EditText etCName = (EditText) dlg.findViewById(R.id.chauffeur_cname);
        final EditText etCId = (EditText) dlg.findViewById(R.id.chauffeur_cid);
        final EditText etCPhone = (EditText) dlg.findViewById(R.id.chauffeur_cphone);
        final EditText etDiscount = (EditText) dlg.findViewById(R.id.chauffeur_discount);
        TextView tvTPId  = (TextView) dlg.findViewById(R.id.chauffeur_travelpaymentid);
        final EditText etEMail = (EditText) dlg.findViewById(R.id.chauffeur_cemail);

        // Read existing discount settings
        etCName.setText(AppGlobals.Conf.optString("cCompanyName"));
        etCId.setText(AppGlobals.Conf.optString("cCompanyId"));
        etCPhone.setText(AppGlobals.Conf.optString("cPhone"));
        etDiscount.setText(String.valueOf(AppGlobals.Conf.optInt("meterDiscount")));
        etEMail.setText(AppGlobals.Conf.optString("cEmail"));

        Button okBtn = (Button) dlg.findViewById(R.id.chauffeur_okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                try {
                    log.info("CHAUFFEUR SETTINGS MODIFIED:");
                    log.debug("My discount-%: "+etDiscount.getText());

                    // The discount is parsed first, so a non-numeric value such as "12%" throws
                    // NumberFormatException before any key is written and nothing is saved.
                    AppGlobals.Conf.put("meterDiscount", Integer.valueOf(etDiscount.getText().toString()));
                    AppGlobals.Conf.put("cCompanyName",etCName.getText());
                    AppGlobals.Conf.put("cCompanyId",etCId.getText());
                    AppGlobals.Conf.put("cPhone",etCPhone.getText());
                    AppGlobals.Conf.put("cEmail",etEMail.getText());

                    AppGlobals.saveClientConf();
                    Toast.makeText(getApplicationContext(), getString(R.string.settings_saved_successfully), Toast.LENGTH_SHORT).show();

                    dlg.dismiss();
                } catch (NumberFormatException e) {
                    log.error("saveChauffeurSettings NFE", e);
                    Toast.makeText(getApplicationContext(), getString(R.string.discount_percent_wrong_format_msg), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    log.error("saveChauffeurSettings", e);
                    Toast.makeText(getApplicationContext(), getString(R.string.unexpected_error_in_saving_msg), Toast.LENGTH_SHORT).show();
                }
                ;
            };
        });
        Button cancelBtn = (Button) dlg.findViewById(R.id.chauffeur_cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        dlg.show();

    }


    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Runs when the system may destroy and later recreate the activity; what is written here
        // is read back in onCreate and initTDSModule.
        log.warn("MainActivity onSaveInstanceState called. Abrupt termination detected? car "+my_carId);

        // Add save points
        super.onSaveInstanceState(savedInstanceState);

        // The flag that makes the next onCreate skip getUpdates.
        savedInstanceState.putBoolean("resume",true);

        savedInstanceState.putString("my_regNum", my_regNum);
        savedInstanceState.putInt("my_carId", my_carId);
        savedInstanceState.putInt("my_carType", my_carType);
        // Read back in initTDSModule only when EMOD_TDS is set.
        savedInstanceState.putBoolean("tdsAcceptOrders", AppGlobals.TDS(getApplicationContext()).isAcceptingOrders());
    }

    /**
     * INIT TDS MODULE
     */
    private void initTDSModule(Bundle savedInstanceState) {
        // Unchecked sends client status 6 (on break) and stops accepting TDS orders; checked sends
        // status 1 (ready) and accepts them. A failed status send is only logged.
        ToggleButton tdsBtn = (ToggleButton) findViewById(R.id.main_accepttds);
        tdsBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                try {
                    ToggleButton chkBox = (ToggleButton) b;
                    Log.d(TAG, "Switch state: " + chkBox.isChecked());

                    if (!chkBox.isChecked()) {
                        // status 6: on break
                        AppGlobals.Comm(getApplicationContext()).setClientStatus(6, null);

                        AppGlobals.TDS(getApplicationContext()).setAcceptingOrders(false);
                    } else {
                        // status 1: ready
                        AppGlobals.Comm(getApplicationContext()).setClientStatus(1, null);

                        AppGlobals.TDS(getApplicationContext()).setAcceptingOrders(true);
                    }
                } catch (ApeCommException e) {
                    log.error("onBreakClicked:" + e.getMessage());
                }
            }
        });


        log.debug("TDS Init: " + AppGlobals.EMOD_TDS);
        // Locations and the accept state are set only when the TDS module is enabled; without it
        // only the toggle listener is attached.
        if (AppGlobals.EMOD_TDS) {
            AppGlobals.TDS(getApplicationContext()).fetchLocations();

            if(savedInstanceState!=null) {
                // getBoolean without a default gives false when the key is absent, so a bundle
                // saved without it restores "not accepting".
                boolean tdsAcceptingOrders=savedInstanceState.getBoolean("tdsAcceptOrders");
                AppGlobals.TDS(getApplicationContext()).setAcceptingOrders(tdsAcceptingOrders);
                log.debug("TDS Init state from memory");
            } else {
                // A fresh start always begins in the accepting state; updateViews later moves the
                // toggle to match.
                AppGlobals.TDS(getApplicationContext()).setAcceptingOrders(true);
                log.debug("TDS Init state to true");
            }
        }


    }

    /**
     * Registers the three update handlers on Comm first and then sends the requests whose replies
     * they handle. The CSV and price-list handlers read the received file from app-private storage
     * by the name they are given.
     */
    private void getUpdates() {
        // Assign version update channel
        AppGlobals.Comm(getApplicationContext()).setAppVersionUpdateHandler(new IApeCommHandler() {

            @Override
            public void handleAppVersionUpdate(int updateAvailable, String url){
                // Got version info
                Log.d(TAG, "Version update: " + updateAvailable + " @ " + url);
            }
        });

        //Assign pats-csv channel
        AppGlobals.Comm(getApplicationContext()).setSqliteUpdateCSVHandler(new IApeCommHandler() {
            @Override
            public void handleSQLiteUpdateCSV(String filename) {
                // CSV update file was received from server

                Date start=new Date();

                FileInputStream fis = null;
                try {
                    Log.d(TAG,"CSV-import: "+filename);

                    // The received file is copied to external storage under a "rahtiape_" prefix
                    // before it is imported, so a copy remains even if the import fails.
                    ApeFS.copyInternalToExternal(filename,"rahtiape_"+filename);

                    fis = openFileInput(filename);
                    // The CSV is read as UTF-8 and imported into the local database.
                    AppGlobals.Database(getApplicationContext()).importCSV(new InputStreamReader(fis,"UTF-8"));

                    // This timestamp is what updateViews later sends to ask only for newer data.
                    AppGlobals.Database(getApplicationContext()).setLastUpdateTimestamp();

                    // The internal file is deleted only on the success path; after a failure it
                    // stays in place.
                    deleteFile(filename);

                    // The server gets a positive acknowledgement with "OK"; on failure a negative
                    // one with the exception message is sent.
                    AppGlobals.Comm(getApplicationContext()).SendPatsDataUpdateAck(start, true, "OK");

                    // The toast is posted to the UI thread with runOnUiThread, because this
                    // callback runs on Comm's side and not necessarily on the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), R.string.main_sqliteupdate_success, Toast.LENGTH_SHORT).show();
                        }
                    });

                } catch (Exception e) {
                    log.error("CSV-import", e);

                    try {
                        // A failure to send the negative acknowledgement is ignored so the error
                        // toast is still shown.
                        AppGlobals.Comm(getApplicationContext()).SendPatsDataUpdateAck(start, false, e.getMessage());
                    } catch (Exception ignored) {}

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), R.string.main_sqliteupdate_error, Toast.LENGTH_SHORT).show();

                        }
                    });
                } finally {
                    try {
                        fis.close();
                    } catch (Exception ignored) {}

                }
            } // channel handler
        }); // csv


        AppGlobals.Comm(getApplicationContext()).setPricelistUpdateHandler(new IXmlFileHandler() {
            @Override
            public void handle(String filename) {
                //Pricelist file updated.

                FileInputStream fis=null;
                try {
                    fis=openFileInput(filename);


                    log.info("** Updated pricelist received: "+filename);
                    PriceList plist=new PriceList(getApplicationContext());
                    // The received XML is parsed into a PriceList, which loadPrices then installs
                    // in the PriceCalculator singleton; any failure is only logged.
                    plist.Load(AppGlobals.AFS(getApplicationContext()).readXmlDocument(fis));

                    PriceCalculator.getInstance().loadPrices(plist);
                    log.info("Pricelist successfully activated for: "+plist.DescriptionField());
                } catch (Exception e) {
                    log.error("load updated pricelist",e);

                } finally {
                    if (fis!=null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        // Get updates
        try {

            // Check new version

            AppGlobals.Comm(getApplicationContext()).getAppVersionUpdate(ProductInfo.getApeVersion(getApplicationContext()), "alpha");

            // Request CSV update for whole database (filedate=2000-01-01 00:00:00)

            AppGlobals.Database(getApplicationContext()).deleteKPNData();

            AppGlobals.Comm(getApplicationContext()).GetPatsDataUpdateCSV(true,"2000-01-01 00:00:00");

            // Request pricelist update
            AppGlobals.Comm(getApplicationContext()).GetPricelistXml("2000-01-01");

        } catch (Exception e) {
            log.error("getUpdates",e);
        }
    }


    private void fileGetHandler() {
        // Serves remote FILE_GET requests. "ls" returns the file listing; any other name is looked
        // up first among app-private files and then under LogFileRoot; every failure is answered
        // with an "ERROR" response that carries the message.
        AppGlobals.Comm(getApplicationContext()).setFileGetHandler(new IApeCommHandler() {
            @Override
            public void handleFILE_GET(String filename) {
                FileInputStream fis=null;
                try {
                    try {
                        // "ls" is a reserved name and is never treated as a file.
                        if (filename.equals("ls")) {
                            AppGlobals.Comm(getApplicationContext()).SendSqlMessageResponse(filename,AppGlobals.AFS(getApplicationContext()).listFiles(),0);
                            return;
                        }

                        //Try application files
                        log.debug("Trying "+filename);
                        // openFileInput resolves plain names in app-private storage and rejects
                        // names with path separators with IllegalArgumentException, which goes to
                        // the generic catch below.
                        fis = openFileInput(filename);

                        byte[] data=ApeUtil.streamReadToEndBytes(fis);

                        AppGlobals.Comm(getApplicationContext()).SendSqlMessageResponse(filename,data,0);
                        return; // ok
                    } catch (FileNotFoundException e) {
                        // try log files

                        String ape_filename= AppGlobals.LogFileRoot + File.separator +filename;

                        log.debug("FNF: trying "+ape_filename );

                        try {
                            File logRoot = new File(String.valueOf(AppGlobals.LogFileRoot));
                            // A name such as "../x" canonicalises outside the log root and is
                            // rejected with FileNotFoundException, which the catch turns into an
                            // "ERROR" response.
                            if (!isInsideFolder(logRoot, new File(ape_filename))) {
                                throw new FileNotFoundException(filename);
                            }

                            fis=new FileInputStream(ape_filename);

                            byte[] data=ApeUtil.streamReadToEndBytes(fis);

                            AppGlobals.Comm(getApplicationContext()).SendSqlMessageResponse(filename,data,0);
                        } catch (Exception ex) {
                            try {
                                AppGlobals.Comm(getApplicationContext()).SendSqlMessageResponse("ERROR", ex.getMessage(), 0);
                            } catch (Exception ex2) {
                                Log.e(TAG, "Allfail!", ex2);
                            }
                        }
                        return;
                    } catch (Exception e) {
                        log.error("FILE_GET error: "+e.getMessage());
                        try {
                            AppGlobals.Comm(getApplicationContext()).SendSqlMessageResponse("ERROR", e.getMessage(), 0);
                        } catch (Exception ex) {
                            log.error("Error in error",ex);
                        }


                    }
                } finally {
                    try { fis.close(); } catch (Exception ignored) {}
                }

            }
        });
    }



    /**
     * Compares canonical paths, so ".." and symbolic links are resolved before the prefix test.
     * The separator is appended so that base /data/logs accepts /data/logs/a but not
     * /data/logs2/a; getCanonicalPath may throw IOException, which the caller handles.
     */
    private static boolean isInsideFolder(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return target.getCanonicalPath().startsWith(basePath);
    }

    private void buildAlertMessageNoGps() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be dismissed by back or an outside tap; Yes opens the system location
        // settings and No only closes it.
        builder.setMessage(R.string.no_gps_msg)
               .setCancelable(false)
               .setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                       startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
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

    /**
     * On each resume the break time is refreshed and the client status is sent again from the
     * toggle: unchecked sends status 6 and stops accepting orders, checked sends status 1 and
     * accepts them.
     */
    @Override
    public void onResume(){
        super.onResume();

        Context context = this;
        ShiftStatisticsKPN ssk = ShiftStatisticsKPN.getInstance(context);
        pauseTimeTV.setText(ApeFormat.secondsToHHMMSS(ssk.getShiftInfo().totalBreakTime));

        // Update current status(?)
        try {
            ToggleButton btn = (ToggleButton)findViewById(R.id.main_accepttds);

            if (!btn.isChecked()) {
                AppGlobals.Comm(getApplicationContext()).setClientStatus(6, null);
                AppGlobals.TDS(getApplicationContext()).setAcceptingOrders(false);
            } else {
                AppGlobals.Comm(getApplicationContext()).setClientStatus(1, null);
                AppGlobals.TDS(getApplicationContext()).setAcceptingOrders(true);
            }
        } catch (ApeCommException e) {
            log.error(e.getMessage());
        }
        Log.d(TAG, "Resume MainActivity");
    }

    @Override
    public void onPause(){
        super.onPause();
        Log.d(TAG, "MainActivity onPause");
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Stops the one-second tick so bgTimer no longer runs for a destroyed activity.
        handler.removeCallbacks(runnable);

    }

    /**
     * Called once per tick from update or updateNoFix. Besides refreshing the screen it counts
     * down to the periodic incremental database request.
     */
    private void updateViews() {
        Context context = this;
        ShiftStatisticsKPN ssk = ShiftStatisticsKPN.getInstance(context);
        pauseTimeTV.setText(ApeFormat.secondsToHHMMSS(ssk.getShiftInfo().totalBreakTime));

        // Decremented once per call; when it goes from 1 to 0 an incremental CSV is requested from
        // the last import timestamp. The counter is reset even if the request fails, so the next
        // try comes a full cycle later.
        if (--databaseUpdate <= 0) {
            try {
                AppGlobals.Comm(getApplicationContext()).GetPatsDataUpdateCSV(false, AppGlobals.Database(getApplicationContext()).getLastUpdateTimestamp());
            } catch (ApeCommException e) {
                e.printStackTrace();
            }
            databaseUpdate = 1800; // update pats.db in every half hour
        }



        TextView tdsLocationTV = (TextView) findViewById(R.id.main_tdslocation);

        // Three display states: locations not loaded shows placeholder text flashing; accepting
        // orders shows the location name steadily in the accepting colour; otherwise the name
        // flashes.
        if (!AppGlobals.TDS(getApplicationContext()).isLocationsReady()) {
            // update location name not ready
            if (!colorAnim.isRunning()) colorAnim.start();

            tdsLocationTV.setText(R.string.tds_loc_not_loaded);
        } else if (AppGlobals.TDS(getApplicationContext()).isAcceptingOrders()) {
            // stop flashing while accepting orders
            if (colorAnim.isRunning()) colorAnim.end();

            tdsLocationTV.setText(AppGlobals.TDS(getApplicationContext()).getCurrentLocationName());
            tdsLocationTV.setTextColor(getResources().getColor(R.color.apeTDSAccepting));
        } else {
            // Update location name
            if (!colorAnim.isRunning()) colorAnim.start();

            tdsLocationTV.setText(AppGlobals.TDS(getApplicationContext()).getCurrentLocationName());
            if (AppGlobals.TDS(getApplicationContext()).isAcceptingOrders()) tdsLocationTV.setTextColor(getResources().getColor(R.color.apeTDSAccepting));
        }

        ToggleButton tdsButton = (ToggleButton) findViewById(R.id.main_accepttds);
        // The toggle follows the TDS state only when the two differ; setChecked then fires the
        // checked-change listener from initTDSModule, which sends status 1 or 6 to the server.
        if (AppGlobals.TDS(getApplicationContext()).isAcceptingOrders() != tdsButton.isChecked()) {
            tdsButton.setChecked(AppGlobals.TDS(getApplicationContext()).isAcceptingOrders());
        }

        TextView tvDistances = (TextView) findViewById(R.id.main_indicator_speed);
        // Shows the static non-profit distance and current speed of the location service through a
        // format string.
        tvDistances.setText(getString(R.string.main_speed_indicator_string, ApeLocationService.nonProfitDistance, ApeLocationService.currentSpeed));
    }

    /**
     * Clears the distance and position values that restartLocationService saves, stops the tick,
     * the location service, the Mailbox and TDS, then asks whether to end the shift. Choosing to
     * end it sends the shift data and waits for the queue; the other choice finishes without
     * ending the shift.
     */
    @Override
    public void logOut(View view) {
        super.logOut(view);
        // Removing these keys prevents a later session from reading distances or a position saved
        // during this one.
        AppGlobals.appPrefs(getApplicationContext()).edit().remove("prevTotal").apply();
        AppGlobals.appPrefs(getApplicationContext()).edit().remove("prevNonProfit").apply();
        AppGlobals.appPrefs(getApplicationContext()).edit().remove("prevLat").apply();
        AppGlobals.appPrefs(getApplicationContext()).edit().remove("prevLon").apply();
        AppGlobals.appPrefs(getApplicationContext()).edit().remove("prevLocMillis").apply();
        handler.removeCallbacks(runnable);
        log.debug("background timer removed.");
        stopService(locationIntent);
        locationIntent = null;
        log.debug("Location service stopped.");


        if (AppGlobals.Mailbox!=null) {
            AppGlobals.Mailbox.stop();
        }

        AppGlobals.TDS(getApplicationContext()).stop();


        try {
            final ShiftStatisticsKPN ssk = ShiftStatisticsKPN.getInstance(getApplicationContext());
            // The end time is set before the dialog, so it is the moment of logging out and not
            // the moment the user answers.
            ssk.setEndTime();


            ApeAndroid.showDialog2Input(getString(R.string.shift_enddialog_title), getString(R.string.shift_enddialog_prompt, ApeFormat.dateTimeFormat().format(ssk.getShiftInfo().shiftStartTime)), this
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The shift info is handed to Comm before endShift is called on the
                            // same statistics object.
                            AppGlobals.Comm(KPNMainActivity.this.getApplicationContext()).sendShiftInfoKPN(ShiftStatisticsKPN.getInstance(KPNMainActivity.this.getApplicationContext()));

                            log.debug("Endind shift...");
                            log.debug(ssk.toXML());

                            ssk.endShift();

                            final ProgressDialog prog = new ProgressDialog(KPNMainActivity.this);
                            prog.setMessage(getString(R.string.sending_shift_data));
                            prog.setCancelable(false);
                            prog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            prog.show();

                            //wait until APEComm signals that send is complete, or 60 sec timeout occurs

                            log.debug("Unsent files: "+ AppGlobals.Comm(getApplicationContext()).getNumberOfUnsentFiles());

                            // A one-element array, because the anonymous runnable can only change
                            // a captured value through a final reference; it counts down the
                            // 60-second wait.
                            final int[] timer = {60};
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The first check comes 1 s after posting and the count is 59
                                    // by then. Polling continues while the count is positive and
                                    // files remain unsent; at 0 the timeout dialog appears, which
                                    // finishes the activity on OK.
                                    timer[0]--;

                                    if (timer[0] > 0 && AppGlobals.Comm(getApplicationContext()).getNumberOfUnsentFiles()>0) {
                                        handler.postDelayed(this, 1000);
                                    } else {

                                        if (timer[0]<=0) {
                                            // Time out
                                            log.debug("Timeout during sending shift data. Quitting.");

                                            ApeAndroid.showDialogOk(getString(R.string.error_title), getString(R.string.shift_info_not_sent_msg), KPNMainActivity.this, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    prog.cancel();
                                                    KPNMainActivity.this.finish();
                                                }
                                            });
                                        } else if (AppGlobals.Comm(getApplicationContext()).getNumberOfUnsentFiles()==0) {
                                            prog.cancel();
                                            log.debug("Shift info sent.");
                                            KPNMainActivity.this.finish();
                                        }


                                        handler.removeCallbacks(this);
                                    }
                                }
                            }, 1000);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            log.debug("Logging out without ending shift...");
                            log.debug(ssk.toXML());

                            KPNMainActivity.this.finish();
                        }
                    }) ;
            // Runs as soon as showDialog2Input returns, independent of which button the user later
            // presses.
            ssk.flushShiftFile();
        } catch (Exception e) {
            // Any failure while ending the shift is logged and the activity still finishes, so
            // logout is never blocked.
            log.warn("ShiftStatistics:ENDSHIFT failed: " + e.getMessage() + ". APE has crashed at runtime?");
            finish();
        }
    }

    public void OnReportsClick(View view) {
        startActivity(new Intent(this, KPNReportsActivity.class));
    }

    /**
     * The tapped view picks the trip type: the manual contract button gives 1, the hourwork button
     * gives 2, and any other view returns without doing anything.
     */
    public void OnStartContractTrip(View view) {
        int tripType=1;

        if (view.getId()==R.id.main_manualcontract) {
            tripType=1;

        } else if (view.getId()==R.id.main_start_hourwork_drive) {
            tripType=2;
        } else {
            return;
        }

        final Intent intent = new Intent(getApplicationContext(), KPNPreFillActivity.class);
        intent.putExtra("travelType", tripType);

        // When a saved trip exists, the user can continue it (KPNLoadingActivity with the loaded
        // data) or start a new one (KPNPreFillActivity with the trip type).
        if (AppGlobals.AFS(getApplicationContext()).KPNTripJSONExists()) {
            log.debug("Found saved trip data.");

            final ApeTripData data = new ApeTripData();
            try {
                data.fromJSONObject(AppGlobals.AFS(getApplicationContext()).KPNLoadTrip());

                // Stays empty for a saved travelType other than 1 or 2, and the message is then
                // formatted with an empty mode.
                String modeFormat="";
                if (data.travelType == 2) {
                    modeFormat=getString(R.string.hourwork_drive_nocap);
                } else if (data.travelType == 1) {
                    modeFormat=getString(R.string.contract_drive_nocap);
                }

                // The dialog shows the earlier of the two start times: front 10:00 and rear 10:05
                // shows 10:00, while front 10:10 and rear 10:05 shows 10:05.
                if (data.tripStartTimeFront.getTime()<=data.tripStartTimeRear.getTime()) {
                    ApeAndroid.showDialog2Input(getString(R.string.kpn_continue_old_title), getString(R.string.kpn_continue_old_message, modeFormat, ApeFormat.dateTimeFormat().format(data.tripStartTimeFront)), this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getApplicationContext(), KPNLoadingActivity.class);
                            intent.putExtra("tripData", data);

                            log.debug("Continuining saved trip.");
                            log.debug(data.toString());

                            startActivity(intent);

                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(intent);

                        }
                    });
                } else {
                    ApeAndroid.showDialog2Input(getString(R.string.kpn_continue_old_title), getString(R.string.kpn_continue_old_message, modeFormat, ApeFormat.dateTimeFormat().format(data.tripStartTimeRear)), this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getApplicationContext(), KPNLoadingActivity.class);
                            intent.putExtra("tripData", data);

                            log.debug("Continuining saved trip.");
                            log.debug(data.toString());

                            startActivity(intent);

                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(intent);

                        }
                    });
                }
            } catch (Exception e) {
                log.error("error loading json: "+e);
                startActivity(intent);
            }
        } else {
            if (tripType == 1) {
                log.debug("Starting new contract trip.");
            } else if (tripType == 2) {
                log.debug("Starting new hourwork trip.");
            }
            startActivity(intent);
        }
    }

    /**
     * Tick path while a GPS fix exists: resets the lost-fix counter, credits break and wait time,
     * possibly sends a waypoint and refreshes the screen.
     */
    public void update() {
        gpsFixLost=0;
        calculateTimes();
        sendWaypoint();

        // For writing stuff in the screen and app main thread
        updateViews();
    }

    /**
     * Sends a waypoint when the time since the last send exceeds a limit that shrinks with speed:
     * above 80 the limit is 20 s, above 50 it is 30 s, above 20 it is 40 s, otherwise 120 s. For
     * example, speed 60 with 35 s elapsed sends, while speed 60 with 25 s does not.
     */
    public void sendWaypoint() {

        // Compute time since waypoint was send
        long waypointSendCooldown = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastWaypointSendTime);

        boolean waypointSend=false;

        // The limits fall as the tiers rise, so whenever a lower tier would pass, a higher
        // matching tier has already passed; the else-if order therefore never blocks a send.
        if (ApeLocationService.currentSpeed>80 && waypointSendCooldown > 20) {
            waypointSend=true;
        } else if (ApeLocationService.currentSpeed > 50 && waypointSendCooldown > 30) {
            waypointSend=true;
        } else if (ApeLocationService.currentSpeed > 20 && waypointSendCooldown > 40) {
            waypointSend=true;
        } else {
            if (waypointSendCooldown > 120) {
                waypointSend=true;
            }
        }

        lastWaypointSpeed = ApeLocationService.currentSpeed;

        if (waypointSend) {
            try {
                // Add waypoint
                AppGlobals.Comm(getApplicationContext()).sendWaypoint(ApeLocationService.latitude, ApeLocationService.longitude, 0, ApeLocationService.currentSpeed, ApeLocationService.bearing, 0);
                // The send time is updated only after sendWaypoint returns, so after an exception
                // the next tick tries again.
                lastWaypointSendTime = System.currentTimeMillis();

                String extraSats="?";
                if (ApeLocationService.currentLocation != null) {
                    // "?" is logged when there is no location yet; otherwise the satellite count
                    // comes from the location extras.
                    extraSats = String.valueOf(ApeLocationService.currentLocation.getExtras().getInt("satellites"));
                }

                // When Comm is not connected the waypoint stays queued, according to the log text.
                if (AppGlobals.Comm(getApplicationContext()).isConnected()) {
                    log.debug("Waypoint sent. Speed: " + ApeLocationService.currentSpeed + ", GPS accuracy: " + ApeLocationService.currentLocation.getAccuracy() + ", satellites: " + extraSats);
                } else {
                    log.debug("Not connected to server! Waypoint saved in queue. Speed: " + ApeLocationService.currentSpeed + ", GPS accuracy: " + ApeLocationService.currentLocation.getAccuracy() + ", satellites: " + extraSats);

                }
            } catch (ApeCommException e) {
                log.error("ApeComm ex: " + e.getMessage());
            } catch (Exception e) {
                log.error("backgroundThread: " + e.getMessage());
            }
        }
    }


    /**
     * Tick path without a GPS fix: no waypoint is sent, but break and wait time and the views
     * still update. After 30 consecutive ticks (about 30 s) the location service is restarted and
     * the count starts again from zero.
     */
    public void updateNoFix() {
        gpsFixLost++;

        if (gpsFixLost >= 30) {
            gpsFixLost=0;
            log.debug("GPS signal lost over 30 seconds! Trying to fix by restarting location service...");
            restartLocationService();
        }

        calculateTimes();

        updateViews();
    }

    private void calculateTimes() {
        // calculate waiting and pause times (status 6: on break, status 3: waiting)
        // Only whole seconds are added, and lastUpdate moves on by them, so the remainder counts
        // in the next tick. Example: a 1900 ms gap adds 1 s and keeps 900 ms.
        long elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastUpdate);
        if (AppGlobals.Comm(getApplicationContext()).getClientStatus() == 6) {
            ShiftStatisticsKPN.getInstance(getApplicationContext()).getShiftInfo().totalBreakTime += elapsedSeconds;
        } else if (AppGlobals.Comm(getApplicationContext()).getClientStatus() == 3) {
            ShiftStatisticsKPN.getInstance(getApplicationContext()).getShiftInfo().totalWait += elapsedSeconds;
        }
        // Moving on every tick means time spent in other statuses is never added later when the
        // status becomes 6 or 3.
        lastUpdate += TimeUnit.SECONDS.toMillis(elapsedSeconds);
    }

    public void onCargobooksClicked(View view) {
        Intent intent = new Intent(this, KPNCargobooksActivity.class);
        startActivity(intent);
    }

    public void onTempStoragesClicked(View view) {
        Intent intent = new Intent(this, KPNTempStoragesActivity.class);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Thank you, I'll remain on this activity ;)
    }

    /**
     * Place core worker thread inside background timer
     */
    private void bgTimer() {
        // Check if network class has changed
        if (networkType.equals("")) {
            // The first tick only records the class; later ticks log and store it when it changes.
            networkType = ApeUtil.getNetworkClass(this);
            log.info("Network type: " + networkType);
        } else if (!ApeUtil.getNetworkClass(this).equals(networkType)) {
            log.info("Network type changed from " + networkType + " to " + ApeUtil.getNetworkClass(this));
            networkType = ApeUtil.getNetworkClass(this);
        }


        // Checked every tick, so a stopped location service is restarted within about a second.
        if (!isMyServiceRunning(ApeLocationService.class)) {
            log.debug("Location service not running!!!! Trying to restart...");
            restartLocationService();
        }

        if (ApeLocationService.hasGPSFix) update(); else updateNoFix();
    }

    /**
     * Matches running services by fully qualified class name against the class given.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the service's distances, last location time and last position in app preferences under
     * the keys logOut clears, then stops the old service if this activity started one and starts a
     * new one.
     */
    private void restartLocationService() {
        //Save existing distances just in case
        AppGlobals.appPrefs(getApplicationContext()).edit().putFloat("prevNonProfit", ApeLocationService.nonProfitDistance).apply();
        AppGlobals.appPrefs(getApplicationContext()).edit().putFloat("prevTotal", ApeLocationService.totalDistance).apply();
        AppGlobals.appPrefs(getApplicationContext()).edit().putLong("prevLocMillis", ApeLocationService.lastLocationMillis).apply();

        log.debug("Saving distances... nonprofit: "+ApeLocationService.nonProfitDistance+", total: "+ApeLocationService.totalDistance);

        if (ApeLocationService.currentLocation != null) {
            // Coordinates are stored as float, so they keep less precision than the double values
            // of the location.
            AppGlobals.appPrefs(getApplicationContext()).edit().putFloat("prevLat", (float) ApeLocationService.currentLocation.getLatitude()).apply();
            AppGlobals.appPrefs(getApplicationContext()).edit().putFloat("prevLon", (float) ApeLocationService.currentLocation.getLongitude()).apply();

            log.debug("Save last position ["+ApeLocationService.currentLocation.getLatitude()+", "+ApeLocationService.currentLocation.getLongitude()+"] before restarting location service");
        }

        // Restart service
        if (locationIntent != null) stopService(locationIntent);
        locationIntent = new Intent(this, ApeLocationService.class);

        // The same API 26 split as in onCreate, because the new service may be started while the
        // app is not in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(locationIntent);
        } else {
            startService(locationIntent);
        }
    }

    public void launchBulletins(View v) {
        startActivity(new Intent(KPNMainActivity.this, BulletinsActivity.class));
    }

    /**
     * Update data in older database, so data can be correctly shown in preview.
     */
    public void updateDatabaseData() {
        String sql = "SELECT kst.travels_mass_type, ksc.mass_unit, kst.cargobook_id FROM kpn_saved_travels kst LEFT JOIN kpn_saved_cargobooks ksc ON kst.cargobook_id=ksc.cargobook_id";
        Cursor cursor = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery(sql, null);
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop body
        // never runs.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // The UPDATE targets all empty rows of that cargobook, so later rows of the same
            // cargobook already have a value written when they are reached. If no cargobook row
            // matches, mass_unit is null and null is written.
            if (cursor.getString(cursor.getColumnIndex("travels_mass_type")) == null || ("").equals(cursor.getString(cursor.getColumnIndex("travels_mass_type")))) {
                AppGlobals.Database(getApplicationContext()).getDatabase().execSQL(
                        "UPDATE kpn_saved_travels SET " +
                                "travels_mass_type" + "=? WHERE " + "cargobook_id" + "=? AND (travels_mass_type IS NULL OR travels_mass_type='')",
                        new String[]{cursor.getString(cursor.getColumnIndex("mass_unit")), cursor.getString(cursor.getColumnIndex("cargobook_id"))});
                Log.d("testiii", "update travels mass type to " + cursor.getString(cursor.getColumnIndex("mass_unit")));
            }
            cursor.moveToNext();
        }
        cursor.close();

        // Grouping by cargobook gives one row per cargobook: with travels starting at 08:00 and
        // 09:30, min_time is 08:00 and becomes the creation time when creation_time is null.
        String sql2 = "SELECT cb.creation_time, MIN(t.start_time) AS min_time, cb.cargobook_id FROM kpn_saved_travels t LEFT JOIN kpn_saved_cargobooks cb ON t.cargobook_id=cb.cargobook_id GROUP BY t.cargobook_id";
        Cursor cursor2 = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery(sql2, null);
        cursor2.moveToFirst();
        while (!cursor2.isAfterLast()) {
            if (cursor2.getString(cursor2.getColumnIndex("creation_time")) == null) {
                AppGlobals.Database(getApplicationContext()).getDatabase().execSQL(
                        "UPDATE kpn_saved_cargobooks SET " +
                                "creation_time" + "=? WHERE " + "cargobook_id" + "=?",
                        new String[]{cursor2.getString(cursor2.getColumnIndex("min_time")), cursor2.getString(cursor2.getColumnIndex("cargobook_id"))});
                Log.d("testiii", "set cargobook_id " + cursor2.getString(cursor2.getColumnIndex("cargobook_id")) + " creation_time to " + cursor2.getString(cursor2.getColumnIndex("min_time")));
            }
            cursor2.moveToNext();
        }
        cursor2.close();
    }

    public void testSS(View v){
    }
}
