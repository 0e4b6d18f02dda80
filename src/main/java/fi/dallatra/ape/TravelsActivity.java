/*
 * Shows the driver's travels for one chosen day and lets the driver send a correction for a single
 * travel. Changing the date, with the arrows or the picker, asks the shared comm object for a
 * report. The XML report handler decodes that report, builds Travel objects and adds up the day
 * totals. On the UI thread it then puts the new travels list and a fresh TravelsAdapter into the
 * list view. Each row's info dialog lets checked fields be edited; on send the values are written
 * into the Travel and its price parameters, collected into Changes and a Ticket XML, and passed to
 * sendCorrection.
 */
package fi.dallatra.ape;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import fi.dallatra.ape.comm.ApeCommException;
import fi.dallatra.ape.comm.IApeCommHandler;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.pricecalc.PriceHelper;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.util.ApeUtil;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Inherits the bind helpers and the selection listener type that the info dialog uses, since
 * neither is defined or imported here. The activity's state is the current travels list, the day
 * totals, the first and last times and the selected date. Every report received rewrites all of
 * these together.
 */
public class TravelsActivity extends SQLiteSelectBaseActivity {


	/**
	 * Display category given to each parsed travel by the report handler. mResId is the string
	 * resource shown in the row's type column. EMPTY is the value a travel keeps when its numeric
	 * travel type matches none of the classification branches.
	 */
	public enum TravelType {
		EMPTY (R.string.empty),
		MASSA (R.string.mass),
		SIIRTO (R.string.carry_trip_short),
		EXTRA (R.string.extra_drive),
		YHDISTELMA (R.string.combination),
		TUNTITYO (R.string.hourwork_work),
		KM_AJO(R.string.km_drive),
		PALUU(R.string.main_returncargo),
		ASEMA(R.string.factory_wait),
		TUNTITAKUU(R.string.main_hourlyminpay),
		KIINTEA(R.string.raw_material),

		MURSKE(R.string.murske);


		private TravelType(int resourceId) {
			mResId = resourceId;
		}

		/**
		 * Public and mutable. getView reads it through getString(travel.travelType.mResId) to
		 * label each row.
		 */
		public int mResId;
	}

	/**
	 * Pairs a pricing unit key such as "€/h" with a label. Instances live only in the pricings
	 * list that onCreate fills.
	 */
	private class PricingMethod {
		PricingMethod(String pm, String i) {
			pricingMethod = pm;
			info = i;
		}

		String pricingMethod;
		String info;
	}

	/**
	 * One row of the day report, filled field by field from one Travel XML element. Distances are
	 * in metres and are shown divided by 1000 as km. Masses are in kilograms. The time fields are
	 * in seconds, as the secondsToHHMM formatting and the hour×3600 plus minute×60 editing show.
	 * The info dialog and the send handler change these fields in place, so notifyDataSetChanged
	 * makes the row show the edited values.
	 */
	public class Travel {
		public String travelId;
		public String cargobookId;
		public String worksiteNumber;
		public String worksiteName;
		public String foremanNumber;
		public String foremanName;
		public String massId;
		public String massName;

		public String massId2;
		public String massName2;

		/**
		 * Pricing unit as received. The info dialog looks it up in pricingMethods for a label and
		 * shows the raw value when there is no entry for it.
		 */
		public String pricing;
		/**
		 * Parsed from the serialised price parameters. An unparsable value becomes an empty
		 * JSONObject, so a later edit that calls getJSONObject("te") on it throws JSONException.
		 */
		public JSONObject priceParams;
		public int droppedMassFront;
		public int droppedMassRear;
		public int droppedMachines;
		/**
		 * Metres for every mass and unit travel. For travel type 0 it holds the sum of bail, wait
		 * and work seconds instead, which is why the row hides it for ASEMA and TUNTITAKUU.
		 */
		public int distance;
		public double distanceSiirto;
		public TravelType travelType;
		public Date startTime;
		public Date endTime;
		/**
		 * Preformatted text from secondsToHHMM that the row shows as it is.
		 */
		public String duration;
		/**
		 * A value of 1 colours the row red, unless originalId or ticketId is positive, which takes
		 * precedence and colours it green.
		 */
		public int signed;
		/**
		 * Sum of the wait, work, carry, mass and night price elements.
		 */
		public double totalPrice;
		public String priceBreakdown;
		public String worksiteId;
		public int workTime;
		public int waitTime;
		public int extraTime;
		public int bailTime;
		public int workTimeSecondary;
		public int waitTimeSecondary;
		/**
		 * On send, unless the travel carries machines or the session's CarFlags is 1, this is
		 * recomputed as 0, 1 or 2 from which of front and rear mass are positive.
		 */
		public int carType;

		public int tilaavaPiiri;
		public int koneasemaPiiri;
		/**
		 * Any positive originalId or ticketId marks the travel as already corrected: the row turns
		 * green and the info dialog opens read-only. The send handler sets originalId to the
		 * parsed travelId after handing over a correction.
		 */
		public int originalId;
		public int ticketId;

		public int tilaavaPiiri2;
		public int koneasemaPiiri2;

		public int materialGroup;
		public int materialGroup2;
	}

	/**
	 * Correction record that toXml serialises. Every field starts as an empty string, so the
	 * elements for unticked boxes are written as empty elements.
	 */
	public class Ticket {
		public String travelId = "";
		public String cargobookId = "";
		public String distance = "";
		public String distanceSiirto = "";
		public String travelType = "";
		public String droppedFront = "";
		public String droppedRear = "";
		public String droppedMachines = "";
		public String duration = "";
		public String worksite = "";
		public String foreman = "";
		public String mass = "";
		public String mass2 = "";
		public String pricing = "";
		public String workTime = "";
		public String waitTime = "";
		public String extraTime = "";
		public String manualInfo = "";

		/**
		 * Builds the document by string concatenation in a fixed element order. Only manualInfo
		 * passes through escapeXml; every other value is appended as given. The created element is
		 * stamped with the device's current time in sqlDateTimeFormat. The yid, driver, car and
		 * region elements are read from the session and the regional settings at the moment of the
		 * call.
		 */
		public String toXml() {
			StringBuilder sb = new StringBuilder();
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
			sb.append("<travel_ticket insert=\"replace\">");
			sb.append("<travel_id>").append(travelId).append("</travel_id>");
			sb.append("<cargobook_id>").append(cargobookId).append("</cargobook_id>");
			sb.append("<worksite>").append(worksite).append("</worksite>");
			sb.append("<foreman>").append(foreman).append("</foreman>");
			sb.append("<pricing_method>").append(pricing).append("</pricing_method>");
			sb.append("<product>").append(mass).append("</product>");
			sb.append("<cargo_amount_front>").append(droppedFront).append("</cargo_amount_front>");
			sb.append("<cargo_amount_rear>").append(droppedRear).append("</cargo_amount_rear>");
			sb.append("<dropped_machines>").append(droppedMachines).append("</dropped_machines>");
			sb.append("<trip_distance>").append(distance).append("</trip_distance>");
			sb.append("<trip_distance_siirto>").append(distanceSiirto).append("</trip_distance_siirto>");
			sb.append("<hourwork>").append(workTime).append("</hourwork>");
			sb.append("<wait_time>").append(waitTime).append("</wait_time>");
			sb.append("<extra_time>").append(extraTime).append("</extra_time>");
			sb.append("<manual_info>").append(escapeXml(manualInfo)).append("</manual_info>");
			sb.append("<created>").append(ApeFormat.sqlDateTimeFormat().format(new Date())).append("</created>");
			sb.append("<yid>").append(AppGlobals.Comm(getApplicationContext()).getSessionInfo().YID).append("</yid>");
			sb.append("<driver_id>").append(AppGlobals.Comm(getApplicationContext()).getSessionInfo().ShortUserId).append("</driver_id>");
			sb.append("<car_id>").append(AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId).append("</car_id>");
			sb.append("<region>").append(RegionalManager.getInstance(getApplicationContext()).getRegionNumber()).append("</region>");
			sb.append("</travel_ticket>");
			return sb.toString();
		}
	}

	/**
	 * Fields a correction changes, passed to sendCorrection together with the Ticket XML. Fields
	 * that were not edited stay as empty strings. priceParams holds the whole serialised object as
	 * it was after the last edit that touched it, not only the changed keys.
	 */
	public class Changes {
		public String worksiteId = "";
		public String foremanNumber = "";
		public String productId = "";
		public String massAmountFront = "";
		public String massAmountRear = "";
		public String machineAmount = "";
		public String distanceM = "";
		public String distanceS = "";
		public String hourWork = "";
		public String hourWorkSecondary = "";
		public String waitTime = "";
		public String extraTime = "";
		public String waitTimeSecondary = "";
		public String priceParams = "";
		public String pricingMethod = "";
	}

	/**
	 * Spinner dialog shared by all report requests. It is shown before each GetTravelsReport,
	 * dismissed by the report handler, and cancelled when a request throws ApeCommException.
	 */
	private ProgressDialog progress;
	private ListView travelsListView;
	private TextView totalDurationTV;
	private TextView totalDistanceTV;
	private TextView totalDroppedTV;
	private TextView totalStartEnd;
	private TextView totalPriceTV;
	private TextView waitTimeHeading;
	private TextView waitTimeTotal;

	/**
	 * Day totals that the report handler adds up and resets at the start of each report.
	 * totalDuration, totalWait, totalWait2 and totalBail are in seconds, totalDistance in metres,
	 * totalMass in kilograms and totalKoneet counts cargo units.
	 */
	private int totalDuration;
	private int totalDistance;
	private double totalMass;
	private int totalKoneet;
	private double totalPrice;
	/**
	 * totalWait adds the raw wait times, which may be negative, while totalWait2 counts a negative
	 * wait as zero. For waits of 120 and -30, totalWait is 90 and totalWait2 is 120.
	 */
	private double totalWait;
	private double totalWait2;
	private int totalBail;

	private TextView prevDateTV;
	private TextView nextDateTV;
	private final int ACTIVITYRESULT_MANUAL_INPUT = 20;

	/**
	 * TravelsAdapter reads this field on every call. For that reason a new report replaces the
	 * whole list on the UI thread, together with a new adapter, and the parser does not add to
	 * this list directly.
	 */
	private ArrayList<Travel> travels;
	/**
	 * Maps a unit key to its label. It drives the pricing text in the info dialog and the pricing
	 * spinner, and both show entries as "key (label)".
	 */
	private Map<String, String> pricingMethods;
	/**
	 * Ordered list of unit and label pairs. Here "€/t" and "€/kpl" both get the contract2 label,
	 * while pricingMethods gives them different labels.
	 */
	private ArrayList<PricingMethod> pricings;
	/**
	 * Assigned in onCreate after the arrow listeners that call updateDate on it are set. Those
	 * listeners only run on a click, and by then onCreate has assigned the picker.
	 */
	private DatePickerDialog datePicker;
	private TextView dateTV;
	/**
	 * Always the calendar's latest getTime() and passed to every GetTravelsReport call.
	 */
	private Date selectedDate = new Date();
	/**
	 * Earliest start and latest end over the current report. Both are null until a travel parses,
	 * and both are reset at the start of each report.
	 */
	private Date firstTime = null;
	private Date lastTime = null;

	// Escapes characters that would break the ticket XML
	private static String escapeXml(String text) {
		// null passes through as null. The ampersand is replaced first so that the entities added
		// by the later replacements are not escaped a second time: "a<b" becomes "a&lt;b", not
		// "a&amp;lt;b". Apostrophes are left unchanged.
		if (text == null)
			return null;
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * The send handler uses this to require at least one ticked field. Because || short-circuits,
	 * it returns true at the first checked box of the ten.
	 */
	public static boolean oneChecked(CheckBox cb1, CheckBox cb2, CheckBox cb3, CheckBox cb4, CheckBox cb5, CheckBox cb6, CheckBox cb7, CheckBox cb8, CheckBox cb9, CheckBox cb10) {
		if (cb1.isChecked() || cb2.isChecked() || cb3.isChecked() || cb4.isChecked() || cb5.isChecked() || cb6.isChecked() || cb7.isChecked() || cb8.isChecked() || cb9.isChecked() || cb10.isChecked()) {
			return true;
		}

		return false;
	}

	/**
	 * Called from the report handler when the decoded report cannot be read or parsed. On the UI
	 * thread it puts an empty travels list behind a new adapter, blanks the distance, mass,
	 * duration, price and start-end fields, and shows a short error toast.
	 */
	private void showReportError() {
		runOnUiThread(new Runnable() {
			public void run() {
				travels = new ArrayList<>();
				travelsListView.setAdapter(new TravelsAdapter());
				totalDistanceTV.setText("");
				totalDroppedTV.setText("");
				totalDurationTV.setText("");
				totalPriceTV.setText("");
				totalStartEnd.setText("");
				Toast.makeText(TravelsActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Asks the input method service to hide the soft keyboard for the window of whichever view in
	 * the activity has focus.
	 */
	public static void hideSoftKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AppGlobals.Comm(getApplicationContext()).setUpdateTravelAnswerHandler(null);
		AppGlobals.Comm(getApplicationContext()).setXmlReportTravelsHandler(null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_travels);
		ApeUtil.onActivityCreateSetTheme(this);

		// Handles the server's reply to a travel update by showing the text of the first result
		// element in an OK dialog.
		AppGlobals.Comm(getApplicationContext()).setUpdateTravelAnswerHandler(new IApeCommHandler() {
			@Override
			public void handleUpdateTravelAnswer(Element result) {
				NodeList rRooti = result.getElementsByTagName("result");
				final String answer = rRooti.item(0).getTextContent();
				final String ans;

				// A reply equal to the fixed success text, ignoring case, is replaced by the
				// localized info_updated string. Any other reply text is shown exactly as
				// received.
				if (answer.equalsIgnoreCase("Tiedot päivitetty.")) {
					ans = getString(R.string.info_updated);
				}
				else {
					ans = answer;
				}

				// runOnUiThread runs the block at once when the caller is already on the UI thread
				// and posts it otherwise, so the dialog is always created on the UI thread.
				runOnUiThread(new Runnable() {
									  @Override
									  public void run() {
										  ApeAndroid.showDialogOk("", ans, TravelsActivity.this);
									  }
								  }
				);
			}
		});

		// Initialize pricing methods
		pricingMethods = new HashMap<>();
		// Keys are compared with travel.pricing in the info dialog; a unit without a key here is
		// shown without a label.
		pricingMethods.put("€/h", getString(R.string.hourwork_work));
		pricingMethods.put("€/t", getString(R.string.contract));
		pricingMethods.put("€/kpl", getString(R.string.carry_contract));
		pricingMethods.put("€/krt", getString(R.string.one_time_pay));
		pricingMethods.put("€/km", getString(R.string.km_price));

		// Initialize pricing pricings
		pricings = new ArrayList<>();
		// Kept in insertion order as a plain list, unlike the HashMap above, whose iteration order
		// is not the insertion order.
		pricings.add(new PricingMethod("€/h", getString(R.string.hourwork_work)));

		pricings.add(new PricingMethod("€/t", getString(R.string.contract2)));
		pricings.add(new PricingMethod("€/kpl", getString(R.string.contract2)));

		pricings.add(new PricingMethod("€/krt", getString(R.string.one_time_pay)));
		pricings.add(new PricingMethod("€/km", getString(R.string.km_price)));

		// Progress dialog
		progress = new ProgressDialog(this);
		// Cancelable, so the user can dismiss the spinner with back while a request is still
		// outstanding.
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setMessage(getString(R.string.wait_a_moment));
		progress.setCancelable(true);

		travelsListView = (ListView) findViewById(R.id.travels_listview);
		totalDurationTV = (TextView) findViewById(R.id.travels_total_duration);
		totalDistanceTV = (TextView) findViewById(R.id.travels_total_distance);
		totalDroppedTV = (TextView) findViewById(R.id.travels_total_dropped);
		totalStartEnd = (TextView) findViewById(R.id.travels_total_start_end);
		totalPriceTV = (TextView) findViewById(R.id.travels_total_price);

		waitTimeHeading = (TextView) findViewById(R.id.travels_waiting_time_heading);
		waitTimeTotal = (TextView) findViewById(R.id.travels_total_wait);

		// The sub-region's FactoryWaitNew flag controls several things: whether the wait-time
		// column and wait total are shown, whether start times are derived back from the end time,
		// and whether the start-end total shows a clock range or a summed time. optBoolean returns
		// false when the key is missing.
		JSONObject srdef = RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON();

		// Hide waiting time if needed
		if(!srdef.optBoolean("FactoryWaitNew")) {
			waitTimeHeading.setVisibility(View.INVISIBLE);
			waitTimeTotal.setVisibility(View.INVISIBLE);
		}

		// This is used to count days forwards and backwards
		final Calendar calendar = Calendar.getInstance();

		// The calendar is final and captured by the arrow and picker listeners, so all three move
		// the same date. The first report is for the current day and time.
		selectedDate = calendar.getTime();

		dateTV = (TextView) findViewById(R.id.travels_date);
		dateTV.setText(ApeFormat.dateFormat().format(selectedDate));

		prevDateTV = (TextView) findViewById(R.id.travels_prev_date);
		nextDateTV = (TextView) findViewById(R.id.travels_next_date);

		// Steps back one day. Calendar.add carries over month and year boundaries, so 1 March
		// becomes the last day of February.
		prevDateTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				calendar.add(Calendar.DAY_OF_MONTH, -1);
				selectedDate = calendar.getTime();
				dateTV.setText(ApeFormat.dateFormat().format(selectedDate));

				// The spinner is shown before the request. If GetTravelsReport throws, this catch
				// clears the list and totals and cancels the spinner itself.
				progress.show();
				try {
					AppGlobals.Comm(getApplicationContext()).GetTravelsReport(selectedDate);
				} catch (ApeCommException e) {
					travels = new ArrayList<>();
					Toast.makeText(TravelsActivity.this, getString(R.string.disconnected_from_server), Toast.LENGTH_SHORT).show();
					totalDistanceTV.setText("");
					totalDroppedTV.setText("");
					totalDurationTV.setText("");
					totalPriceTV.setText("");
					totalStartEnd.setText("");
					progress.cancel();
					travelsListView.setAdapter(new TravelsAdapter());
					e.printStackTrace();
				}
				// Keeps the picker dialog on the same day the arrows show, so opening the picker
				// starts from the displayed date.
				datePicker.updateDate(
						calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH));
			}
		});

		nextDateTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same as the previous-day listener, but steps forward by one day.
				calendar.add(Calendar.DAY_OF_MONTH, 1);
				selectedDate = calendar.getTime();
				dateTV.setText(ApeFormat.dateFormat().format(selectedDate));

				progress.show();
				try {
					AppGlobals.Comm(getApplicationContext()).GetTravelsReport(selectedDate);
				} catch (ApeCommException e) {
					travels = new ArrayList<>();
					Toast.makeText(TravelsActivity.this, getString(R.string.disconnected_from_server), Toast.LENGTH_SHORT).show();
					totalDistanceTV.setText("");
					totalDroppedTV.setText("");
					totalDurationTV.setText("");
					totalPriceTV.setText("");
					totalStartEnd.setText("");
					progress.cancel();
					travelsListView.setAdapter(new TravelsAdapter());
					e.printStackTrace();
				}
				datePicker.updateDate(
						calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH));
			}
		});

		// The picker writes the chosen year, month and day into the shared calendar with set,
		// which keeps the time of day. The month is zero-based, as Calendar expects. The dialog
		// opens on today's date.
		datePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
				calendar.set(year, month, dayOfMonth);
				selectedDate = calendar.getTime();
				dateTV.setText(ApeFormat.dateFormat().format(selectedDate));

				progress.show();

				try {
					AppGlobals.Comm(getApplicationContext()).GetTravelsReport(selectedDate);
				} catch (ApeCommException e) {
					travels = new ArrayList<>();
					Toast.makeText(TravelsActivity.this, getString(R.string.disconnected_from_server), Toast.LENGTH_SHORT).show();
					totalDistanceTV.setText("");
					totalDroppedTV.setText("");
					totalDurationTV.setText("");
					totalPriceTV.setText("");
					totalStartEnd.setText("");
					progress.cancel();
					travelsListView.setAdapter(new TravelsAdapter());
					e.printStackTrace();
				}
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

		// Tapping the date text opens the picker, which the arrow listeners keep on the same date.
		dateTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				datePicker.show();
			}
		});

		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Parses one day's report. The first result element holds Base64 text. It is decoded
		// without line wrapping and turned into a String with the platform default charset. The
		// result is an XML document with one Travel element per travel.
		AppGlobals.Comm(getApplicationContext()).setXmlReportTravelsHandler( new IApeCommHandler() {
			@Override
			public void handleXmlReportTravels(Element result) {
				NodeList rRooti;
				rRooti = result.getElementsByTagName("result");
				String xml = new String(Base64.decode(rRooti.item(0).getTextContent(), Base64.NO_WRAP));

				Log.wtf("travelstest", "xml: " + xml);


				// The totals are instance fields, so they are zeroed here, before the loop;
				// otherwise a new date would add onto the previous report's sums.
				totalDuration = 0;
				totalDistance = 0;
				totalMass = 0;
				totalKoneet = 0;
				totalPrice = 0;
				totalWait = 0;
				totalWait2 = 0;
				totalBail = 0;

				firstTime = null;
				lastTime = null;

				// The spinner is dismissed before parsing starts, so it also goes away when
				// parsing later fails.
				progress.dismiss();

				try {
					// IOException or SAXException while reading the document goes to
					// showReportError. Errors inside a single travel are handled per travel in the
					// loop.
					Document reportXml = AppGlobals.AFS(getApplicationContext()).readXmlDocument(xml);
					// Built apart from the travels field and swapped in only on the UI thread, so
					// the adapter never sees a half-filled list.
					final ArrayList<Travel> newTravels = new ArrayList<>();
					NodeList ticketXmlTravels = reportXml.getElementsByTagName("Travel");

					for (int i = 0; i < ticketXmlTravels.getLength(); i++) {
						Element travelXml = (Element) ticketXmlTravels.item(i);
						Travel travel = new Travel();

						// Each lookup takes item(0) of the matching child elements. A
						// ParseException from the two date fields is caught here per travel, and
						// that travel is still added with the fields set before the failure.
						try {
							travel.signed = Integer.parseInt(travelXml.getElementsByTagName("travels_sign_status").item(0).getTextContent());

							double waitPrice = Double.parseDouble(travelXml.getElementsByTagName("travels_wait_price").item(0).getTextContent());
							double workPrice = Double.parseDouble(travelXml.getElementsByTagName("travels_work_price").item(0).getTextContent());
							double carryPrice = Double.parseDouble(travelXml.getElementsByTagName("travels_carry_price").item(0).getTextContent());
							double massPrice = Double.parseDouble(travelXml.getElementsByTagName("travels_mass_price").item(0).getTextContent());
							double nightPrice = Double.parseDouble(travelXml.getElementsByTagName("travels_night_price").item(0).getTextContent());

							// Five separate price parts are added up. For example, wait 10, work
							// 50.5, carry 0, mass 30 and night 5 give 95.5.
							travel.totalPrice = waitPrice + workPrice + carryPrice + massPrice + nightPrice;

							travel.worksiteId = travelXml.getElementsByTagName("travels_tyonumerot_id").item(0).getTextContent();
							travel.worksiteNumber = travelXml.getElementsByTagName("tyonumerot_tyonumero").item(0).getTextContent();
							travel.worksiteName = travelXml.getElementsByTagName("tyonumerot_nimi").item(0).getTextContent();
							travel.foremanNumber = travelXml.getElementsByTagName("tyonjohtajat_tyonjohtajanumero").item(0).getTextContent();
							travel.foremanName = travelXml.getElementsByTagName("tyonjohtajat_tyonjohtajanimi").item(0).getTextContent();

							travel.massId = travelXml.getElementsByTagName("massatunnus").item(0).getTextContent();
							travel.massName = travelXml.getElementsByTagName("massanimi").item(0).getTextContent();

							travel.massId2 = travelXml.getElementsByTagName("massatunnus2").item(0).getTextContent();
							travel.massName2 = travelXml.getElementsByTagName("massanimi2").item(0).getTextContent();

							// Use initial pricing method by default
							travel.pricing = travelXml.getElementsByTagName("travels_pricing_method").item(0).getTextContent();

							travel.travelId = travelXml.getElementsByTagName("travels_id").item(0).getTextContent();
							travel.cargobookId = travelXml.getElementsByTagName("travels_vaakakirjat_pats_id").item(0).getTextContent();

							// Work, wait and bail are in seconds. The secondary values are kept
							// apart and are only added to the primary ones in the info dialog and
							// on the ticket.
							travel.workTime = Integer.parseInt(travelXml.getElementsByTagName("travels_work_time").item(0).getTextContent());
							travel.waitTime = Integer.parseInt(travelXml.getElementsByTagName("travels_wait_time").item(0).getTextContent());
							travel.bailTime = Integer.parseInt(travelXml.getElementsByTagName("travels_bail_time").item(0).getTextContent());

							travel.workTimeSecondary = Integer.parseInt(travelXml.getElementsByTagName("travels_work_time_secondary").item(0).getTextContent());
							travel.waitTimeSecondary = Integer.parseInt(travelXml.getElementsByTagName("travels_wait_time_secondary").item(0).getTextContent());

							travel.extraTime = Integer.parseInt(travelXml.getElementsByTagName("travels_night_time").item(0).getTextContent());

							// ticket_id and, below, originalId decide whether this travel counts
							// as already corrected.
							travel.ticketId = Integer.parseInt(travelXml.getElementsByTagName("ticket_id").item(0).getTextContent());

							travel.tilaavaPiiri = Integer.parseInt(travelXml.getElementsByTagName("tilaava_piiri").item(0).getTextContent());
							travel.tilaavaPiiri2 = Integer.parseInt(travelXml.getElementsByTagName("tilaava_piiri2").item(0).getTextContent());

							travel.koneasemaPiiri = Integer.parseInt(travelXml.getElementsByTagName("koneasema_piiri").item(0).getTextContent());
							travel.koneasemaPiiri2 = Integer.parseInt(travelXml.getElementsByTagName("koneasema_piiri2").item(0).getTextContent());

							travel.materialGroup = Integer.parseInt(travelXml.getElementsByTagName("materiaaliryhma").item(0).getTextContent());
							travel.materialGroup2 = Integer.parseInt(travelXml.getElementsByTagName("materiaaliryhma2").item(0).getTextContent());

							travel.originalId = Integer.parseInt(travelXml.getElementsByTagName("originalId").item(0).getTextContent());

							travel.carType = Integer.parseInt(travelXml.getElementsByTagName("travels_car_type").item(0).getTextContent());

							// An unparsable serialised value leaves an empty JSONObject. That
							// keeps the row usable, but edits that need its "te" object then fail.
							try {
								travel.priceParams = new JSONObject(travelXml.getElementsByTagName("travels_priceparams_serial").item(0).getTextContent());

							} catch (JSONException b) {
								travel.priceParams = new JSONObject();
								b.printStackTrace();
							}

							// Tracks the earliest raw start across the report for the start-end
							// total. Any later derivation of startTime in the FactoryWaitNew
							// branch does not change firstTime.
							travel.startTime = ApeFormat.sqlDateTimeFormat().parse(travelXml.getElementsByTagName("travels_start_time").item(0).getTextContent());

							if (firstTime == null)
								firstTime = travel.startTime;
							else {
								if (travel.startTime.before(firstTime))
									firstTime = travel.startTime;
							}

							// Tracks the latest end across the report. Date.after with the first
							// value stored makes a single travel's end both the first and the last
							// value.
							travel.endTime = ApeFormat.sqlDateTimeFormat().parse(travelXml.getElementsByTagName("travels_stop_time").item(0).getTextContent());

							if (lastTime == null)
								lastTime = travel.endTime;
							else {
								if (travel.endTime.after(lastTime))
									lastTime = travel.endTime;
							}

							// Defaults before classification. A travel type that matches no branch
							// below keeps EMPTY, zero amounts and zero distance, and adds nothing
							// to totalDuration or totalDistance. Its duration is still filled from
							// driveTime.
							travel.travelType = TravelType.EMPTY;
							travel.droppedMassFront = 0;
							travel.droppedMassRear = 0;
							travel.droppedMachines = 0;
							travel.duration = "";
							travel.priceBreakdown = "";

							int travelType = Integer.parseInt(travelXml.getElementsByTagName("travels_travel_type").item(0).getTextContent());
							// Seconds of trip, work, wait and bail. For example, 1800 + 600 + 300
							// + 0 = 2700 seconds, which is 45 minutes.
							int driveTime = Integer.parseInt(travelXml.getElementsByTagName("travels_trip_time").item(0).getTextContent()) +
									Integer.parseInt(travelXml.getElementsByTagName("travels_work_time").item(0).getTextContent()) +
									Integer.parseInt(travelXml.getElementsByTagName("travels_wait_time").item(0).getTextContent()) +
									Integer.parseInt(travelXml.getElementsByTagName("travels_bail_time").item(0).getTextContent());

							travel.duration = ApeFormat.secondsToHHMM(driveTime);

							// The same sum, with the siirtoajo trip time in place of the trip
							// time. It is used instead of driveTime for travels that carried
							// machine units rather than mass.
							int siirtoAikaNew = Integer.parseInt(travelXml.getElementsByTagName("travels_trip_time_siirtoajo").item(0).getTextContent()) +
									Integer.parseInt(travelXml.getElementsByTagName("travels_work_time").item(0).getTextContent()) +
									Integer.parseInt(travelXml.getElementsByTagName("travels_wait_time").item(0).getTextContent()) +
									Integer.parseInt(travelXml.getElementsByTagName("travels_bail_time").item(0).getTextContent());

							// Front plus rear mass of every travel, whatever its type, goes into
							// totalMass, and all cargo units go into totalKoneet. These two totals
							// therefore include travels that fall into the type-0 branch or match
							// no branch at all.
							totalMass += Integer.parseInt(travelXml.getElementsByTagName("travels_dropped_mass_f").item(0).getTextContent()) + Integer.parseInt(travelXml.getElementsByTagName("travels_dropped_mass_r").item(0).getTextContent());

							totalKoneet += Integer.parseInt(travelXml.getElementsByTagName("travels_dropped_cargounits").item(0).getTextContent());

							totalPrice += travel.totalPrice;

							// Wait and bail are added for every travel before classification,
							// including travels that match no branch.
							totalWait += travel.waitTime;
							totalWait2 += Math.max(travel.waitTime, 0);
							totalBail += travel.bailTime;

							// The first matching branch wins, so a type that passes several
							// PriceHelper checks is classified by the earliest one. This branch
							// uses the trip distance and driveTime. The inner checks choose MASSA
							// first, then MURSKE, and KIINTEA for any other type the outer test
							// accepted.
							if (PriceHelper.IsMassaOnly(travelType) || PriceHelper.IsPettuajo(travelType) || PriceHelper.IsMassaOrMurskeUrakka(travelType)) {

								if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("FactoryWaitNew")) {

									// When the price parameters carry HourworkOnly, bail is zeroed
									// on the travel before the start is derived.
									if(travel.priceParams.optBoolean("HourworkOnly")) {
										travel.bailTime = 0;
									}

									// Start time is derived back from the end time minus bail, wait and work times
									long st = travel.endTime.getTime();
									// For example, with an end of 10:00:00, bail 300, wait -60
									// (counted as 0) and work 600, 900 seconds are taken off and
									// the start becomes 09:45:00.
									st = st - (travel.bailTime * 1000);
									st = st - (Math.max(travel.waitTime, 0) * 1000);
									st = st - (travel.workTime * 1000);

									travel.startTime = new Date(st);
								}

								travel.distance = Integer.parseInt(travelXml.getElementsByTagName("travels_trip_distance").item(0).getTextContent());

								if (PriceHelper.IsMassaOnly(travelType))
									travel.travelType = TravelType.MASSA;
								else if(PriceHelper.IsMurskeOnly(travelType))
									travel.travelType = TravelType.MURSKE;
								else {
									travel.travelType = TravelType.KIINTEA;
								}

								int massaFront = Integer.parseInt(travelXml.getElementsByTagName("travels_dropped_mass_f").item(0).getTextContent());
								int massaRear = Integer.parseInt(travelXml.getElementsByTagName("travels_dropped_mass_r").item(0).getTextContent());
								travel.droppedMassFront = massaFront;
								travel.droppedMassRear = massaRear;
								totalDuration += driveTime;
								totalDistance += travel.distance;
							} else if (PriceHelper.IsYhdistelma(travelType)) {
								int massaFront = Integer.parseInt(travelXml.getElementsByTagName("travels_dropped_mass_f").item(0).getTextContent());
								int massaRear = Integer.parseInt(travelXml.getElementsByTagName("travels_dropped_mass_r").item(0).getTextContent());
								int units = Integer.parseInt(travelXml.getElementsByTagName("travels_dropped_cargounits").item(0).getTextContent());

								if (massaFront + massaRear > 0) {
									travel.distance = Integer.parseInt(travelXml.getElementsByTagName("travels_trip_distance").item(0).getTextContent());
									travel.droppedMassFront = massaFront;
									travel.droppedMassRear = massaRear;
									totalDuration += driveTime;
								} else if (units > 0) {
									travel.distance = Integer.parseInt(travelXml.getElementsByTagName("travels_trip_distance_siirtoajo").item(0).getTextContent());
									travel.droppedMachines = units;
									travel.duration = ApeFormat.secondsToHHMM(siirtoAikaNew);
									totalDuration += siirtoAikaNew;
								}

								totalDistance += travel.distance;

								travel.travelType = TravelType.YHDISTELMA;

							} else if (PriceHelper.IsSiirtoOma(travelType) || PriceHelper.IsSiirtoOnly(travelType) || PriceHelper.IsSiirtoType1(travelType) ||
									PriceHelper.IsSiirtoType2(travelType) || PriceHelper.IsSiirtoTypeLMK(travelType)) {
								travel.travelType = TravelType.SIIRTO;

								travel.distance = Integer.parseInt(travelXml.getElementsByTagName("travels_trip_distance_siirtoajo").item(0).getTextContent());
								travel.droppedMachines = Integer.parseInt(travelXml.getElementsByTagName("travels_dropped_cargounits").item(0).getTextContent());
								travel.duration = ApeFormat.secondsToHHMM(siirtoAikaNew);

								totalDuration += siirtoAikaNew;
								totalDistance += travel.distance;
							} else if (PriceHelper.IsExtraAjo1(travelType) || PriceHelper.IsExtraAjo2(travelType)) {
								travel.travelType = TravelType.EXTRA;

								int massaFront = Integer.parseInt(travelXml.getElementsByTagName("travels_dropped_mass_f").item(0).getTextContent());
								int massaRear = Integer.parseInt(travelXml.getElementsByTagName("travels_dropped_mass_r").item(0).getTextContent());
								int units = Integer.parseInt(travelXml.getElementsByTagName("travels_dropped_cargounits").item(0).getTextContent());

								if (massaFront + massaRear > 0) {
									travel.distance = Integer.parseInt(travelXml.getElementsByTagName("travels_trip_distance").item(0).getTextContent());
									travel.droppedMassFront = massaFront;
									travel.droppedMassRear = massaRear;
									totalDuration += driveTime;
								} else if (units > 0) {
									travel.distance = Integer.parseInt(travelXml.getElementsByTagName("travels_trip_distance_siirtoajo").item(0).getTextContent());
									travel.droppedMachines = units;
									travel.duration = ApeFormat.secondsToHHMM(siirtoAikaNew);
									totalDuration += siirtoAikaNew;
								}

								totalDistance += travel.distance;
							} else if (PriceHelper.IsTuntityo(travelType)) {
								travel.travelType = TravelType.TUNTITYO;

								int massaFront = Integer.parseInt(travelXml.getElementsByTagName("travels_dropped_mass_f").item(0).getTextContent());
								int massaRear = Integer.parseInt(travelXml.getElementsByTagName("travels_dropped_mass_r").item(0).getTextContent());
								int units = Integer.parseInt(travelXml.getElementsByTagName("travels_dropped_cargounits").item(0).getTextContent());

								if (massaFront + massaRear > 0) {
									travel.distance = Integer.parseInt(travelXml.getElementsByTagName("travels_trip_distance").item(0).getTextContent());
									travel.droppedMassFront = massaFront;
									travel.droppedMassRear = massaRear;
									totalDuration += driveTime;
								} else if (units > 0) {
									travel.distance = Integer.parseInt(travelXml.getElementsByTagName("travels_trip_distance_siirtoajo").item(0).getTextContent());
									travel.droppedMachines = units;
									travel.duration = ApeFormat.secondsToHHMM(siirtoAikaNew);
									totalDuration += siirtoAikaNew;
								}

								totalDistance += travel.distance;
							} else if (PriceHelper.isKmAjo(travelType)) {
								travel.travelType = TravelType.KM_AJO;

								int massaFront = Integer.parseInt(travelXml.getElementsByTagName("travels_dropped_mass_f").item(0).getTextContent());
								int massaRear = Integer.parseInt(travelXml.getElementsByTagName("travels_dropped_mass_r").item(0).getTextContent());
								int units = Integer.parseInt(travelXml.getElementsByTagName("travels_dropped_cargounits").item(0).getTextContent());

								if (massaFront + massaRear > 0) {
									travel.distance = Integer.parseInt(travelXml.getElementsByTagName("travels_trip_distance").item(0).getTextContent());
									travel.droppedMassFront = massaFront;
									travel.droppedMassRear = massaRear;
									totalDuration += driveTime;
								} else if (units > 0) {
									travel.distance = Integer.parseInt(travelXml.getElementsByTagName("travels_trip_distance_siirtoajo").item(0).getTextContent());
									travel.droppedMachines = units;
									travel.duration = ApeFormat.secondsToHHMM(siirtoAikaNew);
									totalDuration += siirtoAikaNew;
								}

								totalDistance += travel.distance;
							} else if (PriceHelper.isPaluu(travelType)) {
								travel.travelType = TravelType.PALUU;

								int massaFront = Integer.parseInt(travelXml.getElementsByTagName("travels_dropped_mass_f").item(0).getTextContent());
								int massaRear = Integer.parseInt(travelXml.getElementsByTagName("travels_dropped_mass_r").item(0).getTextContent());
								int units = Integer.parseInt(travelXml.getElementsByTagName("travels_dropped_cargounits").item(0).getTextContent());

								if (massaFront + massaRear > 0) {
									travel.distance = Integer.parseInt(travelXml.getElementsByTagName("travels_trip_distance").item(0).getTextContent());
									travel.droppedMassFront = massaFront;
									travel.droppedMassRear = massaRear;
									totalDuration += driveTime;
								} else if (units > 0) {
									travel.distance = Integer.parseInt(travelXml.getElementsByTagName("travels_trip_distance_siirtoajo").item(0).getTextContent());
									travel.droppedMachines = units;
									travel.duration = ApeFormat.secondsToHHMM(siirtoAikaNew);
									totalDuration += siirtoAikaNew;
								}

								totalDistance += travel.distance;
							} else if (travelType == 0) {

								// Type 0 stores the sum of bail, wait and work seconds in
								// distance. It becomes ASEMA when wait plus bail is positive, for
								// example wait 0 and bail 120, and TUNTITAKUU otherwise, for
								// example 3600 seconds of work only. This branch adds nothing to
								// totalDuration or totalDistance.
								travel.distance = travel.bailTime + travel.waitTime + travel.workTime;

								if(travel.waitTime + travel.bailTime > 0)
									travel.travelType = TravelType.ASEMA;
								else
									travel.travelType = TravelType.TUNTITAKUU;
							}

							// The breakdown text is what the price button's dialog shows for
							// privileged users.
							travel.priceBreakdown = travelXml.getElementsByTagName("travels_price_breakdown") != null ? travelXml.getElementsByTagName("travels_price_breakdown").item(0).getTextContent() : "";

						} catch(ParseException e) {
							e.printStackTrace();
						}

						// Every Travel element adds exactly one entry, so list positions follow
						// the document order.
						newTravels.add(travel);
					}

					// Inform UI we have the data available, so it can populate the UI with data
					runOnUiThread(new Runnable() {
									  // The loop has finished before this block is posted, so the
									  // total fields read here are complete for this report.
									  public void run() {
										  // A new adapter is created for every report. It reads
										  // the travels field directly, so the new list is put
										  // in place here first.
										  travels = newTravels;
										  travelsListView.setAdapter(new TravelsAdapter());

										  // The duration total is the sum of driveTime or
										  // siirtoAikaNew from the classified branches.
										  totalDurationTV.setText(ApeFormat.secondsToHHMM(totalDuration));

										  // Metres shown as km with one decimal in the default
										  // locale. For example, 45678 becomes "45.7 km", or "45,7
										  // km" where the comma is the decimal sign.
										  totalDistanceTV.setText(String.format(Locale.getDefault(), "%s km", String.format(Locale.getDefault(), "%.1f", (float) totalDistance / 1000)));

										  // Kilograms shown as tonnes with two decimals, with the
										  // machine count on a second line. For example, 12500 kg
										  // and 3 units give "12.50", the ton label, and "3 x" the
										  // machine label.
										  totalDroppedTV.setText(String.format(Locale.getDefault(), "%s %s\n%d x %s", String.format(Locale.getDefault(), "%.2f", (float) totalMass / 1000), getString(R.string.ton), totalKoneet, getString(R.string.machine)));

										  // The shown wait total uses the raw totalWait, so
										  // negative waits reduce it.
										  if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("FactoryWaitNew")) {
											  waitTimeTotal.setText(ApeFormat.secondsToHHMM((float)totalWait));
										  }

										  totalPriceTV.setText(String.format(Locale.getDefault(), "%s €", String.format(Locale.getDefault(), "%.2f", totalPrice)));

										  // The first character of the session's privilege string
										  // controls prices: any value but '1' hides the price
										  // total, and '1' makes the price heading visible.
										  if (AppGlobals.Comm(getApplicationContext()).getSessionInfo().PrivilegesBitField.charAt(0) != '1') {
											  totalPriceTV.setVisibility(View.INVISIBLE);
										  }
										  else
											  findViewById(R.id.travels_price_heading).setVisibility(View.VISIBLE);

										  // Without FactoryWaitNew the field shows the earliest
										  // start to the latest end as clock times. With the flag
										  // it shows bail plus clamped wait; for example, bail 600
										  // and a wait total of 120 give 720 seconds. It is blank
										  // only when the flag is off and no travel produced
										  // times.
										  if (firstTime != null && lastTime != null && !RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("FactoryWaitNew"))
											  totalStartEnd.setText(String.format(Locale.getDefault(), "%s - %s", ApeFormat.clockFormat().format(firstTime), ApeFormat.clockFormat().format(lastTime)));
										  else if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("FactoryWaitNew")) {
											  totalStartEnd.setText(ApeFormat.secondsToHHMM((float) totalBail + (float) totalWait2));
										  }
										  else
											  totalStartEnd.setText("");
									  }
								  }
					);

				} catch (IOException e) {
					// A document that cannot be read or parsed clears the list through
					// showReportError instead of keeping the previous day's rows.
					e.printStackTrace();
					showReportError();
				} catch (SAXException e) {
					e.printStackTrace();
					showReportError();
				}
			}
		});

		// First load, for today. On ApeCommException only the spinner is cancelled, and the list
		// has no adapter until a later date change succeeds.
		try {
			progress.show();
			AppGlobals.Comm(getApplicationContext()).GetTravelsReport(selectedDate);
		} catch (ApeCommException e) {
			progress.cancel();
			e.printStackTrace();
		}
	}

	/**
	 * Shows the travels field as it is at each call. Every item id is 0, so the list works by
	 * position only.
	 */
	private class TravelsAdapter extends BaseAdapter {

		public int getCount() {
			return travels.size();
		}

		public Object getItem(int i) {
			return travels.get(i);
		}

		public long getItemId(int i) {
			return 0;
		}

		/**
		 * Each call rebinds the texts, the background colour and the button listeners, because a
		 * recycled view still holds the values of the travel it showed before.
		 */
		public View getView(int i, View view, ViewGroup viewGroup) {
			final Travel travel = travels.get(i);

			// Theme 0 inflates the day layout and any other value the night layout. A recycled
			// view keeps the layout it was first inflated with.
			if (view == null) {
				LayoutInflater vi = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				if (ApeUtil.getTheme() == 0)
					view = vi.inflate(R.layout.item_travel, null);
				else
					view = vi.inflate(R.layout.item_travel_night, null);
			}

			// Semi-transparent green, with ARGB alpha 0x55, marks a corrected travel and takes
			// precedence over the semi-transparent red used for signed == 1. Any other row is set
			// transparent so that a recycled view loses its old colour.
			if (travel.originalId > 0 || travel.ticketId > 0)
				view.setBackgroundColor(Color.parseColor("#5500ff00"));
			else if (travel.signed == 1) {
				view.setBackgroundColor(Color.parseColor("#55ff0000"));
			} else
				view.setBackgroundColor(Color.TRANSPARENT);

			TextView stoppedTV = (TextView) view.findViewById(R.id.travel_item_stopped);
			// Shows the travel's start to end as clock times. With FactoryWaitNew the start is the
			// derived one, not the raw value from the report.
			stoppedTV.setText(String.format(Locale.getDefault(), "%s - %s", ApeFormat.clockFormat().format(travel.startTime), ApeFormat.clockFormat().format(travel.endTime)));

			TextView distanceTV = (TextView) view.findViewById(R.id.travel_item_distance);

			// For these two types distance holds seconds, not metres, so the km column is left
			// empty.
			if (travel.travelType == TravelType.ASEMA || travel.travelType == TravelType.TUNTITAKUU) {
				distanceTV.setText("");
			}
			else
				distanceTV.setText(String.format(Locale.getDefault(), "%s km", String.format("%.1f", (float) travel.distance / 1000)));

			TextView typeTV = (TextView) view.findViewById(R.id.travel_item_type);
			typeTV.setText(getString(travel.travelType.mResId));

			TextView droppedTV = (TextView) view.findViewById(R.id.travel_item_dropped);

			// Mass in kilograms takes precedence over machine units. For example, front 8000 and
			// rear 4500 show "12500 kg".
			if (travel.droppedMassFront + travel.droppedMassRear > 0)
				droppedTV.setText(String.format(Locale.getDefault(), "%d kg", travel.droppedMassFront + travel.droppedMassRear));
			else if (travel.droppedMachines > 0)
				droppedTV.setText(String.format(Locale.getDefault(), "%d x %s", travel.droppedMachines, getString(R.string.machine)));
			else
				droppedTV.setText("");

			TextView durationTV = (TextView) view.findViewById(R.id.travel_item_duration);
			durationTV.setText(travel.duration);

			TextView waittimeTV = (TextView) view.findViewById(R.id.travel_item_waiting_time);
			// The per-row wait uses the primary wait time only, without waitTimeSecondary.
			if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("FactoryWaitNew")) {
				waittimeTV.setText(ApeFormat.secondsToHHMM(travel.waitTime));
			}
			else {
				waittimeTV.setVisibility(View.INVISIBLE);
			}

			Button priceButton = (Button) view.findViewById(R.id.travel_item_price_button);
			// Formatted with two decimals in the default locale. For example, 95.5 shows as
			// "95.50€".
			priceButton.setText(String.format("%.2f", travel.totalPrice) + "€");

			Button fixButton = (Button) view.findViewById(R.id.travel_item_fix_button);

			ImageButton infoButton = (ImageButton) view.findViewById(R.id.travel_item_info_button);

			// Only sessions whose privilege string is not null and starts with '1' get the price
			// breakdown dialog. For everyone else the price button is hidden.
			if (AppGlobals.Comm(getApplicationContext()).getSessionInfo().PrivilegesBitField != null && AppGlobals.Comm(getApplicationContext()).getSessionInfo().PrivilegesBitField.charAt(0) == '1') {
				priceButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						final Dialog dialog = new Dialog(TravelsActivity.this);
						dialog.setTitle(getString(R.string.pricebreakdown));
						dialog.setContentView(R.layout.dialog_pricebreakdown);

						TextView message = (TextView) dialog.findViewById(R.id.dialog_pricebreakdown_message);
						message.setText(travel.priceBreakdown);

						Button okButton = (Button) dialog.findViewById(R.id.dialog_pricebreakdown_ok);
						okButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								dialog.dismiss();
							}
						});

						dialog.show();
					}
				});
			} else {
				priceButton.setVisibility(View.INVISIBLE);
			}

			// Opens the correction dialog for this row's travel. The dialog reads and writes the
			// same Travel object that is held in travels.
			infoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final Dialog dialog = new Dialog(TravelsActivity.this);
					dialog.setContentView(R.layout.dialog_travel_info);
					dialog.setTitle(getString(R.string.travel_info));

					// Not cancelable, so it closes only through the cancel button or a successful
					// send.
					dialog.setCancelable(false);

					// Copies the window's current attributes and widens them to match the parent,
					// so the dialog fills the screen.
					WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

					lp.copyFrom(dialog.getWindow().getAttributes());

					lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
					lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

					dialog.getWindow().setAttributes(lp);

					Button cancelButton = (Button) dialog.findViewById(R.id.travel_info_cancel_button);
					Button sendButton = (Button) dialog.findViewById(R.id.travel_info_send_button);

					cancelButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialog.cancel();
						}
					});


					TextView travelIdTV = (TextView) dialog.findViewById(R.id.travel_info_travel_id);
					travelIdTV.setText(travel.travelId);

					TextView worksiteTV = (TextView) dialog.findViewById(R.id.travel_info_worksite);
					worksiteTV.setText(travel.worksiteNumber + " " + travel.worksiteName);

					TextView foremanTV = (TextView) dialog.findViewById(R.id.travel_info_foreman);
					foremanTV.setText(travel.foremanNumber + " " + travel.foremanName);

					TextView massTV = (TextView) dialog.findViewById(R.id.travel_info_product);
					massTV.setText(travel.massId + " " + travel.massName);

					// With mass, front and rear are each shown only when positive. With machines,
					// the count goes into the front amount field and the rear row and its divider
					// are hidden.
					if (travel.droppedMassFront + travel.droppedMassRear > 0) {
						TextView massAmountFrontTV = (TextView) dialog.findViewById(R.id.travel_info_amount);
						TextView massAmountRearTV = (TextView) dialog.findViewById(R.id.travel_info_amount_rear);

						if (travel.droppedMassFront > 0)
							massAmountFrontTV.setText(travel.droppedMassFront + " kg");

						if (travel.droppedMassRear > 0)
							massAmountRearTV.setText(travel.droppedMassRear + " kg");
					} else if (travel.droppedMachines > 0) {
						TextView machinesTV = (TextView) dialog.findViewById(R.id.travel_info_amount);
						machinesTV.setText(String.format(Locale.getDefault(), "%d x %s", travel.droppedMachines, getString(R.string.machine)));

						TableRow deliveryRearRow = (TableRow) dialog.findViewById(R.id.travel_info_amount_rear_row);

						TextView divider = (TextView) dialog.findViewById(R.id.travel_info_rear_divider);
						divider.setVisibility(View.INVISIBLE);
						deliveryRearRow.setVisibility(View.INVISIBLE);
					}

					TextView distanceTV = (TextView) dialog.findViewById(R.id.travel_info_distance);
					// Divides metres by 1000 for km. For type-0 travels the value is the seconds
					// sum, divided the same way.
					distanceTV.setText(String.format("%.1f", (float) travel.distance / 1000) + " km");

					TextView pricingTV = (TextView) dialog.findViewById(R.id.travel_info_pricing);

					// For example, "€/h" with a known label shows as "€/h (label)". That is the
					// same text as the matching spinner entry, which the pricing check on send
					// compares against.
					if (pricingMethods.get(travel.pricing) != null) {
						pricingTV.setText(travel.pricing + " (" + pricingMethods.get(travel.pricing) + ")");
					} else {
						pricingTV.setText(travel.pricing);
					}

					TextView hourWorkTV = (TextView) dialog.findViewById(R.id.travel_info_hourwork);
					// Shows primary plus secondary work and wait, while the edits below write into
					// only one of the two, depending on the travel type.
					hourWorkTV.setText(ApeFormat.secondsToHHMM(travel.workTime + travel.workTimeSecondary));

					TextView waitTimeTV = (TextView) dialog.findViewById(R.id.travel_info_waittime);
					waitTimeTV.setText(ApeFormat.secondsToHHMM(travel.waitTime + travel.waitTimeSecondary));

					TextView extraTimeTV = (TextView) dialog.findViewById(R.id.travel_info_extratime);
					extraTimeTV.setText(ApeFormat.secondsToHHMM(travel.extraTime));

					// Each editable field has an edit view, a row and a checkbox. The row and
					// checkbox are looked up even for fields that the type rules below hide.
					final TextView worksiteTVEdit = (TextView) dialog.findViewById(R.id.travel_info_worksite_edit);
					final TableRow worksiteRow = (TableRow) dialog.findViewById(R.id.travel_info_worksite_row);
					final CheckBox worksiteCB = (CheckBox) dialog.findViewById(R.id.travel_info_worksite_cb);

					final TextView foremanTVEdit = (TextView) dialog.findViewById(R.id.travel_info_foreman_edit);
					final TableRow foremanRow = (TableRow) dialog.findViewById(R.id.travel_info_foreman_row);
					final CheckBox foremanCB = (CheckBox) dialog.findViewById(R.id.travel_info_foreman_cb);

					final TableRow pricingEditRow = (TableRow) dialog.findViewById(R.id.travel_info_pricing_edit_row);

					final TableRow pricingRow = (TableRow) dialog.findViewById(R.id.travel_info_pricing_row);
					final CheckBox pricingCB = (CheckBox) dialog.findViewById(R.id.travel_info_pricing_cb);

					final TextView massTVEdit = (TextView) dialog.findViewById(R.id.travel_info_product_edit);
					final TableRow productRow = (TableRow) dialog.findViewById(R.id.travel_info_product_row);
					final CheckBox productCB = (CheckBox) dialog.findViewById(R.id.travel_info_product_cb);

					final EditText droppedTVEdit = (EditText) dialog.findViewById(R.id.travel_info_amount_edit);
					final TableRow deliveryFrontRow = (TableRow) dialog.findViewById(R.id.travel_info_amount_row);
					final CheckBox deliveryFrontCB = (CheckBox) dialog.findViewById(R.id.travel_info_amount_cb);

					final EditText droppedTVEditRear = (EditText) dialog.findViewById(R.id.travel_info_amount_edit_rear);
					final TableRow deliveryRearRow = (TableRow) dialog.findViewById(R.id.travel_info_amount_rear_row);
					final CheckBox deliveryRearCB = (CheckBox) dialog.findViewById(R.id.travel_info_amount_rear_cb);

					final EditText distanceTVEdit = (EditText) dialog.findViewById(R.id.travel_info_distance_edit);
					final TableRow distanceRow = (TableRow) dialog.findViewById(R.id.travel_info_distance_row);
					final CheckBox distanceCB = (CheckBox) dialog.findViewById(R.id.travel_info_distance_cb);

					final EditText workTimeTVEditHour = (EditText) dialog.findViewById(R.id.travel_info_hourwork_edit_h);
					final EditText workTimeTVEditMinute = (EditText) dialog.findViewById(R.id.travel_info_hourwork_edit_m);
					final TextView hourwork_a = (TextView) dialog.findViewById(R.id.hourworkhtext);
					final TextView hourwork_b = (TextView) dialog.findViewById(R.id.hourworkmtext);
					final TableRow hourworkRow = (TableRow) dialog.findViewById(R.id.travel_info_hourwork_row);
					final CheckBox hourworkCB = (CheckBox) dialog.findViewById(R.id.travel_info_hourwork_cb);

					final EditText waitTimeTVEditHour = (EditText) dialog.findViewById(R.id.travel_info_waittime_edit_h);
					final EditText waitTimeTVEditMinute = (EditText) dialog.findViewById(R.id.travel_info_waittime_edit_m);
					final TextView waiting_a = (TextView) dialog.findViewById(R.id.waitinghtext);
					final TextView waiting_b = (TextView) dialog.findViewById(R.id.waitingmtext);
					final TableRow waittimeRow = (TableRow) dialog.findViewById(R.id.travel_info_waittime_row);
					final CheckBox waittimeCB = (CheckBox) dialog.findViewById(R.id.travel_info_waittime_cb);

					final EditText extraTimeTVEditHour = (EditText) dialog.findViewById(R.id.travel_info_extratime_edit_h);
					final EditText extraTimeTVEditMinute = (EditText) dialog.findViewById(R.id.travel_info_extratime_edit_m);
					final TextView extratime_a = (TextView) dialog.findViewById(R.id.extratimehtext);
					final TextView extratime_b = (TextView) dialog.findViewById(R.id.extratimemtext);
					final TableRow extratimeRow = (TableRow) dialog.findViewById(R.id.travel_info_extratime_row);
					final CheckBox extratimeCB = (CheckBox) dialog.findViewById(R.id.travel_info_extratime_cb);

					// For these types the pricing, product, amount, distance, work and extra rows
					// are removed from the layout and the wait box is disabled.
					if (travel.travelType == TravelType.ASEMA || travel.travelType == TravelType.TUNTITAKUU) {
						pricingRow.setVisibility(View.GONE);
						productRow.setVisibility(View.GONE);
						deliveryFrontRow.setVisibility(View.GONE);
						deliveryRearRow.setVisibility(View.GONE);
						distanceRow.setVisibility(View.GONE);
						hourworkRow.setVisibility(View.GONE);
						extratimeRow.setVisibility(View.GONE);
						waittimeCB.setEnabled(false);
					}

					final EditText manualInfoEdit = (EditText) dialog.findViewById(R.id.travel_info_manual_edit);

					// Worksite choices are bound with the travel's tilaavaPiiri. On selection, the
					// listener looks up the tyonumero column for the id held in the edit view's
					// tag and stores it in travel.worksiteNumber straight away. The tag is first
					// set to the current worksiteId, so an untouched field matches the original on
					// send.
					bindTyonumeroIdListView(worksiteTVEdit, String.valueOf(travel.tilaavaPiiri), new ISQLiteSelectionListener() {
						@Override
						public void itemSelected(TextView view, String key, String value) {
							Cursor c = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT tyonumero FROM tyonumerot WHERE id=?", new String[]{String.valueOf(worksiteTVEdit.getTag())});
							c.moveToFirst();
							travel.worksiteNumber = c.getString(0);
							c.close();
						}
					});
					worksiteTVEdit.setTag(travel.worksiteId);
					worksiteTVEdit.setText(travel.worksiteName);

					// Foreman choices use the same region. The tag is set to the current
					// foremanNumber, so the send check can spot an unchanged pick.
					bindTyonjohtajaListView(foremanTVEdit, String.valueOf(travel.tilaavaPiiri));
					foremanTVEdit.setText(travel.foremanName);
					foremanTVEdit.setTag(travel.foremanNumber);

					// Product choices are filtered by the travel's materialGroup and
					// koneasemaPiiri. The tag is set to the current massId for the same unchanged
					// check.
					bindMaterialListView(massTVEdit, travel.materialGroup, String.valueOf(travel.koneasemaPiiri));
					massTVEdit.setText(travel.massName);
					massTVEdit.setTag(travel.massId);


					// The test "SIIRTO, or YHDISTELMA with machines" recurs on send. It decides
					// whether the amount means units and whether distance, work and wait go to the
					// siirtoajo or secondary fields.
					if (travel.travelType == TravelType.SIIRTO || (travel.travelType == TravelType.YHDISTELMA && travel.droppedMachines > 0)) {
						droppedTVEdit.setHint(getString(R.string.correct_value_in_units));
					} else {
						droppedTVEdit.setHint(getString(R.string.correct_value_in_kg));
						droppedTVEditRear.setHint(getString(R.string.correct_value_in_kg));
					}

					// Set pricing methods to spinner
					final Spinner pricingSpinner = (Spinner) dialog.findViewById(R.id.travel_info_pricing_spinner);

					// Builds one spinner entry per map key in the form "key (label)", the same
					// form used by the pricing text above.
					Set<String> keys = pricingMethods.keySet();
					String[] names = keys.toArray(new String[keys.size()]);

					Collection<String> values = pricingMethods.values();
					String[] infos = values.toArray(new String[values.size()]);

					ArrayList<String> pricingList = new ArrayList<>();

					for (int j = 0; j < names.length; j++) {
						pricingList.add(names[j] + " (" + infos[j] + ")");
					}

					ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(TravelsActivity.this, R.layout.spinner_item, pricingList);
					pricingSpinner.setAdapter(arrayAdapter);

					// A corrected travel gets a read-only dialog. Send is hidden, every checkbox
					// is disabled, the manual note is hidden, and the sent notice replaces the
					// fixes heading.
					if (travel.ticketId > 0 || travel.originalId > 0) {
						sendButton.setVisibility(View.INVISIBLE);
						worksiteCB.setEnabled(false);
						foremanCB.setEnabled(false);
						pricingCB.setEnabled(false);
						productCB.setEnabled(false);
						deliveryFrontCB.setEnabled(false);
						deliveryRearCB.setEnabled(false);
						distanceCB.setEnabled(false);
						hourworkCB.setEnabled(false);
						waittimeCB.setEnabled(false);
						extratimeCB.setEnabled(false);
						manualInfoEdit.setVisibility(View.INVISIBLE);
						((TextView) dialog.findViewById(R.id.travel_info_ticket_sent_tv)).setVisibility(View.VISIBLE);
						((TableRow) dialog.findViewById(R.id.dialog_travel_info_fixes_heading)).setVisibility(View.INVISIBLE);
					} else {
						// Each checkbox listener shows its editor when ticked and hides it when
						// cleared, and swaps the row background. setBackground exists only from
						// API 16, so older devices get only the visibility change. The same
						// pattern repeats for all ten boxes.
						OnCheckedChangeListener checkChangeListener_worksite = new OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
								if (isChecked) {
									worksiteTVEdit.setVisibility(View.VISIBLE);

									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

										worksiteRow.setBackground(getResources().getDrawable(R.drawable.textarea_dark));

									}
								} else {
									worksiteTVEdit.setVisibility(View.INVISIBLE);


									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

										worksiteRow.setBackground(getResources().getDrawable(R.drawable.textview_long_click_bg));

									}
								}

								hideKeyboard(compoundButton);
							}
						};

						worksiteCB.setOnCheckedChangeListener(checkChangeListener_worksite);

						// Same show and hide pattern for the foreman editor.
						OnCheckedChangeListener checkChangeListener_foreman = new OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
								if (isChecked) {
									foremanTVEdit.setVisibility(View.VISIBLE);


									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

										foremanRow.setBackground(getResources().getDrawable(R.drawable.textarea_dark));

									}
								} else {
									foremanTVEdit.setVisibility(View.INVISIBLE);


									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

										foremanRow.setBackground(getResources().getDrawable(R.drawable.textview_long_click_bg));

									}
								}

								hideKeyboard(compoundButton);
							}
						};

						foremanCB.setOnCheckedChangeListener(checkChangeListener_foreman);

						// Unlike the other boxes, this one toggles the whole pricing edit row that
						// holds the spinner.
						OnCheckedChangeListener checkChangeListener_pricing = new OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
								if (isChecked) {
									pricingEditRow.setVisibility(View.VISIBLE);


									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

										pricingRow.setBackground(getResources().getDrawable(R.drawable.textarea_dark));

									}
								} else {
									pricingEditRow.setVisibility(View.INVISIBLE);


									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

										pricingRow.setBackground(getResources().getDrawable(R.drawable.textview_long_click_bg));

									}
								}

								hideKeyboard(compoundButton);
							}
						};

						pricingCB.setOnCheckedChangeListener(checkChangeListener_pricing);

						// Same show and hide pattern for the product editor.
						OnCheckedChangeListener checkChangeListener_product = new OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
								if (isChecked) {
									massTVEdit.setVisibility(View.VISIBLE);


									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

										productRow.setBackground(getResources().getDrawable(R.drawable.textarea_dark));

									}
								} else {
									massTVEdit.setVisibility(View.INVISIBLE);


									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

										productRow.setBackground(getResources().getDrawable(R.drawable.textview_long_click_bg));

									}
								}

								hideKeyboard(compoundButton);
							}
						};

						productCB.setOnCheckedChangeListener(checkChangeListener_product);

						// Same show and hide pattern for the front amount field, which also takes
						// machine units for machine travels.
						OnCheckedChangeListener checkChangeListener_deliveryfront = new OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
								if (isChecked) {
									droppedTVEdit.setVisibility(View.VISIBLE);


									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

										deliveryFrontRow.setBackground(getResources().getDrawable(R.drawable.textarea_dark));

									}
								} else {
									droppedTVEdit.setVisibility(View.INVISIBLE);


									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

										deliveryFrontRow.setBackground(getResources().getDrawable(R.drawable.textview_long_click_bg));

									}
								}

								hideKeyboard(compoundButton);
							}
						};

						deliveryFrontCB.setOnCheckedChangeListener(checkChangeListener_deliveryfront);


						// Same show and hide pattern for the rear amount field.
						OnCheckedChangeListener checkChangeListener_deliveryrear = new OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
								if (isChecked) {
									droppedTVEditRear.setVisibility(View.VISIBLE);


									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

										deliveryRearRow.setBackground(getResources().getDrawable(R.drawable.textarea_dark));

									}
								} else {
									droppedTVEditRear.setVisibility(View.INVISIBLE);


									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

										deliveryRearRow.setBackground(getResources().getDrawable(R.drawable.textview_long_click_bg));

									}
								}

								hideKeyboard(compoundButton);
							}
						};

						deliveryRearCB.setOnCheckedChangeListener(checkChangeListener_deliveryrear);

						// Same show and hide pattern for the distance field, which is entered in
						// km.
						OnCheckedChangeListener checkChangeListener_distanceTVEdit = new OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
								if (isChecked) {
									distanceTVEdit.setVisibility(View.VISIBLE);


									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

										distanceRow.setBackground(getResources().getDrawable(R.drawable.textarea_dark));

									}
								} else {
									distanceTVEdit.setVisibility(View.INVISIBLE);


									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

										distanceRow.setBackground(getResources().getDrawable(R.drawable.textview_long_click_bg));

									}
								}

								hideKeyboard(compoundButton);
							}
						};

						distanceCB.setOnCheckedChangeListener(checkChangeListener_distanceTVEdit);

						// The time boxes toggle both the hour and the minute field and their two
						// unit labels together.
						OnCheckedChangeListener checkChangeListener_hourwork = new OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
								if (isChecked) {
									workTimeTVEditHour.setVisibility(View.VISIBLE);
									workTimeTVEditMinute.setVisibility(View.VISIBLE);

									hourwork_a.setVisibility(View.VISIBLE);
									hourwork_b.setVisibility(View.VISIBLE);


									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

										hourworkRow.setBackground(getResources().getDrawable(R.drawable.textarea_dark));

									}
								} else {
									workTimeTVEditHour.setVisibility(View.INVISIBLE);
									workTimeTVEditMinute.setVisibility(View.INVISIBLE);

									hourwork_a.setVisibility(View.INVISIBLE);
									hourwork_b.setVisibility(View.INVISIBLE);


									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

										hourworkRow.setBackground(getResources().getDrawable(R.drawable.textview_long_click_bg));

									}
								}

								hideKeyboard(compoundButton);
							}
						};

						hourworkCB.setOnCheckedChangeListener(checkChangeListener_hourwork);

						// Same hour and minute pattern for wait time.
						OnCheckedChangeListener checkChangeListener_waittime = new OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
								if (isChecked) {
									waitTimeTVEditHour.setVisibility(View.VISIBLE);
									waitTimeTVEditMinute.setVisibility(View.VISIBLE);

									waiting_a.setVisibility(View.VISIBLE);
									waiting_b.setVisibility(View.VISIBLE);


									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

										waittimeRow.setBackground(getResources().getDrawable(R.drawable.textarea_dark));

									}
								} else {
									waitTimeTVEditHour.setVisibility(View.INVISIBLE);
									waitTimeTVEditMinute.setVisibility(View.INVISIBLE);

									waiting_a.setVisibility(View.INVISIBLE);
									waiting_b.setVisibility(View.INVISIBLE);


									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

										waittimeRow.setBackground(getResources().getDrawable(R.drawable.textview_long_click_bg));

									}
								}

								hideKeyboard(compoundButton);
							}
						};

						waittimeCB.setOnCheckedChangeListener(checkChangeListener_waittime);

						// Same hour and minute pattern for extra time.
						OnCheckedChangeListener checkChangeListener_extratime = new OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
								if (isChecked) {
									extraTimeTVEditHour.setVisibility(View.VISIBLE);
									extraTimeTVEditMinute.setVisibility(View.VISIBLE);

									extratime_a.setVisibility(View.VISIBLE);
									extratime_b.setVisibility(View.VISIBLE);


									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

										extratimeRow.setBackground(getResources().getDrawable(R.drawable.textarea_dark));

									}
								} else {
									extraTimeTVEditHour.setVisibility(View.INVISIBLE);
									extraTimeTVEditMinute.setVisibility(View.INVISIBLE);

									extratime_a.setVisibility(View.INVISIBLE);
									extratime_b.setVisibility(View.INVISIBLE);


									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

										extratimeRow.setBackground(getResources().getDrawable(R.drawable.textview_long_click_bg));

									}
								}

								hideKeyboard(compoundButton);
							}
						};

						extratimeCB.setOnCheckedChangeListener(checkChangeListener_extratime);

						// The checks run in order and stop at the first failure with a toast.
						// There must be at least one ticked box and a non-blank manual note. Each
						// ticked field must also have a usable value; worksite, foreman and
						// product must differ from their original tag. Nothing on the travel
						// changes until every check passes.
						sendButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								final Ticket ticket = new Ticket();
								final Changes changes = new Changes();

								ticket.travelId = travel.travelId;
								ticket.cargobookId = travel.cargobookId;

								if (!oneChecked(worksiteCB, foremanCB, pricingCB, productCB, deliveryFrontCB, deliveryRearCB, distanceCB, hourworkCB, waittimeCB, extratimeCB)) {
									Toast.makeText(TravelsActivity.this, getString(R.string.one_checked), Toast.LENGTH_SHORT).show();
									return;
								}

								if (manualInfoEdit.getText().toString().trim().isEmpty()) {
									Toast.makeText(TravelsActivity.this, getString(R.string.input_manual_info), Toast.LENGTH_SHORT).show();
									return;
								}

								// equals on the tag compares with the value set when the dialog
								// opened, so choosing the same worksite again counts as no change.
								if (worksiteCB.isChecked() && (worksiteTVEdit.getText().toString().trim().isEmpty() || worksiteTVEdit.getTag().equals(travel.worksiteId))) {
									Toast.makeText(TravelsActivity.this, getString(R.string.input_changed_values), Toast.LENGTH_SHORT).show();
									return;
								}

								if (foremanCB.isChecked() && (foremanTVEdit.getText().toString().trim().isEmpty() || foremanTVEdit.getTag().equals(travel.foremanNumber))) {
									Toast.makeText(TravelsActivity.this, getString(R.string.input_changed_values), Toast.LENGTH_SHORT).show();
									return;
								}

								// The selection is compared with the current pricing text. For
								// example, a travel priced "€/h" with "€/h (label)" selected is
								// rejected as unchanged.
								if (pricingCB.isChecked() && pricingTV.getText().toString().equals(pricingSpinner.getSelectedItem().toString())) {
									Toast.makeText(TravelsActivity.this, getString(R.string.input_changed_values), Toast.LENGTH_SHORT).show();
									return;
								}

								if (productCB.isChecked() && (massTVEdit.getText().toString().trim().isEmpty() || massTVEdit.getTag().equals(travel.massId))) {
									Toast.makeText(TravelsActivity.this, getString(R.string.input_changed_values), Toast.LENGTH_SHORT).show();
									return;
								}

								if (deliveryFrontCB.isChecked() && droppedTVEdit.getText().toString().trim().isEmpty()) {
									Toast.makeText(TravelsActivity.this, getString(R.string.input_changed_values), Toast.LENGTH_SHORT).show();
									return;
								}

								if (deliveryRearCB.isChecked() && droppedTVEditRear.getText().toString().trim().isEmpty()) {
									Toast.makeText(TravelsActivity.this, getString(R.string.input_changed_values), Toast.LENGTH_SHORT).show();
									return;
								}


								if (distanceCB.isChecked() && distanceTVEdit.getText().toString().trim().isEmpty()) {
									Toast.makeText(TravelsActivity.this, getString(R.string.input_changed_values), Toast.LENGTH_SHORT).show();
									return;
								}

								// Only a blank hour together with a blank minute is rejected. One
								// blank part counts as zero, so hours "2" and an empty minute give
								// 7200 seconds.
								if (hourworkCB.isChecked() && workTimeTVEditHour.getText().toString().trim().isEmpty() && workTimeTVEditMinute.getText().toString().trim().isEmpty()) {
									Toast.makeText(TravelsActivity.this, getString(R.string.input_changed_values), Toast.LENGTH_SHORT).show();
									return;
								}

								if (waittimeCB.isChecked() && waitTimeTVEditHour.getText().toString().trim().isEmpty() && waitTimeTVEditMinute.getText().toString().trim().isEmpty()) {
									Toast.makeText(TravelsActivity.this, getString(R.string.input_changed_values), Toast.LENGTH_SHORT).show();
									return;
								}

								if (extratimeCB.isChecked() && extraTimeTVEditHour.getText().toString().trim().isEmpty() && extraTimeTVEditMinute.getText().toString().trim().isEmpty()) {
									Toast.makeText(TravelsActivity.this, getString(R.string.input_changed_values), Toast.LENGTH_SHORT).show();
									return;
								}

								// From here the travel is edited in place. Any exception, such as
								// NumberFormatException from a non-numeric amount or JSONException
								// from priceParams, goes to the catch below, which shows a toast
								// and keeps the dialog open.
								try {
									if (worksiteCB.isChecked()) {
										travel.worksiteName = worksiteTVEdit.getText().toString();
										travel.worksiteId = String.valueOf(worksiteTVEdit.getTag());

										ticket.worksite = travel.worksiteId;
										changes.worksiteId = travel.worksiteId;
									}

									if (foremanCB.isChecked()) {
										travel.foremanName = foremanTVEdit.getText().toString();
										travel.foremanNumber = String.valueOf(foremanTVEdit.getTag());

										ticket.foreman = travel.foremanNumber;
										changes.foremanNumber = travel.foremanNumber;
									}

									if (pricingCB.isChecked()) {
										String selectedPricing = pricingSpinner.getSelectedItem().toString();
										// Takes the unit key before " (". For example, "€/km
										// (label)" becomes "€/km".
										changes.pricingMethod = selectedPricing.substring(0, selectedPricing.indexOf(" ("));
										ticket.pricing = changes.pricingMethod;
									}

									if (productCB.isChecked()) {
										travel.massName = massTVEdit.getText().toString();
										travel.massId = String.valueOf(massTVEdit.getTag());

										ticket.mass = travel.massId;
										changes.productId = travel.massId;
									}

									if (deliveryFrontCB.isChecked()) {
										// For machine travels the amount is a unit count. The
										// difference from the old count is added to both "te"
										// counters; for example, 2 to 3 machines adds 1, so a
										// loading count of 5 becomes 6.
										if (travel.travelType == TravelType.SIIRTO || (travel.travelType == TravelType.YHDISTELMA && travel.droppedMachines > 0)) {
											ticket.droppedMachines = droppedTVEdit.getText().toString();
											changes.machineAmount = droppedTVEdit.getText().toString();
											int machines = Integer.parseInt(changes.machineAmount) - travel.droppedMachines;
											travel.droppedMachines = Integer.parseInt(droppedTVEdit.getText().toString());

											try {
												JSONObject te = travel.priceParams.getJSONObject("te");
												int lastaukset = te.getInt("totalKoneLastaukset") + machines;
												int pudotukset = te.getInt("totalKonePudotukset") + machines;

												// The updated counters are stored back as strings. A
												// missing "te" object or counter throws
												// JSONException, which this inner catch logs without
												// stopping the send.
												te.put("totalKoneLastaukset", String.valueOf(lastaukset));
												te.put("totalKonePudotukset", String.valueOf(pudotukset));

												travel.priceParams.put("te", te);
												changes.priceParams = travel.priceParams.toString();

											} catch (JSONException e) {
												e.printStackTrace();
											}
										} else {
											// For mass travels the amount is kilograms for the
											// front load, also written to CargoLeftFront.
											ticket.droppedFront = droppedTVEdit.getText().toString();
											travel.droppedMassFront = Integer.parseInt(droppedTVEdit.getText().toString());

											travel.priceParams.put("CargoLeftFront", travel.droppedMassFront);
											changes.priceParams = travel.priceParams.toString();
											changes.massAmountFront = droppedTVEdit.getText().toString();

										}
									}

									if (deliveryRearCB.isChecked()) {
										ticket.droppedRear = droppedTVEditRear.getText().toString();
										travel.droppedMassRear = Integer.parseInt(droppedTVEditRear.getText().toString());

										// Rear kilograms go to CargoLeftRear. A rear value entered
										// for a machine travel is still handled as mass here.
										travel.priceParams.put("CargoLeftRear", travel.droppedMassRear);
										changes.priceParams = travel.priceParams.toString();
										changes.massAmountRear = droppedTVEditRear.getText().toString();
									}

									if (distanceCB.isChecked()) {
										// The entry is km and is stored as whole metres, rounded
										// down by the cast. For example, "12.5" becomes 12500 and
										// "0.0015" becomes 1.
										travel.distance = (int) (Double.parseDouble(distanceTVEdit.getText().toString()) * 1000);

										if (travel.travelType == TravelType.SIIRTO || (travel.travelType == TravelType.YHDISTELMA && travel.droppedMachines > 0)) {
											ticket.distanceSiirto = String.valueOf((int) (Double.parseDouble(distanceTVEdit.getText().toString()) * 1000));

											JSONObject te = travel.priceParams.getJSONObject("te");

											// totalKilometers becomes lastStopKilometers plus the
											// new km; for example, 100.0 + 12.5 = 112.5. optDouble
											// gives NaN when the key is missing. Machine travels
											// also set tripKmKoneetOn and DistanceS and fill only
											// distanceS.
											double totalkm = te.optDouble("lastStopKilometers");
											totalkm += travel.distance / 1000.0;

											te.put("totalKilometers", totalkm);
											te.put("tripKmKoneetOn", totalkm);

											travel.priceParams.put("DistanceS", travel.distance / 1000.0);
											travel.priceParams.put("te", te);

											changes.priceParams = travel.priceParams.toString();
											changes.distanceS = String.valueOf(travel.distance);
											changes.distanceM = "";
										} else {
											ticket.distance = String.valueOf((int) (Double.parseDouble(distanceTVEdit.getText().toString()) * 1000));

											JSONObject te = travel.priceParams.getJSONObject("te");

											// Mass travels write Distance instead of DistanceS and
											// fill only distanceM.
											double totalkm = te.optDouble("lastStopKilometers");
											totalkm += travel.distance / 1000.0;

											te.put("totalKilometers", totalkm);
											travel.priceParams.put("Distance", travel.distance / 1000.0);
											travel.priceParams.put("te", te);

											changes.priceParams = travel.priceParams.toString();
											changes.distanceM = String.valueOf(travel.distance);
											changes.distanceS = "";
										}
									}

									// Machine travels store the new work time in the secondary
									// field and keep the primary one. The ticket always gets the
									// sum of both.
									if (hourworkCB.isChecked()) {
										if (travel.travelType == TravelType.SIIRTO || (travel.travelType == TravelType.YHDISTELMA && travel.droppedMachines > 0)) {
											travel.workTimeSecondary = 0;

											// Hours count 3600 seconds each and minutes 60, so 1 h
											// 30 min gives 5400 seconds.
											if (!workTimeTVEditHour.getText().toString().isEmpty())
												travel.workTimeSecondary += Integer.parseInt(workTimeTVEditHour.getText().toString()) * 3600;

											if (!workTimeTVEditMinute.getText().toString().isEmpty())
												travel.workTimeSecondary += Integer.parseInt(workTimeTVEditMinute.getText().toString()) * 60;

											travel.priceParams.put("WorkHours_secondary", travel.workTimeSecondary);
											changes.hourWorkSecondary = String.valueOf(travel.workTimeSecondary);
											changes.priceParams = travel.priceParams.toString();

										} else {
											travel.workTime = 0;

											if (!workTimeTVEditHour.getText().toString().isEmpty())
												travel.workTime += Integer.parseInt(workTimeTVEditHour.getText().toString()) * 3600;

											if (!workTimeTVEditMinute.getText().toString().isEmpty())
												travel.workTime += Integer.parseInt(workTimeTVEditMinute.getText().toString()) * 60;

											travel.priceParams.put("WorkHours", travel.workTime);
											changes.hourWork = String.valueOf(travel.workTime);
											changes.priceParams = travel.priceParams.toString();

										}

										ticket.workTime = String.valueOf(travel.workTime + travel.workTimeSecondary);
									}

									// Same primary or secondary split as work time, written to
									// WaitHours or WaitHours_secondary.
									if (waittimeCB.isChecked()) {
										if (travel.travelType == TravelType.SIIRTO || (travel.travelType == TravelType.YHDISTELMA && travel.droppedMachines > 0)) {
											travel.waitTimeSecondary = 0;

											if (!waitTimeTVEditHour.getText().toString().isEmpty())
												travel.waitTimeSecondary += Integer.parseInt(waitTimeTVEditHour.getText().toString()) * 3600;

											if (!waitTimeTVEditMinute.getText().toString().isEmpty())
												travel.waitTimeSecondary += Integer.parseInt(waitTimeTVEditMinute.getText().toString()) * 60;

											travel.priceParams.put("WaitHours_secondary", travel.waitTimeSecondary);
											changes.waitTimeSecondary = String.valueOf(travel.waitTimeSecondary);
											changes.priceParams = travel.priceParams.toString();

										} else {
											travel.waitTime = 0;

											if (!waitTimeTVEditHour.getText().toString().isEmpty())
												travel.waitTime += Integer.parseInt(waitTimeTVEditHour.getText().toString()) * 3600;

											if (!waitTimeTVEditMinute.getText().toString().isEmpty())
												travel.waitTime += Integer.parseInt(waitTimeTVEditMinute.getText().toString()) * 60;

											travel.priceParams.put("WaitHours", travel.waitTime);
											changes.waitTime = String.valueOf(travel.waitTime);
											changes.priceParams = travel.priceParams.toString();

										}

										ticket.waitTime = String.valueOf(travel.waitTime + travel.waitTimeSecondary);
									}

									// Extra time has no secondary part and is stored as nightTime.
									if (extratimeCB.isChecked()) {
										travel.extraTime = 0;

										if (!extraTimeTVEditHour.getText().toString().isEmpty())
											travel.extraTime += Integer.parseInt(extraTimeTVEditHour.getText().toString()) * 3600;

										if (!extraTimeTVEditMinute.getText().toString().isEmpty())
											travel.extraTime += Integer.parseInt(extraTimeTVEditMinute.getText().toString()) * 60;

										travel.priceParams.put("nightTime", travel.extraTime);
										changes.extraTime = String.valueOf(travel.extraTime);
										changes.priceParams = travel.priceParams.toString();

										ticket.extraTime = String.valueOf(travel.extraTime);
									}

									ticket.manualInfo = manualInfoEdit.getText().toString();

									// Car type is recomputed only for mass travels and when
									// CarFlags is not 1. Front 8000 with rear 4500 gives 2, rear
									// only gives 1, and front only or no mass gives 0. VehicleType
									// is not written for ASEMA or TUNTITAKUU.
									if (!(travel.travelType == TravelType.SIIRTO || (travel.travelType == TravelType.YHDISTELMA && travel.droppedMachines > 0)) && AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarFlags != 1) {
										// calculate car type

										if (travel.droppedMassFront > 0 && travel.droppedMassRear > 0) {
											travel.carType = 2; //YHDISTELMÄ
										} else if (travel.droppedMassRear > 0) {
											travel.carType = 1; //PERÄKÄRRY
										} else {
											travel.carType = 0; //SOLO
										}

										if (travel.travelType != TravelType.ASEMA && travel.travelType != TravelType.TUNTITAKUU) {
											travel.priceParams.put("VehicleType", travel.carType);
											changes.priceParams = travel.priceParams.toString();
										}
									}

									// After handing over the correction, originalId is set to the
									// parsed travelId. The refreshed row then turns green, and the
									// dialog opens read-only the next time.
									AppGlobals.Comm(getApplicationContext()).sendCorrection(travel, changes, ticket.toXml());
									travel.originalId = Integer.parseInt(travel.travelId);

									runOnUiThread(new Runnable() {
										public void run() {
											((BaseAdapter) travelsListView.getAdapter()).notifyDataSetChanged();
										}
									});

									// The dialog is dismissed only when every step succeeded. On
									// an error it stays open with the entered values.
									dialog.dismiss();
								} catch(Exception e) {
									Toast.makeText(TravelsActivity.this, getString(R.string.error) + ": " + e.getMessage(), Toast.LENGTH_SHORT).show();
									e.printStackTrace();
								}
							}
						});
					}

					// Tapping a row toggles its box only while the box is enabled, so rows in a
					// read-only dialog ignore taps.
					worksiteRow.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (worksiteCB.isEnabled())
								worksiteCB.setChecked(!worksiteCB.isChecked());
						}
					});

					foremanRow.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (foremanCB.isEnabled())
								foremanCB.setChecked(!foremanCB.isChecked());
						}
					});

					pricingRow.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (pricingCB.isEnabled())
								pricingCB.setChecked(!pricingCB.isChecked());
						}
					});

					productRow.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (productCB.isEnabled())
								productCB.setChecked(!productCB.isChecked());
						}
					});

					deliveryFrontRow.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (deliveryFrontCB.isEnabled())
								deliveryFrontCB.setChecked(!deliveryFrontCB.isChecked());
						}
					});

					deliveryRearRow.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (deliveryRearCB.isEnabled())
								deliveryRearCB.setChecked(!deliveryRearCB.isChecked());
						}
					});

					distanceRow.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (distanceCB.isEnabled())
								distanceCB.setChecked(!distanceCB.isChecked());
						}
					});

					hourworkRow.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (hourworkCB.isEnabled())
								hourworkCB.setChecked(!hourworkCB.isChecked());
						}
					});

					waittimeRow.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (waittimeCB.isEnabled())
								waittimeCB.setChecked(!waittimeCB.isChecked());
						}
					});

					extratimeRow.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (extratimeCB.isEnabled())
								extratimeCB.setChecked(!extratimeCB.isChecked());
						}
					});

					// Shown after every listener is attached, so the first tap already uses the
					// full setup.
					dialog.show();
				}
			});
			// The same view is returned for recycling, with this travel's listeners attached.
			return view;
		}
	}

}
