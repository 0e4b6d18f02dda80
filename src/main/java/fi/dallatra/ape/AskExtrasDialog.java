/*
 * Shows a dialog for entering kilometres, hour work and one priced extra with its amount, and
 * passes the parsed values to a listener when OK is pressed. show() builds the views, fills a
 * spinner from the current price list's extras, and wires the selection and OK handlers;
 * setListener must be called before OK is pressed. Invalid input shows a toast and leaves the
 * dialog open.
 */
package fi.dallatra.ape;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import fi.dallatra.ape.pricecalc.PriceCalculator;
import fi.dallatra.ape.pricecalc.PriceList;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class AskExtrasDialog {

	/**
	 * Receives km and hour work as whole numbers, plus the chosen extra with AddedCount set, or
	 * null when the entered amount was 0 or less.
	 */
	public interface IOnSetExtrasListener {
		public void handleSetExtras(int km, int hourwork, PriceList.ExtraPriceEntry ed);
	}

	private ArrayList<String> extraLabels = new ArrayList<String>();
	/**
	 * Backs the spinner, so a spinner position indexes straight into this list.
	 */
	private ArrayList<PriceList.ExtraPriceEntry> extraEpes = new ArrayList<PriceList.ExtraPriceEntry>();

	private Context mCtx;
	private Dialog dlg;
	private IOnSetExtrasListener listener=null;

	private EditText etOtherAmt;
	private EditText etKm, etHourWork;
	private Button btnOk;
	private Spinner spOtherType;
	private TextView tvOtherUnit;

	// Range 0 - 2h with a step of 5 minutes
	private String[] displayedMinutes = {"0", "5", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55",
			"1h 0", "1h 5", "1h 10", "1h 15", "1h 20", "1h 25", "1h 30", "1h 35", "1h 40", "1h 45", "1h 50", "1h 55",
			"2h 0"};

	private Logger log;

	public AskExtrasDialog(Activity a) {

		mCtx = (Context) a;

		log = Logger.getLogger("AskExtrasDialog");
	}

	public void setListener(IOnSetExtrasListener a) {
		listener = a;
	}

	public void show() {

		dlg = new Dialog(mCtx);
		dlg.setContentView(R.layout.dialog_askextras);
		dlg.setTitle(R.string.account_viewer);

		etOtherAmt = (EditText)dlg.findViewById(R.id.dlg_extras_other);
		etKm = (EditText)dlg.findViewById(R.id.dlg_extras_km);
		etHourWork = (EditText)dlg.findViewById(R.id.dlg_extras_worktime);
		btnOk = (Button)dlg.findViewById(R.id.dlg_extras_btn_ok);
		spOtherType = (Spinner)dlg.findViewById(R.id.dlg_extras_other_type_sp);
		tvOtherUnit = (TextView)dlg.findViewById(R.id.dlg_extras_other_unit);

		tvOtherUnit.setText(" ");

		etOtherAmt.setText("0");

		try {

			// Offers only extras whose Id has at least two characters and that are not the meter
			// toggle fields; a failure reading the price list leaves the spinner empty.
			for (PriceList.ExtraPriceEntry epe : PriceCalculator.getInstance().PriceList().GetExtras())
				if (epe.Id.length() >= 2 && !epe.ExtraField.equals("MeterToggleTime") && !epe.ExtraField.equals("MeterToggleKm"))
					extraEpes.add(epe);

		}
		catch (Exception e) {
			e.printStackTrace();
		}

		spOtherType.setAdapter(new ArrayAdapter<PriceList.ExtraPriceEntry>(mCtx,
				android.R.layout.simple_list_item_1, android.R.id.text1, extraEpes));

		spOtherType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
									   long id) {

				// Picking another extra shows its unit and resets the amount to 0.
				tvOtherUnit.setText(extraEpes.get(pos).Unit);
				etOtherAmt.setText("0");
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PriceList.ExtraPriceEntry epe = null;

				try {

					// An amount of 0 or less means no extra, so epe stays null; e.g. 3 with
					// MaxAmount 5 sets AddedCount to 3, while 6 shows the error toast and keeps
					// the dialog open.
					int c = Integer.parseInt(etOtherAmt.getText().toString());

					if (c > 0) {
						// AddedCount is written onto the entry object taken from the list itself.
						epe = extraEpes.get(spOtherType.getSelectedItemPosition());
						if (c <= epe.MaxAmount)
							epe.AddedCount = c;
						else
							throw new Exception("Lisän määrä liian suuri!");
					}
				}
				catch (NumberFormatException numex) {
					Toast.makeText(mCtx, mCtx.getString(R.string.invalid_count_value),
							Toast.LENGTH_SHORT).show();
					return;
				}
				catch (Exception ee) {
					Toast.makeText(mCtx, ee.getMessage(), Toast.LENGTH_SHORT).show();
					return;
				}

				try {

					// Empty km and hour-work fields are treated as 0.
					if (etKm.getText().length() == 0)
						etKm.setText("0");

					if (etHourWork.getText().length() == 0)
						etHourWork.setText("0");

					int temp_Km = Integer.parseInt(etKm.getText().toString());
					int temp_HourWork = Integer.parseInt(etHourWork.getText().toString());

					listener.handleSetExtras(temp_Km, temp_HourWork, epe);

				}
				catch (NumberFormatException nfe) {
					log.error("onSetStdExtras", nfe);
					Toast.makeText(mCtx, mCtx.getString(R.string.invalid_number_format),
							Toast.LENGTH_SHORT).show();
					return;
				}

				// Reached only when both numbers parsed and the listener returned without
				// throwing.
				dlg.dismiss();
			}
		});

		dlg.show();
	}

}
