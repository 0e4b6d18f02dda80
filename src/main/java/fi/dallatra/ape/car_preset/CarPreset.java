/*
 * Builds CarPreset objects from the session's JSON array of presets and clears the session's
 * selected preset when the id saved in preferences matches none of them.
 */
package fi.dallatra.ape.car_preset;

import android.content.Context;

import fi.dallatra.ape.AppGlobals;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarPreset {
	public int id;
	public String name;
	public int priceCalcType;
	public int pricelistId;
	public int billingCompanyId;
	
	public static ArrayList<CarPreset> loadCarPresets(Context context) {
		JSONArray jsonarray = AppGlobals.Comm(context.getApplicationContext()).getSessionInfo().carPresets;
		ArrayList<CarPreset> ret = new ArrayList<CarPreset>();
		boolean found = false;
		
		for(int i=0; i<jsonarray.length(); i++) {
			try {
				JSONObject jsonobj = jsonarray.getJSONObject(i);
				CarPreset preset = new CarPreset();
				// Missing keys give 0 for the numeric fields instead of throwing.
				preset.id = jsonobj.optInt("presetId");
				preset.name = jsonobj.optString("presetName");
				preset.priceCalcType = jsonobj.optInt("priceCalcType");
				preset.pricelistId = jsonobj.optInt("pricelistId");
				preset.billingCompanyId = jsonobj.optInt("billingCompanyId");
				ret.add(preset);
				// The default of -1 means no saved selection. Then found stays false, unless some
				// preset has id -1, and the session selection is cleared below.
				if(preset.id == AppGlobals.appPrefs(context.getApplicationContext()).getInt("selectedCarPreset", -1))
					found = true;

			} catch (JSONException e) {
				// Only an element that is not a JSON object lands here; it is skipped and the loop
				// goes on.
				e.printStackTrace();
			}			
		}
		if(!found)
			AppGlobals.Comm(context.getApplicationContext()).getSessionInfo().selectedCarPreset = null;
		return ret;
	}
	
}
