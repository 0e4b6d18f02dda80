/*
 * Shows a dialog for reviewing driver accounts. A date range picked through two date pickers is
 * sent as a driver report request, and the XML report that comes back through the communication
 * handler is formatted into a receipt, shown as text and can be printed. Each date field keeps its
 * chosen Date in its view tag, which the day report button reads back. The shift report button
 * builds a summary from local shift statistics, and the error input button opens a chooser that
 * starts one of three override activities for result.
 */
package fi.dallatra.ape;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import fi.dallatra.ape.comm.IApeCommHandler;
import fi.dallatra.ape.pricecalc.TimeSpan;
import fi.dallatra.ape.printer.MTP40ReceiptFormatter;
import fi.dallatra.ape.shift.ShiftState;
import fi.dallatra.ape.shift.ShiftStatistics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.w3c.dom.Element;

public class AccountViewerDialog {
	private Context mCtx = null;
	private TextView etSDate, etEDate, tvOutput;
	/**
	 * Request codes for the three override activities. The hosting Activity's onActivityResult
	 * gets them back and can tell which override form returned.
	 */
	private final int ACTIVITYRESULT_PAVEMENT_TRIP_PREFILL_OVERRIDE = 17;
	private final int ACTIVITYRESULT_CARRY_OVERRIDE = 18; 
	private final int ACTIVITYRESULT_OTHER_OVERRIDE = 19;
	
	private Button btnDayReport, btnShiftReport, errorInputButton, drivenTravels;
	private SimpleDateFormat sdfDisp;
	private DatePickerDialog datePicker = null;
	/**
	 * Holds the formatter of the last received report. It stays null until a report arrives, and
	 * the print button checks for that.
	 */
	private MTP40ReceiptFormatter rf = null;
	private Dialog dlg;
	private ProgressDialog progress;

	public AccountViewerDialog(Activity ctx) {
		mCtx = ctx;
		sdfDisp = new SimpleDateFormat("dd.MM.yyyy");
		
		progress = new ProgressDialog(mCtx);
        progress.setMessage(mCtx.getString(R.string.wait_a_moment));
        progress.setCancelable(true);
        progress.setOnCancelListener(new Dialog.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface arg0) {
				
				AppGlobals.Comm(mCtx.getApplicationContext()).setErrorInputEnabledHandler(null);
			}
		});
    }
	
	public void show() {
		
		final GregorianCalendar today = new GregorianCalendar();

		dlg = new Dialog(mCtx);
		dlg.setContentView(R.layout.dialog_accountreport);
		dlg.setTitle(R.string.account_viewer);
		// The back key cannot close this dialog. It closes through the dismiss button, the travels
		// button or an error input choice.
		dlg.setCancelable(false);

		tvOutput = (TextView) dlg.findViewById(R.id.accountviewer_tv_output);
		btnDayReport = (Button) dlg.findViewById(R.id.accountviewer_getdayreport);
		btnShiftReport = (Button) dlg.findViewById(R.id.accountviewer_shiftreport);
		errorInputButton = (Button) dlg.findViewById(R.id.accountviewer_errorinput);
		drivenTravels = (Button) dlg.findViewById(R.id.accountviewer_travels_button);
		
		etSDate = (TextView) dlg.findViewById(R.id.accountviewer_startdate);
		etEDate = (TextView) dlg.findViewById(R.id.accountviewer_enddate);
		
		etSDate.setText(sdfDisp.format(today.getTime()));
		etEDate.setText(sdfDisp.format(today.getTime()));
		
		// The report request reads the Date in the tag; the text is only for display. Both start
		// at the current moment, time of day included, until a date is picked.
		etSDate.setTag( today.getTime() );
		etEDate.setTag( today.getTime() );
		
		drivenTravels.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opening the travels screen needs a server connection. When disconnected, only a
				// toast is shown and the dialog stays open.
				if(!AppGlobals.Comm(mCtx.getApplicationContext()).isConnected()){
					Toast.makeText(mCtx, R.string.disconnected_from_server, Toast.LENGTH_SHORT).show();
				} else{
					dlg.dismiss();
					((Activity) mCtx).startActivity(new Intent(mCtx, TravelsActivity.class));
				}
			}
		});
		
		// Day reports need the first character of the session's privilege string to be '1'.
		// Without it the button is disabled and no report handler is registered, so nothing can be
		// fetched or printed.
		if (AppGlobals.Comm(mCtx.getApplicationContext()).getSessionInfo().PrivilegesBitField != null && AppGlobals.Comm(mCtx.getApplicationContext()).getSessionInfo().PrivilegesBitField.charAt(0)=='1') {
			AppGlobals.Comm(mCtx.getApplicationContext()).setXmlReportHandler(new IApeCommHandler() {
				
				@Override
				public void handleXmlReport(final Element xmlReportElement) {
					// post runs the work on the view's UI thread, so the formatter and the text
					// update stay on the main thread whichever thread delivers the report.
					tvOutput.post(new Runnable() {
						
						@Override
						public void run() {
							rf = new MTP40ReceiptFormatter();
							rf.loadLineXml(xmlReportElement);
							tvOutput.setText(rf.toString());
						}
					});
				}
				
			});
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Clearing the handler on dismiss keeps later reports from reaching this
					// closed dialog's views.
					AppGlobals.Comm(mCtx.getApplicationContext()).setXmlReportHandler(null);
				}
			});
		} else {
			btnDayReport.setEnabled(false);
		}
		
		btnDayReport.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					
					Log.d("AccountViewer", "Fetch driverreport between "+etSDate.getTag()+" - "+etEDate.getTag());
							
					// The request sends the dates from the view tags, the configured car
					// registration and an empty pin. The result arrives later through the report
					// handler. Any exception, including a failed Date cast, is logged and its
					// message shown as a toast.
					AppGlobals.Comm(mCtx.getApplicationContext()).GetDriverReport((Date) etSDate.getTag(), (Date) etEDate.getTag(), 
							AppGlobals.Conf.getString("carReg"), "");
				
				} catch (Exception e) {
					Log.e("AccountViewer", "Getting driverreport", e);
					Toast.makeText(mCtx, e.getMessage(), Toast.LENGTH_SHORT).show();
				}
				
			}
			
		});
		
		btnShiftReport.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SimpleDateFormat sdf = new SimpleDateFormat("dd.MM HH:mm");
				
				ShiftState shiftInfo = ShiftStatistics.getInstance(mCtx).getShiftInfo();
				Date now = new Date(); 
				// Elapsed shift time in seconds as a float is the millisecond difference divided
				// by 1000f. A shift started 9,000,000 ms ago gives 9000.
				TimeSpan sinceMorning = new TimeSpan((now.getTime() - shiftInfo.shiftStartTime.getTime()) / 1000f);
				
				// Fills the receipt template with start time, current time, elapsed time, factory
				// area bail-to-max time, factory area wait and total break time. The text replaces
				// any day report shown, but rf still holds that report for printing.
				tvOutput.setText( mCtx.getString(R.string.shiftreport_receipt, 
						sdf.format(shiftInfo.shiftStartTime), 
						sdf.format(now),
						sinceMorning.toStringDisplay(),
						new TimeSpan(shiftInfo.factoryAreaBailToMax).toStringDisplayLong(),
						new TimeSpan(shiftInfo.factoryAreaWait).toStringDisplayLong(),
						TimeSpan.FromSeconds(shiftInfo.totalBreakTime) ));
			}
			
		});
		
		etSDate.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The picker always opens at the day show() ran, not at a date picked earlier.
				datePicker = new DatePickerDialog(mCtx, new DatePickActionAdapter(etSDate), today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
				datePicker.setCancelable(false);
				datePicker.setTitle(R.string.choose_start_date);
				datePicker.show();
			}
			
		});
		
		etEDate.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				datePicker = new DatePickerDialog(mCtx, new DatePickActionAdapter(etEDate), today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
				datePicker.setCancelable(false);
				datePicker.setTitle(R.string.choose_end_date);
				datePicker.show();
			}
			
		});
		
		Button b = (Button) dlg.findViewById(R.id.accountviewer_printbtn);
		b.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// Before any report has arrived, rf is null and the button does nothing. Any
					// exception from printing is shown as a printer not attached message.
					if (rf != null) {
						rf.sendToPrinter(AppGlobals.Printer);
					}
				
				} catch (Exception e) {
					Toast.makeText(mCtx, R.string.printer_not_attached, Toast.LENGTH_SHORT).show();
				}
				
			}
			
		});
		
		b = (Button) dlg.findViewById(R.id.accountviewer_dismiss);
		b.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
			
		});
		
		errorInputButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((Activity) mCtx).runOnUiThread( new Runnable() {
					
					@Override
					public void run() {
						showErrorInputDialog();
						
					}
				});

			}
		});
		
		
		
		
		
		dlg.show();
		
	}
	
	/**
	 * Each choice closes this chooser and the account dialog before starting its override
	 * activity. The host activity then receives the result with the matching request code.
	 */
	protected void showErrorInputDialog() {
		final Dialog dialog = new Dialog(mCtx);
		dialog.setTitle( mCtx.getString(R.string.choosing_drivetype) );
		dialog.setCancelable(true);
		dialog.setContentView(R.layout.dialog_error_input_drivetype);
		
		final Button buttonMass = (Button) dialog.findViewById(R.id.dialog_error_input_choose_mass);
		final Button buttonOther = (Button) dialog.findViewById(R.id.dialog_error_input_choose_other);
		final Button buttonCarry = (Button) dialog.findViewById(R.id.dialog_error_input_choose_carry);
		
		buttonMass.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				dialog.dismiss();
				dlg.dismiss();
				Intent intent = new Intent( mCtx, PavementPreFillManualOverrideActivity.class );
				((Activity) mCtx).startActivityForResult(intent, ACTIVITYRESULT_PAVEMENT_TRIP_PREFILL_OVERRIDE);
			}
		});
		buttonOther.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				dlg.dismiss();
				Intent intent = new Intent( mCtx, OtherTransportPreFillManualOverrideActivity.class );
				((Activity) mCtx).startActivityForResult(intent, ACTIVITYRESULT_OTHER_OVERRIDE);
			}
		});
		buttonCarry.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				dlg.dismiss();
				Intent intent = new Intent( mCtx, CarryPreFillOverrideActivity.class );
				((Activity) mCtx).startActivityForResult(intent, ACTIVITYRESULT_CARRY_OVERRIDE);
			}
		});
		
		dialog.show();

	}

	protected void hideKeyboard(View v) {
		InputMethodManager inputMgr =
        (InputMethodManager)mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

    public class DatePickActionAdapter implements OnDateSetListener {
    	
    	private TextView tvTarget;
    	
    	public DatePickActionAdapter(TextView target) {
    		tvTarget = target;
    	}
    	
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			
			// The picker's monthOfYear is zero-based like Calendar months, so it passes straight
			// through. The resulting time is midnight of the picked day.
			GregorianCalendar gc = new GregorianCalendar(year, monthOfYear, dayOfMonth);
			
			tvTarget.setText( sdfDisp.format(gc.getTime()) );
			tvTarget.setTag( gc.getTime() );
			
		}
	}

}
