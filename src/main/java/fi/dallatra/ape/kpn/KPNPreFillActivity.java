/*
 * Collects a drive's cargo details before the drive starts and passes them to the loading screen.
 * The form has a front area and a rear area, switched with two radio buttons. Each area has
 * customer, worksite and material pickers. A picker's view tag holds the chosen id, or "-1"
 * (front) or "-2" (rear) when the value was typed by hand. Each area also has an amount and a
 * tap-to-cycle cargo unit. onBeginTrip checks the areas, writes hand-typed values into local
 * SQLite tables under those negative ids, saves the form to shared preferences for loadPrevInfo,
 * builds and sends one or two ApeCargobook objects, and starts KPNLoadingActivity with an
 * ApeTripData extra. The update flag is shared by the manual-entry text watchers and the picker
 * selection listeners, so clearing a manual field after a pick does not wipe the pick.
 */
package fi.dallatra.ape.kpn;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import fi.dallatra.ape.ApeLocationService;
import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.comm.ApeCommException;
import fi.dallatra.ape.comm.IApeCommHandler;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class KPNPreFillActivity extends SQLiteSelectBaseActivity {

    private Logger log;
    /**
     * Public, so other classes can open the same preference file. PREFS_DEFAULT_CARTYPE is public
     * as well, while the private "prev" keys are written in onBeginTrip and read back only in
     * loadPrevInfo.
     */
    public static final String PREFS_NAME = "KPNPrefillPrefs";
    /**
     * Holds the car type ordinal of the last started drive. Stored car type values are CarType
     * ordinals, so reordering the CarType constants changes which type a saved number selects.
     */
    private static final String PREFS_PREV_CARTYPE = "prevCartype";
    public static final String PREFS_DEFAULT_CARTYPE = "defaultCarType";
    private static final String PREFS_PREV_CUSTOMER = "prevCustomer";
    private static final String PREFS_PREV_CUSTOMER_TEXT = "prevCustomerText";
    private static final String PREFS_PREV_CUSTOMER_REAR = "prevCustomerRear";
    private static final String PREFS_PREV_CUSTOMER_TEXT_REAR = "prevCustomerTextRear";
    private static final String PREFS_PREV_WORKSITE = "prevWorksite";
    private static final String PREFS_PREV_WORKSITE_TEXT = "prevWorksiteText";
    private static final String PREFS_PREV_WORKSITE_REAR = "prevWorksiteRear";
    private static final String PREFS_PREV_WORKSITE_TEXT_REAR = "prevWorksiteTextRear";
    /**
     * Each picker has one key for its tag and one for its shown text. A null tag is saved as the
     * text "null" through String.valueOf and turned back into null by loadPrevInfo.
     */
    private static final String PREFS_PREV_LAATU_FRONT = "prevLaatuFront";
    private static final String PREFS_PREV_LAATU_FRONT_TEXT = "prevLaatuFrontText";
    private static final String PREFS_PREV_LAATU_REAR = "prevLaatuRear";
    private static final String PREFS_PREV_LAATU_REAR_TEXT = "prevLaatuRearText";
    private static final String PREFS_PREV_AMOUNT_FRONT = "prevAmountFront";
    private static final String PREFS_PREV_AMOUNT_REAR = "prevAmountRear";
    private static final String PREFS_PREV_WORKSITE_INFO = "prevWorksiteInfo";
    private static final String PREFS_PREV_COMMENT = "prevComment";
    /**
     * These keys hold the unit label text as shown (for example "tn"), not an ordinal.
     * loadPrevInfo matches the text back to a CargoUnit by its string form.
     */
    private static final String PREFS_PREV_CARGOUNIT_FRONT = "prevCargoUnitFront";
    private static final String PREFS_PREV_CARGOUNIT_REAR = "prevCargoUnitRear";

    /**
     * One editor is reused for every write. Changes only become durable at editor.commit(), which
     * onBeginTrip and the car type dialog call.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences prefs;

    /**
     * The current car type. Its maxKuormat decides whether the rear radio is enabled
     * (setCarTypeLayout) and whether the rear area can count as used (onBeginTrip).
     */
    private CarType carType;
    private ImageButton carTypeButton;
    private TextView carTypeName;
    private LinearLayout carTypeLayout;
    /**
     * CarType.values() in ordinal order. Indexes into it come from preferences and from the button
     * ids in the car type dialog.
     */
    private CarType[] carTypes;

    /**
     * In each picker view, the text is the shown name and the tag is the chosen id. The tag is a
     * String, or a Long after loadInfoToForm. A null tag means nothing is chosen, and onBeginTrip
     * then treats that area as incomplete.
     */
    private TextView spCustomer;
    private EditText customerManual;
    private TextView spCustomerRear;
    private EditText customerManualRear;
    private TextView spWorksite;
    private EditText worksiteManual;
    private TextView spWorksiteRear;
    private EditText worksiteManualRear;
    private TextView spLaatuFront;
    private EditText laatuManual;
    private TextView spLaatuRear;
    private EditText laatuManualRear;
    private EditText cargoAmountFront;
    private EditText cargoAmountRear;
    private EditText commentField;
    /**
     * Optional cargobook numbers typed for each area. They are trimmed and passed to the
     * ApeCargobook constructors. Equal trimmed values are one of the conditions for front and rear
     * sharing one cargobook.
     */
    private EditText voluntaryCBEdit;
    private EditText voluntaryCBEditRear;
    private TextView cargoUnitTVFront;
    private TextView cargoUnitTVRear;

    private ScrollView frontTable;
    private ScrollView rearTable;
    private RadioButton frontRB;
    private RadioButton rearRB;
    private TextView rearLabel;
    private TextView frontLabel;
    private TextView frontAmountLabel;
    private TextView rearAmountLabel;

    /**
     * Set when the form opens. It is the starting point for the loading duration and kilometer
     * figures, and it is forwarded to the temp storages screen.
     */
    private Date tripStartTime;
    private float tripStartKilometers;

    /**
     * The current unit for each area. The label click listeners cycle these through cargoUnits and
     * write the name into the matching label. The label text, not this field, is what onBeginTrip
     * reads when building cargobooks.
     */
    private ApeCargobook.CargoUnit cargoUnitFront = ApeCargobook.CargoUnit.tn;
    private ApeCargobook.CargoUnit cargoUnitRear = ApeCargobook.CargoUnit.tn;
    private ApeCargobook.CargoUnit[] cargoUnits = ApeCargobook.CargoUnit.values();

    /**
     * While false, the manual-entry text watchers ignore changes. The selection listeners set it
     * to false around clearing the manual field, so the value just picked survives.
     */
    private boolean update = true;
    /**
     * Optional ApeTripData received as the "tripData" extra. When present, its front values
     * prefill the form at the end of onCreate.
     */
    private ApeTripData trip = null;

    /**
     * Finds every view and attaches the listeners, then applies the car type, binds the pickers,
     * hides the keyboard, reports client status and, if a trip was passed, fills the form from it.
     * Each listener reads views through fields, so those fields must be assigned before the user
     * can trigger any listener.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kpnpre_fill);
        log = Logger.getLogger("KPNPreFill");

        prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = prefs.edit();

        // getSerializableExtra returns null when the extra is absent. That leaves trip null, and
        // loadInfoToForm is skipped.
        trip = (ApeTripData) getIntent().getSerializableExtra("tripData");

        tripStartTime = new Date();
        // A snapshot of the location service's running total. Later subtractions give the distance
        // covered since the form opened.
        tripStartKilometers = ApeLocationService.totalDistance;

        cargoUnitTVFront = (TextView) findViewById(R.id.kpn_prefill_unit_front);
        // Both areas start on the first CargoUnit constant, and the label shows its name.
        cargoUnitTVFront.setText(String.valueOf(cargoUnits[0]));
        cargoUnitFront = cargoUnits[0];
        cargoUnitTVFront.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves to the next unit and wraps around. For the last constant, ordinal
                // length-1, (length-1+1) % length gives 0, the first unit again.
                int next = (cargoUnitFront.ordinal() + 1) % cargoUnits.length;
                cargoUnitFront = cargoUnits[next];
                cargoUnitTVFront.setText(String.valueOf(cargoUnitFront));
            }
        });


        cargoUnitTVRear = (TextView) findViewById(R.id.kpn_prefill_unit_rear);
        cargoUnitTVRear.setText(String.valueOf(cargoUnits[0]));
        cargoUnitRear = cargoUnits[0];
        cargoUnitTVRear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same cycling as the front unit, kept separate so each area can carry its own
                // unit.
                int next = (cargoUnitRear.ordinal() + 1) % cargoUnits.length;
                cargoUnitRear = cargoUnits[next];
                cargoUnitTVRear.setText(String.valueOf(cargoUnitRear));
            }
        });

        // carTypes must be filled before the saved default index is looked up. With no saved
        // value, index 0 (the first CarType) is used.
        carTypes = CarType.values();
        // set default car type
        carType = carTypes[prefs.getInt(PREFS_DEFAULT_CARTYPE, 0)];
        carTypeButton = (ImageButton) findViewById(R.id.kpn_prefill_cartype_button);
        carTypeName = (TextView) findViewById(R.id.kpn_prefill_cartype_name);
        spCustomer = (TextView) findViewById(R.id.kpn_prefill_customer_value);
        spCustomerRear = (TextView) findViewById(R.id.kpn_prefill_customer_value_rear);
        customerManual = (EditText) findViewById(R.id.kpn_prefill_customer_manual);
        customerManualRear = (EditText) findViewById(R.id.kpn_prefill_customer_manual_rear);

        // Typing a non-blank name copies it into the front customer view and tags it "-1", marking
        // a hand-typed customer. Blanking the field (only spaces counts as blank) clears the tag
        // and text, so the front area counts as incomplete.
        customerManual.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Skipped while update is false, which is when a picker selection is clearing this
                // field.
                if (update) {
                    if (!s.toString().trim().isEmpty()) {
                        spCustomer.setText(s.toString());
                        spCustomer.setTag("-1");
                    } else {
                        spCustomer.setTag(null);
                        spCustomer.setText("");
                    }
                }
            }
        });

        // Rear counterpart of the customer watcher. Hand-typed rear values use the tag "-2", so
        // front and rear manual rows get different ids in the database.
        customerManualRear.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (update) {
                    if (!s.toString().trim().isEmpty()) {
                        spCustomerRear.setText(s.toString());
                        spCustomerRear.setTag("-2");
                    } else {
                        spCustomerRear.setTag(null);
                        spCustomerRear.setText("");
                    }
                }
            }
        });

        spWorksite = (TextView) findViewById(R.id.kpn_prefill_worksite_value);
        spWorksiteRear = (TextView) findViewById(R.id.kpn_prefill_worksite_value_rear);
        worksiteManual = (EditText) findViewById(R.id.kpn_prefill_worksite_manual);
        worksiteManualRear = (EditText) findViewById(R.id.kpn_prefill_worksite_manual_rear);

        // Worksite watchers follow the same rule: "-1" for front, "-2" for rear, and blank text
        // clears the choice.
        worksiteManual.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (update) {
                    if (!s.toString().trim().isEmpty()) {
                        spWorksite.setText(s.toString());
                        spWorksite.setTag("-1");
                    } else {
                        spWorksite.setTag(null);
                        spWorksite.setText("");
                    }
                }
            }
        });

        worksiteManualRear.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (update) {
                    if (!s.toString().trim().isEmpty()) {
                        spWorksiteRear.setText(s.toString());
                        spWorksiteRear.setTag("-2");
                    } else {
                        spWorksiteRear.setTag(null);
                        spWorksiteRear.setText("");
                    }
                }
            }
        });

        spLaatuFront = (TextView) findViewById(R.id.kpn_prefill_laatu_front);
        laatuManual = (EditText) findViewById(R.id.kpn_prefill_laatu_front_manual);
        laatuManualRear = (EditText) findViewById(R.id.kpn_prefill_laatu_rear_manual);

        // Front material: hand-typed text becomes tag "-1" on spLaatuFront.
        laatuManual.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (update) {
                    if (!s.toString().trim().isEmpty()) {
                        spLaatuFront.setText(s.toString());
                        spLaatuFront.setTag("-1");
                    } else {
                        spLaatuFront.setTag(null);
                        spLaatuFront.setText("");
                    }
                }
            }
        });

        laatuManualRear.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (update) {
                    if (!s.toString().trim().isEmpty()) {
                        spLaatuRear.setText(s.toString());
                        spLaatuRear.setTag("-2");
                    } else {
                        spLaatuRear.setTag(null);
                        spLaatuRear.setText("");
                        spLaatuRear.setText("");
                    }
                }
            }
        });

        spLaatuRear = (TextView) findViewById(R.id.kpn_prefill_laatu_rear);
        cargoAmountFront = (EditText) findViewById(R.id.kpn_prefill_amount_front);
        cargoAmountRear = (EditText) findViewById(R.id.kpn_prefill_amount_rear);
        commentField = (EditText) findViewById(R.id.kpn_prefill_comment);

        frontRB = (RadioButton) findViewById(R.id.kpn_prefill_front_rb);
        rearRB = (RadioButton) findViewById(R.id.kpn_prefill_rear_rb);
        frontTable = (ScrollView) findViewById(R.id.kpn_drive_form);
        rearTable = (ScrollView) findViewById(R.id.kpn_drive_form_rear);
        carTypeLayout = (LinearLayout) findViewById(R.id.kpn_prefill_cartype_layout);
        voluntaryCBEdit = (EditText) findViewById(R.id.kpn_prefill_manual_cargobook);
        voluntaryCBEditRear = (EditText) findViewById(R.id.kpn_prefill_manual_cargobook_rear);

        // Choosing front shows the front form and the car type row, and hides the rear form.
        frontRB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    frontTable.setVisibility(View.VISIBLE);
                    rearTable.setVisibility(View.GONE);
                    carTypeLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // Choosing rear hides the car type row, so the type can only be changed while the front
        // form is shown. First, any hand-typed front values are written to the local tables under
        // id -1 and the rear pickers are rebound, so those entries can also be picked for the rear
        // area.
        rearRB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    frontTable.setVisibility(View.GONE);
                    rearTable.setVisibility(View.VISIBLE);
                    carTypeLayout.setVisibility(View.GONE);

                    // String.valueOf turns a null tag into "null", so this check works without a
                    // null test when nothing is chosen.
                    if (String.valueOf(spCustomer.getTag()).equals("-1")) {
                        // REPLACE lets a repeated switch rewrite a row that clashes on a key
                        // instead of failing.
                        SQLiteStatement stmt = AppGlobals.Database(getApplicationContext()).getDatabase()
                                .compileStatement("REPLACE INTO kpn_omatAsiakkaat VALUES (?, ?, '', '', '', '', ?)");

                        stmt.bindString(1, "-1");
                        stmt.bindString(2, spCustomer.getText().toString());
                        stmt.bindString(3, "I");
                        stmt.execute();
                        stmt.close();

                        bindCustomerListView(spCustomerRear, null);
                    }

                    if (String.valueOf(spWorksite.getTag()).equals("-1")) {
                        // Removes any earlier worksite row with id -1 before inserting the current
                        // one.
                        AppGlobals.Database(getApplicationContext()).getDatabase()
                                .execSQL("DELETE FROM kpn_tyonumerot WHERE id=?", new String[] {"-1"});

                        SQLiteStatement stmt1 = AppGlobals.Database(getApplicationContext()).getDatabase()
                                .compileStatement("REPLACE INTO kpn_tyonumerot VALUES (?, 0, 0, ?, ?, '', '','','','','','','','','',?,'','',?)");

                        stmt1.bindString(1, "-1");
                        stmt1.bindString(2, "-1");
                        stmt1.bindString(3, spWorksite.getText().toString());
                        stmt1.bindString(4, "I");
                        // Links the manual worksite to the front customer's tag, which may itself
                        // be "-1" for a hand-typed customer.
                        stmt1.bindString(5, String.valueOf(spCustomer.getTag()));
                        stmt1.execute();
                        stmt1.close();

                        bindWorksiteListView(spWorksiteRear, null, null);
                    }

                    if (String.valueOf(spLaatuFront.getTag()).equals("-1")) {
                        SQLiteStatement stmt = AppGlobals.Database(getApplicationContext()).getDatabase()
                                .compileStatement("REPLACE INTO kpn_omatTuotteet VALUES (?, ?, ?)");

                        stmt.bindString(1, "-1");
                        stmt.bindString(2, spLaatuFront.getText().toString());
                        stmt.bindString(3, "I");

                        stmt.execute();
                        stmt.close();

                        // Deletes old price rows for product -1, then adds a row that pairs the
                        // front worksite tag with product -1.
                        AppGlobals.Database(getApplicationContext()).getDatabase()
                                .execSQL("DELETE FROM kpn_product_tprice WHERE product_id=?", new String [] {"-1"});

                        SQLiteStatement stmt1 = AppGlobals.Database(getApplicationContext()).getDatabase()
                                .compileStatement("REPLACE INTO kpn_product_tprice VALUES (?, ?, ?, ?, '')");

                        stmt1.bindString(1, "1");
                        stmt1.bindString(2, String.valueOf(spWorksite.getTag()));
                        stmt1.bindString(3, "-1");
                        stmt1.bindString(4, "I");

                        stmt1.execute();
                        stmt1.close();

                        bindLaatuListView(spLaatuRear, null);
                    }
                }
            }
        });

        // Must come after the view lookups, because setCarTypeLayout uses rearRB and the car type
        // views.
        setCarTypeLayout();
        populateSelectionLists();

        // Keeps the soft keyboard closed when the form opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Update client status
        try {
            // A failure to report the status is only printed; the form still opens.
            AppGlobals.Comm(getApplicationContext()).setClientStatus(2, null);
        } catch (ApeCommException e) {
            e.printStackTrace();
        }

        if (trip != null) {
            // Runs last, so the trip's values replace the empty starting state set above.
            loadInfoToForm();
        }
    }

    /**
     * Enables the rear radio only when the car type's maxKuormat is exactly 2. It then loads the
     * type's drawable by resource name and shows the type's display name. getIdentifier returns 0
     * when no drawable has that name.
     */
    private void setCarTypeLayout() {
        if (this.carType.maxKuormat == 2) {
            rearRB.setEnabled(true);
        } else {
            rearRB.setEnabled(false);
        }
        carTypeButton.setImageResource(getApplicationContext().getResources().getIdentifier(
                this.carType.imageResource, "drawable", getApplicationContext().getPackageName()));
        carTypeName.setText(getString(carType.displayName));
    }

    /**
     * Binds all six pickers. Each selection listener clears the paired manual field with update
     * switched off. Without the flag, clearing the field would run the watcher's blank branch and
     * erase the tag and text the pick had just set. Called again after a new customer or worksite
     * is created.
     */
    protected void populateSelectionLists() {
        bindCustomerListView(spCustomer, new ISQLiteSelectionListener() {
            @Override
            public void itemSelected(TextView view, String value, String id) {
                update = false;
                customerManual.setText("");
                update = true;
            }
        });
        bindCustomerListView(spCustomerRear, new ISQLiteSelectionListener() {
            @Override
            public void itemSelected(TextView view, String value, String id) {
                update = false;
                customerManualRear.setText("");
                update = true;
            }
        });

        bindWorksiteListView(spWorksite, null, new ISQLiteSelectionListener() {
            @Override
            public void itemSelected(TextView view, String value, String id) {
                update = false;
                worksiteManual.setText("");
                update = true;
            }
        });

        bindWorksiteListView(spWorksiteRear, null, new ISQLiteSelectionListener() {
            @Override
            public void itemSelected(TextView view, String value, String id) {
                update = false;
                worksiteManualRear.setText("");
                update = true;
            }
        });

        bindLaatuListView(spLaatuFront, null, new ISQLiteSelectionListener() {
            @Override
            public void itemSelected(TextView view, String value, String id) {
                update = false;
                laatuManual.setText("");
                update = true;
            }
        });

        bindLaatuListView(spLaatuRear, null, new ISQLiteSelectionListener() {
            @Override
            public void itemSelected(TextView view, String value, String id) {
                update = false;
                laatuManualRear.setText("");
                update = true;
            }
        });

    }


    /**
     * Checks the form, stores hand-typed values and preferences, then builds and sends the
     * cargobooks and opens KPNLoadingActivity. Every early return leaves the form open with an
     * error dialog. There are three outcomes: both areas with matching details share one
     * cargobook; both areas with differing details get two; a single area gets one.
     */
    public void onBeginTrip(View v) {
        // An area counts as used only when all three of its pickers have a tag. It does not matter
        // whether each value was typed or picked.
        boolean usingFrontCargo =   spCustomer.getTag() != null &&
                                    spWorksite.getTag() != null &&
                                    spLaatuFront.getTag() != null;

        // The rear area also needs a car type with maxKuormat of at least 2. For example, with
        // maxKuormat 1, filled rear pickers (say, restored by loadPrevInfo) are ignored.
        boolean usingRearCargo =    (carType.maxKuormat >= 2 &&
                                     spCustomerRear.getTag() != null) &&
                                     (spWorksiteRear.getTag() != null &&
                                     spLaatuRear.getTag() != null);

        // At least one complete area is required.
        if(!usingFrontCargo && !usingRearCargo) {
            ApeAndroid.showDialogOk(getString(R.string.error_title),
                    getString(R.string.kpn_prefill_missing_values), this);
            return;
        }


        // GET WORKSITE ADDRESS INFO
        String destinationAddress = "";
        // The address is looked up only from the front worksite, and any exception aborts with its
        // message. The value reaches the trip data only when the front area alone is used.
        try {
            if (spWorksite.getTag() != null) {
                destinationAddress = getWorksiteAddressInformation(spWorksite.getTag().toString());
            }
        } catch (Exception e) {
            ApeAndroid.showDialogOk(getString(R.string.error_title), e.getMessage(), this);
            return;
        }

        // CHECK THAT THERE IS AN AMOUNT IN EVERY USED AREA
        if (usingFrontCargo &&
                (cargoAmountFront.getText().toString().trim().isEmpty() ||
                parseAmount(cargoAmountFront.getText().toString()) <= 0.01)) {
            // Reached when the front amount is blank, not a number or at most 0.01. For example, "0" or "0.01"
            // stop here, while "0.02" passes.
            ApeAndroid.showDialogOk(getString(R.string.error_title),
                    getString(R.string.kpn_prefill_amount_error), this);
            return;
        }

        // Same amount rule as the front area, with a rear-specific message.
        if (usingRearCargo &&
                (cargoAmountRear.getText().toString().trim().isEmpty() ||
                parseAmount(cargoAmountRear.getText().toString()) <= 0.01)) {
            ApeAndroid.showDialogOk(getString(R.string.error_title),
                    getString(R.string.kpn_prefill_amount_error_rear), this);
            return;
        }

        // IF MANUALLY INSERTED DATA BIND IT INTO SQLLITE
        if (usingFrontCargo)
        {
            // Hand-typed front values are written under id -1 again, even if switching to the rear
            // already did so. The REPLACE statements and the DELETEs before them keep these writes
            // from piling up.
            if (String.valueOf(spCustomer.getTag()).equals("-1")) {
                log.info("Manually inserted customer: " + spCustomer.getText().toString());
                SQLiteStatement stmt = AppGlobals.Database(getApplicationContext()).getDatabase()
                        .compileStatement("REPLACE INTO kpn_omatAsiakkaat VALUES (?, ?, '', '', '', '', ?)");

                stmt.bindString(1, "-1");
                stmt.bindString(2, spCustomer.getText().toString());
                stmt.bindString(3, "I");
                stmt.execute();
                stmt.close();
            }

            // Clears any older id -1 worksite, then stores the typed name linked to the front
            // customer tag.
            if (String.valueOf(spWorksite.getTag()).equals("-1")) {
                log.info("Manually inserted worksite: " + spWorksite.getText().toString());
                AppGlobals.Database(getApplicationContext()).getDatabase()
                        .execSQL("DELETE FROM kpn_tyonumerot WHERE id=?", new String[] {"-1"});

                SQLiteStatement stmt2 = AppGlobals.Database(getApplicationContext()).getDatabase()
                        .compileStatement("REPLACE INTO kpn_tyonumerot VALUES (?, 0, 0, ?, ?, '', '','','','','','','','','',?,'','',?)");

                stmt2.bindString(1, "-1");
                stmt2.bindString(2, "-1");
                stmt2.bindString(3, spWorksite.getText().toString());
                stmt2.bindString(4, "I");
                stmt2.bindString(5, String.valueOf(spCustomer.getTag()));
                stmt2.execute();
                stmt2.close();
            }


            if (String.valueOf(spLaatuFront.getTag()).equals("-1")) {
                log.info("Manually inserted mass: " + spLaatuFront.getText().toString());
                SQLiteStatement stmt3 = AppGlobals.Database(getApplicationContext()).getDatabase()
                        .compileStatement("REPLACE INTO kpn_omatTuotteet VALUES (?, ?, ?)");

                stmt3.bindString(1, "-1");
                stmt3.bindString(2, spLaatuFront.getText().toString());
                stmt3.bindString(3, "I");

                stmt3.execute();
                stmt3.close();

                // Pairs the front worksite tag with product -1 after clearing older rows for that
                // product.
                AppGlobals.Database(getApplicationContext()).getDatabase()
                        .execSQL("DELETE FROM kpn_product_tprice WHERE product_id=?", new String [] {"-1"});

                SQLiteStatement stmt = AppGlobals.Database(getApplicationContext()).getDatabase()
                        .compileStatement("REPLACE INTO kpn_product_tprice VALUES (?, ?, ?, ?, '')");

                stmt.bindString(1, "1");
                stmt.bindString(2, String.valueOf(spWorksite.getTag()));
                stmt.bindString(3, "-1");
                stmt.bindString(4, "I");

                stmt.execute();
                stmt.close();
            }
        }

        // Rear rows use id -2, so they never overwrite the front area's -1 rows.
        if (usingRearCargo) {
            if (String.valueOf(spCustomerRear.getTag()).equals("-2")) {
                log.info("Manually inserted rear customer: " + spCustomerRear.getText().toString());

                SQLiteStatement stmt = AppGlobals.Database(getApplicationContext()).getDatabase()
                        .compileStatement("REPLACE INTO kpn_omatAsiakkaat VALUES (?, ?, '', '', '', '', ?)");

                stmt.bindString(1, "-2");
                stmt.bindString(2, spCustomerRear.getText().toString());
                stmt.bindString(3, "I");
                stmt.execute();
                stmt.close();
            }

            if (String.valueOf(spWorksiteRear.getTag()).equals("-2")) {
                log.info("Manually inserted worksite: " + spWorksiteRear.getText().toString());
                AppGlobals.Database(getApplicationContext()).getDatabase()
                        .execSQL("DELETE FROM kpn_tyonumerot WHERE id=?", new String[] {"-2"});

                SQLiteStatement stmt5 = AppGlobals.Database(getApplicationContext()).getDatabase()
                        .compileStatement("REPLACE INTO kpn_tyonumerot VALUES (?, 0, 0, ?, ?, '', '','','','','','','','','',?,'','',?)");

                stmt5.bindString(1, "-2");
                stmt5.bindString(2, "-2");
                stmt5.bindString(3, spWorksiteRear.getText().toString());
                stmt5.bindString(4, "I");
                // The rear worksite is linked to the rear customer tag, which may be "-2".
                stmt5.bindString(5, String.valueOf(spCustomerRear.getTag()));
                stmt5.execute();
                stmt5.close();
            }


            if (String.valueOf(spLaatuRear.getTag()).equals("-2")) {
                log.info("Manually inserted mass: " + spLaatuRear.getText().toString());
                SQLiteStatement stmt6 = AppGlobals.Database(getApplicationContext()).getDatabase()
                        .compileStatement("REPLACE INTO kpn_omatTuotteet VALUES (?, ?, ?)");

                stmt6.bindString(1, "-2");
                stmt6.bindString(2, spLaatuRear.getText().toString());
                stmt6.bindString(3, "I");

                stmt6.execute();
                stmt6.close();

                AppGlobals.Database(getApplicationContext()).getDatabase()
                        .execSQL("DELETE FROM kpn_product_tprice WHERE product_id=?", new String [] {"-2"});

                SQLiteStatement stmt7 = AppGlobals.Database(getApplicationContext()).getDatabase()
                        .compileStatement("REPLACE INTO kpn_product_tprice VALUES (?, ?, ?, ?, '')");

                stmt7.bindString(1, "1");
                stmt7.bindString(2, String.valueOf(spWorksiteRear.getTag()));
                stmt7.bindString(3, "-2");
                stmt7.bindString(4, "I");

                stmt7.execute();
                stmt7.close();
            }
        }

        // STORE DATA TO SHARED PREFERENCES
        editor.putInt(PREFS_PREV_CARTYPE, carType.ordinal());
        // Starting a drive also makes its car type the default for the next time the form opens.
        editor.putInt(PREFS_DEFAULT_CARTYPE, carType.ordinal());

        // Tags go through String.valueOf, so an unused area's null tag is saved as "null", which
        // loadPrevInfo turns back into null. Both areas are saved whichever ones are in use.
        editor.putString(PREFS_PREV_CUSTOMER, String.valueOf(spCustomer.getTag()));
        editor.putString(PREFS_PREV_CUSTOMER_TEXT, String.valueOf(spCustomer.getText().toString()));
        editor.putString(PREFS_PREV_CUSTOMER_REAR, String.valueOf(spCustomerRear.getTag()));
        editor.putString(PREFS_PREV_CUSTOMER_TEXT_REAR, String.valueOf(spCustomerRear.getText().toString()));

        editor.putString(PREFS_PREV_WORKSITE, String.valueOf(spWorksite.getTag()));
        editor.putString(PREFS_PREV_WORKSITE_TEXT, String.valueOf(spWorksite.getText().toString()));
        editor.putString(PREFS_PREV_WORKSITE_REAR, String.valueOf(spWorksiteRear.getTag()));
        editor.putString(PREFS_PREV_WORKSITE_TEXT_REAR, String.valueOf(spWorksiteRear.getText().toString()));

        editor.putString(PREFS_PREV_LAATU_FRONT, String.valueOf(spLaatuFront.getTag()));
        editor.putString(PREFS_PREV_LAATU_FRONT_TEXT, String.valueOf(spLaatuFront.getText().toString()));
        editor.putString(PREFS_PREV_LAATU_REAR, String.valueOf(spLaatuRear.getTag()));
        editor.putString(PREFS_PREV_LAATU_REAR_TEXT, String.valueOf(spLaatuRear.getText().toString()));


        // Amounts are saved as the raw field text, including any spaces.
        editor.putString(PREFS_PREV_AMOUNT_FRONT, cargoAmountFront.getText().toString());
        editor.putString(PREFS_PREV_AMOUNT_REAR, cargoAmountRear.getText().toString());
        editor.putString(PREFS_PREV_COMMENT, ((EditText) findViewById(R.id.kpn_prefill_comment)).getText().toString());

        // Units are saved as label text and matched back to a CargoUnit in loadPrevInfo.
        editor.putString(PREFS_PREV_CARGOUNIT_FRONT, cargoUnitTVFront.getText().toString());
        editor.putString(PREFS_PREV_CARGOUNIT_REAR, cargoUnitTVRear.getText().toString());

        // commit writes synchronously before the drive is built, so the saved values remain even
        // if building or sending a cargobook fails below.
        editor.commit();


        /* CREATE TRIP AND SEND CARGOBOOK */
        if (usingFrontCargo && usingRearCargo) {                                            // BOTH FRONT REAR --> 1 DRIVE 2 ROWS
            // The two areas share one cargobook only if customer, worksite, material and cargo unit
            // match and both voluntary cargobook numbers are equal after trimming. Otherwise each
            // area gets its own cargobook.
            if (sameCargoInfo() &&
                    cargoUnitTVFront.getText().toString().equals(cargoUnitTVRear.getText().toString()) &&
                    voluntaryCBEdit.getText().toString().trim().equals(voluntaryCBEditRear.getText().toString().trim()))
            {                                                                       // THEY'RE THE SAME, CREATE CARGOBOOK, CREATE DRIVE WITH 1 ROW AS TRIP DATA
                // One cargobook carries both amounts, and the trip uses its id for both front and
                // rear.
                ApeCargobook cargobook;
                try {
                    cargobook = new ApeCargobook(
                            AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId,
                            AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber, false,
                            voluntaryCBEdit.getText().toString().trim());

                    // Both cargobook id arguments are the same id, so front and rear point to one
                    // cargobook. travelType defaults to 1 when the launching intent has none.
                    ApeTripData tpd = new ApeTripData(cargobook.cargobookId, cargobook.cargobookId,
                            cargobook.cargobookAcceptTime, ApeLocationService.totalDistance,
                            AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId,
                            AppGlobals.Comm(getApplicationContext()).getSessionInfo().ShortUserId,
                            Integer.valueOf(AppGlobals.Comm(getApplicationContext()).getSessionInfo().YID),
                            getIntent().getIntExtra("travelType", 1));

                    //LOAD TO TRIP DATA
                    tpd.tripStartTimeFront = tripStartTime;
                    tpd.tripStartTimeRear = tripStartTime;
                    tpd.tripStartTimeOriginal = tripStartTime;
                    tpd.tripStartKilometersFront = tripStartKilometers;
                    tpd.tripStartKilometersRear = tripStartKilometers;

                    // Tags are parsed with Long.valueOf or Integer.valueOf; a hand-typed "-1"
                    // becomes -1. A tag that is not a number throws and lands in the catch below.
                    cargobook.customerId = Long.valueOf(String.valueOf(spCustomer.getTag()));
                    // Double.valueOf reads the same text that parseAmount accepted above.
                    cargobook.cargoAmountFront = Double.valueOf(cargoAmountFront.getText().toString());
                    cargobook.cargoAmountRear = Double.valueOf(cargoAmountRear.getText().toString());
                    cargobook.tyonumeroId = Integer.valueOf(String.valueOf(spWorksite.getTag()));
                    cargobook.materiaaliId = Long.valueOf(String.valueOf(spLaatuFront.getTag()));
                    cargobook.materiaaliNimi = spLaatuFront.getText().toString();
                    cargobook.cargomassType = cargoUnitTVFront.getText().toString();

                    // Every cargobook field is set before this send. Fields assigned after this
                    // line only reach the trip data.
                    AppGlobals.Comm(getApplicationContext()).KPNsendCargoBookManually(cargobook);

                    tpd.comment = ((EditText) findViewById(R.id.kpn_prefill_comment)).getText().toString();
                    tpd.customerId = Long.valueOf(String.valueOf(spCustomer.getTag()));
                    tpd.customerName = spCustomer.getText().toString();
                    tpd.customerIdRear = Long.valueOf(String.valueOf(spCustomerRear.getTag()));
                    tpd.customerNameRear = spCustomerRear.getText().toString();
                    tpd.carType = carType;

                    tpd.cargomassType = cargobook.cargomassType;
                    // Equal to the front unit here, because this branch requires matching unit
                    // labels.
                    tpd.cargomassTypeRear = cargoUnitTVRear.getText().toString();
                    tpd.massAmountFront = cargobook.cargoAmountFront;
                    tpd.massAmountRear = cargobook.cargoAmountRear;
                    tpd.materiaaliId = cargobook.materiaaliId;
                    // Both material ids use the front value, which sameCargoInfo has already
                    // matched against the rear.
                    tpd.materiaaliIdVaunu = cargobook.materiaaliId;
                    tpd.tyonumeroId = cargobook.tyonumeroId;
                    tpd.tyonumeroName = spWorksite.getText().toString();
                    tpd.tyonumeroIdRear = cargobook.tyonumeroId;
                    tpd.tyonumeroNameRear = spWorksiteRear.getText().toString();


                    // Whole seconds since the form opened, truncated; for example, 95,400 ms gives
                    // 95. Front and rear share the same start, so both values come out nearly
                    // equal.
                    tpd.loadingDurationFront = TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - tpd.tripStartTimeFront.getTime());
                    tpd.loadingDurationRear = TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - tpd.tripStartTimeRear.getTime());

                    // Distance since the form opened. For example, a total of 12.5 against a start
                    // of 10.0 gives 2.5, in the unit ApeLocationService.totalDistance uses.
                    tpd.loadingKilometersFront = ApeLocationService.totalDistance - tpd.tripStartKilometersFront;
                    tpd.loadingKilometersRear = ApeLocationService.totalDistance - tpd.tripStartKilometersRear;

                    tpd.materialNameFront = cargobook.materiaaliNimi;
                    tpd.materialNameRear = cargobook.materiaaliNimi;

                    tpd.frontCargo = usingFrontCargo;
                    tpd.rearCargo = usingRearCargo;

                    // Set to 1.0 for one shared cargobook; the two-cargobook branch uses 2.0.
                    tpd.kuormamaara = 1.0;


                    // The form finishes right after starting the loading screen, so going back
                    // does not return here.
                    Intent loadingIntent = new Intent(this, KPNLoadingActivity.class);
                    loadingIntent.putExtra("tripData", tpd);

                    log.debug("Started cargo drive");
                    log.debug(tpd.toString());

                    startActivity(loadingIntent);
                    finish();

                } catch (Exception e) {
                    // Any failure, including a send error or a non-numeric tag, shows its message
                    // and keeps the form open.
                    ApeAndroid.showDialogOk(getString(R.string.error_title), e.getMessage(), this);
                }
            } else {    // dif info, CREATE 2 CARGOBOOKS, CREATE DRIVE
                // The front goes in cargobookA and the rear in cargobookB. Each sets the other
                // area's amount to 0.0.
                ApeCargobook cargobookA = null;
                ApeCargobook cargobookB = null;
                ApeTripData tpd = null;
                try {
                    cargobookA = new ApeCargobook(
                            AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId,
                            AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber, false,
                            voluntaryCBEdit.getText().toString().trim()
                    );
                    // cargobookB uses the four-argument constructor. It receives both trimmed
                    // voluntary numbers, where the other constructor calls pass false and one
                    // number.
                    cargobookB = new ApeCargobook(
                            AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId,
                            AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber,
                            voluntaryCBEdit.getText().toString().trim(),
                            voluntaryCBEditRear.getText().toString().trim()
                    );

                    // The trip takes A's id as front and B's id as rear, and A's accept time.
                    tpd = new ApeTripData(cargobookA.cargobookId, cargobookB.cargobookId,
                            cargobookA.cargobookAcceptTime, ApeLocationService.totalDistance,
                            AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId,
                            AppGlobals.Comm(getApplicationContext()).getSessionInfo().ShortUserId,
                            Integer.valueOf(AppGlobals.Comm(getApplicationContext()).getSessionInfo().YID),
                            getIntent().getIntExtra("travelType", 1));

                    //LOAD CARGO INFO TO CARGOBOOKS
                    tpd.tripStartTimeFront = tripStartTime;
                    tpd.tripStartTimeRear = tripStartTime;
                    tpd.tripStartTimeOriginal = tripStartTime;
                    tpd.tripStartKilometersFront = tripStartKilometers;
                    tpd.tripStartKilometersRear = tripStartKilometers;

                    cargobookA.customerId = Long.valueOf(String.valueOf(spCustomer.getTag()));
                    cargobookA.cargoAmountFront = Double.valueOf(cargoAmountFront.getText().toString());
                    cargobookA.cargoAmountRear = 0.0;
                    cargobookA.tyonumeroId = Integer.valueOf(String.valueOf(spWorksite.getTag()));
                    cargobookA.materiaaliId = Long.valueOf(String.valueOf(spLaatuFront.getTag()));
                    cargobookA.materiaaliNimi = spLaatuFront.getText().toString();
                    cargobookA.cargomassType = cargoUnitTVFront.getText().toString();

                    cargobookB.customerId = Long.valueOf(String.valueOf(spCustomerRear.getTag()));
                    cargobookB.cargoAmountFront = 0.0;
                    cargobookB.cargoAmountRear = Double.valueOf(cargoAmountRear.getText().toString());
                    cargobookB.tyonumeroId = Integer.valueOf(String.valueOf(spWorksiteRear.getTag()));
                    cargobookB.materiaaliId = Long.valueOf(String.valueOf(spLaatuRear.getTag()));
                    cargobookB.materiaaliNimi = spLaatuRear.getText().toString();
                    cargobookB.cargomassType = cargoUnitTVRear.getText().toString();

                    // A is sent before B. If B's send throws, A has already been sent and the form
                    // stays open showing the error.
                    AppGlobals.Comm(getApplicationContext()).KPNsendCargoBookManually(cargobookA);
                    AppGlobals.Comm(getApplicationContext()).KPNsendCargoBookManually(cargobookB);

                    tpd.comment = ((EditText) findViewById(R.id.kpn_prefill_comment)).getText().toString();

                    tpd.customerId = Long.valueOf(String.valueOf(spCustomer.getTag()));
                    tpd.customerName = spCustomer.getText().toString();
                    tpd.customerIdRear = Long.valueOf(String.valueOf(spCustomerRear.getTag()));
                    tpd.customerNameRear = spCustomerRear.getText().toString();
                    tpd.carType = carType;

                    tpd.cargomassType = cargobookA.cargomassType;
                    tpd.cargomassTypeRear = cargoUnitTVRear.getText().toString();

                    tpd.massAmountFront = cargobookA.cargoAmountFront;
                    tpd.massAmountRear = cargobookB.cargoAmountRear;
                    tpd.materiaaliId = cargobookA.materiaaliId;
                    // The rear material id comes from cargobookB, the front one from cargobookA.
                    tpd.materiaaliIdVaunu = cargobookB.materiaaliId;
                    tpd.tyonumeroId = cargobookA.tyonumeroId;
                    tpd.tyonumeroName = spWorksite.getText().toString();
                    tpd.tyonumeroIdRear = cargobookB.tyonumeroId;
                    tpd.tyonumeroNameRear = spWorksiteRear.getText().toString();

                    tpd.loadingDurationFront = TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - tpd.tripStartTimeFront.getTime());
                    tpd.loadingDurationRear = TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - tpd.tripStartTimeRear.getTime());

                    tpd.loadingKilometersFront = ApeLocationService.totalDistance - tpd.tripStartKilometersFront;
                    tpd.loadingKilometersRear = ApeLocationService.totalDistance - tpd.tripStartKilometersRear;

                    tpd.materialNameFront = cargobookA.materiaaliNimi;
                    tpd.materialNameRear = cargobookB.materiaaliNimi;

                    tpd.frontCargo = usingFrontCargo;
                    tpd.rearCargo = usingRearCargo;

                    // Set to 2.0 because two cargobooks are sent for this drive.
                    tpd.kuormamaara = 2.0;

                    Intent loadingIntent = new Intent(this, KPNLoadingActivity.class);
                    loadingIntent.putExtra("tripData", tpd);

                    log.debug("Started cargo drive");
                    log.debug(tpd.toString());

                    startActivity(loadingIntent);
                    finish();
                } catch (Exception e) {
                    ApeAndroid.showDialogOk(getString(R.string.error_title),
                            e.getMessage(), this);
                }
            }
        } else {                                                    // ONLY ONE AREA IN USE, CREATE CARGOBOOK, CREATE DRIVE
            // Only one area is in use, so a single cargobook is built from that area's voluntary
            // number.
            try {
                ApeCargobook cargobook;

                if (usingFrontCargo) {
                    cargobook = new ApeCargobook(
                            AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId,
                            AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber, false,
                            voluntaryCBEdit.getText().toString().trim()
                    );
                } else {
                    cargobook = new ApeCargobook(
                            AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId,
                            AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber, false,
                            voluntaryCBEditRear.getText().toString().trim()
                    );
                }

                // The unused area's cargobook id is passed as null.
                ApeTripData tpd = new ApeTripData(
                        usingFrontCargo ? cargobook.cargobookId : null,
                        usingRearCargo ? cargobook.cargobookId : null,
                        cargobook.cargobookAcceptTime,
                        ApeLocationService.totalDistance,
                        AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId,
                        AppGlobals.Comm(getApplicationContext()).getSessionInfo().ShortUserId,
                        Integer.valueOf(AppGlobals.Comm(getApplicationContext()).getSessionInfo().YID),
                        getIntent().getIntExtra("travelType", 1));

                tpd.tripStartTimeFront = tripStartTime;
                tpd.tripStartTimeRear = tripStartTime;
                tpd.tripStartTimeOriginal = tripStartTime;
                tpd.tripStartKilometersFront = tripStartKilometers;
                tpd.tripStartKilometersRear = tripStartKilometers;

                if (usingFrontCargo) {
                    cargobook.customerId = Long.valueOf(String.valueOf(spCustomer.getTag()));
                    cargobook.cargoAmountFront = Double.valueOf(cargoAmountFront.getText().toString());
                    cargobook.cargoAmountRear = 0.0;
                    cargobook.tyonumeroId = Integer.valueOf(String.valueOf(spWorksite.getTag()));
                    cargobook.materiaaliId = Long.valueOf(String.valueOf(spLaatuFront.getTag()));
                    cargobook.materiaaliNimi = spLaatuFront.getText().toString();
                    cargobook.cargomassType = cargoUnitTVFront.getText().toString();
                } else {
                    cargobook.customerId = Long.valueOf(String.valueOf(spCustomerRear.getTag()));
                    cargobook.cargoAmountFront = 0.0;
                    cargobook.cargoAmountRear = Double.valueOf(cargoAmountRear.getText().toString());
                    cargobook.tyonumeroId = Integer.valueOf(String.valueOf(spWorksiteRear.getTag()));
                    cargobook.materiaaliId = Long.valueOf(String.valueOf(spLaatuRear.getTag()));
                    cargobook.materiaaliNimi = spLaatuRear.getText().toString();
                    cargobook.cargomassType = cargoUnitTVRear.getText().toString();
                }

                AppGlobals.Comm(getApplicationContext()).KPNsendCargoBookManually(cargobook);

                // The unused area's trip fields are set to empty text and zero ids and amounts, so
                // the other area's form values are not carried into the trip.
                if (usingFrontCargo) {
                    tpd.customerName = spCustomer.getText().toString();
                    tpd.customerNameRear = "";
                    tpd.customerId = cargobook.customerId;
                    tpd.customerIdRear = 0L;
                    tpd.massAmountFront = cargobook.cargoAmountFront;
                    tpd.massAmountRear = 0.0;
                    tpd.materiaaliId = cargobook.materiaaliId;
                    tpd.materiaaliIdVaunu = 0L;
                    tpd.materialNameFront = cargobook.materiaaliNimi;
                    tpd.materialNameRear = "";
                    tpd.tyonumeroId = cargobook.tyonumeroId;
                    tpd.tyonumeroIdRear = 0L;
                    tpd.cargomassType = cargobook.cargomassType;
                    tpd.cargomassTypeRear = "";

                    tpd.tyonumeroName = spWorksite.getText().toString();
                    tpd.tyonumeroNameRear = "";

                    // The destination address is stored only for a front-only drive.
                    tpd.purkuOsoite = destinationAddress.toString();
                } else {
                    tpd.customerNameRear = spCustomerRear.getText().toString();
                    tpd.customerName = "";
                    tpd.customerIdRear = cargobook.customerId;
                    tpd.customerId = 0L;
                    tpd.massAmountRear = cargobook.cargoAmountRear;
                    tpd.massAmountFront = 0.0;
                    tpd.materiaaliIdVaunu = cargobook.materiaaliId;
                    tpd.materiaaliId = 0L;
                    tpd.materialNameRear = cargobook.materiaaliNimi;
                    tpd.materialNameFront = "";
                    tpd.tyonumeroIdRear = cargobook.tyonumeroId;
                    tpd.tyonumeroId = 0L;
                    tpd.cargomassTypeRear = cargobook.cargomassType;
                    tpd.cargomassType = "";
                    tpd.tyonumeroNameRear = spWorksiteRear.getText().toString();
                    tpd.tyonumeroName = "";
                }

                tpd.comment = ((EditText) findViewById(R.id.kpn_prefill_comment)).getText().toString();
                tpd.carType = carType;

                // Loading distance and duration are computed only for the area in use; the other
                // keeps whatever ApeTripData holds by default.
                if (usingFrontCargo) {
                    tpd.loadingKilometersFront = ApeLocationService.totalDistance - tpd.tripStartKilometersFront;
                    tpd.loadingDurationFront = TimeUnit.MILLISECONDS
                            .toSeconds(new Date().getTime() - tpd.tripStartTimeFront.getTime());
                }
                if (usingRearCargo) {
                    tpd.loadingKilometersRear = ApeLocationService.totalDistance - tpd.tripStartKilometersRear;
                    tpd.loadingDurationRear = TimeUnit.MILLISECONDS
                            .toSeconds(new Date().getTime() - tpd.tripStartTimeRear.getTime());
                }

                // Set to 1.0 for the single cargobook.
                tpd.kuormamaara = 1.0;
                tpd.frontCargo = usingFrontCargo;
                tpd.rearCargo = usingRearCargo;

                Intent loadingIntent = new Intent(this, KPNLoadingActivity.class);
                loadingIntent.putExtra("tripData", tpd);

                log.debug("Started cargo drive");
                log.debug(tpd.toString());

                startActivity(loadingIntent);
                finish();
            } catch (Exception e) {
                ApeAndroid.showDialogOk(getString(R.string.error_title), e.getMessage(), this);
            }
        }

    }

    /**
     * Opens a dialog for a new customer name. On OK, it registers the result handler first and
     * then calls addNewCustomer. Result "1" triggers a data update request and rebinds the
     * pickers, "0" shows an error, and other results are ignored.
     */
    public void onNewCustomerClicked(View v) {
        final Dialog dialog = new Dialog(this);

        dialog.setTitle(R.string.add_new_customer);
        dialog.setContentView(R.layout.kpn_dialog_new_customer);
        final EditText customerName = (EditText) dialog.findViewById(R.id.kpn_new_customer_name_value);

        dialog.findViewById(R.id.kpn_new_customer_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.findViewById(R.id.kpn_new_customer_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppGlobals.Comm(getApplicationContext()).setKPNNewCustomerHandler(new IApeCommHandler() {
                    @Override
                    public void handleKPNNewCustomer(final String result) {
                        // The dialogs and the rebinding go through runOnUiThread, so they run on
                        // the UI thread whichever thread delivers the result.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (result.equals("0")) {
                                    ApeAndroid.showDialogOk(getString(R.string.creating_new_customer),
                                            getString(R.string.creating_new_customer_error),
                                            KPNPreFillActivity.this);
                                    log.debug("Error creating new customer.");
                                } else if (result.equals("1")) {
                                    ApeAndroid.showDialogOk(getString(R.string.creating_new_customer),
                                            getString(R.string.creating_new_customer_success),
                                            KPNPreFillActivity.this);
                                    log.debug("New customer created");

                                    try {
                                        // Requests updated data from the last update timestamp. A
                                        // failure is only printed, and the pickers are rebound
                                        // anyway.
                                        AppGlobals.Comm(getApplicationContext()).GetPatsDataUpdateCSV(false,
                                                AppGlobals.Database(getApplicationContext()).getLastUpdateTimestamp());
                                    } catch (ApeCommException e) {
                                        e.printStackTrace();
                                    }

                                    populateSelectionLists();
                                }
                            }
                        });
                    }
                });

                try {
                    AppGlobals.Comm(getApplicationContext()).addNewCustomer(customerName.getText().toString());
                    // Reached only when addNewCustomer returns normally. On ApeCommException the
                    // dialog stays open and the error is only printed.
                    dialog.dismiss();
                } catch (ApeCommException e) {
                    e.printStackTrace();
                }

            }
        });
        dialog.show();
    }

    /**
     * Uses the same handler-then-request flow as the customer dialog. A customer picker inside the
     * dialog supplies the customer id through its tag. OK is refused with an error when no
     * customer is chosen or the name is blank. The worksite number is sent as typed.
     */
    public void onNewWorksiteClicked(View v) {
        final Dialog dialog = new Dialog(this);
        dialog.setTitle(R.string.add_new_worksite);
        dialog.setContentView(R.layout.kpn_dialog_new_worksite);

        final TextView spCustomerName = (TextView) dialog.findViewById(R.id.kpn_new_worksite_customername_value);
        final EditText worksiteName = (EditText) dialog.findViewById(R.id.kpn_new_worksite_name_value);
        final EditText worksiteNumber = (EditText) dialog.findViewById(R.id.kpn_new_worksite_number_value);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The listener is empty because OK reads only the view's tag and text, which this binding
        // sets.
        bindCustomerListView(spCustomerName, new ISQLiteSelectionListener() {
            @Override
            public void itemSelected(TextView view, String value, String id) {
            }
        });

        dialog.findViewById(R.id.kpn_new_worksite_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.findViewById(R.id.kpn_new_worksite_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check if customer name given, return with error if not
                if (spCustomerName.getTag() == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ApeAndroid.showDialogOk(
                                    getString(R.string.error_title),
                                    getString(R.string.new_customer_name_empty),
                                    KPNPreFillActivity.this);
                        }
                    });
                } else if (worksiteName.getText().toString().trim().isEmpty()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ApeAndroid.showDialogOk(
                                    getString(R.string.error_title),
                                    getString(R.string.new_worksite_name_empty),
                                    KPNPreFillActivity.this);
                        }
                    });
                } else {

                    AppGlobals.Comm(getApplicationContext()).setKPNNewWorksiteHandler(new IApeCommHandler() {
                        @Override
                        public void handleKPNNewWorksite(final String result) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (result.equals("0")) {
                                        ApeAndroid.showDialogOk(getString(R.string.creating_new_worksite),
                                                getString(R.string.creating_new_worksite_error),
                                                KPNPreFillActivity.this);
                                        log.debug("Error creating new worksite.");
                                    } else if (result.equals("1")) {
                                        ApeAndroid.showDialogOk(getString(R.string.creating_new_worksite),
                                                getString(R.string.creating_new_worksite_success),
                                                KPNPreFillActivity.this);
                                        log.debug("New worksite created.");

                                        try {
                                            AppGlobals.Comm(getApplicationContext()).GetPatsDataUpdateCSV(false,
                                                    AppGlobals.Database(getApplicationContext()).getLastUpdateTimestamp());
                                        } catch (ApeCommException e) {
                                            e.printStackTrace();
                                        }

                                        populateSelectionLists();
                                    }
                                }
                            });
                        }
                    });

                    try {
                        // The dialog's customer tag is passed as text. It is non-null here because
                        // of the first check above.
                        AppGlobals.Comm(getApplicationContext()).addNewWorksite(
                                worksiteName.getText().toString(),
                                worksiteNumber.getText().toString(),
                                String.valueOf(spCustomerName.getTag()));
                        dialog.dismiss();
                    } catch (ApeCommException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * Builds one row per CarType. Each button's view id is set to its index in carTypes. The click
     * handler reads that id back to pick the type, apply the layout and save it as the default,
     * then closes the dialog.
     */
    public void showCarTypeDialog(View v) {
        final Dialog dialog = new Dialog(this);
        dialog.setTitle(getString(R.string.car_type));
        dialog.setContentView(R.layout.kpn_cartype_dialog);
        TableLayout table = (TableLayout) dialog.findViewById(R.id.kpn_cartype_dialog_table);

        for (int i = 0; i < carTypes.length; i++) {
            TableRow row = (TableRow) LayoutInflater.from(this).inflate(R.layout.kpn_cartype_table_row, null);
            final ImageButton ib = (ImageButton) row.findViewById(R.id.kpn_cartype_row_image);
            // The id doubles as the array index. For example, the third row's button gets id 2 and
            // selects carTypes[2].
            ib.setId(i);
            ib.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    carType = carTypes[ib.getId()];
                    setCarTypeLayout();
                    // Saves only the default key; the previous-drive key changes only when a drive
                    // starts.
                    editor.putInt(PREFS_DEFAULT_CARTYPE, ib.getId());
                    editor.commit();
                    dialog.dismiss();
                }
            });

            TextView tv = (TextView) row.findViewById(R.id.kpn_cartype_row_text);
            ib.setImageResource(getApplicationContext().getResources().getIdentifier(
                    this.carTypes[i].imageResource, "drawable", this.getApplicationContext().getPackageName()));
            tv.setText(this.getString(carTypes[i].displayName));
            table.addView(row);
        }
        dialog.show();
    }

    /**
     * Leaves the form without storing anything. Preferences change only in onBeginTrip and the car
     * type dialog.
     */
    public void close(View v) {
        this.finish();
    }


    /**
     * Restores the form from the values onBeginTrip saved. An exception, such as a saved car type
     * index beyond carTypes, is logged and stops the restore at that point, keeping what was
     * already set. The front/rear radio selection is not changed.
     */
    public void loadPrevInfo(View v) {
        try {
            this.carType = carTypes[prefs.getInt(PREFS_PREV_CARTYPE, 0)];
            setCarTypeLayout();

            // A missing key and a saved "null" both end up as a null tag, so an area that was
            // unused stays incomplete.
            spCustomer.setTag(prefs.getString(PREFS_PREV_CUSTOMER, null));
            if (String.valueOf(spCustomer.getTag()).equals("null"))
                spCustomer.setTag(null);
            spCustomer.setText(prefs.getString(PREFS_PREV_CUSTOMER_TEXT, ""));
            spCustomerRear.setTag(prefs.getString(PREFS_PREV_CUSTOMER_REAR, null));
            if(String.valueOf(spCustomerRear.getTag()).equals("null"))
                spCustomerRear.setTag(null);
            spCustomerRear.setText(prefs.getString(PREFS_PREV_CUSTOMER_TEXT_REAR, ""));

            spWorksite.setTag(prefs.getString(PREFS_PREV_WORKSITE, null));
            if(String.valueOf(spWorksite.getTag()).equals("null"))
                spWorksite.setTag(null);
            spWorksite.setText(prefs.getString(PREFS_PREV_WORKSITE_TEXT, ""));
            spWorksiteRear.setTag(prefs.getString(PREFS_PREV_WORKSITE_REAR, null));
            if(String.valueOf(spWorksiteRear.getTag()).equals("null"))
                spWorksiteRear.setTag(null);
            spWorksiteRear.setText(prefs.getString(PREFS_PREV_WORKSITE_TEXT_REAR, ""));

            spLaatuFront.setTag(prefs.getString(PREFS_PREV_LAATU_FRONT, null));
            spLaatuFront.setText(prefs.getString(PREFS_PREV_LAATU_FRONT_TEXT, ""));
            spLaatuRear.setTag(prefs.getString(PREFS_PREV_LAATU_REAR, null));
            if(String.valueOf(spLaatuFront.getTag()).equals("null"))
                spLaatuFront.setTag(null);
            if (String.valueOf(spLaatuRear.getTag()).equals("null"))
                spLaatuRear.setTag(null);
            spLaatuRear.setText(prefs.getString(PREFS_PREV_LAATU_REAR_TEXT, ""));

            // Amounts and the comment come back as they were saved, untrimmed.
            cargoAmountFront.setText(prefs.getString(PREFS_PREV_AMOUNT_FRONT, ""));
            cargoAmountRear.setText(prefs.getString(PREFS_PREV_AMOUNT_REAR, ""));
            commentField.setText((prefs.getString(PREFS_PREV_COMMENT, "")));

            // cargoUnitFront and cargoUnitRear follow the restored labels, so the next tap
            // advances from the unit shown.
            cargoUnitTVFront.setText(prefs.getString(PREFS_PREV_CARGOUNIT_FRONT, "tn"));
            cargoUnitTVRear.setText(prefs.getString(PREFS_PREV_CARGOUNIT_REAR, "tn"));
            // If a saved label matches no CargoUnit, the previous unit is kept while the label
            // shows the saved text.
            for (ApeCargobook.CargoUnit unit : cargoUnits) {
                if (String.valueOf(unit).equals(cargoUnitTVFront.getText().toString()))
                    cargoUnitFront = unit;
                if (String.valueOf(unit).equals(cargoUnitTVRear.getText().toString()))
                    cargoUnitRear = unit;
            }
        } catch (Exception e) {
            log.error("Error setting prev data: " + e.getMessage());
        }
    }

    /**
     * Moves to the temp storages screen with the travel type, start time and start kilometers,
     * then finishes this form.
     */
    public void onTempStoragesClicked(View v) {
        Intent tempStorages = new Intent(this, KPNTempStoragesActivity.class);

        tempStorages.putExtra("travelType", getIntent().getIntExtra("travelType", 1));
        // The start time is sent as text formatted by ApeFormat.dateTimeFormat().
        tempStorages.putExtra("tripStartTime", ApeFormat.dateTimeFormat().format(tripStartTime));
        tempStorages.putExtra("tripStartKilometers", tripStartKilometers);

        startActivity(tempStorages);
        finish();
    }

    /**
     * Fills only the front area from the passed trip. The tags become Long objects, which
     * String.valueOf turns into digits for later parsing. The rear fields and the car type stay as
     * onCreate left them.
     */
    private void loadInfoToForm(){
        spCustomer.setTag(Long.valueOf(trip.customerId));
        spWorksite.setTag(Long.valueOf(trip.tyonumeroId));
        spLaatuFront.setTag(Long.valueOf(trip.materiaaliId));

        spCustomer.setText(trip.customerName);
        spWorksite.setText(trip.tyonumeroName);
        spLaatuFront.setText(trip.materialNameFront);
        // The amount is shown through String.valueOf; for example, 12.0 appears as "12.0".
        cargoAmountFront.setText(String.valueOf(trip.massAmountFront));
        commentField.setText(trip.comment);
    }

    /**
     * True when customer, worksite and material match between the areas by both tag and shown
     * text. It is called only when both areas are in use, so all six tags are non-null. Tags are
     * compared with equals, so a Long and a String holding the same digits count as different. A
     * front "-1" and a rear "-2" never match, even for the same typed text, which leads to two
     * cargobooks.
     */
    private boolean sameCargoInfo() {
        return spCustomer.getTag().equals(spCustomerRear.getTag()) &&
                spCustomer.getText().toString().equals(spCustomerRear.getText().toString()) &&
                spWorksite.getTag().equals(spWorksiteRear.getTag()) &&
                spWorksite.getText().toString().equals(spWorksiteRear.getText().toString()) &&
                spLaatuFront.getTag().equals(spLaatuRear.getTag()) &&
                spLaatuFront.getText().toString().equals(spLaatuRear.getText().toString());
    }

    /**
     * Parses the amount for checking only. Text that Float.valueOf rejects, such as "2,5" or
     * "abc", gives 0, which the callers' <= 0.01 check refuses.
     */
    private float parseAmount(String text) {
        try {
            return Float.valueOf(text);
        } catch (NumberFormatException e) {
            return 0f;
        }
    }
}
