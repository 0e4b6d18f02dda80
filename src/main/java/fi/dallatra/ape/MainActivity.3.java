package fi.dallatra.ape;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import fi.dallatra.ape.comm.ApeComm;
import fi.dallatra.ape.comm.ApeCommException;
import fi.dallatra.ape.comm.IApeCommHandler;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class MainActivity extends SQLiteSelectBaseActivity {

	/**
	 * Id of the driver who used the same car before the current one, sent as previous_driverid.
	 */
	private int lastUserId;

	private Logger log;
	
	private String my_regNum;
	private int my_carId;
	private int my_carType;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        
        if (id == R.id.action_chauffeursettings) {
     	    showChauffeurSettingsDialog();
     		return true;
        } 
        else if (id == R.id.action_test_activity) {
	        return true;
        } 
        else if( id == R.id.action_change_region )
        {
            changeRegionDialog();
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    protected void showNotifications() {
    	
    	String[] errors = new DiagnosticsListAdapter(this).checkErrors();
    	
    	// A dialog is shown only when errors exist, one line each with a leading asterisk.
    	if( errors.length > 0)
    	{
    		StringBuilder strTemp = new StringBuilder();
    		
    		for(int x = 0;x < errors.length;x++)
    		{
    			strTemp.append("*").append(errors[x]).append("\n");
    		}
    		
    		ApeAndroid.showDialogOk(getString(R.string.diag_errors_title), strTemp.toString(), this);
    	}
    }
    
    /**
     * Näyttää kuljettajan tietojen dialogin.
     */
    public void showChauffeurSettingsDialog() {
        final Dialog dlg = new Dialog(MainActivity.this);
        dlg.setContentView(R.layout.dialog_chauffeursettings);
        dlg.setTitle(getString(R.string.action_chauffeursettings));

        final EditText etCName = (EditText) dlg.findViewById(R.id.chauffeur_cname);
        final EditText etCId = (EditText) dlg.findViewById(R.id.chauffeur_cid);
        final EditText etCPhone = (EditText) dlg.findViewById(R.id.chauffeur_cphone);
        
        final EditText etDiscount = (EditText) dlg.findViewById(R.id.chauffeur_discount);
        final TextView etTravelPayment = (TextView) dlg.findViewById(R.id.chauffeur_travelpaymentid);
        final EditText etEMail = (EditText) dlg.findViewById(R.id.chauffeur_cemail);

        etCName.setText( AppGlobals.Conf.optString("cCompanyName") );
        etCId.setText( AppGlobals.Conf.optString("cCompanyId") );
        etCPhone.setText( AppGlobals.Conf.optString("cPhone") );
        
        etDiscount.setText( String.valueOf( AppGlobals.Conf.optInt("meterDiscount")) );
        etTravelPayment.setText("");
           
        etEMail.setText( AppGlobals.Conf.optString("cEmail"));

        Button okBtn = (Button) dlg.findViewById(R.id.chauffeur_okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    log.info("CHAUFFEUR SETTINGS MODIFIED:");
                    
                    log.debug("My discount-%: " + etDiscount.getText());	                                        	
	            	// The discount is parsed first, so a non-numeric or empty value throws before
	            	// any other field is written or saved, and the dialog stays open.
	            	AppGlobals.Conf.put( "meterDiscount", Integer.valueOf(etDiscount.getText().toString()) );
	            	
		            AppGlobals.Conf.put( "cCompanyName", etCName.getText() );
		            AppGlobals.Conf.put( "cCompanyId", etCId.getText() );
		            AppGlobals.Conf.put( "cPhone", etCPhone.getText() );
	            	
	            	AppGlobals.Conf.put("cEmail", etEMail.getText());

	                // Settings are saved only after every field has been put; any failure leaves
	                // the dialog open with an error toast.
	                AppGlobals.saveClientConf();
                
	                Toast.makeText(getApplicationContext(), getString(R.string.settings_saved_successfully), Toast.LENGTH_SHORT).show();
                    dlg.dismiss();
                }
                catch (NumberFormatException nfe) {
                	log.error("saveChauffeurSettings NFE", nfe);
	                Toast.makeText(getApplicationContext(), getString(R.string.discount_wrong_format), Toast.LENGTH_SHORT).show();
                }
                catch (Exception e) {
                	log.error("saveChauffeurSettings", e);
	                Toast.makeText(getApplicationContext(), getString(R.string.settings_saved_failure), Toast.LENGTH_SHORT).show();
                }
            }
        });
        Button cancelBtn = (Button) dlg.findViewById(R.id.chauffeur_cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
            } 
        });    	
        
        dlg.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // These keys are the names the state is stored under; renaming them changes what a restore
        // finds.
        outState.putBoolean("resume", true);
        
        outState.putString("my_regNum", my_regNum);
        outState.putInt("my_carId", my_carId);
        outState.putInt("my_carType", my_carType);
    }
    
	SimpleDateFormat ymdFormat;
	String dateString;
	Date currentDate;

	private SharedPreferences kalustoPrefs;

	/**
	 * One item offered in the query: its display name and the id read from the feature list.
	 */
	private class KalustoFeature {
		String name;
		int id;
	}

	/**
	 * Tarkistetaan suoritetaanko kalustokysely vai ei.
	 */
	private void checkIfKalustoQueryNeeded(){

		kalustoPrefs = getSharedPreferences("prefs_kalusto", Context.MODE_PRIVATE);

		boolean queryNeeded = false;

		ApeComm.SessionInfo si = AppGlobals.Comm(getApplicationContext()).getSessionInfo();

		Date lastQueryDate = null;
		try {
			// A stored date that fails to parse (including when none has been stored yet) throws
			// ParseException, so queryNeeded stays false; a first login still gets the query
			// because the stored car is then empty.
			lastQueryDate = ymdFormat.parse(kalustoPrefs.getString("lastQuery", ""));
			Log.d("Querydate", "Current Date: " + currentDate);
			Log.d("Querydate", "Last QueryDate: " + lastQueryDate);
			Long days = daysBetween(lastQueryDate , currentDate);

			// The query repeats once seven or more days have passed, for example stored day 1 and
			// current day 8 gives 7 and shows it again.
			if(days >= 7)
			{
				Log.d("Querydate", "Days gone: " + days + ", We be doing query!");
				queryNeeded = true;
			}
			else
			{
				Log.d("Querydate", "Days gone: " + days + ", We be NOT doing query!");
				queryNeeded = false;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}


		if(AppGlobals.Conf.optBoolean("kalustoQuery")){
			kalustoPrefs.edit();
			// Logout stays disabled while the query dialog is open and is enabled again when the
			// query is finished.
			Button logOutButton = (Button) findViewById(R.id.logoutButton); // Used to enable or disable logout button based on if query dialog is showing.
			log.debug("kalustoQuery true, checking if car or driver changed since last login...");
			// Check if car and driver have changed since last login, don't/do show query again if not/is changed.
			if( !kalustoPrefs.getString("lastCar", "").isEmpty() && kalustoPrefs.getInt("lastUser", 0) != 0){
				if( si.CarRegNumber.equals(kalustoPrefs.getString("lastCar", "")) && si.ShortUserId == kalustoPrefs.getInt("lastUser", 0)){
					if(queryNeeded){
						log.debug("More than a week has gone by since last query, showing query");
						logOutButton.setEnabled(false);
						showKalustoQuery();
					}
					else{
						getFirstTripInfo();
						log.debug("kalustoQuery already done earlier, not showing query");
					}

				}
				else if(si.ShortUserId != kalustoPrefs.getInt("lastUser", 0) && si.ShortUserId != 0 ){
					log.debug("User changed since last login, showing query");
					// previous_driverid in the report is taken from lastUserId, which is set only
					// when the user changed on the same car; otherwise it keeps its earlier value,
					// 0 by default.
					if(si.CarRegNumber.equals(kalustoPrefs.getString("lastCar", ""))){
						lastUserId = kalustoPrefs.getInt("lastUser", 0);
					}
					logOutButton.setEnabled(false);
					showKalustoQuery();
				}
				else if(!si.CarRegNumber.equals(kalustoPrefs.getString("lastCar", ""))){
					log.debug("Car changed since last login, showing query");
					Log.d("testiii", "last: " + kalustoPrefs.getString("lastCar", "") + "," + "now: " + si.CarRegNumber);
					logOutButton.setEnabled(false);
					showKalustoQuery();
				}
			}
			else{
				log.debug("kalustoQuery not done earlier");
				showKalustoQuery();
			}

		}else{
			getFirstTripInfo();
			log.debug("kalustoQuery false, not showing query");
		}
	}

	ArrayList<KalustoFeature> kalustoFeatures;
	ListView list;

	/**
	 * Näytetään kalustokyselyn dialog.
	 */
	private void showKalustoQuery(){

		kalustoFeatures = new ArrayList<>();

		// The car, user and date are recorded when the query is requested, before the driver
		// answers, so the seven-day count starts from when the query was shown.
		SharedPreferences.Editor editor = kalustoPrefs.edit();
		editor.putString("lastCar", AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber);
		editor.putInt("lastUser", AppGlobals.Comm(getApplicationContext()).getSessionInfo().ShortUserId);
		// lastQuery is written in the same form that ymdFormat parses later, so dateString must
		// follow ymdFormat's pattern or every later check will fail to parse and count as not due.
		editor.putString("lastQuery", dateString);
		editor.commit();

		try{

                            AppGlobals.Comm(getApplicationContext()).setKalustoFeaturesHandler(new IApeCommHandler() {
								
								@Override
								public void handleKalustoFeaturesHandler(final String featuresList) {
									// The features arrive through a callback, and all dialog and
									// list work here has to run on the UI thread.
									runOnUiThread(new Runnable(){
										public void run() {

                                            Document xmldoc;
                                            try {

                                                xmldoc = AppGlobals.AFS(getApplicationContext()).readXmlDocument(featuresList);

                                                // Each item element becomes one row: its text is the
                                                // name and its first attribute is the numeric id.
                                                for (int i = 0; i < xmldoc.getElementsByTagName("item").getLength(); i++) {
                                                    KalustoFeature feature = new KalustoFeature();
                                                    feature.name = xmldoc.getElementsByTagName("item").item(i).getTextContent();
                                                    feature.id = Integer.valueOf(xmldoc.getElementsByTagName("item").item(i).getAttributes().item(0).getTextContent());
                                                    kalustoFeatures.add(feature);
                                                    Log.d("testiii", "adding feat: " + feature.id + " " + feature.name);
                                                }

                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            } catch (SAXException e) {
                                                e.printStackTrace();
                                            }

                                            final Dialog kalustoQueryDialog = new Dialog(MainActivity.this, android.R.style.Theme_Light);
                                            kalustoQueryDialog.setContentView(R.layout.kalusto_query);
                                            kalustoQueryDialog.setTitle(getString(R.string.kalustoquery_title));
                                            // The query cannot be cancelled; it closes only
                                            // through the all-OK confirmation or by sending a
                                            // problem report.
                                            kalustoQueryDialog.setCancelable(false);

                                			final Button logoutbutton = (Button) findViewById(R.id.logoutButton); // Used to enable or disable logout button based on if query dialog is showing.

                                			// A one-element array lets the anonymous listeners
                                			// create and keep the problems dialog. It is built
                                			// only once and then hidden or reshown, so typed text
                                			// and the km value survive a back-and-forth.
                                			final Dialog[] problemsFinishDialog = new Dialog[1];

                                			list = (ListView) kalustoQueryDialog.findViewById(R.id.kalustoquery_listview);
                                            list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                                            list.setOnItemClickListener(new AdapterView.OnItemClickListener(){

												@Override
												public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
													
													// The checked state comes from CHOICE_MODE_MULTIPLE;
													// the row colour follows it, red when checked and
													// transparent when not.
													if(list.isItemChecked(position)){
														view.setBackgroundColor(getResources().getColor(R.color.caldroid_light_red));
													}
													else{
														view.setBackgroundColor(Color.parseColor("#00000000"));
													}
												}

                                			});

                                			CustomAdapter adapter = new CustomAdapter(MainActivity.this, android.R.layout.simple_list_item_multiple_choice, kalustoFeatures);

                                            list.setAdapter(adapter);

                                			final Button kalustoQueryProblemsButton = (Button) kalustoQueryDialog.findViewById(R.id.kalustoquery_problems_button);

                                			kalustoQueryProblemsButton.setOnClickListener(new View.OnClickListener() {

                                				@Override
                                				public void onClick(View v) {

                                					if(problemsFinishDialog[0] == null){

                                						problemsFinishDialog[0] = new Dialog(MainActivity.this);

                                						problemsFinishDialog[0].setContentView(R.layout.kalusto_query_problems);
                                						problemsFinishDialog[0].setCancelable(false);

                                						final Button problemsBack = (Button) problemsFinishDialog[0].findViewById(R.id.kalustoquery_problems_back_button);
                                						final Button problemsSend = (Button) problemsFinishDialog[0].findViewById(R.id.kalustoquery_problems_send_button);
                                						final EditText kmInput = (EditText) problemsFinishDialog[0].findViewById(R.id.kalustoquery_problems_km_edit);
                                            			final EditText problemMessage = (EditText) problemsFinishDialog[0].findViewById(R.id.kalustoquery_problems_driver_message);

                                						problemsBack.setOnClickListener(new View.OnClickListener() {
                                							@Override
                                							public void onClick(View v) {
                                							    problemsFinishDialog[0].hide();
                                							}
                                						});

                                						problemsFinishDialog[0].show();

                                						problemsSend.setOnClickListener(new View.OnClickListener() {
                                        					@Override
                                        					public void onClick(View v) {
																StringBuilder kalustoProblemsChecked = new StringBuilder();
    
                                        						for (int i=0;i<list.getCount();i++){
                                									if (list.isItemChecked(i)){
                                										kalustoProblemsChecked.append(kalustoFeatures.get(i).name).append(",");
                                									}
                                								}
    
                                        						// A report needs at least one checked problem or a
                                        						// non-blank message.
                                        						if(kalustoProblemsChecked.length() == 0 && problemMessage.getText().toString().trim().isEmpty()){
                                         							ApeAndroid.showDialogOk(getString(R.string.error_title), getString(R.string.empty_report_error_message), MainActivity.this );
                                         							return;
                                         						}

																StringBuilder kalustoResult = new StringBuilder();
    
                                        						kalustoResult.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                                        						kalustoResult.append("<tm_car_quiz>");
                                        						kalustoResult.append("<car_id>").append(String.valueOf(AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId)).append("</car_id>");
                                        						kalustoResult.append("<login_time>").append(ApeFormat.sqlDateTimeFormat().format(new Date())).append("</login_time>");
                                        						kalustoResult.append("<current_driverid>").append(String.valueOf(AppGlobals.Comm(getApplicationContext()).getSessionInfo().ShortUserId)).append("</current_driverid>");
                                        						kalustoResult.append("<previous_driverid>").append(lastUserId).append("</previous_driverid>");
                                        						kalustoResult.append("<latitude>").append(String.valueOf(ApeLocationService.latitude)).append("</latitude>");
                                        						kalustoResult.append("<longitude>").append(String.valueOf(ApeLocationService.longitude)).append("</longitude>");
                                        						// resultcode 0 marks a problem report; the all-OK
                                        						// path sends 1 with empty text and entries.
                                        						kalustoResult.append("<resultcode>").append(0).append("</resultcode>");
                                        						// Free text is escaped so that it cannot break the XML
                                        						kalustoResult.append("<report_text>").append(TextUtils.htmlEncode(problemMessage.getText().toString())).append("</report_text>");
                                        						
                                                                // Drops the trailing comma left by the loop, for
                                                                // example "A,B," becomes "A,B".
                                                                if (kalustoProblemsChecked.length() > 0) {
                                                                    kalustoProblemsChecked.setLength(kalustoProblemsChecked.length() - 1);
                                                                }
                                        						kalustoResult.append("<report_entries>").append(TextUtils.htmlEncode(kalustoProblemsChecked.toString())).append("</report_entries>");
                                        						// A blank km field sends 0.
                                        						int kmValue = kmInput.getText().toString().trim().isEmpty() ? 0 : Integer.valueOf(kmInput.getText().toString());
                                        						kalustoResult.append("<kilometers>").append(kmValue).append("</kilometers>");
                                        						kalustoResult.append("<ape_model>").append("Android").append("</ape_model>");
                                        						kalustoResult.append("</tm_car_quiz>");
    																									
                                        						// Send errors are only printed; the dialogs still
                                        						// close and the sent toast is shown either way.
                                        						try {
																	AppGlobals.Comm(getApplicationContext()).sendKalustoQueryResult(kalustoResult.toString());
                                        						}
                                        						catch(Exception e){
                                        							e.printStackTrace();
                                        						}
                                								
                                        						problemsFinishDialog[0].dismiss();
                                        						kalustoQueryDialog.dismiss();
                                        						logoutbutton.setEnabled(true); // After dialog dismissed enable logout button
    
                                        						Toast.makeText(getApplicationContext(), R.string.kalustoquery_report_sent, Toast.LENGTH_LONG).show();
    
                                        						Log.d("testiii", "reportxml: " + kalustoResult.toString());
    
                                        						// Once the query is finished, the flow continues as
                                        						// in the branches that skip it.
                                        						getFirstTripInfo();
                                        					}
                                        				});

                                					}
                                					else{
                                						problemsFinishDialog[0].show();
                                					}
                                				}
                                			});

                                			final Button kalustoQueryDoneButton = (Button) kalustoQueryDialog.findViewById(R.id.kalustoquery_ok_button);

                                			kalustoQueryDoneButton.setOnClickListener(new View.OnClickListener() {
                                				@Override
                                				public void onClick(View v) {

                                					// While any problem is checked, OK is refused, so
                                					// checked problems can only be reported through the
                                					// problems dialog.
                                					if(list.getCheckedItemCount() > 0){
                                						ApeAndroid.showDialogOk("", getString(R.string.problems_checked_cant_press_ok), MainActivity.this);
                                					}
                                					else{
			                             				ApeAndroid.showDialog2Input(getString(R.string.all_ok), getString(R.string.kalustoquery_all_ok_confirmation_msg), MainActivity.this, new DialogInterface.OnClickListener() {

                                        					@Override
                                        					public void onClick(DialogInterface dialog, int which) {
                                        						StringBuilder kalustoResult = new StringBuilder();
                                								kalustoResult.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                                								kalustoResult.append("<tm_car_quiz>");
                                								kalustoResult.append("<car_id>").append(String.valueOf(AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId)).append("</car_id>");
                                								kalustoResult.append("<login_time>").append(ApeFormat.sqlDateTimeFormat().format(new Date())).append("</login_time>");
                                								kalustoResult.append("<current_driverid>").append(String.valueOf(AppGlobals.Comm(getApplicationContext()).getSessionInfo().ShortUserId)).append("</current_driverid>");
                                								kalustoResult.append("<previous_driverid>").append(lastUserId).append("</previous_driverid>");
                                								kalustoResult.append("<latitude>").append(String.valueOf(ApeLocationService.latitude)).append("</latitude>");
                                								kalustoResult.append("<longitude>").append(String.valueOf(ApeLocationService.longitude)).append("</longitude>");
                                								kalustoResult.append("<resultcode>").append(1).append("</resultcode>");
                                								kalustoResult.append("<report_text>").append("").append("</report_text>");
                                								kalustoResult.append("<report_entries>").append("").append("</report_entries>");
                                								// The all-OK report always sends 1 kilometre.
                                								int kmValue = 1;
                                								kalustoResult.append("<kilometers>").append(kmValue).append("</kilometers>");
                                								kalustoResult.append("<ape_model>").append("Android").append("</ape_model>");
                                								kalustoResult.append("</tm_car_quiz>");

                                            					try {
    																AppGlobals.Comm(getApplicationContext()).sendKalustoQueryResult(kalustoResult.toString());
    										                	}
    				                						catch(Exception e){
    				                							e.printStackTrace();
    				                						}

                                            					kalustoQueryDialog.dismiss();
                                            					logoutbutton.setEnabled(true); // After dialog dismissed enable logout button
                                            					// The problems dialog exists only if it was opened
                                            					// at least once.
                                            					if(problemsFinishDialog[0] != null){
                                            						problemsFinishDialog[0].dismiss();
                                            					}

                                            					getFirstTripInfo();
                                        					}

			                             				});
                                					}
                                				}
                                			});

                                			kalustoQueryDialog.show();
                                        }
                                    });
                                }

                            });

                            // The handler is registered before the request so the response always
                            // finds it.
                            AppGlobals.Comm(getApplicationContext()).GetKalustoFeatures();
		}
		catch(ApeCommException e){
			e.printStackTrace();
			Log.d("testiii", "query fail");
		}
	}

	/**
     * Custom adapter for kalusto query listview.
     */
    private class CustomAdapter extends ArrayAdapter<KalustoFeature>{

    	public CustomAdapter(Context context, int resource, List<KalustoFeature> objects) {
			super(context, resource, objects);
		}

		@Override
    	public int getCount() {
    		// The count is read from the same list the adapter was built with, so rows added after
    		// creation are included.
    		return kalustoFeatures.size();
    	}

    	@Override
    	public View getView(final int position, View convertView, ViewGroup parent) {

    		View view = convertView;

    		if (view == null) {
    			LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(android.R.layout.select_dialog_multichoice, parent, false);
			}

    		TextView textView = (TextView) view.findViewById(android.R.id.text1);
    		textView.setText(kalustoFeatures.get(position).name);

    		// Colour is applied again here because recycled row views would otherwise keep the
    		// colour of the row they showed before.
    		if (list != null) {
				if (list.isItemChecked(position)) {
    				textView.setBackgroundColor(getResources().getColor(R.color.caldroid_light_red));
    			}
    			else {
    				textView.setBackgroundColor(Color.parseColor("#00000000"));
    			}
    		}

    		return textView;
    	}
    }
	
}
