/*
 * Shows a dialog where the user enters hours and minutes for three rows of work time against a
 * chosen date. It shows a running price for each row, and on confirmation it sends the seconds and
 * the summed price through AppGlobals.Comm and stores the seconds under that date. show builds the
 * dialog, picks an hourly rate per row from PriceCalculator according to contractPriceCalcType and
 * the session info, and attaches TimePriceChangeActionAdapter watchers that write into the shared
 * prices array. Picking a date through DatePickActionAdapter reloads any times stored for it via
 * preloadMemorizedPrefs.
 */
package fi.dallatra.ape;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import fi.dallatra.ape.pricecalc.PriceCalculator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

/**
 * The constructor only sets up the context, formatter, logger and preferences; all views exist
 * only after show, so preloadMemorizedPrefs and the adapters must not run before it.
 */
public class HourlyMinimumPayDialog {

	/**
	 * The Activity passed in, used as the Context for the dialog, toasts, preferences and the
	 * system keyboard service.
	 */
	private Context mCtx;
	/**
	 * Rebuilt on every show call, so each call inflates fresh views and reassigns the view fields
	 * below.
	 */
	private Dialog dlg;

	/**
	 * Used both to display the chosen date and as the SharedPreferences key, so a stored entry is
	 * found only when this exact pattern formats the date the same way.
	 */
	private SimpleDateFormat sdfDisp;

	private TextView etSDate;
	private EditText etNuppiH, etNuppiMin, etRekH, etRekMin, etKasH, etKasMin;
	private Button btnOk, btnClose;
	
	private TextView tvNuppi, tvRekka, tvKasetti;
	
	/**
	 * Current price per row: index 0 for the etNuppi fields, 1 for the etRek fields, 2 for the
	 * etKas fields; written by the adapters and summed on OK.
	 */
	private float[] prices = new float[3];
	
	private DatePickerDialog datePicker = null;
	
	private SharedPreferences sharedPreferences;

	private Logger log;
	
	public HourlyMinimumPayDialog(Activity ab) {
		
		mCtx = ab;
		sdfDisp = new SimpleDateFormat("dd.MM.yyyy");
		log = Logger.getLogger(HourlyMinimumPayDialog.class.getSimpleName());

		// Private store mapping a date string to "seconds;seconds;seconds" for the three rows,
		// written by the OK handler.
		sharedPreferences = mCtx.getSharedPreferences("HourlyMinimumPaySP", Context.MODE_PRIVATE);
	}
	
	/**
	 * Fills the six time fields from the stored seconds for the given date, or clears them when
	 * nothing is stored; each setText fires the attached watchers, so the row prices follow.
	 */
	private void preloadMemorizedPrefs(Date daterange) {
		try {
			String date = sdfDisp.format(daterange);
			log.debug("preloadMemorized key: " + date);
			
			// Example: stored "9000;0;3660" gives 9000/3600 = 2 hours and (9000%3600)/60 = 30
			// minutes for the first row, and 1 hour 1 minute for the third.
			if (sharedPreferences.contains(date)) {
				log.debug("Found memorized: " + sharedPreferences.getString(date, "0;0;0"));
				String[] parts = sharedPreferences.getString(date, "0;0;0").split(";");
				// A value with fewer than three parts or a non-numeric part throws here; the catch
				// below only logs it, leaving the fields as they were.
				int nuppi = Integer.parseInt(parts[0]), rekka = Integer.parseInt(parts[1]), kaseta = Integer.parseInt(parts[2]);
				
				etNuppiH.setText(String.valueOf(nuppi / 3600));
				etNuppiMin.setText(String.valueOf((nuppi % 3600) / 60));
				etRekH.setText(String.valueOf(rekka / 3600));
				etRekMin.setText(String.valueOf((rekka % 3600) / 60));
				etKasH.setText(String.valueOf(kaseta / 3600));
				etKasMin.setText(String.valueOf((kaseta % 3600) / 60));
			} else {
				etNuppiH.setText("");
				etNuppiMin.setText("");
				etRekH.setText("");
				etRekMin.setText("");
				etKasH.setText("");
				etKasMin.setText("");
			}
			
		} catch(Exception e) {
			// Any failure is swallowed so that opening the dialog or picking a date never aborts.
			log.warn("Something went wrong loading memorized times", e);
		}
	}
	
	/**
	 * Builds and shows the dialog. The order is significant: views are looked up first, then rate
	 * watchers are attached, and only then are stored times preloaded, so the preload's setText
	 * calls already update the prices.
	 */
	public void show() {
		
		final GregorianCalendar today = new GregorianCalendar();
		final GregorianCalendar minDay = new GregorianCalendar();
		// Earliest date accepted on OK: three days before now, keeping the current time of day, so
		// a picked date (which is at midnight) exactly three days back is earlier than this and is
		// refused.
		minDay.add(GregorianCalendar.DAY_OF_MONTH, -3);
		
		dlg = new Dialog(mCtx);

		dlg.setContentView(R.layout.dialog_hourlyminimumpay);
		dlg.setTitle(R.string.main_hourlyminpay);

		etSDate = (TextView)dlg.findViewById(R.id.hourlyminpay_startdate);
		// The Date in the tag is what the OK handler reads; the shown text is only for display.
		etSDate.setTag(today.getTime());
		etSDate.setText(sdfDisp.format(today.getTime()));

		etNuppiH = (EditText)dlg.findViewById(R.id.hourlyminpay_hh_n);
		etNuppiMin = (EditText)dlg.findViewById(R.id.hourlyminpay_min_n);

		etRekH = (EditText)dlg.findViewById(R.id.hourlyminpay_hh_r);
		etRekMin = (EditText)dlg.findViewById(R.id.hourlyminpay_min_r);

		etKasH = (EditText)dlg.findViewById(R.id.hourlyminpay_hh_k);
		etKasMin = (EditText)dlg.findViewById(R.id.hourlyminpay_min_k);

		tvNuppi = (TextView)dlg.findViewById(R.id.hourlyminpay_price_n);
		tvRekka = (TextView)dlg.findViewById(R.id.hourlyminpay_price_r);
		tvKasetti = (TextView)dlg.findViewById(R.id.hourlyminpay_price_k);
		// Price labels are hidden unless PrivilegesBitField exists and starts with '1'; INVISIBLE
		// keeps their layout space, and prices are still computed and sent.
		if(AppGlobals.Comm(mCtx.getApplicationContext()).getSessionInfo().PrivilegesBitField == null || AppGlobals.Comm(mCtx.getApplicationContext()).getSessionInfo().PrivilegesBitField.charAt(0) != '1') {
			tvNuppi.setVisibility(View.INVISIBLE);
			tvRekka.setVisibility(View.INVISIBLE);
			tvKasetti.setVisibility(View.INVISIBLE);
		}
	
		// Rate for the first row. In each branch the rate is looked up before the watchers are
		// attached, so if a lookup throws, this row gets no watchers and its price stays 0; the
		// three rows have separate try blocks so one failure does not affect the others.
		try {
			if (AppGlobals.Conf.getInt("contractPriceCalcType") == 19) {
				float hfee = PriceCalculator.getInstance().PriceList().GetRate("WorkTimeN", "KY");
				etNuppiH.addTextChangedListener(new TimePriceChangeActionAdapter(hfee, etNuppiH, etNuppiMin, tvNuppi, 0));
				etNuppiMin.addTextChangedListener(new TimePriceChangeActionAdapter(hfee, etNuppiH, etNuppiMin, tvNuppi, 0));
			}
			else if (AppGlobals.Conf.getInt("contractPriceCalcType") == 24) {
				float hfee;
				// Type 24 tries the exact axle rate, then a variant chosen by LavettiTyyppi
				// (Kantti when 0, Kuupa otherwise), then WorkTime0.5 for more than five axles,
				// else the .3 variant. Example: 4 axles with neither WorkTime0.4 nor
				// WorkTimeKantti0.4 defined and LavettiTyyppi 0 gives WorkTimeKantti0.3.
				int axles = AppGlobals.Comm(mCtx.getApplicationContext()).getSessionInfo().AxleCount;
				if (AppGlobals.Comm(mCtx.getApplicationContext()).getSessionInfo().LavettiTyyppi == 0) {
					if (PriceCalculator.getInstance().PriceList().NamedPriceExists("WorkTime0." + axles, "KY")) {
						hfee = PriceCalculator.getInstance().PriceList().GetRate("WorkTime0." + axles, "KY");
					} else if (PriceCalculator.getInstance().PriceList().NamedPriceExists("WorkTimeKantti0." + axles, "KY")) {
						hfee = PriceCalculator.getInstance().PriceList().GetRate("WorkTimeKantti0." + axles, "KY");
					} else if (axles > 5) {
						hfee = PriceCalculator.getInstance().PriceList().GetRate("WorkTime0.5", "KY");
					} else {
						hfee = PriceCalculator.getInstance().PriceList().GetRate("WorkTimeKantti0.3", "KY");
					}
				} else {
					if (PriceCalculator.getInstance().PriceList().NamedPriceExists("WorkTime0." + axles, "KY")) {
						hfee = PriceCalculator.getInstance().PriceList().GetRate("WorkTime0." + axles, "KY");
					} else if (PriceCalculator.getInstance().PriceList().NamedPriceExists("WorkTimeKuupa0." + axles, "KY")) {
						hfee = PriceCalculator.getInstance().PriceList().GetRate("WorkTimeKuupa0." + axles, "KY");
					} else if (axles > 5) {
						hfee = PriceCalculator.getInstance().PriceList().GetRate("WorkTime0.5", "KY");
					} else {
						hfee = PriceCalculator.getInstance().PriceList().GetRate("WorkTimeKuupa0.3", "KY");
					}
				}
				etNuppiH.addTextChangedListener(new TimePriceChangeActionAdapter(hfee, etNuppiH, etNuppiMin, tvNuppi, 0));
				etNuppiMin.addTextChangedListener(new TimePriceChangeActionAdapter(hfee, etNuppiH, etNuppiMin, tvNuppi, 0));
			}
			else if (AppGlobals.Conf.getInt("contractPriceCalcType") == 18) {
				
				float hfee;
				// Type 18 picks the rate by weight band from the top down, so the first threshold
				// reached wins; anything below the 20.1 band uses WorkTimeU20.
				if (AppGlobals.Comm(mCtx.getApplicationContext()).getSessionInfo().MinimumCargoWeight / 1000 >= 48.1) {
					hfee = PriceCalculator.getInstance().PriceList().GetRate("WorkTime4860", "KY");
				} else if (AppGlobals.Comm(mCtx.getApplicationContext()).getSessionInfo().MinimumCargoWeight / 1000 >= 42.1) {
					hfee = PriceCalculator.getInstance().PriceList().GetRate("WorkTime4248", "KY");
				} else if (AppGlobals.Comm(mCtx.getApplicationContext()).getSessionInfo().MinimumCargoWeight / 1000 >= 36.1) {
					hfee = PriceCalculator.getInstance().PriceList().GetRate("WorkTime3642", "KY");
				} else if (AppGlobals.Comm(mCtx.getApplicationContext()).getSessionInfo().MinimumCargoWeight / 1000 >= 30.1) {
					hfee = PriceCalculator.getInstance().PriceList().GetRate("WorkTime3036", "KY");
				} else if (AppGlobals.Comm(mCtx.getApplicationContext()).getSessionInfo().MinimumCargoWeight / 1000 >= 20.1) {
					hfee = PriceCalculator.getInstance().PriceList().GetRate("WorkTime2030", "KY");
				} else {
					hfee = PriceCalculator.getInstance().PriceList().GetRate("WorkTimeU20", "KY");
				}
				
				etNuppiH.addTextChangedListener(new TimePriceChangeActionAdapter(hfee, etNuppiH, etNuppiMin, tvNuppi, 0));
				etNuppiMin.addTextChangedListener(new TimePriceChangeActionAdapter(hfee, etNuppiH, etNuppiMin, tvNuppi, 0));
			}
			else
			if (AppGlobals.Conf.getInt("contractPriceCalcType") == 25) {
				float hfee;
				
				// Type 25 uses WorkTime0.<axles> when defined, otherwise WorkTime0.5 above five
				// axles and WorkTime0.2 for five or fewer.
				if (PriceCalculator.getInstance().PriceList().NamedPriceExists("WorkTime0." + AppGlobals.Comm(mCtx.getApplicationContext()).getSessionInfo().AxleCount, "KY")) {
					hfee = PriceCalculator.getInstance().PriceList().GetRate("WorkTime0." + AppGlobals.Comm(mCtx.getApplicationContext()).getSessionInfo().AxleCount, "KY");
				}
				else if (AppGlobals.Comm(mCtx.getApplicationContext()).getSessionInfo().AxleCount > 5) {
					hfee = PriceCalculator.getInstance().PriceList().GetRate("WorkTime0.5", "KY");
				}
				else {
					hfee = PriceCalculator.getInstance().PriceList().GetRate("WorkTime0.2", "KY");
				}
				
				etNuppiH.addTextChangedListener(new TimePriceChangeActionAdapter(hfee, etNuppiH, etNuppiMin, tvNuppi, 0));
				etNuppiMin.addTextChangedListener(new TimePriceChangeActionAdapter(hfee, etNuppiH, etNuppiMin, tvNuppi, 0));
			}
			else
			if (AppGlobals.Conf.getInt("contractPriceCalcType") == 17) {
				float hfee = 0;
				// Type 17 uses WorkTime<axles> (no "0." prefix) when defined, otherwise WorkTime2
				// for up to five axles and WorkTime5 above.
				if (PriceCalculator.getInstance().PriceList().NamedPriceExists("WorkTime" + AppGlobals.Comm(mCtx.getApplicationContext()).getSessionInfo().AxleCount, "KY")) {
					hfee = PriceCalculator.getInstance().PriceList().GetRate("WorkTime" + AppGlobals.Comm(mCtx.getApplicationContext()).getSessionInfo().AxleCount, "KY");
				} else if (AppGlobals.Comm(mCtx.getApplicationContext()).getSessionInfo().AxleCount <= 5) {
					hfee = PriceCalculator.getInstance().PriceList().GetRate("WorkTime2", "KY");
				} else {
					hfee = PriceCalculator.getInstance().PriceList().GetRate("WorkTime5", "KY");
				}
				etNuppiH.addTextChangedListener(new TimePriceChangeActionAdapter(hfee, etNuppiH, etNuppiMin, tvNuppi, 0));
				etNuppiMin.addTextChangedListener(new TimePriceChangeActionAdapter(hfee, etNuppiH, etNuppiMin, tvNuppi, 0));
			}
			else {
				// Other types: the rate comes from GetRateByAxle only when the WorkTime0.<axles>
				// entry exists; otherwise the watchers get a rate of 0, so the label always shows
				// 0.00 €.
				if (PriceCalculator.getInstance().PriceList().NamedPriceExists("WorkTime0." + AppGlobals.Comm(mCtx.getApplicationContext()).getSessionInfo().AxleCount, "KY")) {
					float hfee = PriceCalculator.getInstance().PriceList().GetRateByAxle("WorkTime0", "KY", AppGlobals.Comm(mCtx.getApplicationContext()).getSessionInfo().AxleCount);
					etNuppiH.addTextChangedListener(new TimePriceChangeActionAdapter(hfee, etNuppiH, etNuppiMin, tvNuppi, 0));
					etNuppiMin.addTextChangedListener(new TimePriceChangeActionAdapter(hfee, etNuppiH, etNuppiMin, tvNuppi, 0));
				} else {
					etNuppiH.addTextChangedListener(new TimePriceChangeActionAdapter(0, etNuppiH, etNuppiMin, tvNuppi, 0));
					etNuppiMin.addTextChangedListener(new TimePriceChangeActionAdapter(0, etNuppiH, etNuppiMin, tvNuppi, 0));
				}
			}
		} catch (Exception e) {
			log.error("GetRateByAxle: " + e.getMessage());
		}

		// Rate for the second row; its watchers write prices[1].
		try {
			if (AppGlobals.Conf.getInt("contractPriceCalcType") == 19) {
				float hfee = PriceCalculator.getInstance().PriceList().GetRate("WorkTimeP", "KY");
				etRekH.addTextChangedListener(new TimePriceChangeActionAdapter(hfee, etRekH, etRekMin, tvRekka, 1));
				etRekMin.addTextChangedListener(new TimePriceChangeActionAdapter(hfee, etRekH, etRekMin, tvRekka, 1));
			} else 
			if (AppGlobals.Conf.getInt("contractPriceCalcType") == 18) {
				float hfee;
				// This band selection reads MinimumCargoWeightKasetti, the same session value the
				// third row uses for type 18.
				if (AppGlobals.Comm(mCtx.getApplicationContext()).getSessionInfo().MinimumCargoWeightKasetti / 1000 >= 48.1) {
					hfee = PriceCalculator.getInstance().PriceList().GetRate("WorkTime4860", "KY");
				} else if (AppGlobals.Comm(mCtx.getApplicationContext()).getSessionInfo().MinimumCargoWeightKasetti / 1000 >= 42.1) {
					hfee = PriceCalculator.getInstance().PriceList().GetRate("WorkTime4248", "KY");
				} else if (AppGlobals.Comm(mCtx.getApplicationContext()).getSessionInfo().MinimumCargoWeightKasetti / 1000 >= 36.1) {
					hfee = PriceCalculator.getInstance().PriceList().GetRate("WorkTime3642", "KY");
				} else if (AppGlobals.Comm(mCtx.getApplicationContext()).getSessionInfo().MinimumCargoWeightKasetti / 1000 >= 30.1) {
					hfee = PriceCalculator.getInstance().PriceList().GetRate("WorkTime3036", "KY");
				} else if (AppGlobals.Comm(mCtx.getApplicationContext()).getSessionInfo().MinimumCargoWeightKasetti / 1000 >= 20.1) {
					hfee = PriceCalculator.getInstance().PriceList().GetRate("WorkTime2030", "KY");
				} else {
					hfee = PriceCalculator.getInstance().PriceList().GetRate("WorkTimeU20", "KY");
				}

				etRekH.addTextChangedListener(new TimePriceChangeActionAdapter(hfee, etRekH, etRekMin, tvRekka, 1));
				etRekMin.addTextChangedListener(new TimePriceChangeActionAdapter(hfee, etRekH, etRekMin, tvRekka, 1));
			} else
			if (AppGlobals.Conf.getInt("contractPriceCalcType") == 17) {
				float hfee = PriceCalculator.getInstance().PriceList().GetRate("WorkTimePP", "KY");
				etRekH.addTextChangedListener(new TimePriceChangeActionAdapter(hfee, etRekH, etRekMin, tvRekka, 1));
				etRekMin.addTextChangedListener(new TimePriceChangeActionAdapter(hfee, etRekH, etRekMin, tvRekka, 1));
			} else {
				// Fallback: GetTimeRate with index 1 is used only when the WorkTime1 entry exists,
				// otherwise a rate of 0.
				if (PriceCalculator.getInstance().PriceList().NamedPriceExists("WorkTime1", "KY")) {
					float hfee = PriceCalculator.getInstance().PriceList().GetTimeRate("WorkTime", 1, "KY");
					etRekH.addTextChangedListener(new TimePriceChangeActionAdapter(hfee, etRekH, etRekMin, tvRekka, 1));
					etRekMin.addTextChangedListener(new TimePriceChangeActionAdapter(hfee, etRekH, etRekMin, tvRekka, 1));
				} else {
					etRekH.addTextChangedListener(new TimePriceChangeActionAdapter(0, etRekH, etRekMin, tvRekka, 1));
					etRekMin.addTextChangedListener(new TimePriceChangeActionAdapter(0, etRekH, etRekMin, tvRekka, 1));
				}
			}
		} catch (Exception e) {
			log.error("GetTimeRate: " + e.getMessage());
		}

		// Rate for the third row; its watchers write prices[2].
		try {
			if (AppGlobals.Conf.getInt("contractPriceCalcType") == 19) {
				// For type 19, when neither WorkTime<axles> nor WorkTime7 exists no watchers are
				// attached, so this row's price stays 0.
				if (PriceCalculator.getInstance().PriceList().NamedPriceExists("WorkTime" + AppGlobals.Comm(mCtx.getApplicationContext()).getSessionInfo().AxleCount, "KY")) {
					float hfee = PriceCalculator.getInstance().PriceList().GetTimeRate("WorkTime", AppGlobals.Comm(mCtx.getApplicationContext()).getSessionInfo().AxleCount, "KY");
					etKasH.addTextChangedListener(new TimePriceChangeActionAdapter(hfee, etKasH, etKasMin, tvKasetti, 2));
					etKasMin.addTextChangedListener(new TimePriceChangeActionAdapter(hfee, etKasH, etKasMin, tvKasetti, 2));
				} else if (PriceCalculator.getInstance().PriceList().NamedPriceExists("WorkTime7", "KY")) {
					float hfee = PriceCalculator.getInstance().PriceList().GetRate("WorkTime7", "KY");
					etKasH.addTextChangedListener(new TimePriceChangeActionAdapter(hfee, etKasH, etKasMin, tvKasetti, 2));
					etKasMin.addTextChangedListener(new TimePriceChangeActionAdapter(hfee, etKasH, etKasMin, tvKasetti, 2));					
				}
			}
			else
			if (AppGlobals.Conf.getInt("contractPriceCalcType") == 24) {
				float hfee;
				// Type 24: Kantti rate when LavettiTyyppi is 0, otherwise a Kuupa rate chosen by
				// whether MaxRearWeight reaches 67999.
				if (AppGlobals.Comm(mCtx.getApplicationContext()).getSessionInfo().LavettiTyyppi == 0)
					hfee = PriceCalculator.getInstance().PriceList().GetRate("WorkTimeKantti2", "KY");
				else
					if (AppGlobals.Comm(mCtx.getApplicationContext()).getSessionInfo().MaxRearWeight >= 67999)
						hfee = PriceCalculator.getInstance().PriceList().GetRate("WorkTimeKuupa2_68", "KY");
					else
						hfee = PriceCalculator.getInstance().PriceList().GetRate("WorkTimeKuupa2", "KY");
				etKasH.addTextChangedListener(new TimePriceChangeActionAdapter(hfee, etKasH, etKasMin, tvKasetti, 2));
				etKasMin.addTextChangedListener(new TimePriceChangeActionAdapter(hfee, etKasH, etKasMin, tvKasetti, 2));
			}
			else 
			if (AppGlobals.Conf.getInt("contractPriceCalcType") == 18) {
				float hfee;
				// Same weight bands as the other type 18 lookups, but compared in the raw unit
				// against thresholds multiplied by 1000.
				if (AppGlobals.Comm(mCtx.getApplicationContext()).getSessionInfo().MinimumCargoWeightKasetti >= 48100) {
					hfee = PriceCalculator.getInstance().PriceList().GetRate("WorkTime4860", "KY");
				} else if (AppGlobals.Comm(mCtx.getApplicationContext()).getSessionInfo().MinimumCargoWeightKasetti >= 42100) {
					hfee = PriceCalculator.getInstance().PriceList().GetRate("WorkTime4248", "KY");
				} else if (AppGlobals.Comm(mCtx.getApplicationContext()).getSessionInfo().MinimumCargoWeightKasetti >= 36100) {
					hfee = PriceCalculator.getInstance().PriceList().GetRate("WorkTime3642", "KY");
				} else if (AppGlobals.Comm(mCtx.getApplicationContext()).getSessionInfo().MinimumCargoWeightKasetti >= 30100) {
					hfee = PriceCalculator.getInstance().PriceList().GetRate("WorkTime3036", "KY");
				} else if (AppGlobals.Comm(mCtx.getApplicationContext()).getSessionInfo().MinimumCargoWeightKasetti >= 20100) {
					hfee = PriceCalculator.getInstance().PriceList().GetRate("WorkTime2030", "KY");
				} else {
					hfee = PriceCalculator.getInstance().PriceList().GetRate("WorkTimeU20", "KY");
				}
				etKasH.addTextChangedListener(new TimePriceChangeActionAdapter(hfee, etKasH, etKasMin, tvKasetti, 2));
				etKasMin.addTextChangedListener(new TimePriceChangeActionAdapter(hfee, etKasH, etKasMin, tvKasetti, 2));
			}
			else
			if (AppGlobals.Conf.getInt("contractPriceCalcType") == 25) {
				float hfee;
				// Type 25 uses WorkTime2.<AxleCountCombination> when defined, otherwise
				// WorkTime2.9 for combinations above nine and WorkTime2.8 for nine or fewer.
				if (PriceCalculator.getInstance().PriceList().NamedPriceExists("WorkTime2." + AppGlobals.Comm(mCtx.getApplicationContext()).getSessionInfo().AxleCountCombination, "KY"))
					hfee = PriceCalculator.getInstance().PriceList().GetRate("WorkTime2." + AppGlobals.Comm(mCtx.getApplicationContext()).getSessionInfo().AxleCountCombination, "KY");
				else
					if (AppGlobals.Comm(mCtx.getApplicationContext()).getSessionInfo().AxleCountCombination > 9)
						hfee = PriceCalculator.getInstance().PriceList().GetRate("WorkTime2.9", "KY");
					else
						hfee = PriceCalculator.getInstance().PriceList().GetRate("WorkTime2.8", "KY");
				
				etKasH.addTextChangedListener(new TimePriceChangeActionAdapter(hfee, etKasH, etKasMin, tvKasetti, 2));
				etKasMin.addTextChangedListener(new TimePriceChangeActionAdapter(hfee, etKasH, etKasMin, tvKasetti, 2));
			}
			else 
			if (AppGlobals.Conf.getInt("contractPriceCalcType") == 17) {
				float hfee = PriceCalculator.getInstance().PriceList().GetRate("WorkTimeKas", "KY");
				etKasH.addTextChangedListener(new TimePriceChangeActionAdapter(hfee, etKasH, etKasMin, tvKasetti, 2));
				etKasMin.addTextChangedListener(new TimePriceChangeActionAdapter(hfee, etKasH, etKasMin, tvKasetti, 2));
			} 
			else 
			if (PriceCalculator.getInstance().PriceList().NamedPriceExists("WorkTime2." + AppGlobals.Comm(mCtx.getApplicationContext()).getSessionInfo().AxleCountCombination, "KY")) {
				float hfee = PriceCalculator.getInstance().PriceList().GetRate("WorkTime2." + AppGlobals.Comm(mCtx.getApplicationContext()).getSessionInfo().AxleCountCombination, "KY");
				etKasH.addTextChangedListener(new TimePriceChangeActionAdapter(hfee, etKasH, etKasMin, tvKasetti, 2));
				etKasMin.addTextChangedListener(new TimePriceChangeActionAdapter(hfee, etKasH, etKasMin, tvKasetti, 2));
			} else {
				if (PriceCalculator.getInstance().PriceList().NamedPriceExists("WorkTime2", "KY")) {
					float hfee = PriceCalculator.getInstance().PriceList().GetTimeRate("WorkTime", 2, "KY");
					etKasH.addTextChangedListener(new TimePriceChangeActionAdapter(hfee, etKasH, etKasMin, tvKasetti, 2));
					etKasMin.addTextChangedListener(new TimePriceChangeActionAdapter(hfee, etKasH, etKasMin, tvKasetti, 2));
					} else {
					etKasH.addTextChangedListener(new TimePriceChangeActionAdapter(0, etKasH, etKasMin, tvKasetti, 2));
					etKasMin.addTextChangedListener(new TimePriceChangeActionAdapter(0, etKasH, etKasMin, tvKasetti, 2));
				}
			}
		} catch (Exception e) {
			log.error("GetTimeRate: " + e.getMessage());
		}
		
		// Prices are zeroed before the preload; the preload's setText calls then recompute them
		// through the watchers attached above.
		prices[0] = prices[1] = prices[2] = 0;
		preloadMemorizedPrefs(today.getTime());

		btnOk = (Button)dlg.findViewById(R.id.hourlyminpay_ok);
		btnClose = (Button)dlg.findViewById(R.id.hourlyminpay_cancel);

		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// Saves the entry for the tagged date. Any exception, including the rule
					// failures thrown below, is shown through the invalid_timeformat toast with
					// its message, and nothing is stored or cleared.
					Date timer = (Date)etSDate.getTag();
					
					Log.d("HMP", "minDay: " + minDay.getTime());
					
					if (timer.before(minDay.getTime())) {
						throw new Exception("pvm sallittu maksimi 3 päivää taaksepäin");
					}
					
					// Empty fields become "0" in etGetInt; non-numeric text throws
					// NumberFormatException. Example: 2 h 30 min gives 2*3600 + 30*60 = 9000
					// seconds.
					int nuppisek = etGetInt(etNuppiH)*60*60 + etGetInt(etNuppiMin)*60;
					int rekksek = etGetInt(etRekH)*60*60 + etGetInt(etRekMin)*60;
					int kaseksek = etGetInt(etKasH)*60*60 + etGetInt(etKasMin)*60;
					 
					// Each row must be under 16 hours (57600 s) and all rows together at least one
					// minute; for example three empty rows sum to 0 and are refused.
					if (nuppisek < 16*60*60 && rekksek < 16*60*60 && kaseksek < 16*60*60 && (nuppisek + rekksek + kaseksek) >= 60) {
						// Sums what the watchers last computed, so it matches the times only
						// because every field change updates prices.
						float curval = prices[0] + prices[1] + prices[2];
						log.debug("Save tuntitakuut for " + sdfDisp.format(timer));
						log.debug("Nuppi: " + nuppisek);
						log.debug("Rekka: " + rekksek);
						log.debug("Kaset: " + kaseksek);
						log.debug("TOT €: " + curval);
						log.debug("Key  : " + sdfDisp.format(timer));
					
						
						// Sent before memorizing, so if sending throws, the entry is not stored
						// and the fields keep their values.
						AppGlobals.Comm(mCtx.getApplicationContext()).sendTuntitakuuEvent(timer, curval, nuppisek, rekksek, kaseksek, 0);
						
						Toast.makeText(
								mCtx,
								mCtx.getString(R.string.hourliminpay_saved_ok, sdfDisp.format(timer)),
								Toast.LENGTH_LONG).show();
						
						// And memorize the date and values
						SharedPreferences.Editor ed = sharedPreferences.edit();
						// Overwrites any earlier entry for the same date; the "n;r;k" seconds
						// format is what preloadMemorizedPrefs parses back.
						ed.putString(sdfDisp.format(timer), String.format("%d;%d;%d", nuppisek, rekksek, kaseksek));
						ed.commit();
						
						// Clearing fires the watchers, which already bring each row price back to
						// 0.
						etNuppiH.setText("");
						etNuppiMin.setText("");
						etRekH.setText("");
						etRekMin.setText("");
						etKasH.setText("");
						etKasMin.setText("");

						prices[0] = prices[1] = prices[2] = 0;
					} else {
						throw new NumberFormatException("syötetty aika virheellinen");
					}
				} catch (Exception e) {
					Log.e("HourlyMinimumPayDialog", "HourlyMinimumPayDialog faa", e);
					Toast.makeText(mCtx, mCtx.getString(R.string.invalid_timeformat, e.getMessage()), Toast.LENGTH_LONG).show();
				}
			
			}
		});
		
		// The picker always opens at today rather than the currently chosen date; it cannot be
		// dismissed by back or outside touch.
		etSDate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				datePicker = new DatePickerDialog(
						mCtx,
						new DatePickActionAdapter(etSDate), 
						today.get(GregorianCalendar.YEAR),
						today.get(GregorianCalendar.MONTH),
						today.get(GregorianCalendar.DAY_OF_MONTH));
				
				datePicker.setCancelable(false);
				datePicker.setTitle(R.string.choose_start_date);
				datePicker.show();
			}
		});

		btnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		
		dlg.show();
	}
	
	/**
	 * Returns the field's integer value; an empty field is written back as "0", which also fires
	 * its watchers, and non-numeric or out-of-range text throws NumberFormatException.
	 */
	private int etGetInt(EditText from) throws NumberFormatException {
		if (from.getText().length() == 0) {
			from.setText("0");
		}
		
		return Integer.parseInt(from.getText().toString());
	}
	
	/**
	 * Stores the picked date in the target view's text and tag, then reloads the stored times for
	 * that date into the fields.
	 */
	public class DatePickActionAdapter implements DatePickerDialog.OnDateSetListener {

		private TextView tvTarget;
		
		public DatePickActionAdapter(TextView tvTarget) {
			this.tvTarget = tvTarget;
		}
		
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// The picked date is at midnight local time, which matters for the three-day limit
			// checked on OK.
			GregorianCalendar gc = new GregorianCalendar(year, monthOfYear, dayOfMonth);
			tvTarget.setText(sdfDisp.format(gc.getTime()));
			tvTarget.setTag(gc.getTime());
			
			preloadMemorizedPrefs(gc.getTime());
		}
		
	}
	
	/**
	 * Recomputes one row's price whenever its hours or minutes field changes; both fields of a row
	 * get their own instance with the same rate and index, and either one reads both fields.
	 */
	public class TimePriceChangeActionAdapter implements TextWatcher {

		private final float hfee;
		/**
		 * Index into prices that this row writes.
		 */
		private final int prod;
		private EditText eth, etm;
		private TextView tvPout;
		
		public TimePriceChangeActionAdapter(float hfee, EditText eth, EditText etm, TextView tvout, int prod) {
			this.hfee = hfee;
			this.prod = prod;
			
			this.eth = eth;
			this.etm = etm;
			
			this.tvPout = tvout;
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		/**
		 * Price is (hours + minutes/60) times the hourly rate; a field that does not parse counts
		 * as 0. Example: 1 h 30 min at 50 gives 1.5 * 50 = 75.00 €.
		 */
		@Override
		public void afterTextChanged(Editable s) {

			float val = 0;
			try {
				val += Integer.parseInt(eth.getText().toString()) / 1F;
			} catch (NumberFormatException e) {
			}
			try {
				val += Integer.parseInt(etm.getText().toString()) / 60F;
			} catch (NumberFormatException e) {
			}

			prices[prod] = val * hfee;

			// Formatted with the default locale, so the decimal separator follows the device
			// setting.
			tvPout.setText(String.format("%.2f €", prices[prod]));
		}

	}

	/**
	 * Hides the soft keyboard for the window that holds the given view.
	 */
	protected void hideKeyboard(View view) {
		InputMethodManager inputMethodManager = (InputMethodManager) mCtx
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
}
