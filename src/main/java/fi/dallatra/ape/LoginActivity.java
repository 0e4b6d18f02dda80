/*
 * Runs the login screen. On creation it checks runtime permissions, loads the shared configuration
 * through AppGlobals, and decides which of one or two server connections and which main activity
 * class the session will use. From this screen the user signs in, registers the vehicle, picks a
 * Bluetooth printer or resets all stored data. A login starts the TDS and ApeComm objects returned
 * by AppGlobals. Its result comes back asynchronously through an IConnectionHandler, which may
 * first ask the user for a car preset and then launches the main activity for a result. When that
 * activity returns, onActivityResult logs the user out and clears the form. State is shared
 * through AppGlobals.Conf, the activity's SharedPreferences (prefs and editor), and the fields
 * mainActivityClass and lastSelected.
 */
package fi.dallatra.ape;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.android.volley.VolleyError;

import fi.dallatra.ape.bt.BluetoothActivity;
import fi.dallatra.ape.bt.BluetoothService;
import fi.dallatra.ape.car_preset.CarPreset;
import fi.dallatra.ape.car_preset.CarPresetAdapter;
import fi.dallatra.ape.comm.ApeComm;
import fi.dallatra.ape.comm.IApeCommHandler;
import fi.dallatra.ape.comm.IConnectionHandler;
import fi.dallatra.ape.pricecalc.PriceCalculator;
import fi.dallatra.ape.registration.CompanyRegistration;
import fi.dallatra.ape.tds.TDS;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeUtil;
import fi.dallatra.ape.volley.VolleyRequests;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Permission state decides how far setup goes. Without permissions, onCreate stops after showing
 * the permission dialog, and a one-second poll recreates the activity once access is granted.
 */
public class LoginActivity extends Activity {
    /**
     * Request codes passed to startActivityForResult and told apart in onActivityResult, so the
     * two values must stay distinct.
     */
    static final int ACTIVITYRESULT_BLUETOOTH = 2;
    static final int ACTIVITYRESULT_LOGOUT = 1;

    /**
     * Primary connection pair, taken from AppGlobals in onCreate. AppGlobals is pointed back at
     * this pair when the spinner is at position 0.
     */
    private ApeComm comm;
    private TDS tds;

    /**
     * Secondary connection pair. It is assigned only when AppGlobals.Comm2 already exists during
     * onCreate, and spinner position 1 installs it into AppGlobals.
     */
    private ApeComm comm2;
    private TDS tds2;

    private static final String TAG = "LoginActivity";
    private static final String DANISH = "da";

    /**
     * Assigned only in the permission-granted branch of onCreate, so prefs stays null on a run
     * without permissions; onResume checks for that null before reading saved credentials.
     */
    private SharedPreferences prefs;
    SharedPreferences.Editor editor;

    private Logger log;
    private Spinner connSpinner;
    private Menu menu;
    /**
     * Mirrors the checked state of the offline-login menu item and is flipped each time that item
     * is chosen.
     */
    private boolean allowOfflineLogins = false;
    /**
     * Blocks a second login while one is pending. It is set just before the connection starts and
     * cleared by the connection handler, the back-button cancel, and the preset-selection timeout.
     */
    private boolean loginInProgress;
    /**
     * Records ApeUtil.getTheme() at the moment a login begins.
     */
    private int themeAtLogin;
    /**
     * Filled from CarPreset.loadCarPresets after a successful login. List positions match the rows
     * of the CarPresetAdapter, so a clicked position indexes straight into this list.
     */
    private ArrayList<CarPreset> carPresets;

    //PERMISSIONS
    private static final int PERMISSION_ALL = 99;
    /**
     * Built in onCreate according to API level. The same array is used for every hasPermissions
     * check and every requestPermissions call.
     */
    String[] PERMISSIONS;
    /**
     * True only when all permissions were held during onCreate. It gates the options menu and the
     * credential refill in onResume.
     */
    private boolean permissionsOk = false;

    //PERMISSION VALVOJA
    private Handler bgHandlerPermission;
    /**
     * Polling task built by PermissionCheckBackgroundHandler. While permissions are missing it
     * re-posts itself on bgHandlerPermission every second, and onDestroy removes any pending run.
     */
    private Runnable bgRunnablePermission;

    /**
     * Returns true without checking anything below API 23 (Android 6.0), or when context or
     * permissions is null. Otherwise it returns false at the first permission that is not granted.
     * Example: with two permissions where only the second is denied, the loop passes the first and
     * returns false on the second.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The result of the system prompt only reaches this switch. Switching the screen over after a
     * grant is done by the polling runnable, which recreates the activity once hasPermissions
     * turns true.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_ALL:
                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++) {
                        int grantResult = grantResults[i];
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Setup runs in a fixed order: duplicate-instance check, theme, layout, permission poll,
        // then either the permission dialog or the full configuration and spinner setup.
        super.onCreate(savedInstanceState);
        log = Logger.getLogger("LoginActivity");
        log.debug("LoginActivity onCreate");

        //Jos avoinna toinen instanssi appista niin sulje tämä.
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {

            // Reached when a launcher ACTION_MAIN intent arrives while this activity is not the
            // root of its task, meaning the app is already running. Finishing this copy brings the
            // user back to the existing task, and the return skips all further setup.
            Log.wtf("launchmode", "Resuming app and login activity not taskroot, finishing it and resuming...");
            finish();
            return;
        }

        // Called before setContentView so that anything it changes about the activity is in place
        // before the layout is inflated.
        ApeUtil.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_login);

        // From API 29 (Android 10) background location is a separate permission, so it is added to
        // the array only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PERMISSIONS = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.READ_PHONE_STATE};
        } else
            PERMISSIONS = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE};
            // The runnable must be built before it is run, and only after setContentView, because
            // it looks up the login views. Its first run happens synchronously here, so the fields
            // are already enabled or disabled when the checks below execute.
            PermissionCheckBackgroundHandler();
        //WARN: PERMISSION CHECK IS RUN HERE, CODE BELOW DEPENDS ON IT
            bgRunnablePermission.run();



            //DIALOG POPUP FOR REQUESTING PERMISSION
            if (!hasPermissions(LoginActivity.this, PERMISSIONS)) {
                // Full-screen explanation dialog shown before the system prompt. Its Agree button
                // is the only path to requestPermissions from onCreate.
                final Dialog permissionDialog = new Dialog(LoginActivity.this);
                permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                permissionDialog.setContentView(R.layout.fullscreen_dialog_permission_screen);

                // -1 is ViewGroup.LayoutParams.MATCH_PARENT, so the dialog window fills the screen
                // in both directions.
                permissionDialog.getWindow().setLayout(-1, -1);
                permissionDialog.show();

                Button button = (Button) permissionDialog.findViewById(R.id.AgreeButton);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Triggers the system permission prompt with PERMISSION_ALL. The
                        // explanation dialog is cancelled right afterwards, whatever the user then
                        // chooses.
                        ActivityCompat.requestPermissions(LoginActivity.this, PERMISSIONS, PERMISSION_ALL);

                        permissionDialog.cancel();
                    }
                });

            } else {
                // Everything below needs permissions. After a later grant, the poll's recreate()
                // runs onCreate again and arrives at this branch.
                permissionsOk = true;

                try {
                    // Logging is configured first so that AppGlobals initialisation can already
                    // log. Conf must be initialised before it is written to on the next lines.
                    ConfigureLog4J.configure(getApplicationContext());
                    AppGlobals.initialize(getApplicationContext());
                    // TMCP port
                    AppGlobals.Conf.put("tmcpPort", 6666);
                    // Both port values are written into Conf and saved on every start, so they
                    // replace whatever the stored client configuration held.
                    AppGlobals.Conf.put("tmcpPort2", 6668);
                    AppGlobals.saveClientConf();
                    // These references become the pair that spinner position 0 puts back into
                    // AppGlobals.
                    comm = AppGlobals.Comm(getApplicationContext());
                    tds = AppGlobals.TDS(getApplicationContext());


                    // The second pair is picked up only if AppGlobals already created Comm2.
                    // Otherwise comm2 and tds2 stay null.
                    if(AppGlobals.Comm2 != null) {
                        comm2 = AppGlobals.Comm2;
                        tds2 = AppGlobals.TDS2(getApplicationContext());
                    }

                    if(AppGlobals.Conf.has("mainActivity")){

                        try {
                            // The class name is the package prefix plus the configured simple
                            // name. Example: a "mainActivity" of "FooActivity" gives
                            // "fi.dallatra.ape.FooActivity", which is later loaded with
                            // Class.forName when the login succeeds.
                            mainActivityClass = "fi.dallatra.ape." + AppGlobals.Conf.get("mainActivity");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    else
                        mainActivityClass = "fi.dallatra.ape.MainActivity";



                    // Shared by login, logout, version-skip counting and the factory reset, which
                    // clears this file through editor.
                    prefs = getSharedPreferences("", MODE_PRIVATE);
                    editor = prefs.edit();

                    // Without a stored companyRegistered flag, the user is sent to
                    // CompanyRegistration and this activity is finished.
                    if (!prefs.getBoolean("companyRegistered", false)) {
                        Intent registration = new Intent(getApplicationContext(), CompanyRegistration.class);

                        startActivity(registration);
                        finish();

                    }

                    ((Button) findViewById(R.id.editTextCarReg)).setText(AppGlobals.Conf.getString("carReg"));

                    ((EditText) findViewById(R.id.login_kilometers_field)).setText("0");
                    // The kilometer row is hidden and its field is preset to "0", so the non-empty
                    // check in OnLoginClick passes and Integer.valueOf later parses it as 0.
                    findViewById(R.id.login_kilometers_row).setVisibility(View.GONE); // piilotetaan KM rivi

                    // The connection chooser appears only when the configuration has a second
                    // address entry. Otherwise it is hidden and the primary pair stays in
                    // AppGlobals.
                    connSpinner = (Spinner) findViewById(R.id.login_connection_spinner);
                    if(AppGlobals.Conf.has("tmcpAddrs2")) {

                        connSpinner.setVisibility(View.VISIBLE);
                        findViewById(R.id.login_connection_label).setVisibility(View.VISIBLE);
                        // Normal-size screens use the compact spinner item layout, and every other
                        // size class uses the larger list item layout.
                        boolean isNormalSizeScreen = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)==Configuration.SCREENLAYOUT_SIZE_NORMAL;
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(LoginActivity.this, isNormalSizeScreen ? android.R.layout.simple_spinner_item : android.R.layout.simple_expandable_list_item_1, new String[]{AppGlobals.Conf.getString("tmcpName"), AppGlobals.Conf.getString("tmcpName2")});
                        connSpinner.setAdapter(adapter);
                        connSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                                // Remembers the chosen position. OnLoginClick writes it to prefs
                                // as "lastSelected", and setSelection restores it on the next
                                // start.
                                lastSelected = pos;
                                switch (pos) {
                                    case 0:
                                        try {
                                            // Position 0 installs the primary pair. getString
                                            // throws if "mainActivity" is missing; the exception
                                            // is logged and mainActivityClass keeps its earlier
                                            // value.
                                            AppGlobals.setComm(comm);
                                            AppGlobals.setTDS(tds);
                                            mainActivityClass= "fi.dallatra.ape." + AppGlobals.Conf.getString("mainActivity");

                                        } catch (Exception e) {
                                            log.fatal(e);
                                        }

                                        break;
                                    case 1:
                                        try {
                                            // Position 1 installs the second pair and the class
                                            // named by "mainActivity2". If either comm2 or tds2 is
                                            // null, that null is what goes into AppGlobals.
                                            AppGlobals.setComm(comm2);
                                            AppGlobals.setTDS(tds2);
                                            mainActivityClass= "fi.dallatra.ape." + AppGlobals.Conf.getString("mainActivity2");
                                        } catch (Exception e) {
                                            log.fatal(e);
                                        }
                                        break;
                                }

                            }
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });
                        // Restores the position saved at the last login, defaulting to 0.
                        connSpinner.setSelection(prefs.getInt("lastSelected", 0));
                    }else{
                        connSpinner.setVisibility(View.GONE);
                        findViewById(R.id.login_connection_label).setVisibility(View.GONE);

                    }
                } catch (Exception e) {
                    // Any configuration error is logged, and the screen is left with whatever
                    // setup completed before the failure.
                    log.error("LoginActivity onCreate", e);
                }

                try {
                    // The car registration button text turns opaque red (ARGB 0xffff0000) while
                    // the car is not marked ready. A missing "carReady" key throws here and is
                    // only printed.
                    if (!AppGlobals.Conf.getBoolean("carReady"))
                        ((Button) findViewById(R.id.editTextCarReg)).setTextColor(0xffff0000);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
    }

    // onClick -metodit layoutiin viittaavat...
    public void OnLoginClick(View v) {
        // Layout-bound click handler for the login button. It re-checks permissions, validates the
        // car and input fields, shows a cancellable progress dialog, installs the connection
        // handler, and only then starts TDS and ApeComm. The login result arrives later in
        // connectionEvent.
        if (!hasPermissions(LoginActivity.this, PERMISSIONS)) {
            ApeAndroid.showDialogOk(getString(R.string.permissions_title), getString(R.string.permissions_message), this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(LoginActivity.this, PERMISSIONS, PERMISSION_ALL);
                }
            });
        }
        else {

            // The spinner choice is saved before any validation, so even an attempt rejected below
            // still stores it.
            this.editor.putInt("lastSelected", lastSelected);
            this.editor.commit();

            // varmistetaan etukäteen että auton rekisteröinti on onnistunut
            final String sCarReg;
            final String sCarPIN;
            try {
                // Car registration must already be complete, since the car reg and car PIN read
                // next come from Conf rather than from the form.
                if (!AppGlobals.Conf.getBoolean("carReady")) {
                    Toast.makeText(getApplicationContext(), R.string.login_carnotregistered, Toast.LENGTH_LONG).show();
                    return;
                }
                sCarReg = AppGlobals.Conf.getString("carReg");
                sCarPIN = AppGlobals.Conf.getString("carPIN");
            } catch (JSONException e) {
                log.error("config.json", e);
                return;
            }

            // Both texts are read as shown in the fields, untrimmed. Only the emptiness check
            // below trims user id and PIN; kilometers is checked as is.
            final String sUserId = ((EditText) findViewById(R.id.editTextUserId)).getText().toString();
            final String sUserPIN = ((EditText) findViewById(R.id.editTextUserPIN)).getText().toString();
            final String sKilometers = ((EditText) findViewById(R.id.login_kilometers_field)).getText().toString();

            // tarkistetaan ettei mikään täyteenkirjoitus puutu
            if (sUserId.trim().isEmpty() || sUserPIN.trim().isEmpty() || sKilometers.isEmpty()) {
                // A value that is blank after trimming, such as "  " for the PIN, counts as
                // missing and stops the login.
                Toast.makeText(getApplicationContext(), getString(R.string.input_all_info), Toast.LENGTH_SHORT).show();

                return;
            }

            // yritetään sisäänkirjautumista

            // varmistetaan etteei ole jo tekemässä kirjautumista
            if (loginInProgress) {
                // Stops a double tap from starting a second connection while the handler of the
                // first is still installed.
                log.warn("login in progress already!!");
                return;
            }

            themeAtLogin = ApeUtil.getTheme();
            loginInProgress = true;

            // The dialog is cancellable so that the back button can abort a pending login through
            // the cancel listener.
            final ProgressDialog progress = new ProgressDialog(LoginActivity.this);
            progress.setMessage(getString(R.string.login_pleasewait));
            progress.setCancelable(true);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    log.warn("Login CANCELED with backbutton");

                    // Removes the handler installed below, frees the guard and stops the
                    // connection with 0 kilometers, so a login abandoned with back does not go on
                    // to open the main activity.
                    AppGlobals.Comm(getApplicationContext()).setConnHandler(null);
                    loginInProgress = false;
                    AppGlobals.Comm(getApplicationContext()).stop(0);

                }
            });
            progress.show();

            log.info("Sisäänkirjautuminen tunnuksella: " + sUserId);
            log.info("Kilometrit: " + sKilometers);
            // Asetetaan muistiin käytetty km määrä
            this.editor.putString("lastKmAmount", sKilometers);
            // The kilometer text is committed to prefs as "lastKmAmount" before the connection
            // attempt starts.
            this.editor.commit();

            // Reference to the activity itself, used as the dialog context inside the nested
            // anonymous classes.
            final LoginActivity self = this;


            // se mitä tehdään kun APE-kirjautuminen on suoritettu
            AppGlobals.Comm(getApplicationContext()).setConnHandler(new IConnectionHandler() {

                // Single-use callback: it detaches itself and clears loginInProgress first so a
                // new login can begin. All UI work is posted to the UI thread because the event
                // may arrive on another thread.
                public void connectionEvent(final boolean bSuccess, final String sReason) {

                    AppGlobals.Comm(getApplicationContext()).setConnHandler(null);
                    loginInProgress = false;

                    // tehdään UI-muutokset UI-säikeessä
                    runOnUiThread(new Runnable() {
                        public void run() {
                            log.debug("connectionEvent: " + sReason);
                            // piilotetaan ensiksi progress-dialog
                            progress.dismiss();

                            // On success there are three paths. With presets from the server and
                            // more than one loaded, a picker dialog is shown. With presets from
                            // the server and at most one loaded, the first is used. With no
                            // presets from the server, selectedCarPreset is set to null. Each path
                            // ends in startActivityForResult with ACTIVITYRESULT_LOGOUT.
                            if (bSuccess) {

                                final ApeComm.SessionInfo sessionInfo = AppGlobals.Comm(getApplicationContext()).getSessionInfo();

                                // dummy
                                sessionInfo.logOutKilometers = 0;
                                try {
                                    PriceCalculator pCalc = PriceCalculator.getInstance();
                                    // The shared PriceCalculator takes its limits from the
                                    // session. A failure is logged and the login continues without
                                    // stopping.
                                    pCalc.SetParameters(sessionInfo.MinimumCargoWeight, sessionInfo.AxleCount, sessionInfo.MinimumCargoWeightKasetti, sessionInfo.MaxFrontWeight, sessionInfo.MaxRearWeight, sessionInfo.AxleCountCombination);
                                    pCalc.SetMurskeAlennus(sessionInfo.MurskeAlePros);
                                    log.debug("PCalc parameters set: " + PriceCalculator.getInstance());
                                } catch (Exception e) {
                                    log.error("Error setting pricecalc params", e);
                                }

                                // The session field only decides whether presets apply; the list
                                // itself is loaded from local storage through
                                // CarPreset.loadCarPresets.
                                if(sessionInfo.carPresets != null && sessionInfo.carPresets.length() > 0) {
                                    carPresets = CarPreset.loadCarPresets(getApplicationContext());
                                    if(carPresets.size() > 1) {

                                        final Dialog dialog = new Dialog(LoginActivity.this);

                                        // Posts an abort after 60000 ms, which is 60 seconds. If
                                        // OK is not pressed with a valid choice in that time, the
                                        // connection is stopped and the picker is dismissed.
                                        Handler cancelTimeout = new Handler();
                                        Runnable cancel = new Runnable() {
                                            @Override
                                            public void run() {
                                                log.warn("Login CANCELED, no contract selected in time");

                                                AppGlobals.Comm(getApplicationContext()).setConnHandler(null);
                                                loginInProgress = false;
                                                AppGlobals.Comm(getApplicationContext()).stop(0);
                                                dialog.dismiss();
                                            }
                                        };
                                        cancelTimeout.postDelayed(cancel, 60000);

                                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        dialog.setContentView(R.layout.dialog_listview_select);
                                        // Not cancelable, so the picker closes only through OK
                                        // with a selection or through the timeout.
                                        dialog.setCancelable(false);
                                        final ListView carPresetList = (ListView) dialog.findViewById(R.id.dialog_listview_select_lv);
                                        carPresetList.setAdapter(new CarPresetAdapter(carPresets, LoginActivity.this));
                                        carPresetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                                                // A tap saves the preset id in appPrefs and records
                                                // the preset and its priceCalcType in the session.
                                                // The adapter is then told to rebind its rows so the
                                                // list reflects the new selection.
                                                AppGlobals.appPrefs(getApplicationContext()).edit().putInt("selectedCarPreset", carPresets.get(position).id).apply();
                                                sessionInfo.selectedCarPreset = carPresets.get(position);
                                                sessionInfo.priceCalcType = carPresets.get(position).priceCalcType;
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ((BaseAdapter)carPresetList.getAdapter()).notifyDataSetChanged();
                                                    }
                                                });
                                            }
                                        });
                                        Button ok = (Button) dialog.findViewById(R.id.dialog_select_ok);
                                        ok.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                // OK without a selected preset only shows a toast.
                                                // The timeout keeps running and the dialog stays
                                                // open.
                                                if(AppGlobals.Comm(getApplicationContext()).getSessionInfo().selectedCarPreset == null) {
                                                    Toast.makeText(LoginActivity.this, "Valitse sopimus!", Toast.LENGTH_SHORT).show();
                                                    return;
                                                }
                                                else{
                                                    // The abort is cancelled before the main activity
                                                    // starts, so the timeout cannot stop a session that
                                                    // has already begun.
                                                    cancelTimeout.removeCallbacks(cancel);
                                                    // The contract's price type takes over the region
                                                    // when they differ. Example: region number 1 and a
                                                    // preset with priceCalcType 2 cause setRegion with
                                                    // the configured region and 2, store 2 as
                                                    // contractPriceCalcType, save Conf, and switch the
                                                    // calculator to type 2.
                                                    if(sessionInfo.priceCalcType != RegionalManager.getInstance(getApplicationContext()).getRegionNumber()) {
                                                        log.debug("changing region from " + RegionalManager.getInstance(getApplicationContext()).getRegionNumber() + " to " + sessionInfo.priceCalcType);
                                                                try {
                                                                    RegionalManager.getInstance(getApplicationContext()).setRegion(AppGlobals.Conf.getString("region"), sessionInfo.priceCalcType);
                                                                    AppGlobals.Conf.put("contractPriceCalcType", sessionInfo.priceCalcType);
                                                                    AppGlobals.saveClientConf();

                                                                    PriceCalculator currentPriceCalculator = PriceCalculator.getInstance();
                                                                    currentPriceCalculator.ChangePriceCalcType(sessionInfo.priceCalcType);

                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                    }


                                                    // The class named by mainActivityClass is loaded by
                                                    // name. On ClassNotFoundException only the stack
                                                    // trace is printed and main stays null.
                                                    Intent main = null;
                                                    try {
                                                        main = new Intent(getApplicationContext(), Class.forName(mainActivityClass));
                                                    } catch (ClassNotFoundException e) {
                                                        e.printStackTrace();
                                                    }
                                                    // Started for ACTIVITYRESULT_LOGOUT so that
                                                    // returning from the main activity runs the logout
                                                    // branch of onActivityResult.
                                                    startActivityForResult(main, ACTIVITYRESULT_LOGOUT);
                                                    dialog.dismiss();
                                                }
                                            }
                                        });
                                        dialog.show();

                                    }
                                    else {

                                        // Same steps as the picker's tap and OK path, applied to
                                        // the first loaded preset without showing a dialog.
                                        AppGlobals.appPrefs(getApplicationContext()).edit().putInt("selectedCarPreset", carPresets.get(0).id).apply();
                                        sessionInfo.selectedCarPreset = carPresets.get(0);
                                        sessionInfo.priceCalcType = carPresets.get(0).priceCalcType;
                                        if(sessionInfo.priceCalcType != RegionalManager.getInstance(getApplicationContext()).getRegionNumber()) {
                                            log.debug("changing region from " + RegionalManager.getInstance(getApplicationContext()).getRegionNumber() + " to " + sessionInfo.priceCalcType);

                                                                try {
                                                                    RegionalManager.getInstance(getApplicationContext()).setRegion(AppGlobals.Conf.getString("region"), sessionInfo.priceCalcType);
                                                                    AppGlobals.Conf.put("contractPriceCalcType", sessionInfo.priceCalcType);
                                                                    AppGlobals.saveClientConf();

                                                                    PriceCalculator currentPriceCalculator = PriceCalculator.getInstance();
                                                                    currentPriceCalculator.ChangePriceCalcType(sessionInfo.priceCalcType);

                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                        }

                                        Intent main = null;
                                        try {
                                            main = new Intent(getApplicationContext(), Class.forName(mainActivityClass));
                                        } catch (ClassNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                        startActivityForResult(main, ACTIVITYRESULT_LOGOUT);
                                    }
                                }
                                else {
                                    // No presets were sent, so the session runs without a contract
                                    // selection.
                                    sessionInfo.selectedCarPreset = null;
                                    Intent main = null;
                                    try {
                                        main = new Intent(getApplicationContext(), Class.forName(mainActivityClass));
                                    } catch (ClassNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                    startActivityForResult(main, ACTIVITYRESULT_LOGOUT);
                                }
                            }
                            else {
                                // kirjautuminen epäonnistui, näytetään virheilmoitus joka
                                // perustuu APE-connectorin palauttamaan _koodiin_

                                String sMsg = getString(R.string.unknown_error);
                                // Reason codes from the connection are mapped to localised
                                // messages. Any code not listed keeps the unknown_error text.
                                if (sReason.equals("apecomm_unknownhost")) sMsg = getString(R.string.apecomm_unknownhost);
                                else if (sReason.equals("apecomm_socketerr")) sMsg = getString(R.string.apecomm_socketerr);
                                else if (sReason.equals("apecomm_unknown")) sMsg = getString(R.string.apecomm_unknown);
                                else if (sReason.equals("apecomm_conntimeout")) sMsg = getString(R.string.apecomm_conntimeout);
                                else if (sReason.equals("apecomm_auth")) sMsg = getString(R.string.apecomm_auth);

                                log.error("CONNECTION FAILED. reason: "+ sReason);

                                ApeAndroid.showDialogOk(getString(R.string.login_error), sMsg, self);
                                // After a failed login the connection is stopped with 0
                                // kilometers, once the error dialog has been shown.
                                AppGlobals.Comm(getApplicationContext()).stop(0);
                            }//else
                        }//run
                    });//runOnUiThread
                }//connectionEvent
            });

            // aloitetaan varsinainen kirjautuminen


            AppGlobals.TDS(getApplicationContext()).start();
            // The handler was installed first, so a quick result from start() still has a
            // receiver. TDS is started before the connection, and the kilometer text is parsed to
            // an int at this point.
            AppGlobals.Comm(getApplicationContext()).start(sUserId, sCarReg, sCarPIN, Integer.valueOf(sKilometers), sUserPIN, AppGlobals.Conf.optString("tmcpIMEI"));
            // lopputulos kirjautumisesta tulee asynkronisesti takaisin asetettavaa connection handleria kautta


            // tallennetaan paikallisesti seuraaviin kertoihin
            int appFlags = getApplicationContext().getApplicationInfo().flags;
            // Credentials are stored for the next visit only on debuggable builds or when the
            // sub-region settings enable "rememberCredentials". onResume fills the fields from
            // these keys.
            boolean isDebugged = (appFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            if(isDebugged || RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("rememberCredentials")) {
                this.editor.putString("defaultUserId", sUserId);
                this.editor.putString("defaultUserPIN", sUserPIN);
                this.editor.commit();
            }
        }
    }

    /**
     * Set in onCreate and by the spinner listener, and read when the main activity is launched
     * after login.
     */
    String mainActivityClass;
    /**
     * Spinner position 0 or 1. It stays 0 when the spinner is hidden.
     */
    int lastSelected;

    /**
     * Handles the return from the two activities this screen starts.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.wtf("permissiontest", "requestCode " + requestCode );
        Log.wtf("permissiontest", "resultCode " + resultCode );


        switch (requestCode) {
            case ACTIVITYRESULT_LOGOUT:

                log.info("Logout from APE");
                // Stops the connection with the kilometers stored in the session, which the login
                // path sets to 0. The credential fields are then cleared, but onResume refills
                // them from any saved defaults.
                AppGlobals.Comm(getApplicationContext()).stop(AppGlobals.Comm(getApplicationContext()).getSessionInfo().logOutKilometers);

                // tyhjennetään sisäänkirjautumisen tiedot
                ((EditText) findViewById(R.id.editTextUserPIN)).setText("");
                ((EditText) findViewById(R.id.editTextUserId)).setText("");
                ((EditText) findViewById(R.id.login_kilometers_field)).setText("0");
                findViewById(R.id.login_kilometers_row).setVisibility(View.GONE); // piilotetaan KM rivi
                // tyhjennetään viestikori
                AppGlobals.Mailbox = null;

                // tulos 99: suljetaan koko sovellus
                if(resultCode == 99){
                    // A result code of 99 closes every activity in the task and then ends the
                    // process.
                    finishAffinity();
                    System.exit(0);
                }

                break;

            case ACTIVITYRESULT_BLUETOOTH:

                log.info("ACTIVITYRESULT_BLUETOOTH: " + resultCode);

                // A cancelled or failed Bluetooth pick changes nothing. With RESULT_OK, data is
                // expected to carry the address extra.
                if (resultCode != RESULT_OK) return;

                // An empty address means the user switched the printer off; it is still saved to
                // Conf as the empty value.
                String sBTAddr = data.getStringExtra("BluetoothActivity.RESULT_DEVICE_ADDRESS");

                log.debug("Selected BTdev address: " + sBTAddr);

                // avataan sekä tallennetaan uusi tulostinvalinta clientconf.json -tiedostoon
                if(AppGlobals.Printer != null) AppGlobals.Printer.close();

                try {
                    // Stored under "BT.Printer" and saved to the client configuration. A save
                    // failure is only logged.
                    AppGlobals.Conf.put("BT.Printer", sBTAddr);
                    AppGlobals.saveClientConf();
                } catch (Exception e) {
                    log.error("Error saving BT address: " + e.getMessage());
                }

                // A fresh BluetoothService replaces the closed one every time. It is started, and
                // sent a UTF-8 test line, only when an address was chosen. The encoding exception
                // cannot occur because every Java platform must support UTF-8.
                AppGlobals.Printer = new BluetoothService("Printer");
                if(sBTAddr.equals("") == false) {
                    AppGlobals.Printer.start(sBTAddr);
                    try {
                        byte[] buf = "TULOSTIN KYTKETTY\n".getBytes("UTF-8");
                        AppGlobals.Printer.send(buf);
                    }
                    catch (UnsupportedEncodingException ee) {
                    }
                }
                else {
                    log.debug("BT Printer: user disabled printer.");
                }

                break;


        }
    }

    // APE lopetetaan, eli käyttäjä ei enää ole ollenkaan kirjautunut
    public void OnCloseClick(View v) {
        // Tears down the AppGlobals state and finishes the activity. Unlike logout, no stop() with
        // kilometers is sent here.
        log.info("*** APE app suljettu ***");
        AppGlobals.deinitialize();
        finish();
    }


    /**
     * The menu is inflated only after a permitted start. It is kept in a field so that
     * onOptionsItemSelected can find the offline checkbox.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(permissionsOk){
            getMenuInflater().inflate(R.menu.menu_login, menu);
            this.menu = menu;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each branch that handles its item returns true, except the help branch. It falls through
        // to the superclass call at the end.
        int id = item.getItemId();

        if (id == R.id.action_versioninfo) {

            // The car name stays "not registered" unless carReady is true, and then it shows the
            // stored car registration.
            String sCarName = getString(R.string.productinfo_notreg);
            try {
                if (AppGlobals.Conf.getBoolean("carReady")) sCarName = AppGlobals.Conf.getString("carReg");
                ApeAndroid.showDialogOk(
                        getString(R.string.productinfo_title),
                        getString(R.string.productinfo_sw) + "Android/RahtiAPE\n" +
                                getString(R.string.productinfo_version) + ProductInfo.getApeVersion(getApplicationContext()) + "\n" +
                                getString(R.string.productinfo_car) + sCarName, this
                );

            } catch (Exception e) {
                log.error("versionInfo", e);
            }

            return true;
        }
        else if(id == R.id.action_help){

            // optString returns an empty string when the key is absent, and in that case no
            // browser is opened.
            String guidebook = RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optString("guidebookURL");

            if(!guidebook.isEmpty()){
                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(guidebook));
                startActivity(browser);
            }

         }
        else if(id == R.id.action_login_deleteclientconf){

            // The factory reset runs only from the confirm button. The debug line below runs
            // immediately, because the dialog does not block.
            ApeAndroid.showDialog2Input(getString(R.string.return_factory_settings), getString(R.string.return_factory_settings_confirmation), LoginActivity.this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    log.error("RESET TO FACTORY DEFAULTS");

                   deleteAllFiles();

                }
            });

            log.debug("return from action_login_deleteclientconf dialog");

            return true;
        }
        else if(id == R.id.action_login_allowoffline) {
            // Uses the menu kept by onCreateOptionsMenu and inverts the current checked state.
            // Example: unchecked becomes checked, and allowOfflineLogins becomes true.
            MenuItem item2 = menu.findItem(R.id.action_login_allowoffline);

            // Toggle the checkbox
            allowOfflineLogins = !item2.isChecked();
            item2.setChecked(allowOfflineLogins);

            log.info("Offline-logins allowed: "+ allowOfflineLogins);

            return true;
        }
        else if(id == R.id.action_theme) {

            ApeUtil.changeTheme(this);

            return true;
        }
        else if(id == R.id.action_bluetooth) {

            // Opens the device picker with a printer purpose label. The chosen address comes back
            // through ACTIVITYRESULT_BLUETOOTH.
            Intent btIntent = new Intent(getApplicationContext(), BluetoothActivity.class);
            btIntent.putExtra("BluetoothActivity.EXTRA_QUERY_DEVICE_TYPE", getString(R.string.bluetooth_device_purpose_printer));
            startActivityForResult(btIntent, ACTIVITYRESULT_BLUETOOTH);

            return true;
        }
        else if (id == R.id.action_googleplay) {
            googlePlay();
            return true;
         }

        return super.onOptionsItemSelected(item);
    }



    /**
     * Layout-bound click handler for the car registration button. Once permissions are held, it
     * opens a dialog fragment pre-filled with the current car text and an empty PIN. The entered
     * values are sent on for registration through registrationInfoSet.
     */
    public void OnCarRegClick(View v) {
        if (!hasPermissions(LoginActivity.this, PERMISSIONS)) {
            ApeAndroid.showDialogOk(getString(R.string.permissions_title), getString(R.string.permissions_message), this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(LoginActivity.this, PERMISSIONS, PERMISSION_ALL);
                }
            });
        }
        else {
            CarRegPinFragment frgmt = CarRegPinFragment.newInstance(((Button) findViewById(R.id.editTextCarReg)).getText().toString(), "");

            frgmt.setListener(new CarRegPinFragment.OnFragmentInteractionListener() {


                public void onFragmentInteraction(String sNewCarReg, String sNewCarPIN) {

                    log.info("CAR IDENTIFICATION CHANGE: " + sNewCarReg);

                    // Blank input marks the car as not ready and turns the button red, so
                    // OnLoginClick will refuse to log in until registration succeeds.
                    if (sNewCarReg.trim().length() == 0 || sNewCarPIN.trim().length() == 0) {

                        Toast.makeText(getApplicationContext(), R.string.companyreg_error_pleasefill, Toast.LENGTH_LONG).show();

                        try {
                            AppGlobals.Conf.put("carReady", false);
                            AppGlobals.saveClientConf();
                            ((Button) findViewById(R.id.editTextCarReg)).setTextColor(0xffff0000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    } else {

                        // yksinkertainen päivitys
                        ((Button) findViewById(R.id.editTextCarReg)).setText(sNewCarReg);

                        // uuden rekisteröinnin lähetys
                        String imei = AppGlobals.Conf.optString("tmcpIMEI");
                        // Sends the registration with the IMEI stored in Conf, which optString
                        // turns into an empty string when it is absent.
                        registrationInfoSet(sNewCarReg, sNewCarPIN, imei);

                    }
                }
            });

            frgmt.show(getFragmentManager(), "login_carRegPin_dialog");
        }
    }

    /**
     * Sends the vehicle registration message and waits for the reply in car_h. Message strings are
     * resolved up front so the callback can use them directly.
     */
    public void registrationInfoSet(final String sNewCarReg, final String sNewCarPIN, String IMEI) {


        log.info("IMEI: "+ IMEI);

        final String msg_title_success = getString(R.string.login_reg_success_title);
        final String msg_success = getString(R.string.login_reg_success);
        final String msg_title_failed = getString(R.string.login_reg_failed_title);
        final String msg_failed = getString(R.string.login_reg_failed);
        final String msg_failed_unknown = getString(R.string.login_reg_failed_unknownerror);

        // lähetetään ACAR-viesti APE-palvelimelle
        final LoginActivity self = this;
        // Reply handler. A null msgId means a connection error. For "ACARREP", args[1] "1" means
        // success, with args[2] to args[5] holding PIN, assigned id, registration and YID, while
        // "0" means rejection. Any other message or status value does nothing.
        IApeCommHandler car_h = new IApeCommHandler() {
            public void handleTmcp(final String msgId, final String[] args) {

                log.info("ACARREP received to LoginActivity!!");


                runOnUiThread(new Runnable() {

                    public void run() {

                        if (msgId == null) {
                            ApeAndroid.showDialogOk(
                                    getString(R.string.login_reg_connerror_title),
                                    getString(R.string.login_reg_connerror), self);
                        } else if (msgId.equals("ACARREP")) {
                            // Success marks the car ready, saves the server-issued values and
                            // restores black (0xff000000) text. If storing fails, carReady is set
                            // back to false and the text turns red.
                            if (args[1].equals("1")) {

                                try {
                                    String sUpdatedCarPIN = args[2];
                                    String sAssignedID = args[3];
                                    String sCarReg = args[4];
                                    String sYID = args[5];

                                    // tallennetaan paikallisiin asetuksiin
                                    AppGlobals.Conf.put("carPIN", sUpdatedCarPIN);
                                    AppGlobals.Conf.put("carId", sAssignedID);
                                    AppGlobals.Conf.put("carReg", sCarReg);
                                    AppGlobals.Conf.put("YID", sYID);
                                    AppGlobals.Conf.put("carReady", true);
                                    ((Button) findViewById(R.id.editTextCarReg)).setTextColor(0xff000000);

                                    // lokiin ilman PIN-koodia
                                    JSONObject loggedConf = new JSONObject(AppGlobals.Conf.toString());
                                    loggedConf.remove("carPIN");
                                    log.debug("NEW REG CONF: " + loggedConf.toString(1));

                                    AppGlobals.saveClientConf();
                                    log.info("New client.conf saved");

                                    ApeAndroid.showDialogOk(msg_title_success, msg_success, self);
                                } catch (Exception e) {
                                    log.error("ACARREP handler", e);

                                    ApeAndroid.showDialogOk(msg_title_failed, msg_failed_unknown + e.getMessage(), self);
                                    try {
                                        AppGlobals.Conf.put("carReady", false);
                                        AppGlobals.saveClientConf();
                                        ((Button) findViewById(R.id.editTextCarReg)).setTextColor(0xffff0000);
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                }

                            } else if (args[1].equals("0")) {
                                // rekisteröinti ei onnistunut

                                ApeAndroid.showDialogOk(msg_title_failed, msg_failed, self);
                                try {
                                    AppGlobals.Conf.put("carReady", false);
                                    AppGlobals.saveClientConf();
                                    ((Button) findViewById(R.id.editTextCarReg)).setTextColor(0xffff0000);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
            }
        };

        AppGlobals.Comm(getApplicationContext()).sendACAR(sNewCarReg, sNewCarPIN, IMEI, car_h);
    }

    /**
     * Factory reset. It deletes every internal file, reloads the default configuration from the
     * raw resource into AppGlobals.Conf, clears three preference stores, and empties and finally
     * closes the database. Any exception stops the remaining steps and shows the failure dialog.
     */
    public void deleteAllFiles()
    {
        try {
            // poistetaan kaikki sovelluksen tiedostot
            int i;
            // fileList names the files in the app's private internal storage, and each one is
            // removed in turn.
            String fnames[] = fileList();
            for (i=0; i < fnames.length; i++) {
                log.debug("Del: "+fnames[i]);
                deleteFile(fnames[i]);
            }

            // luetaan oletus-clientconf raw-resurssista stringiksi ja asetetaan se AppGlobals.Conf -muuttujaan

            InputStream inputStream = getResources().openRawResource(R.raw.client);
            // The raw resource is read fully to text before the stream is closed. The next
            // statement parses it, and the cast fails unless the top-level value is a JSON object.
            String confText = ApeUtil.streamReadToEnd(inputStream);
            inputStream.close();

            //new JSONTokener(...).nextValue() muutetaan stringimuotoinen rivi json-olioksi
            AppGlobals.Conf = (JSONObject)new JSONTokener(confText).nextValue();


            // tyhjennetään local shared preferences
            editor.clear();
            // Clears this activity's preferences, including saved credentials, lastSelected and
            // the skip counter.
            editor.commit();

            //tyhjennetään käynnistyksen asetustiedostot
            AppGlobals.appPrefs(getApplicationContext()).edit().clear().commit();

            //tyhjennetään myös työtunnit
            SharedPreferences.Editor sharedPrefsEditor = getSharedPreferences("prefs_hourwork", MODE_PRIVATE).edit();
            sharedPrefsEditor.clear();
            sharedPrefsEditor.commit();

            // reset SQLite-tietokanta
            AppGlobals.Database(getApplicationContext()).emptyDatabase();
            // The database is emptied first and then given its final close.
            AppGlobals.Database(getApplicationContext()).finalCloseDatabase();

            // Re-inflates the login layout, which replaces the current views and their contents.
            setContentView(R.layout.activity_login);


            ApeAndroid.showDialogOk(getString(R.string.return_factory_settings), getString(R.string.return_factory_settings_successful), this);
        }
        catch (Exception e) {
            log.error("FactoryReset failed", e);
            ApeAndroid.showDialogOk(getString(R.string.return_factory_settings), getString(R.string.return_factory_settings_failure), this);
        }
    }

    /**
     * On every return to this screen the kilometer row is reset, saved credentials are refilled
     * and the version check runs, but only after a permitted start.
     */
    @Override
    protected void onResume()
    {
        Log.wtf("permissiontest", "permissionsOk: "+ permissionsOk);
        super.onResume();
        if(permissionsOk) {


            // prefs is null when onCreate stopped early or its setup failed before reaching prefs,
            // and then the fields are left as they are.
            if (prefs != null) {
                // kun palataan Login-näkymään tehdään näistä puhdistus
                ((EditText) findViewById(R.id.login_kilometers_field)).setText("0");
                findViewById(R.id.login_kilometers_row).setVisibility(View.GONE); // piilotetaan KM rivi
                ((EditText) findViewById(R.id.editTextUserId)).setText(prefs.getString("defaultUserId", ""));
                ((EditText) findViewById(R.id.editTextUserPIN)).setText(prefs.getString("defaultUserPIN", ""));
            }

            // A network check runs on each resume. Its result can enable or disable the login
            // button.
            getVersionNumber();
        }

        // tyhjennetään rape_piiri_km_link -taulu
        try {
            // Empties this table on every resume whenever a database is open. Any error is
            // ignored.
            if (AppGlobals.Database(getApplicationContext()).getDatabase() != null)
                AppGlobals.Database(getApplicationContext()).getDatabase().execSQL("DELETE FROM rape_piiri_km_link");
        } catch(Exception e) {}
    }


    /**
     * Removes any pending permission poll so it cannot run against a destroyed activity.
     */
    @Override
    protected void onDestroy()
    {
        if (bgHandlerPermission != null && bgRunnablePermission != null)
            bgHandlerPermission.removeCallbacks(bgRunnablePermission);
        super.onDestroy();
    }

    /**
     * Opens the store page through the market URI, falling back to the web address when no app
     * handles that URI.
     */
    private void googlePlay(){
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=fi.dallatra.rahtiape")));

        } catch (ActivityNotFoundException anfe) {

            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/apps/testing/fi.dallatra.rahtiape")));

        }


    }

    /**
     * Reads only the first element of the returned array. optInt yields 0 for a missing key, so an
     * absent version never triggers the update dialog.
     */
    private void getVersionNumber(){
        VolleyRequests.getVersionNumber(new VolleyRequests.VolleyCallback() {
            @Override
            public void onSuccess(JSONArray result) {

                try {
                    int jid = 0;
                    int version_play = result.getJSONObject(jid).optInt("current_version");
                    int version_server = result.getJSONObject(jid).optInt("current_version_server");
                    int version_app = ProductInfo.getApeVersion(LoginActivity.this);

                    String downloadUrl = result.getJSONObject(jid).optString("download_url");
                    String downloadUrlPlay = result.getJSONObject(jid).optString("download_url_play");

                    log.info("Current Play Store version number from server: " + version_play);
                    log.info("Current APK version number from server: " + version_server);
                    log.info("Ohjelmiston versionumero: " + version_app);
                    Log.d("versio", "skipped times :" + prefs.getInt("newVersionSkip", 0));
                    // Example: app version 40 and a store version of 41 show the update dialog.
                    // With both server values at 40 or lower, the skip counter resets to 0 and the
                    // login button is re-enabled.
                    if(version_play > version_app || version_server > version_app)
                        showUpdateDialog(String.valueOf(version_app), String.valueOf(version_play), String.valueOf(version_server), downloadUrl, downloadUrlPlay);
                    else {
                        editor.putInt("newVersionSkip", 0);
                        findViewById(R.id.btnLoginOK).setEnabled(true);
                        editor.commit();
                    }

                } catch (Exception e) {
                    // A parse error, such as an empty array, is only logged and leaves the button
                    // state unchanged.
                    log.error("Error retrieving version number: " + e);
                }


            }

            @Override
            public void onError(VolleyError error) {
                log.error("Error retrieving version number: " + error);
            }
        }, LoginActivity.this);
    }

    /**
     * The message shows the app and store versions. Accepting opens the store URL and falls back
     * to the direct APK URL when no activity can handle it. Declining increments the skip counter
     * while it is 2 or less.
     */
    private void showUpdateDialog(String appVersion, String versionNumberPlay, String versionNumberApk, final String downloadUrlApk, final String downloadUrlPlay){
        log.info("Show version update dialog");

        ApeAndroid.showDialog2Input(getString(R.string.new_version_available_title),
                getString(R.string.new_version_available_message,  new String[] {appVersion, versionNumberPlay}),
                LoginActivity.this,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                           startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrlPlay)));
                        } catch (ActivityNotFoundException anfe) {
                            log.info("Google Play not found!");
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrlApk)));


                        }
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        int skipVersionCount = prefs.getInt("newVersionSkip", 0);

                        // Counts of 0, 1 and 2 are incremented to 1, 2 and 3. A decline seen with
                        // a count of 3 or more shows a toast and disables the login button. It
                        // stays disabled until getVersionNumber finds no newer version.
                        if(skipVersionCount <= 2) {
                            Log.d("versio", "Skipattu :" + prefs.getInt("newVersionSkip", 0));
                            editor.putInt("newVersionSkip", skipVersionCount + 1);
                            editor.commit();
                        } else{
                            Toast.makeText(LoginActivity.this, getString(R.string.skippedUpdate), Toast.LENGTH_LONG).show();
                            findViewById(R.id.btnLoginOK).setEnabled(false);
                        }


                    }
                });
    }

    /**
     * Layout-bound handler that starts the UpdateApp task with a fixed download address, created
     * with this activity as its context.
     */
    public void updateApp(View view) {

        UpdateApp updateApp = new UpdateApp(LoginActivity.this);
        updateApp.execute("http://downloads.example/source/apk/app-release.apk");


    }


    //PERMISSION VALVOJA -- tarkistaa sekunnin välein onko oikeudet annettu; siihen asti kentät ja painikkeet ovat pois käytöstä.
    //Kun oikeudet on annettu, näkymä luodaan uudelleen.
    private void PermissionCheckBackgroundHandler(){
        // Builds the polling runnable but does not start it. The views are captured once, so this
        // must run after setContentView, and onCreate then calls run() directly.
        final LinearLayout permissionLayout = (LinearLayout) findViewById(R.id.permissionLayout);
        final Button btnLoginOK = (Button) findViewById(R.id.btnLoginOK);
        final Button editTextCarReg = (Button) findViewById(R.id.editTextCarReg);
        final EditText editTextUserPIN = (EditText) findViewById(R.id.editTextUserPIN);
        final EditText login_kilometers_field = (EditText) findViewById(R.id.login_kilometers_field);
        final EditText editTextUserId = (EditText) findViewById(R.id.editTextUserId);

        // taulukko, jotta anonyymi luokka voi muuttaa arvoa
        final boolean[] hadPermissionsLastCheck = {true};

        // The handler is bound to the thread that calls this method, the UI thread in onCreate, so
        // each re-posted check touches views on that thread.
        bgHandlerPermission = new Handler();
        bgRunnablePermission = new Runnable() {
            public void run() {
                // With permissions held, the form is enabled and polling stops. recreate() runs
                // only if an earlier check saw missing permissions, so the first run during a
                // permitted onCreate does not loop.
                if (hasPermissions(LoginActivity.this, PERMISSIONS)) {
                    permissionLayout.setVisibility(View.INVISIBLE);
                    btnLoginOK.setEnabled(true);
                    editTextUserPIN.setEnabled(true);
                    editTextCarReg.setEnabled(true);
                    login_kilometers_field.setEnabled(true);
                    editTextUserId.setEnabled(true);

                    if(hadPermissionsLastCheck[0] == false) {
                        recreate();
                    }
                }
                else {
                    // Missing permissions disable every input and show the permission notice. The
                    // check is re-posted after 1000 ms and repeats until permissions are granted
                    // or onDestroy removes it.
                    hadPermissionsLastCheck[0] = false;
                    permissionLayout.setVisibility(View.VISIBLE);
                    btnLoginOK.setEnabled(false);
                    editTextCarReg.setEnabled(false);
                    editTextUserPIN.setEnabled(false);
                    login_kilometers_field.setEnabled(false);
                    editTextUserId.setEnabled(false);
                    bgHandlerPermission.postDelayed(this, 1000);
                }
            }
        };


    }

    //Vie kännykän asetukset-näkymään.
    public void goToPermissionsPage(View view){
        // Opens the system settings page for this package so that permissions refused in the
        // prompt can be granted by hand. NEW_TASK starts settings in its own task.
        Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

}
