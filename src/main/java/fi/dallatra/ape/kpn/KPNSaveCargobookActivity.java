/*
 * Collects a cargobook entry from a form where the customer, worksite, dropzone and material are
 * picked from database-backed selection lists. Picking a worksite clears the dropzone and rebinds
 * its list to that worksite. Saving checks the picks, asking for confirmation first when no
 * dropzone is chosen. It then builds an ApeCargobook, hands it to the communication layer, records
 * a row in kpn_saved_cargobooks, and returns the new row id and the cargobook object to the
 * calling activity.
 */
package fi.dallatra.ape.kpn;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;

import org.apache.log4j.Logger;

public class KPNSaveCargobookActivity extends SQLiteSelectBaseActivity {
	private Logger log;
	private TextView cargoUnitText;
	private TextView spCustomer;
	private TextView spWorksite;
	private TextView spDropzone;
	private TextView spLaatu;
	private EditText commentField;
	/**
	 * Index into ApeTripData.TRAVELTYPE_TEXTS; the click handler only toggles it between 1 and 2,
	 * and it is stored as travel_type.
	 */
	private int driveTypeSelected = 1;
	
	private TextView driveTypeText;
	
	private int selectedWorkplace;
	
	/**
	 * Current unit shown in cargoUnitText; the displayed text, not this field, is what gets saved.
	 */
	private ApeCargobook.CargoUnit cargoUnit = ApeCargobook.CargoUnit.m3;
	private ApeCargobook.CargoUnit[] cargoUnits = ApeCargobook.CargoUnit.values();
	
	/**
	 * Id of the row just written to kpn_saved_cargobooks, sent back as the "id" extra.
	 */
	private int lastInsertedId;
	
	private EditText cargobookId;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kpn_savecargobook);
        
        log = Logger.getLogger("KPNSaveCargobook");
        
        spCustomer = (TextView)findViewById(R.id.kpn_cargobook_customer_value);
        spWorksite = (TextView)findViewById(R.id.kpn_cargobook_worksite_value);
        spDropzone = (TextView)findViewById(R.id.kpn_cargobook_dropzone_value);
        spLaatu = (TextView)findViewById(R.id.kpn_cargobook_laatu);
        commentField = (EditText)findViewById(R.id.kpn_cargobook_comment);
        cargoUnitText = (TextView)findViewById(R.id.kpn_cargobook_laatu_unit);
        driveTypeText = (TextView)findViewById(R.id.kpn_cargobook_drivetype_value);
        // Shows the label for the starting drive type 1 before any click.
        driveTypeText.setText(getString(ApeTripData.TRAVELTYPE_TEXTS[driveTypeSelected]));
        cargobookId = (EditText)findViewById(R.id.kpn_cargobook_id_edit);
        
        cargoUnitText.setText(String.valueOf(cargoUnit));
        
        cargoUnitText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Steps to the next enum constant and wraps with the modulo, so clicking on the
				// last constant returns to index 0.
				int nextUnitPosition = (cargoUnit.ordinal() + 1) % cargoUnits.length;
				cargoUnit = cargoUnits[nextUnitPosition];
				cargoUnitText.setText(String.valueOf(cargoUnit));				
			}
		});
        
        driveTypeText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Two-state toggle: 1 becomes 2 and any other value becomes 1.
				if(driveTypeSelected == 1){
					driveTypeSelected = 2;
					driveTypeText.setText(getString(ApeTripData.TRAVELTYPE_TEXTS[driveTypeSelected]));
				}else{
					driveTypeSelected = 1;
					driveTypeText.setText(getString(ApeTripData.TRAVELTYPE_TEXTS[driveTypeSelected]));
				}
			}
		});

        
        // Must run after the TextViews are found, because the bind calls attach the selection
        // lists to them.
        populateSelectionLists();
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    
    
    protected void populateSelectionLists(){
    	
    	  // Each selected item's id ends up in the TextView tag, which saveCargobook reads back as
    	  // a numeric id.
    	  bindCustomerListViewNoManual(spCustomer, new ISQLiteSelectionListener() {
    	    	
    	    	@Override
    	    	public void itemSelected(TextView choiceTextView, String pkId, String choiceText) {

    	    	}
    	    });    	
      
	      bindWorksiteListViewNoManual(spWorksite, null, new ISQLiteSelectionListener() {
	          @Override
	          public void itemSelected(TextView choiceTextView, String pkId, String choiceText) {
	        	  
	        	  // The pkId of the chosen worksite is parsed as an int below, so the dropzone
	        	  // choices depend on the selected worksite.
	        	  Log.wtf("Valittiin: ",pkId);
	        	  // Clears the old dropzone tag and text so a dropzone from the previous worksite
	        	  // cannot be saved with the new one.
	        	  spDropzone.setTag(null);
	        	  spDropzone.setText("");
	              bindDropzoneListView(spDropzone, Integer.parseInt(pkId), new ISQLiteSelectionListener() {
		            	
	
						@Override
						public void itemSelected(TextView choiceTextView, String pkId,
								String choiceText) {
							
						}
		            });
	          }
	      });
	      
	      bindLaatuListViewNoManual(spLaatu, null, new ISQLiteSelectionListener() {
	          @Override
	          public void itemSelected(TextView choiceTextView, String pkId, String choiceText) {
	        	  
	          }
	      });
    }

    
    public void onSaveClicked(View v) {
		
    	// A null tag or a tag whose string form is empty both count as no dropzone chosen.
    	if((spDropzone.getTag() == null) || (String.valueOf(spDropzone.getTag()).isEmpty())){
    		ApeAndroid.showDialog2Input(getString(R.string.yes_button), getString(R.string.dropzone_is_empty),this, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {

					// Saving continues only from this listener, so the entry is saved only after
					// the user confirms the empty dropzone.
					saveCargobook();
				}
			});
    	}else{
    		saveCargobook();
    	}
    	
	}
    
    
    public void saveCargobook(){
    	
    	// Customer, worksite and material are required; if any tag is null, an error dialog is
    	// shown and nothing is sent or stored.
    	if(spCustomer.getTag() == null || spWorksite.getTag() == null || spLaatu.getTag() == null){
    		ApeAndroid.showDialogOk(getString(R.string.error_title), getString(R.string.kpn_prefill_missing_values), this);
    	}else{
    		// The car id and registration come from the current session, and the typed cargobook
    		// id is trimmed before use.
    		ApeCargobook cargobook = new ApeCargobook(AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId, AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber, false, cargobookId.getText().toString().trim());
        	cargobook.customerId = Long.valueOf(String.valueOf(spCustomer.getTag()));
        	cargobook.cargoAmountFront = 0.0;
        	cargobook.cargoAmountRear = 0.0;
        	// Tags are parsed from their string form, so a non-numeric tag would throw
        	// NumberFormatException here.
        	cargobook.tyonumeroId = Integer.valueOf(String.valueOf(spWorksite.getTag()));
        	cargobook.materiaaliId = Long.valueOf(String.valueOf(spLaatu.getTag()));
        	cargobook.materiaaliNimi = spLaatu.getText().toString();
        	cargobook.cargomassType = cargoUnitText.getText().toString();
        	cargobook.kuormakirja = 1;
        	cargobook.comment = commentField.getText().toString();
        	
    		if(spDropzone.getTag() == null || (String.valueOf(spDropzone.getTag())).isEmpty()){
    			// An empty dropzone is stored as 0, both in the cargobook and in the dropzoneId
    			// column below.
    			cargobook.purkupaikkaId = 0L;
    		}else{
    			cargobook.purkupaikkaId = Long.valueOf(String.valueOf(spDropzone.getTag()));
    		}
        	
        	
    		log.info("Saving cargobook: " + cargobook.toString());
    		Log.wtf("Saving cargobook: ", cargobook.toString());
    		Log.wtf("ID:", String.valueOf(cargobook.purkupaikkaId));
    		// The cargobook is handed to the communication layer before the local row is written.
    		AppGlobals.Comm(getApplicationContext()).KPNsendCargoBookManually(cargobook);
    		
    		SQLiteDatabase db = AppGlobals.Database(getApplicationContext()).getDatabase();
    		
    		final String INSERT_CARGOBOOK = "INSERT INTO kpn_saved_cargobooks(customer_id, customer_name, worksite_id, worksite_name, mass_id, mass_name, comment, cargobook_id, mass_unit, travel_type, dropzoneId, creation_time)"
                          + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
    		SQLiteStatement insertStmt = db.compileStatement(INSERT_CARGOBOOK);
    		
    		// The ids are bound from the same tags parsed above, and the names from the visible
    		// text of each selector.
    		insertStmt.bindLong(1, Integer.valueOf(String.valueOf(spCustomer.getTag())));
    		insertStmt.bindString(2, spCustomer.getText().toString());
    		insertStmt.bindLong(3, Integer.valueOf(String.valueOf(spWorksite.getTag())));
    		insertStmt.bindString(4, spWorksite.getText().toString());
    		insertStmt.bindLong(5, Integer.valueOf(String.valueOf(spLaatu.getTag())));
    		insertStmt.bindString(6, spLaatu.getText().toString());
    		insertStmt.bindString(7,commentField.getText().toString());
    		insertStmt.bindString(8,cargobook.cargobookId);
    		insertStmt.bindString(9, cargoUnitText.getText().toString());
    		insertStmt.bindLong(10, driveTypeSelected);
    		insertStmt.bindLong(11, cargobook.purkupaikkaId);
    		// The creation time is the cargobook's own cargobookTime, formatted as an SQL
    		// date-time string.
    		insertStmt.bindString(12, ApeFormat.sqlDateTimeFormat().format(cargobook.cargobookTime));
    		insertStmt.execute();
    		insertStmt.close();
    		
    		// The newest row has the highest id
    		Cursor cursor = db.rawQuery("SELECT id FROM kpn_saved_cargobooks ORDER BY id ASC", null);
    		// Moving to the last row of the ascending id order picks the highest id.
    		cursor.moveToLast();
    		lastInsertedId = cursor.getInt(cursor.getColumnIndex("id"));
    		cursor.close();
    		
    		Intent returnIntent = new Intent();
    	   	   // Sending parameters to our parent activity.
    		returnIntent.putExtra("id",lastInsertedId);
    		// Passing the cargobook as an extra requires ApeCargobook to be Serializable or
    		// Parcelable.
    		returnIntent.putExtra("cargobook", cargobook);
        	
        	 	setResult(Activity.RESULT_OK,returnIntent);
            	finish();
    	}
    	
	}
    
    public void close(View v){
    	// Leaves without saving, so the caller gets RESULT_CANCELED and no data.
    	setResult(Activity.RESULT_CANCELED);
    	finish();
    }

}
