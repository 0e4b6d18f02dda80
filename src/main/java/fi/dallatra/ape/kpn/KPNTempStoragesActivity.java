/*
 * Fetches the temporarily stored loads from the server, shows them in an expandable list with one
 * detail child per load, and lets the driver claim a load to carry on its trip. On creation it
 * registers as a location listener, builds a spinner dialog and requests the loads. Each JSON row
 * that parses becomes an ApeTempStorage, is reverse-geocoded to an address and is appended to the
 * shared tempStorages list that the inner adapter reads. Only one group stays expanded, tracked in
 * lastExpandedPosition. While a group is open, location callbacks redraw the list so its distance
 * stays current. The drive button asks the server to change the load's state and, on result 1,
 * turns the load into trip data and opens the loading screen.
 */
package fi.dallatra.ape.kpn;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.android.volley.VolleyError;

import fi.dallatra.ape.ApeLocationService;
import fi.dallatra.ape.BaseActivity;
import fi.dallatra.ape.R;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.util.ApeUtil;
import fi.dallatra.ape.volley.VolleyRequests;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KPNTempStoragesActivity extends BaseActivity implements ApeLocationService.Listener {

	private Logger 								log;
	private ExpandableListView 					listView;
	private TempStoragesAdapter 				adapter;
	/**
	 * Backing list for the adapter, read directly by the inner class. getTempStorages replaces it
	 * with a new list on each fetch, including retries.
	 */
	private ArrayList<ApeTempStorage> 		tempStorages;
	/**
	 * Position of the open group, or -1 when none has been opened. The location callbacks only
	 * refresh the list when this is not -1.
	 */
	private int 								lastExpandedPosition 	= -1;
	/**
	 * Shared by the fetch and by beginDrive. It is shown when a request starts and cancelled on
	 * every reply path, and on some per-row failures as well.
	 */
	private ProgressDialog 					progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApeUtil.onActivityCreateSetTheme(this);
		setContentView(R.layout.activity_kpntemp_storages);

		log = Logger.getLogger("KPNTempStorages");
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Paired with removeListener in onDestroy, so update and updateNoFix are only delivered
		// between these two points.
		ApeLocationService.addListener(this);

		progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.wait_a_moment));
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		// The success callback calls adapter.notifyDataSetChanged. The fetch therefore relies on
		// the reply arriving after the adapter is created and set a few lines below.
		getTempStorages();

		listView = (ExpandableListView)findViewById(R.id.storages_listview);
		adapter = new TempStoragesAdapter(this);
		listView.setAdapter(adapter);
		// Collapses the previously open group whenever another one opens. Example: opening group 2
		// sets the position from -1 to 2. Opening group 5 then collapses group 2 and stores 5.
		listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				if (lastExpandedPosition != -1 && groupPosition != lastExpandedPosition) {
		            listView.collapseGroup(lastExpandedPosition);
		            }               
				if(groupPosition==lastExpandedPosition) {
		            	lastExpandedPosition = -1;
		            }
		            lastExpandedPosition = groupPosition;
			}
        });
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The home arrow enabled in onCreate closes this screen instead of navigating up.
		if (id == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		ApeLocationService.removeListener(this);
		super.onDestroy();
	}

	/**
	 * Shows the spinner, starts an empty list and requests all stored loads. Each success row is
	 * parsed, geocoded and added. An error offers a retry that calls this method again, or closes
	 * the activity.
	 */
	private void getTempStorages() {

		progress.show();
		tempStorages = new ArrayList<ApeTempStorage>();

		Log.d("BEFORE REQUEST", "HEP");

		VolleyRequests.getTempStorages(new VolleyRequests.VolleyCallback() {
			@Override
			public void onSuccess(JSONArray result) {

				for (int i = 0; i < result.length(); i++) {

					// GET SPECIFIC "CELL" FROM RESULT ARRAY
					JSONObject obj = null;
					// A row that is not a JSON object leaves obj null. That row is skipped, but
					// the list is still refreshed below.
					try {
						obj = result.getJSONObject(i);

					} catch (JSONException e) {
						e.printStackTrace();
					}

					// IF WE GOT A VALID OBJECT
					if (obj != null) {

						ApeTempStorage store;
						// FETCH RELEVANT FIELDS FROM THE RETURNED JSON OBJECT
						try {

							Log.d("FETCHING STUFF", "HEP");
							int id                                      = obj.optInt("id");

							// org.json's optString gives "" for a missing key and the text "null"
							// for a JSON null. The adapter compares these weighbill ids against
							// "null" to decide which halves to show.
							String patsID                               = obj.optString("vaakakirjat_pats_id");
							String patsIDRear                           = obj.optString("vaakakirjat_pats_id_rear");

							int car_id                                  = obj.optInt("car_id");

							int customer_id                             = obj.optInt("customer_id");
							int customer_id_rear                        = obj.optInt("customer_id_rear");
							String customer_name                        = obj.optString("customer_name");
							String customer_name_rear                   = obj.optString("customer_name_rear");

							int driver_id                               = obj.optInt("driver_id");

							int worksite_id                             = obj.optInt("worksite_id");
							int worksite_id_rear                        = obj.optInt("worksite_id_rear");
							String worksite_name                        = obj.optString("worksite_name");
							String worksite_name_rear                   = obj.optString("worksite_name_rear");

							String comment                              = obj.optString("comment");

							// Amounts default to 0.00 when absent, so summing the front and rear
							// amounts in the child view stays numeric.
							double mass_amount                          = obj.optDouble("mass_amount", 0.00);
							double mass_amount_rear                     = obj.optDouble("mass_amount_rear", 0.00);
							int mass_id                                 = obj.optInt("mass_id");
							int mass_id_rear                            = obj.optInt("mass_id_rear");
							String mass_name                            = obj.optString("mass_name");
							String mass_name_rear                       = obj.optString("mass_name_rear");
							String mass_type                            = obj.optString("mass_type");
							String mass_type_rear                       = obj.optString("mass_type_rear");

							int travel_start_meters                     = obj.optInt("travel_start_meters");
							// A missing or malformed date string makes parse throw ParseException.
							// That rejects the whole row through the catch below.
							Date travelStartTimeOriginal                = ApeFormat.sqlDateTimeFormat().parse(obj.optString("travel_start_time_original"));
							Date travel_start_time                      = ApeFormat.sqlDateTimeFormat().parse(obj.optString("travel_start_time"));
							Date travel_stop_time                       = ApeFormat.sqlDateTimeFormat().parse(obj.optString("travel_stop_time"));
							// The durations and distances are read with optInt and then widened to
							// long.
							long travel_pause_time                      = obj.optInt("travel_pause_time");
							long travel_wait_time                       = obj.optInt("travel_wait_time");

							long driving_time                           = obj.optInt("driving_duration");
							long driving_distance                       = obj.optInt("driving_distance");
							Date driving_start_time                     = ApeFormat.sqlDateTimeFormat().parse(obj.optString("driving_start_time"));

							long loading_time                           = obj.optInt("loading_duration");
							int loading_meters                          = obj.optInt("loading_distance");
							Date loading_start_time                     = ApeFormat.sqlDateTimeFormat().parse(obj.optString("loading_start_time"));

							long unload_time                            = obj.optInt("unload_duration");
							int unload_meters                           = obj.optInt("unload_distance");
							Date unload_start_time                      = ApeFormat.sqlDateTimeFormat().parse(obj.optString("unload_start_time"));

							Double latitude                             = obj.optDouble("latitude");
							Double longitude                            = obj.optDouble("longitude");

							int tyonumero                               = obj.optInt("tyonumerot_tyonumero");

							int tyonumero_rear                          = obj.optInt("tyonumerot_tyonumero_rear");

							int travel_type								= obj.optInt("travel_type");

							int vehicleType								= obj.optInt("travel_vehicletype");

							store = new ApeTempStorage(id, patsID, patsIDRear, car_id, customer_id, customer_id_rear, customer_name, customer_name_rear, driver_id, worksite_id,
									worksite_id_rear, worksite_name, worksite_name_rear, comment, mass_amount, mass_amount_rear, mass_id, mass_id_rear, mass_name, mass_name_rear, mass_type, mass_type_rear,
									travel_start_meters, travelStartTimeOriginal, travel_start_time, travel_stop_time, travel_pause_time, travel_wait_time, driving_time, driving_distance, driving_start_time,
									loading_time, loading_meters, loading_start_time, unload_time, unload_meters, unload_start_time, latitude, longitude, tyonumero, tyonumero_rear, travel_type,
									vehicleType);


							Log.d("AFTER STUFF", "HEP");

						} catch (ParseException e) {
							// A row with a bad date is dropped. The spinner is cancelled early,
							// but the loop continues with the remaining rows.
							progress.cancel();
							e.printStackTrace();
							adapter.notifyDataSetChanged();
							continue;
						}

						try {
							Address address = null;

							// The reverse geocoding runs inside the reply callback and asks for at
							// most one address per load.
							Geocoder geo = new Geocoder(KPNTempStoragesActivity.this);
							List<Address> addressList;

							// Zero coordinates count as no location, so no lookup is done and the
							// address becomes "?".
							if (store.latitude != 0 && store.longitude != 0) {
								addressList = geo.getFromLocation(store.latitude, store.longitude, 1);
								if (addressList != null && !addressList.isEmpty()) {
									address = addressList.get(0);
								}
							}

							if(address != null){
								// The first two address lines are joined with ", " when the second one exists.
								String secondLine = address.getAddressLine(1);
								// Example: with lines "A" and "B" the text is "A, B". With no
								// second line it is just "A".
								store.locationAddress = (secondLine != null ? new StringBuilder().append(address.getAddressLine(0)).append(", ").append(secondLine).toString() : address.getAddressLine(0));
							}else{
								store.locationAddress = "?";
							}

						} catch (IOException e) {
							// When the geocoder fails, the load is still added below, but
							// locationAddress is left unset. The spinner is cancelled early here
							// as well.
							progress.cancel();
							e.printStackTrace();
						}

						tempStorages.add(store);

					}

					// Runs once per row, so the list fills in as rows are processed rather than
					// once at the end.
					adapter.notifyDataSetChanged();

				}
				progress.cancel();
			}

			@Override
			public void onError(VolleyError error) {
				progress.cancel();
				log.error("Error getting tempstorages: " + error.toString());
				// The first listener retries the whole fetch and the second closes the screen, so
				// the user never sees a list left over from a failed load.
				ApeAndroid.showDialog2Input(getString(R.string.error_title), getString(R.string.get_tempstorages_error_retry), KPNTempStoragesActivity.this, new DialogInterface.OnClickListener(){
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	getTempStorages();
		            }
		        }, new DialogInterface.OnClickListener(){
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                finish();
		            }
		        });
			}
		}, this);
	}

	/**
	 * Asks the server to set this load's state to 1 and passes the load's id. The reply's "result"
	 * field decides whether the trip starts or a failure dialog is shown.
	 */
	public void beginDrive(final ApeTempStorage tempStorage) {
		progress.show();

		VolleyRequests.setTempStorageState(new VolleyRequests.VolleyCallback() {
			@Override
			public void onSuccess(JSONArray result) {
				progress.cancel();

				JSONObject obj = null;

				// An empty or malformed reply makes getJSONObject throw. The method then shows an
				// error dialog and returns.
				try {
					// Only the first element of the reply is inspected.
					obj = result.getJSONObject(0);
				} catch (JSONException e) {
					e.printStackTrace();
					ApeAndroid.showDialogOk(getString(R.string.error_title), getString(R.string.error_beginning_tempstorage_drive), KPNTempStoragesActivity.this);
					return;
				}

				int res = obj.optInt("result");

				// Result 1 means the state change was accepted. Any other value leaves the load
				// unclaimed, and the user is told the status was not changed.
				if (res == 1) {

					log.debug("Storage state change success for id " + tempStorage.id);

					try {

						ApeTripData tripData = new ApeTripData();
						tripData.fromTempStorage(tempStorage, getApplicationContext());
						Intent intent = new Intent(KPNTempStoragesActivity.this, KPNLoadingActivity.class);
						// The flag marks the trip as resumed from storage for KPNLoadingActivity,
						// which receives it under the "tripData" extra.
						tripData.startedFromTempStorage = 1;

						intent.putExtra("tripData", tripData);
						log.debug("Starting temp storage trip.");
						log.debug("TEMPSTORAGE:");
						log.debug(tempStorage.toString());
						log.debug("TRIPDATA:");
						log.debug(tripData.toString());
						startActivity(intent);

						// This screen is finished after the loading activity starts, so Back from
						// there does not return to this list.
						KPNTempStoragesActivity.this.finish();

					} catch (JSONException e) {
						// If converting the load fails, the error is only printed. The spinner is
						// already gone and the user stays on this list.
						e.printStackTrace();
					}

				} else {
					log.debug("Storage state change failed! Someone already got the cargo?");
					ApeAndroid.showDialogOk(getString(R.string.error_title), getString(R.string.tempstorage_begin_failed_status_not_changed), KPNTempStoragesActivity.this, new DialogInterface.OnClickListener(){
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			            	// Only redraws the existing rows and does not fetch the list again.
			            	runOnUiThread(new Runnable() {
								@Override
								public void run() {
									adapter.notifyDataSetChanged();
								}
							});
			            }
			        });
				}
			}

			@Override
			public void onError(VolleyError error) {
				progress.cancel();
				log.error("Error sending temp storage state change!");
				ApeAndroid.showDialogOk(getString(R.string.error_title), getString(R.string.error_beginning_tempstorage_drive), KPNTempStoragesActivity.this);
			}
		}, this, 1, tempStorage.id);
	}

	/**
	 * Location callback. It redraws only while a group is open, because only the open child shows
	 * the distance to the load.
	 */
	@Override
	public void update(Context context) {
		if(lastExpandedPosition != -1){
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Presents tempStorages as groups in list order. Each group has exactly one child holding the
	 * details and the drive button. The theme value picks between two layout sets for both rows.
	 */
	public class TempStoragesAdapter extends BaseExpandableListAdapter {

		private Activity mActivity = null;

	    public TempStoragesAdapter(Activity activity) {
	        this.mActivity = activity;
	    }

	    @Override
	    public int getGroupCount() {
	        return tempStorages.size();
	    }

	    @Override
	    public boolean hasStableIds() {
	        // Ids are not declared stable, even though getGroupId returns the server id of each
	        // load.
	        return false;
	    }

	    @Override
	    public Object getGroup(int groupPosition) {
	        return null;
	    }

	    @Override
	    public long getGroupId(int groupPosition) {
	        return tempStorages.get(groupPosition).id;
	    }

	    @Override
	    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
	        if (convertView == null) {
	            LayoutInflater inflater = (LayoutInflater) this.mActivity.getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	            // A theme value of 1 uses the storage_group layout; any other value uses the _day
	            // variant.
	            if(ApeUtil.getTheme() == 1)
	            	convertView = inflater.inflate(R.layout.storage_group, null);
	            else
	            	convertView = inflater.inflate(R.layout.storage_group_day, null);
	        }

	        ApeTempStorage tempStorage = tempStorages.get(groupPosition);

	        TextView worksite = (TextView)convertView.findViewById(R.id.storage_group_worksite);
	        TextView customer = (TextView)convertView.findViewById(R.id.storage_group_customer);
	        TextView mass = (TextView)convertView.findViewById(R.id.storage_group_mass);
	        TextView stop = (TextView)convertView.findViewById(R.id.storage_group_stoptime);

	        stop.setText(ApeFormat.dateTimeFormat().format(tempStorage.travelStopTime));

	        // There are three display cases. With both front and rear weighbill ids, the front
	        // values are shown and a rear line is added only where the rear value differs. With
	        // only a front id, only the front values are shown. Otherwise the rear values are
	        // shown, including when both ids are "null".
	        if (!tempStorage.patsId.equals("null") && !tempStorage.patsIdRear.equals("null")) {   //Vaakakirja or 2 vaakakirjaa.

	    		customer.setText(tempStorage.customerId + " " + tempStorage.customerName);
				if(tempStorage.customerIdRear != tempStorage.customerId){
					customer.append("\n" + tempStorage.customerIdRear + " " +tempStorage.customerNameRear);
				}

				worksite.setText(tempStorage.tyonumero + "  " + tempStorage.worksiteName);
				if(tempStorage.worksiteId != tempStorage.worksiteIdRear){
					worksite.append("\n" + tempStorage.tyonumeroRear + " " + tempStorage.worksiteNameRear);
				}

				mass.setText(tempStorage.massId + " " + tempStorage.massName);
				if(tempStorage.massId != tempStorage.massIdRear){
					mass.append("\n" + tempStorage.massIdRear + " " + tempStorage.massNameRear);
				}

	    	} else if(!tempStorage.patsId.equals("null")) {	//Yksi vaakakirja kyseessä

	    		customer.setText(tempStorage.customerId + " " + tempStorage.customerName);
				worksite.setText(tempStorage.tyonumero + "  " + tempStorage.worksiteName);
				mass.setText(tempStorage.massId + " " + tempStorage.massName);

	    	} else {

	    		customer.setText(tempStorage.customerIdRear + " " +tempStorage.customerNameRear);
				worksite.setText(tempStorage.tyonumeroRear + "  " + tempStorage.worksiteNameRear);
				mass.setText(tempStorage.massIdRear + " " + tempStorage.massNameRear);

	    	}

	        // Gray marks the one expanded group, and transparent resets recycled rows.
	        if (isExpanded) {
	        	convertView.setBackgroundColor(Color.GRAY);
	        }else {
	        	convertView.setBackgroundColor(Color.TRANSPARENT);
	        }

	        return convertView;
	    }

	    @Override
	    public boolean isChildSelectable(int groupPosition, int childPosition) {
	        return false;
	    }

	    @Override
	    public Object getChild(int groupPosition, int childPosition) {
	        return null;
	    }

	    @Override
	    public long getChildId(int groupPosition, int childPosition) {
	        return 0;
	    }

	    @Override
	    public int getChildrenCount(int groupPosition) {
	        // Every group has exactly one child, the detail view.
	        return 1;
	    }

	    @Override
	    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

	        if (convertView == null) {
	            LayoutInflater inflater = (LayoutInflater) this.mActivity.getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	            if(ApeUtil.getTheme() == 1)
	            	convertView = inflater.inflate(R.layout.kpn_temp_storage_child, null);
	            else
	            	convertView = inflater.inflate(R.layout.kpn_temp_storage_child_day, null);
	        }

	        // Final so the click listener below can capture the load for this position.
	        final ApeTempStorage tempStorage = tempStorages.get(groupPosition);

	        TextView starttime = (TextView)convertView.findViewById(R.id.kpn_tempstorage_child_starttime);
	        TextView unload = (TextView)convertView.findViewById(R.id.kpn_tempstorage_child_unload);
	        TextView customer = (TextView)convertView.findViewById(R.id.kpn_tempstorage_child_customer);
	        TextView worksite = (TextView)convertView.findViewById(R.id.kpn_tempstorage_child_worksite);
	        TextView mass = (TextView)convertView.findViewById(R.id.kpn_tempstorage_child_laatu);
	        TextView location = (TextView)convertView.findViewById(R.id.kpn_tempstorage_child_location);
	        TextView distance = (TextView)convertView.findViewById(R.id.kpn_tempstorage_child_distance);
	        TextView comment = (TextView)convertView.findViewById(R.id.kpn_tempstorage_child_comment);
	        TextView travelType = (TextView)convertView.findViewById(R.id.kpn_tempstorage_child_traveltype);
	        Button drive = (Button)convertView.findViewById(R.id.kpn_tempstorage_child_drive);

	        // The listener is set again on every bind because convertView can be recycled from
	        // another group.
	        drive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					beginDrive(tempStorage);
				}
			});

	        if (!tempStorage.patsId.equals("null") && !tempStorage.patsIdRear.equals("null")) {   //Vaakakirja or 2 vaakakirjaa.

        		if(String.valueOf(tempStorage.customerId).equals("-1")){
        			//TODO: show customer if it's added manually
        		}
        		if(String.valueOf(tempStorage.customerIdRear).equals("-1")){
        			//TODO: show customer if it's added manually
        		}
        		if(String.valueOf(tempStorage.worksiteId).equals("-1")){
					//TODO: show worksite if it's added manually
				}
        		if(String.valueOf(tempStorage.worksiteIdRear).equals("-1")){
					//TODO: show worksite if it's added manually
				}
				if(String.valueOf(tempStorage.massId).equals("-1")){
					//TODO: show mass if it's added manually
				}
				if(String.valueOf(tempStorage.massIdRear).equals("-1")){
					//TODO: show mass if it's added manually
				}

    		customer.setText(tempStorage.customerId + " " + tempStorage.customerName);
			if(tempStorage.customerId != tempStorage.customerIdRear){
				customer.append("\n" + tempStorage.customerIdRear + " " +tempStorage.customerNameRear);
			}

			worksite.setText(tempStorage.tyonumero + " " + tempStorage.worksiteName);
			if(tempStorage.worksiteId != tempStorage.worksiteIdRear){
				worksite.append("\n" + tempStorage.tyonumeroRear + " " + tempStorage.worksiteNameRear);
			}

			// With the same mass on both halves, one line shows the summed amount. Example: 10.5
			// and 4.0 show as 14.5 followed by the front massType. Different masses get one line
			// each with their own amount and type.
			if(tempStorage.massId == tempStorage.massIdRear){
				mass.setText(tempStorage.massId + " " + tempStorage.massName + " ("+(tempStorage.massAmount + tempStorage.massAmountRear) + tempStorage.massType + ")");
			}else{
				mass.setText(tempStorage.massId + " " + tempStorage.massName + " (" + tempStorage.massAmount + tempStorage.massType + ")\n" + tempStorage.massIdRear + " " + tempStorage.massNameRear + " (" + tempStorage.massAmountRear + tempStorage.massTypeRear + ")");
			}

    	} else if(!tempStorage.patsId.equals("null")) {	//Yksi vaakakirja kyseessä

    		customer.setText(tempStorage.customerId + " " + tempStorage.customerName);
			worksite.setText(tempStorage.tyonumero + " " + tempStorage.worksiteName);
			mass.setText(tempStorage.massId + " " + tempStorage.massName + " (" + tempStorage.massAmount + tempStorage.massType + ")");

    	} else {

    		customer.setText(tempStorage.customerIdRear + " " + tempStorage.customerNameRear);
			worksite.setText(tempStorage.tyonumeroRear + " " + tempStorage.worksiteNameRear);
			mass.setText(tempStorage.massIdRear + " " + tempStorage.massNameRear + " (" + tempStorage.massAmountRear + tempStorage.massTypeRear + ")");

    	}

	        starttime.setText(ApeFormat.dateTimeFormat().format(tempStorage.travelStartTimeOriginal));
	        unload.setText(ApeFormat.dateTimeFormat().format(tempStorage.travelStopTime));
	        comment.setText(tempStorage.comment);

	        // Travel type 1 and 2 map to text resources, and any other value shows "?".
	        switch(tempStorage.travelType){
	        	case 1:
	        		travelType.setText(getString(R.string.kpn_contract_drive));
	        		break;
	        	case 2:
	        		travelType.setText(getString(R.string.mass_drop_hourwork));
	        		break;
	        	default:
	        		travelType.setText("?");
	        		break;
	        }

	        if (tempStorage.latitude != 0 && tempStorage.longitude != 0) {


	        	// Without a GPS fix, the distance cannot be computed from the service's last
	        	// position, so "?" is shown.
	        	if(!ApeLocationService.hasGPSFix)
	        		distance.setText("?");
	        	else{

		        	float dist;

		        	Location A = new Location("locA");
		        	Location B = new Location("locB");

		        	A.setLatitude(ApeLocationService.latitude);
		        	A.setLongitude(ApeLocationService.longitude);
		        	B.setLatitude(tempStorage.latitude);
		        	B.setLongitude(tempStorage.longitude);

		        	// distanceTo returns metres along the earth's surface. Example: 1234 m becomes
		        	// 1.234, which is shown as "1.2 km".
		        	dist = A.distanceTo(B);

		        	//Convert to km.
		        	dist = dist / 1000;

		        	// String.format uses the default locale, so the decimal separator may be a
		        	// comma.
		        	String formatted = String.format("%.1f", dist);

		        	distance.setText(formatted + " km");

	        	}

	        } else {
	        	distance.setText("?");
	        	location.setText("?");
	        }

	        // locationAddress was filled during loading. It is "?" when the coordinates were zero
	        // or no address was found. This line also replaces the "?" set just above.
	        location.setText(tempStorage.locationAddress);

	        return convertView;
	    }
	}

	@Override
	public void updateNoFix(Context c) {
		if(lastExpandedPosition != -1){
			adapter.notifyDataSetChanged();
		}
	}

}
