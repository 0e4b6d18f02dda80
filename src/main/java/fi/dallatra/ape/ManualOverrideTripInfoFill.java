/*
 * Lets the user edit the trip held by a DriveMeter passed in the launching Intent, and run unload
 * and boarding steps by hand. onCreate reads the DriveMeter and its TransportInfo `ti`, fills the
 * date, clock and kilometre widgets, and wires pickers that write straight back into `ti`. The
 * unload handlers copy the wait and work fields into `ti` before starting a drop activity.
 * onActivityResult applies what each child activity returns to the DriveMeter, clears the input
 * fields and restarts the transport according to the sub-region JSON rules. When the meter ends up
 * empty it may close the trip with result RESULT_FIRST_USER + 1 and acknowledge cargobooks as
 * completed.
 */
package fi.dallatra.ape;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import fi.dallatra.ape.comm.ApeComm;
import fi.dallatra.ape.pricecalc.CargoBook;
import fi.dallatra.ape.pricecalc.Kone;
import fi.dallatra.ape.pricecalc.TimeSpan;
import fi.dallatra.ape.pricecalc.TransportInfo;
import fi.dallatra.ape.shift.ShiftStatistics;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Activity for manual control of trip data. Requires the existence of a DriveMeter object,
 * ie. requires that the basic trip data have been entered.
 */
public class ManualOverrideTripInfoFill extends BaseActivity {
	
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them to decide how to
	 * apply each child activity's result.
	 */
	private static final int ACTIVITYRESULT_MASSDROP = 10;
	private static final int ACTIVITYRESULT_CARRYDROP = 11;
	private static final int ACTIVITYRESULT_CARRY_TRIP_PREFILL = 12;
	private static final int ACTIVITYRESULT_BOARD_CARGOUNITS = 13;
	
	private EditText moreKmEdit;
	private TextView totalKm;
	/**
	 * Comes from the launching Intent; every handler reads and changes this one object, and the
	 * `ti` field below is taken from it.
	 */
	private DriveMeter drivemeter;
	private Button carryUnloadButton;
	private Button massUnloadButton;
	
	private Button startDate;
	private Button endDate;
	
	private Button startClock;
	private Button endClock;
	
	private Button cancelButton;
	
	private EditText waitHours, waitMins, workHours, workMins, aksHours, aksMins;
	
	/**
	 * Hold the edited start and end moments; the pickers change one part at a time, so each must
	 * keep the parts it does not touch.
	 */
	private Calendar calendarStart, calendarEnd;
	
	private Logger log;
	private TransportInfo ti;
	
	/**
	 * Sub-region rules; the opt* lookups on it fall back to false, "" or 0 when a key is absent,
	 * which selects the default behaviour.
	 */
	private JSONObject jsonRegionalRules;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manual_override_trip_info_fill);
		
		log = Logger.getLogger("ManualOverride");
		
		// Loaded once here, so the restart and auto-clear decisions use the rules as they were
		// when the screen opened.
		jsonRegionalRules = RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON();
		
		drivemeter = (DriveMeter) getIntent().getExtras().getSerializable("fi.dallatra.ape.DriveMeter");
		ti = drivemeter.getTransportInfo();
		
		carryUnloadButton = (Button) findViewById(R.id.hourwork_cargounits_unload);
		massUnloadButton = (Button) findViewById(R.id.manual_override_mass_unload);
		totalKm = (TextView) findViewById(R.id.manual_override_total_km);
		moreKmEdit = (EditText) findViewById(R.id.manual_override_more_km);
		
		startDate = (Button) findViewById(R.id.manual_override_startdate);
		endDate = (Button) findViewById(R.id.manual_override_enddate);
		
		startClock = (Button) findViewById(R.id.manual_override_start_clock);
		endClock = (Button) findViewById(R.id.manual_override_end_clock);
		
		calendarStart = Calendar.getInstance();
		calendarEnd = Calendar.getInstance();
		
		cancelButton = (Button) findViewById(R.id.manual_override_cancel_button);
		
		waitHours = (EditText) findViewById(R.id.manual_override_wait_hours);
		waitMins = (EditText) findViewById(R.id.manual_override_wait_mins);
		workHours = (EditText) findViewById(R.id.manual_override_work_hours);
		workMins = (EditText) findViewById(R.id.manual_override_work_mins);
		aksHours = (EditText) findViewById(R.id.manual_override_aks_hours);
		aksMins = (EditText) findViewById(R.id.manual_override_aks_mins);
		
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Confirming finishes without setResult, so the caller receives the Android
				// default RESULT_CANCELED rather than the trip-ending code.
				ApeAndroid.showDialog2Input(getString(R.string.ending_manual_override), getString(R.string.ending_manual_override_confirmation), ManualOverrideTripInfoFill.this, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						ManualOverrideTripInfoFill.this.finish();
					}
				});
			}
		});
		
		setEditTextListeners();
		
		// Shows the current start and end stored in `ti` before any edit.
		startDate.setText(ApeFormat.dateFormat().format(ti.DepartTime));
		endDate.setText(ApeFormat.dateFormat().format(ti.EndTime));
		
		startClock.setText(ApeFormat.clockFormat().format(ti.DepartTime));
		endClock.setText(ApeFormat.clockFormat().format(ti.EndTime));
		
		// Seeds the calendars from `ti` so that each picker opens on the stored value and a date
		// change keeps the stored clock time.
		calendarStart.setTime(ti.DepartTime);
		calendarEnd.setTime(ti.EndTime);
		
		startDate.setOnClickListener(new View.OnClickListener() {					

			@Override
			public void onClick(View v) {
				new DatePickerDialog(ManualOverrideTripInfoFill.this, new DatePickerDialog.OnDateSetListener() {						

					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// The three-argument set changes only year, month and day, so the hour and
						// minute chosen earlier survive a date change.
						calendarStart.set(year, monthOfYear, dayOfMonth);
						startDate.setText(ApeFormat.dateFormat().format(calendarStart.getTime()));
						
						// Since this is the ti object taken from drivemeter, changing this value changes it in drivemeter as well
						ti.DepartTime = calendarStart.getTime();
					}
				}, calendarStart.get(Calendar.YEAR), calendarStart.get(Calendar.MONTH), calendarStart.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
		
		startClock.setOnClickListener(new View.OnClickListener() {	

			@Override
			public void onClick(View v) {
				new TimePickerDialog(ManualOverrideTripInfoFill.this, new TimePickerDialog.OnTimeSetListener() {						
					
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						// Rebuilds the moment from the current date plus the picked hour and
						// minute; seconds are left as they were.
						calendarStart.set(calendarStart.get(Calendar.YEAR), 
								calendarStart.get(Calendar.MONTH), 
								calendarStart.get(Calendar.DAY_OF_MONTH), 
								hourOfDay, minute);
						
						startClock.setText(ApeFormat.clockFormat().format(calendarStart.getTime()));
						ti.DepartTime = calendarStart.getTime();
					}
				}, calendarStart.get(Calendar.HOUR_OF_DAY), calendarStart.get(Calendar.MINUTE), true).show();
			}
		});
		
		endDate.setOnClickListener(new View.OnClickListener() {						

			@Override
			public void onClick(View v) {
				new DatePickerDialog(ManualOverrideTripInfoFill.this, new DatePickerDialog.OnDateSetListener() {						

					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// Same as the start date picker, but writes to EndTime; nothing here
						// checks that the end comes after the start.
						calendarEnd.set(year, monthOfYear, dayOfMonth);
						endDate.setText(ApeFormat.dateFormat().format(calendarEnd.getTime()));
						ti.EndTime = calendarEnd.getTime();
					}
				}, calendarEnd.get(Calendar.YEAR), calendarEnd.get(Calendar.MONTH), calendarEnd.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
		
		endClock.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new TimePickerDialog(ManualOverrideTripInfoFill.this, new TimePickerDialog.OnTimeSetListener() {						
					
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						calendarEnd.set(calendarEnd.get(Calendar.YEAR), 
								calendarEnd.get(Calendar.MONTH), 
								calendarEnd.get(Calendar.DAY_OF_MONTH), 
								hourOfDay, minute);
						
						endClock.setText(ApeFormat.clockFormat().format(calendarEnd.getTime()));
						ti.EndTime = calendarEnd.getTime();
					}
				}, calendarEnd.get(Calendar.HOUR_OF_DAY), calendarEnd.get(Calendar.MINUTE), true).show();
			}
		});
	}
	

	@Override
	public void onResume() {
		super.onResume();
		// The carry unload button is enabled only when the meter is Siirto and it is not the case
		// that there are no units and it is also Massa; for example, Siirto plus Massa with zero
		// units disables it.
		if (!drivemeter.isSiirto()) {
			carryUnloadButton.setEnabled(false);
		} else {
			if (drivemeter.isSiirto() && drivemeter.getKoneArray().length <= 0 && drivemeter.isMassa()) {
				carryUnloadButton.setEnabled(false);
			} else
				carryUnloadButton.setEnabled(true);
		}
		
		// Only ever disabled here; no code in this activity enables it again.
		if (drivemeter.isSiirtoOnly()) {
			massUnloadButton.setEnabled(false);
		}
	}
	
	public void debug(View v) {
		// Shows the debug string of `ti` and its `te` member in an OK dialog.
		ApeAndroid.showDialogOk("", ti.ToStringDBG() + "\n" + ti.te.toString(), this);
	}
	
	/**
	 * Keeps the meter's kilometre total equal to the base value plus whatever number is currently
	 * typed in moreKmEdit.
	 */
	private void setEditTextListeners() {
		moreKmEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				try {
					// Adds the new text; paired with beforeTextChanged, which subtracts the old
					// text, the net change equals the difference. Example: "5" to "57" gives -5
					// then +57, so 57 is counted in total.
					if (s.length() > 0) {						
						drivemeter.addKilometersDelta(Float.valueOf(s.toString()), getApplicationContext());
					}
				}catch(Exception ex) {
					ex.printStackTrace();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Removes the value the old text had added, so edits replace the typed amount
				// instead of piling up.
				try {
					if (s.length() > 0) {						
						drivemeter.addKilometersDelta(-Float.valueOf(s.toString()), getApplicationContext());
					}
				}catch(Exception ex) {
					ex.printStackTrace();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Refreshes the label from the running total after every edit.
				totalKm.setText(String.format("%.1f", ti.te.totalKilometers) + " km");
			}
		});
	}
	
	/**
	 * Builds fresh TimeSpans on each click, so a second click does not add onto values from the
	 * first.
	 */
	public void onMassUnloadClicked(View v) {
		Intent i = new Intent(getApplicationContext(), MassDropActivity.class);
		
		ti.WaitHours = new TimeSpan();
		ti.WorkHours = new TimeSpan();
		ti.WorkHours_secondary = new TimeSpan();
		
		// Empty fields are skipped and leave the span at zero; the entered hours and minutes are
		// added to one span.
		if (waitHours.getText().toString().length() > 0) {
			ti.WaitHours.addHours(Integer.valueOf(waitHours.getText().toString()));
		}
		if (waitMins.getText().toString().length() > 0) {
			ti.WaitHours.addMinutes(Integer.valueOf(waitMins.getText().toString()));
		}
		if (workHours.getText().toString().length() > 0) {
			// For a mass drop the work fields go into WorkHours; the cargounit path uses
			// WorkHours_secondary instead.
			ti.WorkHours.addHours(Integer.valueOf(workHours.getText().toString()));
		}
		if (workMins.getText().toString().length() > 0) {
			ti.WorkHours.addMinutes(Integer.valueOf(workMins.getText().toString()));
		}
				
		// The DriveMeter travels to the child activity as a serializable extra, together with a
		// flag telling it the call comes from manual override.
		i.putExtra("fi.dallatra.ape.DriveMeter", drivemeter);
		i.putExtra("manualOverride", true);
		
		startActivityForResult(i, ACTIVITYRESULT_MASSDROP);
	}

	public void onCargounitUnloadClicked(View v) {
		Intent i = new Intent(getApplicationContext(), CarryDropActivity.class);
		
		ti.WaitHours = new TimeSpan();
		ti.WorkHours = new TimeSpan();
		ti.WorkHours_secondary = new TimeSpan();
		
		if (waitHours.getText().toString().length() > 0) {
			ti.WaitHours.addHours(Integer.valueOf(waitHours.getText().toString()));
		}
		if (waitMins.getText().toString().length() > 0) {
			ti.WaitHours.addMinutes(Integer.valueOf(waitMins.getText().toString()));
		}
		if (workHours.getText().toString().length() > 0) {
			// Unlike the mass drop, work time here is stored in WorkHours_secondary, while
			// WorkHours stays an empty span.
			ti.WorkHours_secondary.addHours(Integer.valueOf(workHours.getText().toString()));
		}
		if (workMins.getText().toString().length() > 0) {
			ti.WorkHours_secondary.addMinutes(Integer.valueOf(workMins.getText().toString()));
		}
		
		i.putExtra("fi.dallatra.ape.DriveMeter", drivemeter);
		i.putExtra("manualOverride", true);
		
		startActivityForResult(i, ACTIVITYRESULT_CARRYDROP);
	}
	
	/**
	 * Restarts the transport after a mass drop using the method named by the rules; any value
	 * other than restartTransportMassaOnly, or no value, calls restartTransport.
	 */
	private void regionalRestartTransport() {
		// With MeterToggle set, both toggle counters are zeroed before the restart.
		if (jsonRegionalRules.optBoolean("MeterToggle")) {
			drivemeter.getTransportInfo().te.meterToggleKm = 0;
			drivemeter.getTransportInfo().te.meterToggleTime = 0;
		}
		
		String rmethod = jsonRegionalRules.optString("M.RestartMethod", "");
		log.debug("selected rmethod: " + rmethod);
		
		if (rmethod.equalsIgnoreCase("restartTransportMassaOnly")) {
			drivemeter.restartTransportMassaOnly();
		}else {
			drivemeter.restartTransport();
		}
	}
	
	private void regionalRestartTransportSiirto() {
		// Same choice for the Siirto side, keyed by KS.RestartMethod; missing or other values call
		// restartTransportSiirto.
		String rmethod = jsonRegionalRules.optString("KS.RestartMethod", "");
		log.debug("selected rmethod: " + rmethod);
		
		if (rmethod.equalsIgnoreCase("restartTransportSiirtoOnly")) {
			drivemeter.restartTransportSiirtoOnly();
		}else {
			drivemeter.restartTransportSiirto();
		}
	}
	
	private void maybeAutoClearCarriage() {
		// Only when the rule is on and the meter is both Massa and Siirto are travel types 4 and 2
		// unset; otherwise nothing changes.
		if (jsonRegionalRules.optBoolean("combined.autocleartypeOnEmptyCargo")) {
			if (drivemeter.isMassa() && drivemeter.isSiirto()) {
				log.debug("All cargounits dropped. Autoclearing siirto types.");
				
				drivemeter.unsetTravelType(4);
				drivemeter.unsetTravelType(2);
			}
		}
	}
	
	/**
	 * Decides how an emptied meter ends the trip: closed automatically, or closed only after the
	 * user confirms.
	 */
	private void maybeEndTrip() {
		if (!drivemeter.isUrakkaOnly() && !drivemeter.isExtraAjo1()) {
			
			// Siirto-only trips with the autostop rule close at once and acknowledge just the
			// carry cargobook.
			if (drivemeter.isSiirtoOnly() && jsonRegionalRules.optBoolean("carriage.autostopOnEmptyCargo")) {
				log.info("Siirtoajo loppunut. Suljetaan ajo automaattisesti (Sova).");
				// RESULT_FIRST_USER + 1 is the code every closing path here sets for the caller.
				this.setResult(Activity.RESULT_FIRST_USER + 1);
				AppGlobals.Comm(getApplicationContext()).AckCargobook(drivemeter.getCarryCargoBook().id, drivemeter.getCarryCargoBook().tuotantokausi, ApeComm.CARGOBOOKSTATE_Completed, false);
				finish();
			} else {
				// Otherwise the user is asked; the trip is closed only on the positive button, and
				// the negative button leaves the activity open and unchanged.
				ApeAndroid.showDialog2Input(getString(R.string.cargoemptied_title), 
					getString(R.string.cargoemptied_prompt), this, 
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							log.info("[Lopeta ajo]");							
							ManualOverrideTripInfoFill.this.setResult(Activity.RESULT_FIRST_USER + 1);
							
							// Each mass cargobook and the carry cargobook, if any, is acknowledged
							// as completed; an exception is logged and the activity still
							// finishes, skipping the remaining acknowledgements.
							try {
								if ((drivemeter.getMassCargoBooks(getApplicationContext())).length > 0) {
									for (CargoBook b : drivemeter.getMassCargoBooks(getApplicationContext())) {
										AppGlobals.Comm(getApplicationContext()).AckCargobook(b.id, b.tuotantokausi, ApeComm.CARGOBOOKSTATE_Completed, false);
									}
								}
								if (drivemeter.getCarryCargoBook() != null) {
									AppGlobals.Comm(getApplicationContext()).AckCargobook(drivemeter.getCarryCargoBook().id, drivemeter.getCarryCargoBook().tuotantokausi, ApeComm.CARGOBOOKSTATE_Completed, false);
								}
							}catch(Exception ex) {
								log.error("Error sending cargobook data: " + ex.getMessage());
							}
							
							finish();
						}
					}, 
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {							
						}
					}
				);
			}
			
			
		} else {
			// Urakka-only or ExtraAjo1 trips close without asking and acknowledge only the mass
			// cargobooks.
			log.info("Urakka loppunut. Suljetaan ajo automaattisesti.");
			this.setResult(Activity.RESULT_FIRST_USER + 1);
			
			for (CargoBook b : drivemeter.getMassCargoBooks(getApplicationContext())) {
				AppGlobals.Comm(getApplicationContext()).AckCargobook(b.id, b.tuotantokausi, ApeComm.CARGOBOOKSTATE_Completed, false);
			}
			
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		case ACTIVITYRESULT_MASSDROP:
			if (resultCode == RESULT_OK) {
				// The watcher has already counted the typed kilometres; adding them here and then
				// clearing the field, which subtracts them once, leaves them counted exactly once.
				// Example: "12" gives +12, then +12 here, then -12 on clearing, net +12.
				if (moreKmEdit.getText().toString().trim().length() > 0) {
					drivemeter.addKilometersDelta(Float.valueOf(moreKmEdit.getText().toString()), getApplicationContext());
				}
				
				// Empty the fields
				moreKmEdit.setText("");
				
				waitHours.setText("");
				waitMins.setText("");
				workHours.setText("");
				workMins.setText("");
				aksHours.setText("");
				aksMins.setText("");
				
				// Start OV if over threshold
				if (!RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().isNull("OdotusOV")) {
					// Strictly greater: with OdotusOV 2, a quotient of 3 sets the flag and a
					// quotient of 2 does not.
					if (ShiftStatistics.getInstance(this).getShiftInfo().totalWait / 60 > RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("OdotusOV")) {
						ShiftStatistics.getInstance(this).getShiftInfo().odotusOVOtettu = true;
					}
				}
				
				log.debug("Mass drop finished. Chosen cargobook id: " + data.getStringExtra("MassDrop.CargoBookId"));
				// Missing extras default to 0, so an absent amount subtracts nothing from that
				// side.
				drivemeter.subtractMass(data.getIntExtra("MassDrop.DropAmtF", 0), data.getIntExtra("MassDrop.DropAmtR", 0), data.getStringExtra("MassDrop.CargoBookId"));
				// The restart runs after the subtraction, so it starts from the reduced load.
				regionalRestartTransport();
				drivemeter.setChargedMassContract(true);
				drivemeter.getMassCargoBooks(getApplicationContext());
				// finish() inside maybeEndTrip does not stop this method, so setClientState below
				// still runs.
				if (drivemeter.isEmpty()) {
					maybeEndTrip();
				}
				drivemeter.setClientState(-1, getApplicationContext());
			}
			break;
		case ACTIVITYRESULT_CARRYDROP:
			if (resultCode == RESULT_OK) {
				if (moreKmEdit.getText().toString().trim().length() > 0) {
					drivemeter.addKilometersDelta(Float.valueOf(moreKmEdit.getText().toString()), getApplicationContext());
				}
				
				// Empty the fields
				moreKmEdit.setText("");
				
				waitHours.setText("");
				waitMins.setText("");
				workHours.setText("");
				workMins.setText("");
				aksHours.setText("");
				aksMins.setText("");
				
				// Start OV if over threshold
				if (!RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().isNull("OdotusOV")) {
					if (ShiftStatistics.getInstance(this).getShiftInfo().totalWait / 60 > RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("OdotusOV")) {
						ShiftStatistics.getInstance(this).getShiftInfo().odotusOVOtettu = true;
					}
				}
				
				// Carry drop finished
				log.debug("Carry drop finished. Chosen cargobook id: " + data.getStringExtra("MassDrop.CargoBookId"));
				// The units array comes back as Object[]; copyOf with Kone[].class builds a typed
				// array and throws ArrayStoreException if any element is not a Kone.
				Object[] droppedUnits = (Object[]) data.getSerializableExtra("DCU.Units");
				Kone[] droppedKones = Arrays.copyOf(droppedUnits, droppedUnits.length, Kone[].class);
				// cntA counts units flagged Dropped in the returned array, cntB is the count
				// reported by the child activity; the totals below use cntB.
				int cntA=0, cntB = data.getIntExtra("DCU.NumDropped", 0);
				
				for (int i=0; i<droppedKones.length; ++i) {
					if (droppedKones[i].Dropped) {
						drivemeter.removeKone(droppedKones[i]);
						++cntA;								
					}
				}
				
				ti.te.totalKonePudotukset += cntB;
				++ti.te.totalPurut;
				
				// One stop is not counted; Math.max keeps the result from going negative. Example:
				// 3 stops give 2, 0 stops give 0, not -1.
				ti.te.totalPaidExtraNostot = Math.max(ti.te.totalPysahdykset - 1, 0);
				
				log.debug("cntA " + cntA + " cnt B " + cntB);
				
				// A mismatch is only logged; processing continues with cntB.
				if (cntA != cntB) {
					log.warn("BUG? cntA and cntB not equal!!");
				}
				
				regionalRestartTransportSiirto();
				drivemeter.setChargedCarryContract(true);
				
				// Runs before the emptiness check, so any travel types it clears are already gone
				// when maybeEndTrip is reached.
				if (drivemeter.numCargounitsOnBoard() == 0) {
					maybeAutoClearCarriage();
				}
				if (drivemeter.isEmpty()) {
					maybeEndTrip();
				}
				
				drivemeter.setClientState(-1, getApplicationContext());
			}
			break;
		case ACTIVITYRESULT_CARRY_TRIP_PREFILL:
			if (resultCode == RESULT_OK) {
				try {
					log.debug("--- Siirtoajo alkaa ---");
					
					Calendar now = new GregorianCalendar();
					CargoBookManager cbmgr = new CargoBookManager(AppGlobals.Database(getApplicationContext()).getDatabase(), getApplicationContext());
					
					log.info("--- Starting carry trip ---");
					
					// Local variable that hides the field `ti`; everything in this block writes to
					// the TransportInfo the DriveMeter returns now.
					TransportInfo ti = drivemeter.getTransportInfo();
					// OR adds the chosen carry type bits and keeps the bits already set.
					ti.TravelType |= data.getIntExtra("PreFill.CarryType", 0);
					
					ti.CarryTripIsTimeBased = data.getBooleanExtra("PreFill.CarryTimeBased", false);
					ti.te.setSiirtoSubType = data.getIntExtra("PreFill.CarrySubType", 0);
					
					log.debug("TravelType: " + ti.TravelType);
					log.debug("CarryTripIsTimeBased: " + ti.CarryTripIsTimeBased);
					log.debug("setSiirtoSubType: " + ti.te.setSiirtoSubType);
					
					// Only bit 0x01 of the extras is read.
					if ((data.getIntExtra("PreFill.CarryExtras", 0) & 0x01) != 0) {
						ti.te.setIsErikoisAjo = true;
					}
					
					// Builds a manual carry cargobook stamped with the current time; tuotantokausi
					// is the current year, and that year is also used for the worksite lookup
					// below.
					CargoBook entry = new CargoBook(true, true);
					
					entry.id = CargoBook.generateManualId(AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId, true, false);
					entry.aika = now.getTime();
					entry.autotyyppi = 0;
					entry.ce_todistusnumero = "";
					entry.koneasemapiiri = "0";
					entry.massanimi = "";
					entry.massatunnus = getString(R.string.carry_trip_allcaps);
					entry.materiaaliryhma = 0;
					entry.nettopainon = 0;
					entry.nettopainop = 0;
					entry.rekisterinumero = AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber;
					entry.tilaavapiiri = data.getStringExtra("PreFill.TilaavaPiiri");
					entry.tyonumero = data.getStringExtra("PreFill.Tyonumero");
					entry.vaakanro = "0";
					entry.vaakatilnro = "";
					entry.vaakausaikaleima = now.getTime();
					entry.tuotantokausi = String.valueOf(now.get(Calendar.YEAR));
					entry.tyonjohtajanumero = data.getStringExtra("PreFill.Tyonjohtaja");
					
					// The worksite is found by year, tilaavapiiri and tyonumero; its ID and
					// Sektori are copied into the entry before it is sent.
					CargoBookManager.TyonumeroEntry tyo = cbmgr.getWorksiteID(entry.tuotantokausi, entry.tilaavapiiri, entry.tyonumero);
					
					entry.tyonumeroID = tyo.ID;
					entry.hinnastosektori = tyo.Sektori;
					
					// The entry is sent, stored on the meter, and the boarding screen is opened in
					// that order, so the boarding step already has the carry cargobook.
					AppGlobals.Comm(getApplicationContext()).sendCargoBookManually(entry);
					
					drivemeter.setCarryCargobook(entry);
					
					onBoardCargoUnits();
				}catch(Exception ex) {
					log.error("Start carry failed in Meter: " + ex.getMessage());
					ApeAndroid.showDialogOk(R.string.error_title, R.string.carry_start_error, this);
				}
				
				
			}
			break;
		case ACTIVITYRESULT_BOARD_CARGOUNITS:
			if (resultCode == RESULT_OK) {
				try {
					Object[] boardedUnits = (Object[]) data.getSerializableExtra("BCU.Units");
					Kone[] boarded = Arrays.copyOf(boardedUnits, boardedUnits.length, Kone[].class);
					// addKoneRange returns how many of the boarded units were new; that count is
					// only logged.
					int numAdded = drivemeter.addKoneRange(boarded);
					log.debug("No. of new cargounits boarded: " + numAdded);
					
					// Overwritten on every successful boarding; a missing extra resets it to
					// false.
					drivemeter.getTransportInfo().lisalava = data.getBooleanExtra("Lisalava", false);
				}catch(Exception ex) {
					log.error("Board cargounits", ex);
					Toast.makeText(getApplicationContext(), R.string.carry_board_cargounits_error, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}
	}
	
	public void onBoardCargoUnitsClicked(View v) {
		
		
		log.debug("[Konelastaus]");
		// A meter that is not yet Siirto must first go through the prefill screen; its successful
		// result calls onBoardCargoUnits, so both branches end on the boarding screen.
		if (drivemeter.isSiirto() == false) {
			Intent intent = new Intent(getApplicationContext(), CarryPreFillActivity.class);
			startActivityForResult(intent, ACTIVITYRESULT_CARRY_TRIP_PREFILL);
		} else {
			onBoardCargoUnits();
		}
	}
	
	protected void onBoardCargoUnits() {
		Intent intent = new Intent(getApplicationContext(), CarryBoardCargounitsActivity.class);
		// Passes the units already on board together with the current Lisalava flag, so the
		// boarding screen starts from the meter's present state.
		intent.putExtra("BCU.Units", drivemeter.getKoneArray());
		intent.putExtra("Lisalava", drivemeter.getTransportInfo().lisalava);
		startActivityForResult(intent, ACTIVITYRESULT_BOARD_CARGOUNITS);
	}
}
