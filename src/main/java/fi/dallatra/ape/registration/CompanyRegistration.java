/*
 * Lets a device pick its company and region setup before login, writing a preset client
 * configuration and then handing over to the login screen. A registration code in the code field,
 * always upper case, drives a text watcher that loads the matching sub-region list into the
 * department spinner and enables or disables the save button. Tapping a country panel, or starting
 * with a Danish system language, fills in a fixed code and saves at once. Saving writes defaults
 * plus per-code overrides into AppGlobals.Conf, persists them, marks the company as registered in
 * shared preferences, forces a global re-init and opens LoginActivity. A second, form-based path,
 * saveSettings, validates typed company details before the same hand-over.
 */
package fi.dallatra.ape.registration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.LoginActivity;
import fi.dallatra.ape.ProductInfo;
import fi.dallatra.ape.R;
import fi.dallatra.ape.RegionalManager;
import fi.dallatra.ape.util.ApeAndroid;

import java.util.HashSet;
import java.util.Locale;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class CompanyRegistration extends Activity {
	private EditText name, email, phone, id;
	private SharedPreferences prefs;
	/**
	 * Checked by companyInfoOK, which rejects the form while this set is empty.
	 */
	private HashSet<String> enabledModules;
	/**
	 * Device identifier written to the configuration as tmcpIMEI; onCreate falls back to the
	 * unique device id when the IMEI lookup returns null.
	 */
	private String imeiString;
	private TextView error;
	private ScrollView scrollView;

	private static final String TAG = "CompanyRegistration";
	/**
	 * Registration code written into the code field by the Finland panel and matched both in the
	 * text watcher and in saveExistingCompany.
	 */
	private static final String SUOMI = "SUOMI";
	/**
	 * Compared with Locale.getLanguage(), which returns a lowercase ISO 639 language code, so a
	 * Danish system language triggers the Danish preset at the end of onCreate.
	 */
	private static final String DANISH = "da";
	/**
	 * Registration code used by the Danish panel and the Danish system-language path; it selects
	 * the "dk" sub-region list and the "dk" region.
	 */
	private static final String DENMARK = "DENMARK";
	private Button SaveButton,ChooseOtherRegion;
	private EditText etRegCode;
	private Spinner spDepa;
	/**
	 * Parallel arrays filled by the text watcher from the sub-region options, both indexed by
	 * spinner position: rkeys holds the numeric key later parsed as the price set, and rvalues
	 * holds the label shown in the spinner.
	 */
	private String[] rkeys;
	private String[] rvalues;

	private ConstraintLayout finlandView;
	private ConstraintLayout DanishView;

	private Logger log;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company_registration);
		prefs = getSharedPreferences("", Context.MODE_PRIVATE);

		String systemLang = Locale.getDefault().getLanguage();



		scrollView = (ScrollView) findViewById(R.id.registration_scrollview);


		SaveButton = (Button)findViewById(R.id.companyreg_savebtn);
		ChooseOtherRegion = (Button) findViewById(R.id.ChooseOtherRegion);

		etRegCode = (EditText) findViewById(R.id.companyreg_regcode);
		spDepa = (Spinner) findViewById(R.id.companyreg_department);

		// Scrolls the page to the bottom when the code field gains focus, so the spinner and save
		// button below it stay in view, and back to the top when it loses focus.
		etRegCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					scrollView.fullScroll(ScrollView.FOCUS_DOWN);
				}else {
					scrollView.fullScroll(ScrollView.FOCUS_UP);
				}
			}
		});

		ChooseOtherRegion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChooseOtherRegion.setEnabled(false);
				// When both the save button and the code field are showing, they are hidden and
				// the code is cleared. Clearing fires the text watcher with an empty string, which
				// falls to its default branch, hiding the spinner and disabling save. Otherwise
				// both are shown again.
				if(!(SaveButton.getVisibility()==View.INVISIBLE) && !(etRegCode.getVisibility()==View.INVISIBLE)){
					SaveButton.setVisibility(View.INVISIBLE);
					etRegCode.setText(null);
					etRegCode.setVisibility(View.INVISIBLE);
				}else {
					SaveButton.setVisibility(View.VISIBLE);
					etRegCode.setVisibility(View.VISIBLE);
				}
				ChooseOtherRegion.setEnabled(true);
			}
		});

		finlandView = (ConstraintLayout) findViewById(R.id.finlandView);
		DanishView = (ConstraintLayout) findViewById(R.id.DanishView);

		// Each country panel fills in its fixed code and saves immediately, with no further input.
		finlandView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setToFinishServer();
			}
		});

		DanishView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setToDanishServer();
			}
		});

		// AllCaps also applies to text set from code, so the codes matched by the watcher arrive
		// in upper case whether they were typed or set by the panels.
		etRegCode.setFilters(new InputFilter[] {new InputFilter.AllCaps()});

		// For Log4j
		log = LogManager.getLogger("CompanyRegistrationActivity");
		// initialize enabledMods hashset
		enabledModules = new HashSet<String>();
		imeiString = ProductInfo.getDeviceIMEI(this.getApplicationContext());
		log.info("DEVICE IMEI: " + imeiString);

		// When the IMEI is unavailable the content-resolver based unique id is used instead; if
		// that is also null, companyInfoOK refuses to save.
		if (imeiString==null) {
			imeiString = ProductInfo.getUniqueDeviceId(this.getContentResolver());
			log.warn("DEVICE IMEI COULDN'T LOAD, TRYING UNIQUEID: " + imeiString);
		}

		// Runs after every change to the code field, including setText calls from the panels. Each
		// recognised code loads the sub-region options for its country ("fi", "se" or "dk") and
		// shows their labels in the spinner. Any other text hides the spinner and disables saving.
		etRegCode.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				spDepa.setVisibility(View.VISIBLE);
				switch (s.toString()) {
					case "SUOMI":
					case "CANTONA.TESTI":
					case "DALLATRA.TESTI":
					case "KPN.FI":
					case "CARGO.STD.FI":
					case "YIT.APE.FI":
					case "BUFFON.TESTI": {
						String[] options = RegionalManager.getSubRegionOptions(getApplicationContext(), "fi");

						rkeys = new String[options.length];
						rvalues = new String[options.length];

						for (int i = 0; i < options.length; i++) {
							Log.d("CompanyReg", "processing " + options[i]);
							// Each option is split on spaces and only the first two parts are
							// kept. For example, "12 North" gives rkeys[i] = "12" and rvalues[i] =
							// "North".
							String[] tmp = options[i].split(" ");
							rkeys[i] = tmp[0];
							rvalues[i] = tmp[1];
						}

						ArrayAdapter<String> adapter = new ArrayAdapter<String>(CompanyRegistration.this,
								android.R.layout.simple_spinner_item, rvalues);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spDepa.setAdapter(adapter);

						// Position 0 counts as a placeholder, because saveExistingCompany rejects
						// any selection at or below 0. Index 1 is therefore chosen as the first
						// usable entry.
						spDepa.setSelection(0);

						// choose the first real option
						if (rvalues.length > 0)
							spDepa.setSelection(1);

						findViewById(R.id.companyreg_savebtn).setEnabled(true);
					}
					break;
					case "YIT.SVERIGE":
					case "DALLATRA.FRAPPE": {
						String[] options = RegionalManager.getSubRegionOptions(getApplicationContext(), "se");

						rkeys = new String[options.length];
						rvalues = new String[options.length];

						for (int i = 0; i < options.length; i++) {
							Log.d("CompanyReg", "processing " + options[i]);
							String[] tmp = options[i].split(" ");
							rkeys[i] = tmp[0];
							rvalues[i] = tmp[1];
						}

						ArrayAdapter<String> adapter = new ArrayAdapter<String>(CompanyRegistration.this,
								android.R.layout.simple_spinner_item, rvalues);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spDepa.setAdapter(adapter);

						spDepa.setSelection(0);

						// choose the first real option
						if (rvalues.length > 0)
							spDepa.setSelection(1);

						findViewById(R.id.companyreg_savebtn).setEnabled(true);
					}
					break;
					case DENMARK: {
						String[] options = RegionalManager.getSubRegionOptions(getApplicationContext(), "dk");
						rkeys = new String[options.length];
						rvalues = new String[options.length];

						for (int i = 0; i < options.length; i++) {
							Log.d("CompanyReg", "processing " + options[i]);
							String[] tmp = options[i].split(" ");
							rkeys[i] = tmp[0];
							rvalues[i] = tmp[1];
						}

						ArrayAdapter<String> adapter = new ArrayAdapter<String>(CompanyRegistration.this,
								android.R.layout.simple_spinner_item, rvalues);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spDepa.setAdapter(adapter);

						spDepa.setSelection(0);
						// choose the first real option
						if (rvalues.length > 0)
							spDepa.setSelection(1);

						findViewById(R.id.companyreg_savebtn).setEnabled(true);
					}
					break;
					default:
						spDepa.setVisibility(View.INVISIBLE);
						findViewById(R.id.companyreg_savebtn).setEnabled(false);
						break;
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		Log.wtf(TAG, systemLang);

		// This check runs after the text watcher is registered, so setting the Danish code here
		// fills the spinner and selects a region before saveExistingCompany validates it. Placed
		// earlier, it would leave the spinner empty and the save would be rejected.
		if(systemLang.equals(DANISH)){
			setToDanishServer();
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_company_registration, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item is consumed without any action; other items go to the default
		// handling.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}


	/**
	 * Save handler for the detailed company form. The registered flag is committed and
	 * LoginActivity started only when companyInfoOK passes, and this activity is then finished so
	 * Back does not return here.
	 */
	public void saveSettings(View view) {
		if (companyInfoOK()) {
			//save the display pref that company info is done
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("companyRegistered", true);
			editor.commit();
			Intent regActivity = new Intent(getApplicationContext(), LoginActivity.class);
			startActivity(regActivity);
			finish();
		}
	}



	//Method to check that the page info is in good order.
	private boolean companyInfoOK() {
		// check that there is enabled mods
		if (enabledModules.size()==0) {
			// The checks run in order and stop at the first failure, showing its message in the
			// error view and returning false. For example, a valid email with a three-character
			// phone fails at the phone check, before the id length is examined.
			error.setText(R.string.companyreg_error_nomodules);
			return false;
		}
		// check that there is imeistring
		if (imeiString==null) {
			error.setText(R.string.companyreg_dlg_error_uniqueid);
			return false;
		}
		// check for name
		if (name.getText().toString().trim().equals("")) {
			error.setText(R.string.company_name_input_error);
			return false;
		}
		//chech for mail validity
		if (!Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches()) {
			error.setText(R.string.company_email_input_error);
			return false;
		}
		// Lengths are measured after trimming surrounding spaces, so a phone needs at least 4
		// characters and an id at least 5.
		if (phone.getText().toString().trim().length() < 4) {
			error.setText(R.string.company_phone_input_error);
			return false;
		}
		if (id.getText().toString().trim().length() < 5) {
			error.setText(R.string.company_id_input_error);
			return false;
		}
		// The typed details and device id are stored in the shared configuration and saved. An
		// exception here is printed, and the method still reports success.
		try {
			//EXTRA INFO
			AppGlobals.Conf.put("cCompanyName", name.getText());
			AppGlobals.Conf.put("cCompanyId", id.getText());
			AppGlobals.Conf.put("cPhone", phone.getText());
			AppGlobals.Conf.put("cEmail", email.getText());
			AppGlobals.Conf.put("tmcpIMEI", imeiString);
			AppGlobals.saveClientConf();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		Toast.makeText(this.getApplicationContext(), R.string.info_saved, Toast.LENGTH_SHORT).show();;
		return true;
	}


	/**
	 * Fills the code field with the Finland code. The text watcher runs inside setText, so the
	 * spinner is already filled and set to index 1 when saveExistingCompany checks it.
	 */
	public void setToFinishServer(){
		etRegCode.setText(SUOMI);
		saveExistingCompany(findViewById(R.id.company_registration_view));
	}

	/**
	 * Works like setToFinishServer but uses the Danish code, which loads the "dk" sub-regions and
	 * stores region "dk".
	 */
	public void setToDanishServer(){
		etRegCode.setText(DENMARK);
		saveExistingCompany(findViewById(R.id.company_registration_view));
	}

	public boolean saveExistingCompany(View view){

		// Looks up by id the same code field that the etRegCode field refers to.
		EditText etRegCode = (EditText) findViewById(R.id.companyreg_regcode);
		if( etRegCode.getText().length() == 0 ){
			//companyMissingRegCode
			Toast.makeText(this, R.string.companyreg_regcode , Toast.LENGTH_SHORT).show();
			return false;
		}
		// Rejects both no selection (-1) and the placeholder at position 0.
		if( spDepa.getSelectedItemPosition() <= 0 ){
			//companyMissingRegion
			Toast.makeText(this, R.string.companyreg_region , Toast.LENGTH_SHORT).show();
			return false;
		}
		// The selected option's numeric key becomes contractPriceCalcType; with the option "12
		// North" selected, this stores 12.
		int regionPriceSet = Integer.parseInt(rkeys[spDepa.getSelectedItemPosition()]);
		Log.d("CompanyReg", "Valittu region: " + regionPriceSet+ " "+rvalues[spDepa.getSelectedItemPosition()]);

		String regCode = etRegCode.getText().toString().toUpperCase();
		try {
			// Every code first gets the same baseline: all modules enabled, placeholder company
			// details, the default server list and port, region "fi" and kalustoQuery off. The
			// cases below overwrite only the keys that differ.
			AppGlobals.Conf.put("REG_CODE", regCode);
			// access to all modules by default
			AppGlobals.Conf.put("EMOD_METER", true);
			AppGlobals.Conf.put("EMOD_TDS", true);
			AppGlobals.Conf.put("EMOD_IMSG", true);
			// default phone, name and email
			AppGlobals.Conf.put("cCompanyName", "-");
			AppGlobals.Conf.put("cCompanyId", "-");
			AppGlobals.Conf.put("cPhone", "-");
			AppGlobals.Conf.put("cEmail", "@");
			// default addrs and port
			AppGlobals.Conf.put("tmcpAddrs", "server1.example;server2.example");
			AppGlobals.Conf.put("tmcpPort", 6666);
			AppGlobals.Conf.put("customBilling", true);
			AppGlobals.Conf.put("logoutKm", true);
			AppGlobals.Conf.put("tmcpIMEI", imeiString);

			AppGlobals.Conf.put("contractPriceCalcType", regionPriceSet);
			AppGlobals.Conf.put("region", "fi");
			AppGlobals.Conf.put("kalustoQuery", false);

			// Each recognised code applies its overrides, saves the configuration, continues to
			// login and returns true. The region it sets ("se" for the two codes loading the "se"
			// list, "dk" for Denmark, otherwise "fi") matches the sub-region list the text watcher
			// loaded for that code. An unrecognised code shows an error dialog and returns false
			// without calling saveClientConf.
			switch (regCode) {
				case "YIT.APE.FI":
				case SUOMI:
					AppGlobals.Conf.put("cCompanyName", "LMK");
					AppGlobals.Conf.put("kalustoQuery", true);
					AppGlobals.saveClientConf();
					log.debug("conf from CompanyRegistration: " + AppGlobals.Conf.toString(1));
					apeContinue();
					return true;

				case "YIT.SVERIGE":
					AppGlobals.Conf.put("cCompanyName", "YIT");
					AppGlobals.Conf.put("region", "se");
					AppGlobals.Conf.put("kalustoQuery", true);
					AppGlobals.saveClientConf();
					log.debug("conf from CompanyRegistration: " + AppGlobals.Conf.toString(1));
					apeContinue();
					return true;

				// The codes in this group add a second connection next to the first: a second
				// name, address, port 6668 and a second main activity.
				case "KPN.FI":
					AppGlobals.Conf.put("tmcpName", "Peab");
					AppGlobals.Conf.put("tmcpName2", "Example Haulage");
					AppGlobals.Conf.put("tmcpAddrs2", "server1.example");
					AppGlobals.Conf.put("tmcpPort2", 6668);
					AppGlobals.Conf.put("mainActivity","MainActivity") ;
					AppGlobals.Conf.put("mainActivity2", "kpn.KPNMainActivity");
					AppGlobals.saveClientConf();
					log.debug("conf from CompanyRegistration: " + AppGlobals.Conf.toString(1));
					apeContinue();
					return true;

				case "CARGO.STD.FI":
					AppGlobals.Conf.put("tmcpName", "Peab");
					AppGlobals.Conf.put("tmcpName2", "Cargo Dallatra");
					AppGlobals.Conf.put("tmcpAddrs2", "server1.example");
					AppGlobals.Conf.put("tmcpPort2", 6668);
					AppGlobals.Conf.put("mainActivity","MainActivity") ;
					AppGlobals.Conf.put("mainActivity2", "kpn.KPNMainActivity");
					AppGlobals.saveClientConf();
					log.debug("conf from CompanyRegistration: " + AppGlobals.Conf.toString(1));
					apeContinue();
					return true;

				case "DALLATRA.TESTI":
					AppGlobals.Conf.put("kalustoQuery", true);
					AppGlobals.Conf.put("tmcpName", "Peab");
					AppGlobals.Conf.put("tmcpName2", "Cargo Dallatra");
					AppGlobals.Conf.put("mainActivity","MainActivity") ;
					AppGlobals.Conf.put("mainActivity2", "kpn.KPNMainActivity");
					AppGlobals.Conf.put("tmcpAddrs2", "server1.example");
					AppGlobals.Conf.put("tmcpPort2", 6668);
					AppGlobals.saveClientConf();
					log.debug("conf from CompanyRegistration: " + AppGlobals.Conf.toString(1));
					Log.wtf("conf from CompanyRegistration: ",AppGlobals.Conf.toString(1));
					apeContinue();
					return true;

				case "DALLATRA.FRAPPE":
					AppGlobals.Conf.put("region", "se");
					AppGlobals.Conf.put("tmcpName", "Frappe");
					AppGlobals.Conf.put("mainActivity", "MainActivity");
					AppGlobals.saveClientConf();
					log.debug("conf from CompanyRegistration: " + AppGlobals.Conf.toString(1));
					apeContinue();
					return true;

				case DENMARK:
					AppGlobals.Conf.put("region", "dk");
					AppGlobals.Conf.put("tmcpName", "Frappe");
					AppGlobals.Conf.put("mainActivity", "MainActivity");
					AppGlobals.saveClientConf();
					log.debug("conf from CompanyRegistration: " + AppGlobals.Conf.toString(1));
					apeContinue();
					return true;

				case "CANTONA.TESTI":
					AppGlobals.Conf.put("tmcpAddrs", "server2.example");
					AppGlobals.Conf.put("tmcpName", "YIT");
					AppGlobals.Conf.put("mainActivity","MainActivity") ;
					AppGlobals.Conf.put("tmcpAddrs2", "server2.example");
					AppGlobals.Conf.put("tmcpPort2", 6668);
					AppGlobals.Conf.put("tmcpName2", "Cargo STD");
					AppGlobals.Conf.put("mainActivity2", "kpn.KPNMainActivity");
					AppGlobals.saveClientConf();
					log.debug("conf from CompanyRegistration: " + AppGlobals.Conf.toString(1));
					apeContinue();
					return true;

				case "BUFFON.TESTI":
					AppGlobals.Conf.put("tmcpAddrs", "server1.example");
					AppGlobals.Conf.put("tmcpName", "YIT");
					AppGlobals.Conf.put("mainActivity","MainActivity") ;
					AppGlobals.Conf.put("tmcpAddrs2", "server1.example");
					AppGlobals.Conf.put("tmcpPort2", 6668);
					AppGlobals.Conf.put("tmcpName2", "Cargo STD");
					AppGlobals.Conf.put("mainActivity2", "kpn.KPNMainActivity");
					AppGlobals.saveClientConf();
					log.debug("conf from CompanyRegistration: " + AppGlobals.Conf.toString(1));
					apeContinue();
					return true;

				default:
					ApeAndroid.showDialogOk( getString(R.string.companyreg_dlg_title), getString(R.string.companyreg_dlg_error_invalidregcode), this);
					return false;
			}
		}
		catch (Exception e) {
			// Any exception while filling or saving the configuration is logged and reported with
			// a generic error dialog, and the activity stays open.
			log.error("onExistingCompanySave",e);
			ApeAndroid.showDialogOk( getString(R.string.companyreg_dlg_title), getString(R.string.companyreg_dlg_error_unknown), this);
			return false;
		}

	}

	/**
	 * Commits the registered flag synchronously so it is stored before the global re-init. It then
	 * starts LoginActivity and finishes this activity so it is not left on the back stack.
	 */
	private void apeContinue() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("companyRegistered", true);
		editor.commit();
		// reinitialize
		log.debug("Forcing re-init...");
		AppGlobals.forceReinitialize(getApplicationContext());
		Intent loginActivity = new Intent(getApplicationContext(), LoginActivity.class);
		startActivity(loginActivity);
		finish();
	}

}
