/*
 * Shows an account report dialog that requires a worker pin, which is sent with the date range in
 * the driver report request. A report handler is registered on every show and cleared on dismiss.
 * Each report it receives is formatted into a receipt and shown, and the soft keyboard is hidden
 * from the pin field. The shift report is built from KPN shift statistics and includes break and
 * wait totals.
 */
package fi.dallatra.ape;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import fi.dallatra.ape.comm.IApeCommHandler;
import fi.dallatra.ape.pricecalc.TimeSpan;
import fi.dallatra.ape.printer.MTP40ReceiptFormatter;
import fi.dallatra.ape.shift.ShiftStateKPN;
import fi.dallatra.ape.shift.ShiftStatisticsKPN;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.w3c.dom.Element;

/**
 * This viewer asks for a pincode to identify the worker to get right reports.
 *
 */
public class AccountViewerDialogKPN {
	private Context mCtx = null;
	private TextView etSDate, etEDate, tvOutput;
	private Button btnDayReport, btnShiftReport;
	
	private SimpleDateFormat sdfDisp;
	private DatePickerDialog datePicker = null;
	private MTP40ReceiptFormatter rf = null;
	private Dialog dlg;
	private EditText etPin;

	public AccountViewerDialogKPN(Activity ctx) {
		mCtx = ctx;
		sdfDisp = new SimpleDateFormat("dd.MM.yyyy");
    }
	
	public void show() {
		
		final GregorianCalendar today = new GregorianCalendar();

		dlg = new Dialog(mCtx);
		dlg.setContentView(R.layout.dialog_accountreport);
		dlg.setTitle(R.string.account_viewer);

		tvOutput = (TextView) dlg.findViewById(R.id.accountviewer_tv_output);
		btnDayReport = (Button) dlg.findViewById(R.id.accountviewer_getdayreport);
		btnShiftReport = (Button) dlg.findViewById(R.id.accountviewer_shiftreport);
		etSDate = (TextView) dlg.findViewById(R.id.accountviewer_startdate);
		etEDate = (TextView) dlg.findViewById(R.id.accountviewer_enddate);
		// Its text goes with each day report request, and an empty pin blocks the request.
		etPin = (EditText) dlg.findViewById(R.id.accountviewer_userpin);
		
		etSDate.setText(sdfDisp.format(today.getTime()));
		etEDate.setText(sdfDisp.format(today.getTime()));
		
		etSDate.setTag( today.getTime() );
		etEDate.setTag( today.getTime() );
		
		// Registered on every show with no privilege check. The dismiss listener below clears it
		// again.
		AppGlobals.Comm(mCtx.getApplicationContext()).setXmlReportHandler(new IApeCommHandler() {
				
			@Override
			public void handleXmlReport(final Element xmlReportElement) {
				// post runs the formatting and the text update on the view's UI thread, whichever
				// thread delivers the report.
				tvOutput.post(new Runnable() {
					
					@Override
					public void run() {
						rf = new MTP40ReceiptFormatter();
						rf.loadLineXml(xmlReportElement);
						tvOutput.setText(rf.toString());
						// Once the report text is on screen, this hides the keyboard left open
						// from typing the pin.
						hideKeyboard(etPin);
					}
				});
			}
			
		});
		
		btnDayReport.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// An empty pin becomes an exception whose message is the pin prompt string.
					// The catch below shows it as a toast, and no request is sent.
					if (etPin.getText().length() == 0) {
						throw new Exception( mCtx.getString(R.string.user_pin) );
					}
					Log.d("AccountViewer", "Fetch driverreport between "+etSDate.getTag()+" - "+etEDate.getTag());
							
					// The result is not returned here; it arrives later through the report handler
					// registered above.
					AppGlobals.Comm(mCtx.getApplicationContext()).GetDriverReport((Date) etSDate.getTag(), (Date) etEDate.getTag(), 
							AppGlobals.Conf.getString("carReg"), etPin.getText().toString());
				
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
				
				ShiftStateKPN shiftInfo = ShiftStatisticsKPN.getInstance(mCtx).getShiftInfo();
				Date now = new Date(); 
				// Elapsed seconds come from the millisecond difference divided by 1000f. A shift
				// started 1,800,000 ms ago gives 1800.
				TimeSpan sinceMorning = new TimeSpan((now.getTime() - shiftInfo.shiftStartTime.getTime()) / 1000f);
								
				// Template arguments in order are start time, current time, elapsed time, total
				// break time and total wait time.
				tvOutput.setText( mCtx.getString(R.string.shiftreport_receipt_kpn, 
						sdf.format(shiftInfo.shiftStartTime), 
						sdf.format(now),
						sinceMorning.toStringDisplay(),
						TimeSpan.FromSeconds(shiftInfo.totalBreakTime),
						TimeSpan.FromSeconds(shiftInfo.totalWait)));
			
			}
			
		});
		
		etSDate.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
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
					// rf is null until a report has arrived, so printing before that does nothing.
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
		
		// This dialog keeps the default cancellable setting. A back-key cancel also dismisses it,
		// so this listener clears the handler on every close.
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				AppGlobals.Comm(mCtx.getApplicationContext()).setXmlReportHandler(null);
			}
			
		});
		
		dlg.show();
		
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
			
			// monthOfYear is zero-based like Calendar months. The stored Date is midnight of the
			// picked day, whereas the initial tag holds the current time of day.
			GregorianCalendar gc = new GregorianCalendar(year, monthOfYear, dayOfMonth);
			
			tvTarget.setText( sdfDisp.format(gc.getTime()) );
			tvTarget.setTag( gc.getTime() );
			
		}
	}
}
