/*
 * Edits a cargobook that arrives in the intent extra "cargobook" and already has a row in
 * kpn_saved_cargobooks. onCreate reads that row into a cursor, fills the customer, worksite,
 * dropzone and material fields from the row and the passed object, and lets taps cycle the mass
 * unit and toggle the travel type. The selection fields keep their chosen ids in view tags, and
 * saveCargobook reads those tags back. Saving updates the row keyed by cargobook_id and returns
 * the edited object with RESULT_OK, while close returns RESULT_CANCELED.
 */
package fi.dallatra.ape.kpn;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.util.ApeAndroid;

import org.apache.log4j.Logger;

public class KPNEditCargobookActivity extends SQLiteSelectBaseActivity {

    private EditText cargobookId;

    ApeCargobook cargobook;
    /**
     * Default unit, kept when the stored cargomassType matches no unit name.
     */
    private ApeCargobook.CargoUnit cargoUnit = ApeCargobook.CargoUnit.m3;
    /**
     * Cached in ordinal order, so an ordinal is also an index into this array when cycling units.
     */
    private ApeCargobook.CargoUnit[] cargoUnits = ApeCargobook.CargoUnit.values();


    private TextView spCustomer, spWorksite, spLaatu, spDropzone;
    private int selectedWorkplace;
    private TextView cargoUnitText,driveTypeText;
    private Logger log;

    private EditText commentField;

    /**
     * Positioned on this cargobook's stored row; populateSelectionLists reads worksite_id,
     * customer_name and worksite_name from it.
     */
    private Cursor savedCargobookCursor;

    /**
     * Stored travel_type. It indexes ApeTripData.TRAVELTYPE_TEXTS for the label and is written
     * back as travel_type on save.
     */
    private int driveTypeSelected;

    private int lastInsertedId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kpn_savecargobook);
        cargobook = (ApeCargobook) getIntent().getSerializableExtra("cargobook");

        SQLiteDatabase db = AppGlobals.Database(getApplicationContext()).getDatabase();

        // The cursor stays open while the activity runs, because populateSelectionLists reads it
        // too. saveCargobook, close() and onDestroy close it.
        savedCargobookCursor = db.rawQuery("SELECT * FROM kpn_saved_cargobooks WHERE cargobook_id=?", new String[] { cargobook.cargobookId});
        // The cargobook must already have a stored row, because the reads below use the first row.
        savedCargobookCursor.moveToFirst();

        driveTypeSelected = savedCargobookCursor.getInt(savedCargobookCursor.getColumnIndex("travel_type"));

        log = Logger.getLogger("KPNEditCargobook");

        spCustomer = (TextView) this.findViewById(R.id.kpn_cargobook_customer_value);
        spWorksite = (TextView) this.findViewById(R.id.kpn_cargobook_worksite_value);
        spDropzone = (TextView) this.findViewById(R.id.kpn_cargobook_dropzone_value);
        spLaatu = (TextView) this.findViewById(R.id.kpn_cargobook_laatu);
        commentField = (EditText) this.findViewById(R.id.kpn_cargobook_comment);

        cargoUnitText = (TextView) this.findViewById(R.id.kpn_cargobook_laatu_unit);
        driveTypeText = (TextView) this.findViewById(R.id.kpn_cargobook_drivetype_value);
        driveTypeText.setText(getString(ApeTripData.TRAVELTYPE_TEXTS[driveTypeSelected]));

        cargobookId = (EditText)this.findViewById(R.id.kpn_cargobook_id_edit);
        // Read-only because this id is the key in the UPDATE's WHERE clause.
        cargobookId.setEnabled(false);
        cargobookId.setText(cargobook.cargobookId);

        cargoUnitText.setText(String.valueOf(cargobook.cargomassType));
        // Finds the enum whose name equals the stored unit string. If none matches, the label
        // still shows the stored string, but cargoUnit stays m3, so the first tap moves to the
        // unit after m3.
        for (ApeCargobook.CargoUnit unit : cargoUnits) {
            if (String.valueOf(unit).equals(cargobook.cargomassType)) {
                cargoUnit = unit;
            }
        }

        cargoUnitText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Seuraavaan yksikköön ;)
                int ordinal = cargoUnit.ordinal();
                // Wraps around. For example, with three units a tap on ordinal 2 gives (2 + 1) % 3
                // = 0.
                int newOrdinal = (ordinal + 1) % cargoUnits.length;
                cargoUnit = cargoUnits[newOrdinal];
                cargoUnitText.setText(String.valueOf(cargoUnit));
                // Keeps the passed object in step with the label; saveCargobook also reads the
                // unit from the label.
                cargobook.cargomassType = cargoUnitText.getText().toString();
            }
        });

        driveTypeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggles only between 1 and 2. Any other stored value becomes 1 on the first tap.
                if(driveTypeSelected == 1){
                    driveTypeSelected = 2;
                    driveTypeText.setText(getString(ApeTripData.TRAVELTYPE_TEXTS[driveTypeSelected]));
                }else{
                    driveTypeSelected = 1;
                    driveTypeText.setText(getString(ApeTripData.TRAVELTYPE_TEXTS[driveTypeSelected]));
                }

            }
        });

        populateSelectionLists();

        // Yritetään asettaa näppäimistö näkymättömiin
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    /**
     * Binds the selection handlers and then sets the starting tags and texts. It needs
     * savedCargobookCursor to be open and on its row.
     */
    protected void populateSelectionLists() {

        bindCustomerListViewNoManual(spCustomer, new ISQLiteSelectionListener() {
            @Override
            public void itemSelected(TextView textView, String id, String name) {

            }
        });

        bindWorksiteListViewNoManual(spWorksite, null,
                new ISQLiteSelectionListener() {
                    @Override
                    public void itemSelected(TextView arg0, String id, String name) {
                        Log.wtf("Valittiin: ", id);
                        // A new worksite clears the dropzone and rebinds the dropzone list to the
                        // new worksite id, so a dropzone from the old worksite cannot stay
                        // selected.
                        spDropzone.setTag(null);
                        spDropzone.setText("");
                        bindDropzoneListView(spDropzone,
                                Integer.parseInt(id), new ISQLiteSelectionListener() {
                                    @Override
                                    public void itemSelected(TextView arg0,
                                                             String id, String name) {

                                    }
                                });
                    }
                });

        bindLaatuListViewNoManual(spLaatu, null, new ISQLiteSelectionListener() {
            @Override
            public void itemSelected(TextView arg0, String id, String name) {

            }
        });

        // The first dropzone list uses the stored worksite_id, so its choices match the saved
        // worksite until the user picks another one.
        bindDropzoneListView(spDropzone,
                Integer.parseInt(savedCargobookCursor.getString(savedCargobookCursor.getColumnIndex("worksite_id"))), new ISQLiteSelectionListener() {
                    @Override
                    public void itemSelected(TextView arg0, String id, String name) {

                    }
                });

        // Tags hold ids as Long. saveCargobook parses them back through String.valueOf.
        spCustomer.setTag(Long.valueOf(cargobook.customerId));
        spCustomer.setText(savedCargobookCursor.getString(savedCargobookCursor.getColumnIndex("customer_name")));

        spWorksite.setTag(Long.valueOf(cargobook.tyonumeroId));
        spWorksite.setText(savedCargobookCursor.getString(savedCargobookCursor.getColumnIndex("worksite_name")));

        // A purkupaikkaId of 0 or less means no dropzone. The null tag then triggers the
        // empty-dropzone confirmation in onSaveClicked.
        if (cargobook.purkupaikkaId > 0) {
            spDropzone.setTag(Long.valueOf(cargobook.purkupaikkaId));
        }else{
            spDropzone.setTag(null);
        }
        if (spDropzone.getTag() != null) {
            // Looks up the dropzone name by id. If no row is found, the dropzone text is left as
            // it is.
            Cursor dropzoneCursor = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT nimi FROM kpn_ppaikat WHERE id=?", new String[] { String.valueOf(spDropzone.getTag())});

            if (dropzoneCursor.moveToFirst()) {
                spDropzone.setText(dropzoneCursor.getString(dropzoneCursor.getColumnIndex("nimi")));

            }
            dropzoneCursor.close();
            Log.d("testiii", "drop not null");
        }else{
            Log.d("testiii", "drop null");

        }
        spLaatu.setTag(Long.valueOf(cargobook.materiaaliId));
        spLaatu.setText(cargobook.materiaaliNimi);

        commentField.setText(cargobook.comment);
    }

    /**
     * With no dropzone chosen, this shows a confirmation dialog whose listener calls
     * saveCargobook. Otherwise it saves at once.
     */
    public void onSaveClicked(View view)
    {
        runOnUiThread(new Runnable() {
            public void run() {
               if (spDropzone.getTag() == null || String.valueOf(spDropzone.getTag()).isEmpty()) {
                   ApeAndroid.showDialog2Input(getString(R.string.yes_button),
                           getString(R.string.dropzone_is_empty), KPNEditCargobookActivity.this, new DialogInterface.OnClickListener() {

                               @Override
                               public void onClick(DialogInterface dialog,
                                                   int which) {
                                   saveCargobook();
                               }
                           });
               }else{
                   saveCargobook();
               }
            }
        });
    }


    /**
     * Saves only when the customer, worksite and material tags are all set. Otherwise it shows an
     * error and the activity stays open with nothing written.
     */
    public void saveCargobook() {
        if (spCustomer.getTag() != null
                && spWorksite.getTag() != null && spLaatu.getTag() != null) {

            cargobook.customerId = Long.valueOf(String.valueOf(spCustomer.getTag()));
            // Front and rear amounts are reset to 0.0 on every save. The UPDATE below does not
            // store them.
            cargobook.cargoAmountFront = 0.0;
            cargobook.cargoAmountRear = 0.0;


            cargobook.tyonumeroId = Integer.valueOf(String.valueOf(spWorksite.getTag()));
            cargobook.materiaaliId = Long.valueOf(String.valueOf(spLaatu.getTag()));
            cargobook.materiaaliNimi = spLaatu.getText().toString();
            cargobook.cargomassType = cargoUnitText.getText().toString();

            // kuormakirja is set to 1 on every save.
            cargobook.kuormakirja = 1;

            cargobook.comment = commentField.getText().toString();
            // A null or empty dropzone tag is stored as 0, the same "no dropzone" value that
            // populateSelectionLists checks for.
            if (spDropzone.getTag() != null && !String.valueOf(spDropzone.getTag()).isEmpty()){
                cargobook.purkupaikkaId = Long.valueOf(String.valueOf(spDropzone.getTag()));
            }else{
                cargobook.purkupaikkaId = 0;
            }

            log.info("Edited cargobook: " + cargobook.toString());
            SQLiteDatabase db = AppGlobals.Database(getApplicationContext()).getDatabase();
            SQLiteStatement updateKPNcargobook = db
                    .compileStatement("UPDATE kpn_saved_cargobooks SET customer_id=?, customer_name=?, worksite_id=?, worksite_name=?, mass_id=?, mass_name=?, comment=?, mass_unit=?, travel_type=?, dropzoneId=? WHERE cargobook_id=?");

            updateKPNcargobook.bindLong(1, Integer.valueOf(String.valueOf(spCustomer.getTag())));
            updateKPNcargobook.bindString(2, spCustomer.getText().toString());
            updateKPNcargobook.bindLong(3,
                    Integer.valueOf(String.valueOf(spWorksite.getTag())));
            updateKPNcargobook.bindString(4, spWorksite.getText().toString());
            updateKPNcargobook.bindLong(5, Integer.valueOf(String.valueOf(spLaatu.getTag())));
            updateKPNcargobook.bindString(6, spLaatu.getText().toString());
            updateKPNcargobook.bindString(7, commentField.getText().toString());
            updateKPNcargobook.bindString(8, cargoUnitText.getText().toString());
            updateKPNcargobook.bindLong(9, driveTypeSelected);
            updateKPNcargobook.bindLong(10, cargobook.purkupaikkaId);

            // The WHERE key is the cargobook id, which the disabled field keeps from changing, so
            // the same row is updated.
            updateKPNcargobook.bindString(11, cargobook.cargobookId);

            updateKPNcargobook.execute();
            updateKPNcargobook.close();

            // The caller receives the edited object along with RESULT_OK.
            Intent intent = new Intent();
            intent.putExtra("cargobook", cargobook);
            setResult(RESULT_OK, intent);
            // Closed before finish. onDestroy checks isClosed, so it does not close the cursor a
            // second time.
            savedCargobookCursor.close();
            finish();
        } else {
            ApeAndroid.showDialogOk(getString(R.string.error_title),
                    getString(R.string.kpn_prefill_missing_values), this);
        }


    }

    @Override
    public void onDestroy() {
        // Guarded because saveCargobook and close may already have closed the cursor.
        if (savedCargobookCursor != null && !savedCargobookCursor.isClosed()) {
            savedCargobookCursor.close();
        }
        super.onDestroy();
    }

    public void close(View view) {
        savedCargobookCursor.close();
        setResult(RESULT_CANCELED);
        finish();
    }
}
