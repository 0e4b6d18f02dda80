/*
 * Base activity for the app's screens, holding the shared options menu, an inactivity logout and a
 * few dialogs that subclasses can call. onCreate builds a one-second tick whose runnable calls
 * updateIcons and re-posts itself; onResume starts the tick and onPause removes it. Each tick
 * refreshes the status menu icons and titles and counts inactive seconds, shows a warning dialog,
 * then returns to MainActivity if the dialog is ignored. Menu actions run connection and GPS
 * checks, toggle mailbox settings and pick a Bluetooth printer, whose result comes back through
 * onActivityResult. They also fetch open cargobooks, filter out handled ones and add the chosen
 * one as an XML document.
 */
package fi.dallatra.ape;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.VolleyError;

import fi.dallatra.ape.adapters.OpenCargobooksAdapter;
import fi.dallatra.ape.bt.BluetoothActivity;
import fi.dallatra.ape.bt.BluetoothService;
import fi.dallatra.ape.hourwarranty.HourWarranty;
import fi.dallatra.ape.pricecalc.PriceCalculator;
import fi.dallatra.ape.pricecalc.TimeSpan;
import fi.dallatra.ape.shift.ShiftStatistics;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.util.ApeUtil;
import fi.dallatra.ape.volley.VolleyRequests;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class BaseActivity extends Activity {
	
	/**
	 * Set in onCreateOptionsMenu and null until then, so updateIcons and onResume check it before
	 * using it.
	 */
	protected Menu menu = null;
	protected MenuItem cargobookListItem;
	
	/**
	 * Both are created in baseBackgroundTimer from onCreate; onResume and onPause dereference
	 * them, so onCreate must run first.
	 */
	private Handler bgHandler;
	private Runnable bgRunnable;
	private AlertDialog inActiveDialog;
	/**
	 * Both limits are in ticks of the one-second timer: the dialog appears at 2700 and logout
	 * happens at 2700 + 900 = 3600.
	 */
	private static final int INACTIVE_DIALOG_TIME = 15 * 60;
	private static final int INACTIVE_NOTIFY_TIME = 45 * 60;
	/**
	 * Reset by user interaction, by a non-1 client status and by the inactivity dialog's button.
	 */
	protected int inActiveTime = 0;

	private static final String DANISH = "da";
	
	private static final int ACTIVITYRESULT_BLUETOOTH = 101; 
	
	@SuppressWarnings("unused")
	private static final String TAG="BaseActivity";
	
	private Logger log;
	
	/**
	 * Built on RESULT_FIRST_USER so they stay clear of the platform's own result codes.
	 */
	public static final int RESULT_CONTINUE = RESULT_FIRST_USER;
	public static final int RESULT_END = RESULT_FIRST_USER + 1;
	public static final int RESULT_ABORTED = RESULT_FIRST_USER + 2;
	public static final int RESULT_END_OF_DAY = RESULT_FIRST_USER + 3;
	
	/**
	 * Assigned only if AppGlobals.Mailbox exists when the menu is created; otherwise it stays null
	 * and updateIcons skips the mailbox icon.
	 */
	private MenuItem mailboxMenuItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApeUtil.onActivityCreateSetTheme(this);
		setContentView(R.layout.activity_base);
		
		log = Logger.getLogger(getLocalClassName());
		
		// Only builds the handler and runnable; nothing is posted until onResume.
		baseBackgroundTimer();
		
	}
	
	@Override
	public void onStart(){
		log.debug("AppState: "+getLocalClassName()+" onStart");
		super.onStart();
	}
	
	@Override
	public void onUserInteraction(){
		// Touches while the inactivity dialog is showing do not reset the counter, so only its
		// button stops the countdown to logout.
		if(inActiveDialog == null || !inActiveDialog.isShowing()){
			inActiveTime = 0;	
		}
		super.onUserInteraction();
	}
	
	@Override
	public void onStop(){
		log.debug("AppState: "+getLocalClassName()+" onStop");
		
		super.onStop();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Removing the pending post ends the self-reposting chain, so a paused activity neither
		// counts inactivity nor touches the menu.
		bgHandler.removeCallbacks(bgRunnable);
	}
	
	@Override
	public void onRestart(){
		log.debug("AppState: "+getLocalClassName()+" onRestart");
		super.onRestart();
	}
	
	
	/**
	 * The runnable re-posts itself with a one-second delay after each updateIcons call, which
	 * turns one post from onResume into a repeating tick.
	 */
	protected void baseBackgroundTimer(){
		bgHandler = new Handler();
		bgRunnable = new Runnable()
	    {
	        public void run()
	        {
	           updateIcons();
	           bgHandler.postDelayed(this, 1000);
	        }
	    };
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_base, menu);
		this.menu = menu;

		cargobookListItem = menu.findItem(R.id.action_cargobook_list);

		// The checked state mirrors the setting held in Mailbox rather than in the menu.
		if (AppGlobals.Mailbox != null){
			menu.findItem(R.id.action_mailbox_newmessages).setChecked(AppGlobals.Mailbox.isAutoShowNewMessage());
			mailboxMenuItem = menu.findItem(R.id.action_imsg);
		}
		
		MenuItem shiftDurationItem = menu.findItem(R.id.action_shift_duration);
		// optBoolean gives false for a missing key, so a subregion without the flag hides the
		// item; the same holds for the hour warranty flag below.
		if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("showWorkTimeTotal")) {
			shiftDurationItem.setVisible(true);
		} else {
			shiftDurationItem.setVisible(false);
        }

		MenuItem hourWarrantyItem = menu.findItem(R.id.action_hour_warranty);
		if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("Tuntitakuu")) {
			hourWarrantyItem.setVisible(true);
		} else {
			hourWarrantyItem.setVisible(false);
		}

		MenuItem guidebookItem = menu.findItem(R.id.action_guidebook);
		// A missing or empty guidebookURL hides the guidebook item.
		if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optString("guidebookURL", "").equals("")) {
			guidebookItem.setVisible(false);
		} else {
			guidebookItem.setVisible(true);
		}
		
		// Refreshes the new icons at once instead of waiting for the next tick.
		updateIcons();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		if(id == R.id.action_settings){
			return true;
			
		} else if(id == R.id.action_mainactivity_icon_internet){
			// A ping is sent before isConnected is read; any exception on this path shows the
			// broken-connection message with the unsent file count.
			try{
				AppGlobals.Comm(this.getApplicationContext()).sendPING();
				if(AppGlobals.Comm(this.getApplicationContext()).isConnected() == true){
					ApeAndroid.showDialogOk(getString(R.string.gprs_connection), 
							getString(R.string.gprs_connection_ok, 
									AppGlobals.Comm(this.getApplicationContext()).getConnectedServerAddr(),
									AppGlobals.Comm(this.getApplicationContext()).getNumberOfUnsentFiles())
							,this);
				}
				else{
					ApeAndroid.showDialogOk(getString(R.string.gprs_connection),
							getString(R.string.gprs_connection_notok,
									AppGlobals.Comm(this.getApplicationContext()).getNumberOfUnsentFiles())
							,this);
				}
			}
			catch(Exception e){
				ApeAndroid.showDialogOk(getString(R.string.gprs_connection), 
						getString(R.string.gprs_connection_broke,
								AppGlobals.Comm(this.getApplicationContext()).getNumberOfUnsentFiles())
						,this);
			}
			return true;
		} else if(id == R.id.action_help) {
			// optString without a default returns an empty string for a missing key, which the
			// isEmpty check skips; this branch does not return and falls through to the superclass
			// call.
			String url = RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optString("guidebookURL");
			if(!url.isEmpty()){
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(i);
			}
		} else if (id == R.id.action_mailbox_newmessages) {
			// The item is looked up again in the stored menu; its checked state is flipped and the
			// new value is pushed into Mailbox.
			item = menu.findItem(R.id.action_mailbox_newmessages);
			
			boolean on = !item.isChecked();
			Log.d(TAG, "set autoShowNewMessages: " + on);
			item.setChecked(on);
			AppGlobals.Mailbox.setAutoShowNewMessage(on);
			if (on) Toast.makeText(this, R.string.action_mailbox_newmessages_on, Toast.LENGTH_SHORT).show();
			else Toast.makeText(this, R.string.action_mailbox_newmessages_off, Toast.LENGTH_SHORT).show();
			return true;
		
		} else if (id == R.id.action_imsg) {
			AppGlobals.Mailbox.showMailbox(this);
			return true;
		} else if(id == R.id.action_gps) {
			if(ApeLocationService.hasGPSFix) {
				ApeAndroid.showDialogOk(getString(R.string.gps_connection), getString(R.string.gps_ok), this);
			} else {
				ApeAndroid.showDialogOk(getString(R.string.gps_connection), getString(R.string.gps_not_ok), this);
			}
		} else if(id == R.id.action_theme) {
		} else if(id == R.id.action_sessioninfo){
			//See what we have in desk
			try {
				String dataStr = getString(R.string.sessioninfo_str,
						AppGlobals.TDS(getApplicationContext()).isLocationsReady(),
						AppGlobals.TDS(getApplicationContext()).getLocationsVersion()
					);

				ApeAndroid.showDialogOk(getString(R.string.sessioninfo_title), dataStr, this);
			}
			catch(Exception e) {
				log.error("Datainfo show: ", e);
			}
			return true;
		} else if(id == R.id.action_manualsqliteupdate) {
			try {
				log.info("** Manual SQLiteUpdate invoked **");

				// Local data is deleted first, then a full update is requested from a fixed early
				// timestamp so every row is fetched again.
				AppGlobals.Database(getApplicationContext()).deleteKPNData();

				AppGlobals.Comm(this.getApplicationContext()).GetPatsDataUpdateCSV(true, "2000-01-01 00:00:00");
			} catch (Exception e) {
				log.error("action_manualsqliteupdate", e);
				ApeAndroid.showDialogOk(getString(R.string.error_title), getString(R.string.update_request_failed), this);
			}
		} else if(id == android.R.id.home){
			finish();
			return true;
		} else if(id == R.id.action_versioninfo){
			// Stays the not-registered text unless the config says the car is ready.
			String carId = getString(R.string.productinfo_notreg);

			try {
				if (AppGlobals.Conf.getBoolean("carReady")) {
					carId = AppGlobals.Comm(this.getApplicationContext()).getSessionInfo().CarRegNumber;
				}

				String dataStr =
						getString(R.string.productinfo_sw) + "Android/RahtiAPE\n" +
								getString(R.string.productinfo_version) + ProductInfo.getApeVersion(this.getApplicationContext()) + "\n" +
								getString(R.string.productinfo_car) + carId;

				ApeAndroid.showDialogOk(getString(R.string.productinfo_title), dataStr, this);
			} catch (Exception e) {
				log.error("versionInfo", e);
			}

			return true;
		} else if(id == R.id.action_bluetooth) {
			// The chosen device comes back in onActivityResult under ACTIVITYRESULT_BLUETOOTH.
			Intent btIntent = new Intent(this.getApplicationContext(), BluetoothActivity.class);
			btIntent.putExtra("BluetoothActivity.EXTRA_QUERY_DEVICE_TYPE", getString(R.string.bluetooth_device_purpose_printer));
			startActivityForResult(btIntent, ACTIVITYRESULT_BLUETOOTH);
			return true;
		} else if(id == R.id.action_hour_warranty){
			HourWarranty.HourWarrantyDialog dialog = new HourWarranty.HourWarrantyDialog(this);
		} else if (id == R.id.action_guidebook) {
			startActivity(new Intent(this, GuidebookActivity.class));
		} else if (id == R.id.action_cargobook_list) {
			// Not cancelable, so it closes only through the cancel button or after a cargobook has
			// been added.
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			dialog.setContentView(R.layout.dialog_listview_select);
			dialog.setCancelable(false);

			TextView title = (TextView)dialog.findViewById(R.id.dialog_title);
			final ListView lv = (ListView) dialog.findViewById(R.id.dialog_listview_select_lv);
			Button okButton = (Button) dialog.findViewById(R.id.dialog_select_ok);
			Button cancelButton = (Button) dialog.findViewById(R.id.dialog_select_cancel);

			title.setText(getString(R.string.open_cargobook));

			okButton.setVisibility(View.GONE);

			cancelButton.setVisibility(View.VISIBLE);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});

			// Stays visible until one of the request callbacks hides it.
			final ProgressBar progressBar = (ProgressBar)dialog.findViewById(R.id.progressBar1);
			progressBar.setVisibility(View.VISIBLE);
			final TextView errorTextView = (TextView)dialog.findViewById(R.id.dialog_error_textview);

			dialog.show();

			// Both callbacks work on the dialog's views, so the dialog is shown before the request
			// starts.
			VolleyRequests.getOpenCargobooks(new VolleyRequests.VolleyCallback() {
				@Override
				public void onSuccess(JSONArray result) {
					progressBar.setVisibility(View.GONE);

					// Filter cargobooks which have already been handled
					Set<String> handledCargobooks = AppGlobals.appPrefs(getApplicationContext()).getStringSet("handled_cargobooks", new HashSet<String>());

					// Entries whose vaakakirjat_pats_id is in the handled_cargobooks preference
					// set are dropped; for three results with one handled ID, two are listed. An
					// entry that throws JSONException is skipped on its own.
					final JSONArray cargobooksFiltered = new JSONArray();

					for (int i = 0; i < result.length(); i++) {
						try {
							if (!handledCargobooks.contains(result.getJSONObject(i).optString("vaakakirjat_pats_id"))) {
								Log.wtf("cbtest", "added " + result.getJSONObject(i).optString("vaakakirjat_pats_id") + " to filtered list");
								cargobooksFiltered.put(result.getJSONObject(i));
							} else {
								Log.wtf("cbtest", "cargobook " + result.getJSONObject(i).optString("vaakakirjat_pats_id") + " was already handled");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					log.debug("Showing " + cargobooksFiltered.length() + " open cargobooks: " + cargobooksFiltered.toString());

					// The adapter gets the filtered array, so a list position is an index into
					// cargobooksFiltered, which onItemClick relies on.
					OpenCargobooksAdapter adapter = new OpenCargobooksAdapter(getApplicationContext(), cargobooksFiltered);

					lv.setAdapter(adapter);
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							JSONObject selectedOption = null;

							try {
								selectedOption = cargobooksFiltered.getJSONObject(position);
							} catch (JSONException e) {
								e.printStackTrace();
							}

							String vaakakirja;
							try {
								// Text fields go through htmlEncode so characters such as < and &
								// cannot break the XML. Numeric fields go through
								// Integer.parseInt, and since optString returns an empty string
								// for a missing key, an absent or non-numeric value throws
								// NumberFormatException. That case is caught below: nothing is
								// added and the dialog stays open with an error. The last four
								// elements are fixed values.
								vaakakirja = "<vaakakirjat><vaakakirja>" +
									"<aika>" + TextUtils.htmlEncode(selectedOption.optString("vaakakirjat_aika")) + "</aika>" +
									"<id>" + TextUtils.htmlEncode(selectedOption.optString("vaakakirjat_pats_id")) + "</id>" +
									"<koneasemapiiri>" + TextUtils.htmlEncode(selectedOption.optString("vaakakirjat_koneasema_piirinumero")) + "</koneasemapiiri>" +
									"<vaakanro>" + TextUtils.htmlEncode(selectedOption.optString("vaakakirjat_vaakanumero")) + "</vaakanro>" +
									"<vaakausaikaleima>" + TextUtils.htmlEncode(selectedOption.optString("vaakakirjat_vaakausaikaleima")) + "</vaakausaikaleima>" +
									"<rekisterinumero>" + TextUtils.htmlEncode(selectedOption.optString("vaakakirjat_rekisterinumero")) + "</rekisterinumero>" +
									"<taarapainon>" + Integer.parseInt(selectedOption.optString("vaakakirjat_taarapaino_nuppi")) + "</taarapainon>" +
									"<nettopainon>" + Integer.parseInt(selectedOption.optString("vaakakirjat_nettopaino_nuppi")) + "</nettopainon>" +
									"<taarapainop>" + Integer.parseInt(selectedOption.optString("vaakakirjat_taarapaino_pera")) + "</taarapainop>" +
									"<nettopainop>" + Integer.parseInt(selectedOption.optString("vaakakirjat_nettopaino_pera")) + "</nettopainop>" +
									"<tilaavapiiri>" + TextUtils.htmlEncode(selectedOption.optString("vaakakirjat_tilaavapiiri_piirinumero")) + "</tilaavapiiri>" +
									"<tuotantokausi>" + TextUtils.htmlEncode(selectedOption.optString("vaakakirjat_tuotantokaudet_kausinumero")) + "</tuotantokausi>" +
									"<tyonumero>" + TextUtils.htmlEncode(selectedOption.optString("vaakakirjat_tyonumerot_tyonumero")) + "</tyonumero>" +
									"<tyonjohtajanumero>" + TextUtils.htmlEncode(selectedOption.optString("vaakakirjat_tyonjohtajat_tyonjohtajanumero")) + "</tyonjohtajanumero>" +
									"<massatunnus>" + TextUtils.htmlEncode(selectedOption.optString("vaakakirjat_massatunnus")) + "</massatunnus>" +
									"<massanimi>" + TextUtils.htmlEncode(selectedOption.optString("vaakakirjat_massanimi")) + "</massanimi>" +
									"<vaakatilnro>" + TextUtils.htmlEncode(selectedOption.optString("vaakakirjat_vaakatilausnumero")) + "</vaakatilnro>" +
									"<hinnastosektori>" + TextUtils.htmlEncode(selectedOption.optString("vaakakirjat_hinnastosektori")) + "</hinnastosektori>" +
									"<kuormasuunta>" + Integer.parseInt(selectedOption.optString("vaakakirjat_kuormasuunta")) + "</kuormasuunta>" +
									"<materiaaliryhma>" + Integer.parseInt(selectedOption.optString("vaakakirjat_materiaaliryhmat_id")) + "</materiaaliryhma>" +
									"<autotyyppi>" + Integer.parseInt(selectedOption.optString("vaakakirjat_autotyyppi")) + "</autotyyppi>" +
									"<ce_todistusnumero_dop>" + TextUtils.htmlEncode(selectedOption.optString("vaakakirjat_ce_todistusnumero_dop")) + "</ce_todistusnumero_dop>" +
									"<tapahtumakoodi>I</tapahtumakoodi>" +
									"<tyo_osoite1>Osoite1</tyo_osoite1>" +
									"<tyo_osoite2>Osoite2</tyo_osoite2>" +
									"<tyo_postipaikka>Postipaikka</tyo_postipaikka>" +
									"</vaakakirja>" +
									"</vaakakirjat>";
							} catch (NumberFormatException e) {
								log.error("Invalid numeric field in cargobook", e);
								errorTextView.setText("Error adding cargobook.");
								return;
							}

							Document xmlDoc = null;
							try {
								// The XML string is parsed into a Document before being handed to
								// the comm layer. On an IO or parse error nothing is added and
								// the error is shown in the dialog.
								xmlDoc = AppGlobals.AFS(getApplicationContext()).readXmlDocument(vaakakirja);

								//Add the cargobook
								AppGlobals.Comm(getApplicationContext()).addCargobookToList(xmlDoc);
							} catch (IOException e) {
								e.printStackTrace();
								errorTextView.setText("Error adding cargobook.");
								return;
							} catch (SAXException e) {
								e.printStackTrace();
								errorTextView.setText("Error adding cargobook.");
								return;
							}

							// Reached only after the document was parsed and handed to the comm
							// layer.
							dialog.dismiss();
						}
					});
				}

				@Override
				public void onError(VolleyError error) {
					// The dialog stays open with the message, so the user closes it with the
					// cancel button.
					log.debug("Error getting cargobooks ", error);

					progressBar.setVisibility(View.GONE);

					errorTextView.setText("Error fetching cargobooks.");
				}
			}, getApplicationContext());
		}
			
		// Branches that do not return earlier fall through to here.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onResume(){
		// Restarts the tick that onPause removed; a single post is enough because the runnable
		// re-posts itself.
		bgHandler.postDelayed(bgRunnable, 1000);
		super.onResume();
		
		updateIcons();
		
		//	Update the menu state
		if(menu != null){
			try{
				// Re-syncs the check mark with Mailbox; the empty catch also covers a null
				// Mailbox.
				menu.findItem(R.id.action_mailbox_newmessages).setChecked(AppGlobals.Mailbox.isAutoShowNewMessage());
			}
			catch(Exception e){}
		}
		
	}

	protected void updateIcons(){
		// Inactivity is counted only while the client status is 1
		if(AppGlobals.Comm(getApplicationContext()).getClientStatus() == 1){
			// In debug mode each tick adds 45, so the dialog appears after 60 ticks (2700 / 45)
			// and logout after 80 ticks (3600 / 45).
			if(AppGlobals.Conf.optBoolean("debugMode")) { //debug mode
				inActiveTime+=45;
			} else {
				inActiveTime++;
			}
		} else {
			// Any other client status clears the count, so inactivity must be continuous while the
			// status is 1.
			inActiveTime = 0;
		}

		if(inActiveTime >= INACTIVE_NOTIFY_TIME){
			// Without this guard a new dialog would open on every tick while the count stays at or
			// above the limit.
			if(inActiveDialog == null || !inActiveDialog.isShowing()){
				log.info("User has been inactive for "+INACTIVE_NOTIFY_TIME+" seconds. Showing dialog.");
				inActiveDialog = ApeAndroid.showDialogOk(
						"",
						getString(R.string.inactive_dialog_message),
						this,
						//this listener is called when dialog button is pressed
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								log.info("User active, inactive dialog button pressed.");
								inActiveTime = 0;
								dialogInterface.dismiss();
							}
						}
				);
			}
		}
		// Counting goes on while the dialog is showing because onUserInteraction does not reset it
		// then, so an ignored dialog reaches this limit.
		if(inActiveTime >= INACTIVE_NOTIFY_TIME + INACTIVE_DIALOG_TIME){

			log.info("User didn't press inactive dialog button in "+INACTIVE_DIALOG_TIME+" seconds. Logging out.");
			inActiveTime = 0;

			//close the dialog if it's still open
			if(inActiveDialog != null && inActiveDialog.isShowing()){
				inActiveDialog.cancel();
			}

			// FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing MainActivity in the
			// task instead of stacking a new one on top.
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			MainActivity.inActivityFull = true;
		}

		try {
			//Display new messages as coloured icon
			if (mailboxMenuItem != null && AppGlobals.Mailbox != null) {
				if (AppGlobals.Mailbox.getNewMessageCount() > 0) {
					mailboxMenuItem.setIcon(getResources().getDrawable(R.drawable.new_email_1));
				} else {
					mailboxMenuItem.setIcon(getResources().getDrawable(R.drawable.email_1));
				}
			}

			if (menu != null) {
				MenuItem internet = menu.findItem(R.id.action_mainactivity_icon_internet);
				MenuItem gps = menu.findItem(R.id.action_gps);
				MenuItem workTimeTotal = menu.findItem(R.id.action_shift_duration);
				MenuItem hourWarrantyItem = menu.findItem(R.id.action_hour_warranty);

				// Only an item made visible by the config is updated; once it is hidden because
				// lmkLogin is false, later ticks skip it until the menu is created again.
				if (workTimeTotal.isVisible()) {
					if (!AppGlobals.lmkLogin) {
						workTimeTotal.setVisible(false);
					} else {
						if (ShiftStatistics.getInstance(getApplicationContext()).getShiftInfo().shiftFirstTripStartTime != null) {
							// Elapsed time since the shift's first trip, cut to whole seconds; for
							// example, 5,400,500 ms gives 5400 s for the TimeSpan.
							long diffMillis = new Date().getTime() - ShiftStatistics.getInstance(getApplicationContext()).getShiftInfo().shiftFirstTripStartTime.getTime();
							TimeSpan ts = new TimeSpan(diffMillis / 1000);
							workTimeTotal.setTitle(getString(R.string.shift_total_duration, new String[]{ts.toStringDisplay()}));
						} else {
							workTimeTotal.setTitle(getString(R.string.shift_total_duration, new String[]{"-"}));
						}
					}
				}

				// The checks run in order and the first match picks the suffix: no shift start
				// gives the start-shift title, then pause when nothing is active, then machines,
				// front, semi and combination.
				if(hourWarrantyItem != null && hourWarrantyItem.isVisible()){
					if(HourWarranty.getInstance().getShiftStartTime() == null){
						hourWarrantyItem.setTitle(getString(R.string.start_shift));
					} else if (!HourWarranty.getInstance().isFrontActive() && !HourWarranty.getInstance().isSemiActive() && !HourWarranty.getInstance().isCombinationActive() && !AppGlobals.Comm(getApplicationContext()).getSessionInfo().isSiirtoOn) {
						hourWarrantyItem.setTitle(String.format("%s (%s)", getString(R.string.shift_info), getString(R.string.pause)));
					} else if (AppGlobals.Comm(getApplicationContext()).getSessionInfo().isSiirtoOn){
						hourWarrantyItem.setTitle(String.format("%s (%s)", getString(R.string.shift_info), getString(R.string.machines)));
					} else if (HourWarranty.getInstance().isFrontActive()) {
						hourWarrantyItem.setTitle(String.format("%s (%s)", getString(R.string.shift_info), getString(R.string.front)));
                    } else if (HourWarranty.getInstance().isSemiActive()) {
						hourWarrantyItem.setTitle(String.format("%s (%s)", getString(R.string.shift_info), getString(R.string.semi_trailer2)));
                    } else if (HourWarranty.getInstance().isCombinationActive()) {
						hourWarrantyItem.setTitle(String.format("%s (%s)", getString(R.string.shift_info), getString(R.string.cassette)));
                    }
				}

				// The connection and GPS icons are recomputed on every tick from the current
				// state.
				if (AppGlobals.Comm(getApplicationContext()).isConnected())
					internet.setIcon(getResources().getDrawable(R.drawable.server_good));
				else
					internet.setIcon(getResources().getDrawable(R.drawable.server_alert));

				if (ApeLocationService.hasGPSFix)
					gps.setIcon(getResources().getDrawable(R.drawable.gps_good));
				else
					gps.setIcon(getResources().getDrawable(R.drawable.gps_alert));

	        }
        }
        catch (NullPointerException e){
	        // A null reference anywhere in the menu updates skips the rest of this tick only; the
	        // next tick tries again.
	        log.error("NPE at updateIcons", e);
        }
	}
	
	public void logOut(View v){
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG,"onActivityResult: "+requestCode+" "+resultCode);
		
		switch(requestCode){
		case ACTIVITYRESULT_BLUETOOTH:
			log.info("ACTIVITYRESULT_BLUETOOTH: "+resultCode);
			if(resultCode == Activity.RESULT_OK){
				// An empty address means the user turned the printer off.
				String address = data.getStringExtra("BluetoothActivity.RESULT_DEVICE_ADDRESS");
				
				log.debug("Selected BTdev address: "+address);

				//Close the possibly open connection
				if(AppGlobals.Printer != null)
					AppGlobals.Printer.close();
				
				// Remember it
				try{
					// Any failure to save the address is only logged, and the new connection is
					// still set up.
					AppGlobals.Conf.put("BT.Printer",address);
					AppGlobals.saveClientConf();
				}
				catch(Exception e){
					log.error("Error saving BT address: "+e.getMessage());
				}

				// Start new connection
				AppGlobals.Printer = new BluetoothService("Printer");

				// A new BluetoothService replaces the old one even for an empty address, but it is
				// started and sent the test text only when an address is given.
				if (! address.equals("")) {
					AppGlobals.Printer.start(address);
					try {
						// The test text is sent as UTF-8 bytes; the encoding exception is ignored.
						AppGlobals.Printer.send("TULOSTIN KYTKETTY\n".getBytes("UTF-8"));
					} catch (UnsupportedEncodingException e) {}
				} else
					log.debug("BT Printer: user disabled printer.");

				
			}
			break;
		}
	}
	
	/**
	 * Companyregion selection/change.
	 */
	protected void changeRegionDialog () {
		// Get subregions for our region
		String[] arr = null;
		try {
			// Each option is expected to be a value and a name separated by a space. An empty
			// array is turned into an exception, so the toast shows the unknown-country message
			// and no dialog opens.
			arr = RegionalManager.getSubRegionOptions(getApplicationContext(), AppGlobals.Conf.getString("region"));			
			if(arr.length == 0)
				throw new Exception(getString(R.string.unknown_country, AppGlobals.Conf.getString("region")));
		} catch (Exception e) {
			// A duration of 1 is Toast.LENGTH_LONG.
			Toast.makeText(this, e.getMessage(), 1).show();
			return;
	}
		// Prepare dialog
		final Dialog dlg = new Dialog(this);
		dlg.setTitle(getString(R.string.choose_place));
		dlg.setContentView(R.layout.dialog_changeregion);

		Button changeButton  = (Button) dlg.findViewById(R.id.changereg_save_button);
	    // Find department section of view.
		final Spinner sp_depa = (Spinner)dlg.findViewById(R.id.companyreg_department);
		
		final String[] values_arr = new String[arr.length];
		final String[] names_arr = new String[arr.length];

		// Defaults to "0"; if no option value matches, selectedIndex stays 0 and the first entry
		// is preselected.
		String current_price_calc_type = AppGlobals.Conf.optString("contractPriceCalcType","0");
		int selectedIndex = 0;
		
		// Tell what contract is selected
		try {
			// A failure to read the price list description is only printed, and the dialog still
			// opens.
			TextView pricelist_textview  = (TextView) dlg.findViewById(R.id.changereg_pricelist);
			pricelist_textview.setText(PriceCalculator.getInstance().PriceList().DescriptionField());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Loop through first part, and fill the names and values of spinner
		for (int i = 0; i < arr.length; i++) {
			Log.d("CompanyReg","processing " + arr[i]);
			String p = arr[i];
			// The first token is the stored value and the second the shown name, so "2 North"
			// gives value "2" and name "North"; words after the second token are not used.
			String[] pp = p.split(" ");
			values_arr[i] = pp[0];
			names_arr[i] = pp[1];
			
			if (values_arr[i].equals(current_price_calc_type)) selectedIndex = i;							
		}
		
		
		// Fill in the spinner with departments
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, names_arr);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_depa.setAdapter(dataAdapter);
		sp_depa.setSelection(selectedIndex);
		
		changeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// The order is: parse the selected value, write contractPriceCalcType, call
				// setRegion for the message, save the config, then switch the price calculator.
				// Any exception is logged, and the dialog closes either way.
				try {
					// Get selected spinner
					final int sel = sp_depa.getSelectedItemPosition();
					
					// Store the region here
					int newr;
					
					// Get current selection
					newr = Integer.parseInt(values_arr[sel]);
					
					// Write price calculator setting to configuration
					AppGlobals.Conf.put("contractPriceCalcType", newr);
					
					// Set new region
					String msg = RegionalManager.getInstance(getApplicationContext()).setRegion(AppGlobals.Conf.getString("region"), newr);
					
					// Save config
					AppGlobals.saveClientConf();
					
					// Reset price calculator
					PriceCalculator.getInstance().ChangePriceCalcType(newr);
					
					// Show text from new region 
					ApeAndroid.showDialogOk(getString(R.string.regional_changed_title),
							getString(R.string.regional_changed_to, msg), BaseActivity.this);
					
				} catch (Exception e) {
					log.error("ChangeRegion", e);
				}
				
				dlg.dismiss();				
			}
		});

		dlg.show();
	
	}
	
	/**
	 * Only id 0 accumulates time. changeSeconds is subtracted from currentTimeMillis and the
	 * result divided by 1000, so it is a millisecond timestamp, and long division truncates before
	 * the stored float is added. For example, a stored 120 plus a change 90,500 ms ago gives 210
	 * seconds, which is saved and shown in HH:MM. Any other id only sets the given button's
	 * typeface back to normal.
	 */
	protected void calculateFrontRearCombinationTimes(int currentOrLastButtonId, ToggleButton currentOrLastButton, long changeSeconds){

		/**
		 * Key for front preference. When front is active it will be calculated in seconds and saved in preference file.
         */

		if(currentOrLastButtonId == 0) { // front
            float currentValue = AppGlobals.appPrefs(getApplicationContext()).getFloat("front_value", 0f);

            float newTotal = (System.currentTimeMillis() - changeSeconds) / 1000 + currentValue;

            AppGlobals.appPrefs(getApplicationContext()).edit().putFloat("front_value", newTotal).apply();

            if (currentOrLastButton != null) {
                currentOrLastButton.setText(TimeSpan.FromSeconds(newTotal).toStringDisplay());
                currentOrLastButton.setText(getString(R.string.front) + " " + ApeFormat.secondsToHHMM((int) newTotal));
                currentOrLastButton.setTypeface(null, Typeface.BOLD_ITALIC);
            }

        } else {
		    if(currentOrLastButton != null) {
                currentOrLastButton.setTypeface(null, Typeface.NORMAL);
            }
		}

	}

	//Let's hide keyboard
	protected void hideKeyboard(View v) {
		// Hides the soft keyboard for the window that v belongs to, so v must be attached to get a
		// window token.
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

}
