/*
 * Mailbox screen with two action-bar tabs, inbox and send message, linked both ways to a ViewPager
 * whose pages come from MailboxTabsPagerAdapter. Opening the screen resets the mailbox's unread
 * count. Destroying it resets the count again and clears the open flag, so the next incoming
 * message can reopen it. While resumed, a handler on the UI thread refreshes the connection and
 * GPS menu icons once a second. The options menu also toggles auto-show of new messages, edits
 * chauffeur settings stored in AppGlobals.Conf and shows connection, GPS and data info dialogs.
 */
package fi.dallatra.ape;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeUtil;
import fi.dallatra.ape.util.MailboxTabsPagerAdapter;

import org.apache.log4j.Logger;

public class MailboxActivity extends FragmentActivity implements ActionBar.TabListener {

	private ViewPager viewPager;
	private MailboxTabsPagerAdapter adapter;
	private MenuItem gps;

	private ExpandableListView listview;
	private Runnable bgRunnable;
	private Handler bgHandler;
	private final String TAG = "MailboxActivity";
	private Logger log;
	private String[] tabs;
	private Menu menu = null;
	/**
	 * True between onStart and onStop.
	 */
	private boolean active = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tabs = new String[] { getString(R.string.inbox),
				getString(R.string.send_message) };
		// The theme is applied before setContentView, so the layout is inflated after it.
		ApeUtil.onActivityCreateSetTheme(this);

		setContentView(R.layout.activity_mailbox);

		// AppGlobals is initialized before AppGlobals.Mailbox is used on the following lines.
		AppGlobals.initialize(this.getApplicationContext());
		log = Logger.getLogger(this.getLocalClassName());

		// Opening the screen counts as having seen all new messages.
		AppGlobals.Mailbox.setNewMessageCount(0);

		viewPager = (ViewPager) findViewById(R.id.activity_mailbox_viewpager);

		adapter = new MailboxTabsPagerAdapter(
				getSupportFragmentManager());
		viewPager.setAdapter(adapter);

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		viewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int arg0) {
						// Swipes select the matching tab; onTabSelected drives the other
						// direction.
						actionBar.setSelectedNavigationItem(arg0);

					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					@Override
					public void onPageScrollStateChanged(int arg0) {
					}
				});

		// onTabSelected passes the tab position straight to the pager, so tab order must match
		// page order.
		for (String tab_name : tabs) {
			actionBar.addTab(actionBar.newTab().setText(tab_name)
					.setTabListener(this));
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction("CLOSE_ALL");

		createBgHandler();

	}

	@Override
	public void onStart() {
		super.onStart();
		active = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		active = false;
	}

	private void setOnClickListener() {
		// ListView child click listener
		listview
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						Log.d(TAG, "onChildClick: " + groupPosition + " id="
								+ id + " " + v);

						// Returning false leaves the click unconsumed.
						return false;
					}
				});
	}

	/**
	 * A SINGLE_TOP launch from showMailbox while this screen is on top arrives here; nothing is
	 * refreshed.
	 */
	protected void onNewIntent(Intent intent) {
		Log.d(TAG, "MailboxActivity reopened (NewIntent)");

	}

	/**
	 * Create background handler for UI updates
	 */
	private void createBgHandler() {
		// Created in onCreate, so its posts run on the UI thread's looper.
		bgHandler = new Handler();
		bgRunnable = new Runnable() {
			@Override
			public void run() {
				updateIcons();
				// The runnable reposts itself, giving a 1000 ms refresh until removeCallbacks in
				// onPause or onDestroy.
				bgHandler.postDelayed(this, 1000);
			}
		};
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_base, menu);
		// updateIcons reads menu and gps, so both are set before it is called below.
		this.menu = menu;
		gps = menu.findItem(R.id.action_gps);

		// The mailbox shortcut is hidden on this screen.
		menu.findItem(R.id.action_imsg).setVisible(false);

		updateIcons();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		if (id == R.id.action_mainactivity_icon_internet) {
			if (AppGlobals.Comm(this.getApplicationContext()).isConnected()) {
				ApeAndroid.showDialogOk(
						getString(R.string.gprs_connection),
						getString(R.string.gprs_connection_ok), this);
			} else {
				ApeAndroid.showDialogOk(
						getString(R.string.gprs_connection),
						getString(R.string.gprs_connection_notok),
						this);
			}
			return true;
		}
		if (id == R.id.action_mailbox_newmessages) {
			MenuItem menuITem = menu.findItem(R.id.action_mailbox_newmessages);
			// The new state is the inverse of the item's own checkmark and is copied into the
			// mailbox's auto-show flag; for example, unchecked becomes checked and auto-show turns
			// on.
			boolean set = !menuITem.isChecked();
			Log.d(TAG, "set autoShowNewMessages: " + set);
			menuITem.setChecked(set);
			AppGlobals.Mailbox.setAutoShowNewMessage(set);
			if (set) {
				Toast.makeText(this,
						R.string.action_mailbox_newmessages_on,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this,
						R.string.action_mailbox_newmessages_off,
						Toast.LENGTH_SHORT).show();
			}

			return true;
		}
		if (id == R.id.action_imsg) {
			AppGlobals.Mailbox.showMailbox(this);
			return true;
		}
		if (id == R.id.action_chauffeursettings) {
			showChauffeurSettingsDialog();

			return true;
		}

		// This branch, and the theme and manual-update branches, don't return true and fall
		// through to super.onOptionsItemSelected.
		if (id == R.id.action_gps) {
			if (ApeLocationService.hasGPSFix) {
				ApeAndroid.showDialogOk(
						getString(R.string.gps_connection),
						getString(R.string.gps_ok), this);
			} else {
				ApeAndroid.showDialogOk(
						getString(R.string.gps_connection),
						getString(R.string.gps_not_ok), this);
			}
		} else if (id == R.id.action_theme) {
		} else if (id == R.id.action_sessioninfo) {
			// Any exception while building the info text is logged, and no dialog is shown.
			try {
				String message = "";
				message += getString(R.string.areas_loaded)
						+ ": "
						+ (AppGlobals.TDS(getApplicationContext())
								.isLocationsReady() ? getString(R.string.yes)
								: getString(R.string.no2)) + "\n";
				message += getString(R.string.area_database)
						+ ": "
						+ AppGlobals.TDS(getApplicationContext())
								.getLocationsVersion();
				ApeAndroid.showDialogOk(getString(R.string.sessioninfo_title), message, this);
			} catch (Exception e) {
				log.error("Datainfo show: ", e);
			}
			return true;
		} else if (id == R.id.action_manualsqliteupdate) {
			try {
				log.info("** Manual SQLiteUpdate invoked **");
				// Requests a data update with the fixed arguments shown; a thrown exception
				// becomes an error dialog.
				AppGlobals.Comm(getApplicationContext()).GetPatsDataUpdateCSV(
						true, "2000-01-01 00:00:00");
			} catch (Exception e) {
				log.error("action_manualsqliteupdate", e);
				ApeAndroid
						.showDialogOk(getString(R.string.error),
								getString(R.string.sending_update_request_failed_msg), this);
			}
		} else if (id == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Fields start from AppGlobals.Conf values, with meterDiscount shown as its decimal string.
	 */
	public void showChauffeurSettingsDialog() {
		final Dialog dlg = new Dialog(this);
		dlg.setContentView(R.layout.dialog_chauffeursettings);
		dlg.setTitle(getString(R.string.action_chauffeursettings));

		final EditText etCName, etCId, etCPhone, etDiscount;
		final TextView tvTravelPaymentId;
		final EditText etEMail;

		etCName = (EditText) dlg.findViewById(R.id.chauffeur_cname);
		etCId = (EditText) dlg.findViewById(R.id.chauffeur_cid);
		etCPhone = (EditText) dlg.findViewById(R.id.chauffeur_cphone);
		etDiscount = (EditText) dlg.findViewById(R.id.chauffeur_discount);
		tvTravelPaymentId = (TextView) dlg
				.findViewById(R.id.chauffeur_travelpaymentid);
		etEMail = (EditText) dlg.findViewById(R.id.chauffeur_cemail);

		etCName.setText(AppGlobals.Conf.optString("cCompanyName"));
		etCId.setText(AppGlobals.Conf.optString("cCompanyId"));
		etCPhone.setText(AppGlobals.Conf.optString("cPhone"));
		etDiscount.setText(String.valueOf(AppGlobals.Conf
				.optInt("meterDiscount")));
		etEMail.setText(AppGlobals.Conf.optString("cEmail"));

		Button ok, cancel;
		ok = (Button) dlg.findViewById(R.id.chauffeur_okBtn);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					log.info("CHAUFFEUR SETTINGS MODIFIED:");
					log.debug("My discount-%: " + etDiscount.getText());
					// The discount is parsed first, so input like "12.5" or an empty field throws
					// before any key is written, shows the format toast and keeps the dialog open;
					// "12" stores 12.
					AppGlobals.Conf.put("meterDiscount",
							Integer.valueOf(etDiscount.getText().toString()));
					// the data in edittextfileds will use in save data
					AppGlobals.Conf.put("cCompanyName", etCName.getText());

					AppGlobals.Conf.put("cCompanyId", etCId.getText());

					AppGlobals.Conf.put("cPhone", etCPhone.getText());

					AppGlobals.Conf.put("cEmail", etEMail.getText());
					// SaveClientConf
					AppGlobals.saveClientConf();
					Toast.makeText(getApplicationContext(),
							getString(R.string.settings_saved_successfully),
							Toast.LENGTH_SHORT).show();
					// The dialog closes only after a successful save.
					dlg.dismiss();
				} catch (NumberFormatException e) {
					log.error("saveChauffeurSettings NFE", e);
					Toast.makeText(getApplicationContext(),
							getString(R.string.discount_percent_wrong_format_msg),
							Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					log.error("saveChauffeurSettings", e);
					Toast.makeText(getApplicationContext(),
							getString(R.string.unexpected_error_in_saving_msg),
							Toast.LENGTH_SHORT).show();
				}

			}
		});
		cancel = (Button) dlg.findViewById(R.id.chauffeur_cancelBtn);
		cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				dlg.dismiss();

			}
		});

		dlg.show();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");

		// The first refresh comes 1000 ms after resume; onPause removes it so no refresh runs
		// while paused.
		bgHandler.postDelayed(bgRunnable, 1000);
	}

	@Override
	public void onPause() {
		super.onPause();
		bgHandler.removeCallbacks(bgRunnable);
	}

	/**
	 * Relies on menu and gps from onCreateOptionsMenu; each call picks both icons again from the
	 * current connection and GPS state.
	 */
	private void updateIcons() {
		// Set active icons
		MenuItem internet = menu
				.findItem(R.id.action_mainactivity_icon_internet);
		if (AppGlobals.Comm(getApplicationContext()).isConnected()) {
			internet.setIcon(getResources().getDrawable(R.drawable.server_good));
		} else {
			internet.setIcon(getResources().getDrawable(R.drawable.server_alert));
		}

		if (ApeLocationService.hasGPSFix) {
			gps.setIcon(getResources().getDrawable(R.drawable.gps_good));
		} else {
			gps.setIcon(getResources().getDrawable(R.drawable.gps_alert));
		}
	}

	/**
	 * Click handler for a layout button; clears the open flag before finishing so auto-show can
	 * reopen the mailbox at once.
	 */
	public void OnCloseClick(View v) {
		Log.d("Mailbox", "OnClose");
		AppGlobals.Mailbox.IsCurrentlyOpen = false;
		this.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		bgHandler.removeCallbacks(bgRunnable);
		// These resets run on every destroy, including exits that never pass through OnCloseClick.
		AppGlobals.Mailbox.setNewMessageCount(0);
		AppGlobals.Mailbox.IsCurrentlyOpen = false;
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Passing false switches pages without the scroll animation.
		viewPager.setCurrentItem(tab.getPosition(), false);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

}
