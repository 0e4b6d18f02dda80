/*
 * Lets the user build the list of cargo units (Kone) being carried: unit types come from a raw
 * JSON resource, and tapping one appends a unit with an empty ID to the boarded list. Each boarded
 * row lets the user type the unit's ID and, unless the unit was already added, remove the row. The
 * starting list comes from an intent extra. OK checks that every ID is non-blank, stores the units
 * in the "BCU" preferences for the load-previous button, sends units not yet added to the server
 * and returns the whole array along with the Lisalava toggle state; cancel and the home button
 * return RESULT_CANCELED.
 */
package fi.dallatra.ape;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import fi.dallatra.ape.comm.ApeCommException;
import fi.dallatra.ape.pricecalc.Kone;
import fi.dallatra.ape.util.ApeUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarryBoardCargounitsActivity extends Activity {
	private Logger log;
	
	/**
	 * The input and result keys are the same string, so a caller can pass a returned array
	 * straight back in as the next input.
	 */
	public static final String EXTRA_CARGOUNITS_ARRAY_IN = "BCU.Units";
	public static final String RESULT_CARGOUNITS_ARRAY = "BCU.Units";

	private ListView lvTypes, lvBoardedUnits;
	private JSONArray jsonTypes;
	private BoardedListAdapter boardedListAdapter;
	
	private SharedPreferences prefs;

	private ToggleButton lisalava;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 
		ApeUtil.onActivityCreateSetTheme(this);
		setContentView(R.layout.activity_carry_board_cargounits);

		log = Logger.getLogger("CarryBoardCargounits");
		
		getActionBar().setDisplayHomeAsUpEnabled(true);

		lvTypes = (ListView)findViewById(R.id.carry_boardunits_typeslist);
		lvBoardedUnits = (ListView)findViewById(R.id.carry_boardunits_addedlist);

		lisalava = (ToggleButton)findViewById(R.id.carry_boardunits_lisalava);

		// If the resource cannot be read or parsed before the array is sized, the types list stays
		// empty.
		String[] types = new String[]{};
		try {
			InputStream is = getResources().openRawResource(R.raw.cargounits);
			String jsonString = ApeUtil.streamReadToEnd(is);
			is.close();
			jsonTypes = new JSONArray(jsonString);
			log.debug(jsonTypes.length()+ " cargounits to choose from.");
			types = new String[jsonTypes.length()];
			for (int a=0; a<jsonTypes.length(); a++) {
				JSONObject e = jsonTypes.getJSONObject(a);
				// Each entry needs an "id" string, which serves both as the displayed label and as
				// the type of a new Kone.
				types[a] = e.getString("id");
			}
		} catch (Exception e) {
			log.error("Error loading cargounits list resource", e);
		}

		ArrayAdapter<String> typesAdapter;
		typesAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, android.R.id.text1, types);
		
		lvTypes.setAdapter(typesAdapter);
		lvTypes.setOnItemClickListener(new TypesSelectClickListener());
		

		try {
			// A missing extra makes bUnits null and throws here, and copyOf throws
			// ArrayStoreException for a non-Kone element; both cases land in the catch, which
			// starts with an empty list.
			Object[] bUnits = (Object[])getIntent().getSerializableExtra(EXTRA_CARGOUNITS_ARRAY_IN);
			
			Kone[] bcus = Arrays.copyOf(bUnits, bUnits.length, Kone[].class); 
			boardedListAdapter = new BoardedListAdapter(bcus);
			lvBoardedUnits.setAdapter(boardedListAdapter);
			
			log.info("Valmiiksi kyydissä olevat koneet: "+bcus.length);
			for (int a=0; a<bcus.length; a++){
				log.debug(bcus[a]);
			}
			// Load-previous is offered only when the list starts empty.
			if (bcus.length > 0)
				findViewById(R.id.carry_boardunits_loadprevious).setEnabled(false);
			
		} catch (Exception e) {
			log.error("EXTRA_CARGOUNITS_ARRAY_IN array extra cannot be parsed", e);
			boardedListAdapter = new BoardedListAdapter(new Kone[0]);
			lvBoardedUnits.setAdapter(boardedListAdapter);
		}
		
		prefs = getSharedPreferences("BCU", 0);
		
		// The toggle is shown and seeded from the intent only when the sub-region config has
		// "LisalavaButton" set to true; otherwise it keeps the state the layout gives it.
		if (RegionalManager.getInstance(this).getSubRegionJSON().optBoolean("LisalavaButton")) {
			lisalava.setVisibility(View.VISIBLE);
			lisalava.setChecked(getIntent().getBooleanExtra("Lisalava", false));
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_carry_boardunits, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.getItemId() == android.R.id.home) {
			setResult(Activity.RESULT_CANCELED);
			finish();
			return true;
		}
		else
			return super.onOptionsItemSelected(item);
	}
	
	public void onCancelClicked(View v) {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	public void onOKClicked(View v) {
		Kone[] bcus = boardedListAdapter.toArray();
		
		boolean ok = true;
		
		// save to preferences
		HashSet<String> prevset = new HashSet<String>();
		for (int a=0; a<bcus.length; a++) {
			// Whitespace-only IDs count as blank, and one blank aborts the whole OK with a toast,
			// so nothing is stored, sent or returned.
			if (bcus[a].ID.trim().length()==0) {
				ok=false;
				break;
			}
			Log.d("KA", a+") "+bcus[a].ID+" "+bcus[a].Type);
			// onLoadPreviousClicked splits each stored string at its last space into ID and type, so
			// this text must hold them in that order and the type must not contain a space.
			prevset.add(bcus[a].toString());
		}
		
		if (!ok) {
			Toast.makeText(getApplicationContext(), R.string.carry_board_cargounits_fill_error, Toast.LENGTH_SHORT).show();
			return;
		}

		SharedPreferences.Editor e = prefs.edit();
		// This replaces the previous memory entirely, and units with identical text collapse into
		// one entry; commit writes synchronously before the server call.
		e.putStringSet("PreviousCargoUnitMemory", prevset);
		
		log.debug("Number of entries stored to previousCargoUnits memory: "+prevset.size());
		
		e.commit();
		
		// send the newly added units to the server
		ArrayList<Kone> sendKones = new ArrayList<Kone>();
		for (int a=0; a<bcus.length; a++) {
			// Only units not marked AddedAlready are sent; for example, with three units of which
			// one was already added, two are sent.
			if (bcus[a].AddedAlready) continue;
			sendKones.add(bcus[a]);
		}
		
		try {
			if(sendKones.size()>0)
				AppGlobals.Comm(getApplicationContext()).sendCargoIds(0, sendKones.toArray(new Kone[0]));
		} catch (ApeCommException e1) {
			e1.printStackTrace();
		}
		
		Intent br = new Intent();
		// The result holds every unit, including those that were already added.
		br.putExtra(RESULT_CARGOUNITS_ARRAY, bcus);
		br.putExtra("Lisalava", lisalava.isChecked());
		setResult(Activity.RESULT_OK, br);
		finish();
	}
	

	public void onLoadPreviousClicked(View v) {
		Set<String> pset = prefs.getStringSet("PreviousCargoUnitMemory", new HashSet<String>());
		for (String sVal : pset) {
			// "AB 12 lava" gives ID "AB 12" and type "lava"; a string with no space makes sp -1,
			// and substring throws. Each press appends the whole set again, in the set's
			// unspecified order.
			int sp = sVal.lastIndexOf(' ');
			boardedListAdapter.addKone(new Kone(sVal.substring(0, sp), sVal.substring(sp + 1)));
		}
	}


	private class TypesSelectClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int which,
				long id) {
			try {
				log.debug("Add: "+jsonTypes.getJSONObject(which));
				// The new unit starts with an empty ID, which the user must fill in before OK will
				// accept the list.
				Kone kone = new Kone("", jsonTypes.getJSONObject(which).getString("id"));
				boardedListAdapter.addKone(kone);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * The adapter keeps its own list of Kone references; typing in a row writes directly into the
	 * Kone tagged on that row's EditText.
	 */
	private class BoardedListAdapter extends BaseAdapter {
		private ArrayList<Kone> list = new ArrayList<Kone>();
		public BoardedListAdapter(Kone[] arr) {
			for (int a=0; a<arr.length; a++)
				list.add(arr[a]);
		}
		
		public void addKone(Kone kone) {
			list.add(kone);
			notifyDataSetChanged();
		}
		
		public void removeKone(int indx) {
			list.remove(indx);
			notifyDataSetChanged();
		}
		
		public Kone[] toArray() {
			Kone[] ret = new Kone[list.size()];
			return list.toArray(ret);
		}
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int indx) {
			return list.get(indx);
		}

		@Override
		public long getItemId(int indx) {
			return indx;
		}

		@Override
		public View getView(final int position, View v, ViewGroup vg) {
			// The watcher is attached only when a row is inflated; a recycled row keeps its
			// watcher, which follows whichever Kone is tagged on it.
			if (v==null) {
				v = getLayoutInflater().inflate(R.layout.cargounit_row, null);
				final EditText et = (EditText)v.findViewById(R.id.cargounit_row_id);
				et.setTag(list.get(position));
				et.addTextChangedListener(new KoneIdTextWatcher(et));
			}

			final EditText et = (EditText)v.findViewById(R.id.cargounit_row_id);
			// The tag must be set before setText, because setText fires the watcher; in the other
			// order, this row's ID would be written into the Kone the recycled row showed before.
			et.setTag(list.get(position));
			et.setText(list.get(position).ID);
			((TextView)v.findViewById(R.id.cargounit_row_text)).setText(list.get(position).Type);
			
			ImageButton ib = (ImageButton)v.findViewById(R.id.cargounit_delete);
			// Units already added get no delete button, so they cannot be removed here.
			if (list.get(position).AddedAlready) {
				ib.setVisibility(View.INVISIBLE);
			} else {
				ib.setVisibility(View.VISIBLE);
				ib.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Log.d("CBC", "Remove at: "+position);
						// The position was captured when the row was bound; notifyDataSetChanged
						// rebinds the rows, so the remaining rows get fresh positions.
						removeKone(position);
						Log.d("CBC", "Remaining koneet: "+getCount());
					}
				});	
			}

			return v;
		}
	}
	
	private class KoneIdTextWatcher implements TextWatcher {

		private EditText et;
		public KoneIdTextWatcher(EditText parentEt) {
			et = parentEt;
		}
		
		@Override
		public void afterTextChanged(Editable editable) {
			Kone koneTag = (Kone) et.getTag();
			// The ID is written on every keystroke, so the Kone always holds the text currently in
			// the field.
			koneTag.ID = editable.toString();
			Log.d("TC", "text: "+editable.toString()+" for: "+koneTag.Type);
		}

		@Override
		public void beforeTextChanged(CharSequence text, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence text, int start, int before,
				int count) {
			
		}
	}
}
