/*
 * List adapter that shows each car preset's name as a row and highlights the row whose id equals
 * the preset id saved in preferences. Drawing that row also stores the preset and its price
 * calculation type in the session info, so the session selection is set as a side effect of
 * getView.
 */
package fi.dallatra.ape.car_preset;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;

import java.util.ArrayList;

public class CarPresetAdapter extends BaseAdapter {
	ArrayList<CarPreset> carPresets;
	Context mContext;
	
	public CarPresetAdapter(ArrayList<CarPreset>arrOrders, Context context) {
		carPresets = arrOrders;
		mContext = context;
	}

	@Override
	public int getCount() {
		return carPresets.size();
	}

	@Override
	public Object getItem(int pos) {
		return carPresets.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The item id is the preset id, not the row position.
		return carPresets.get(pos).id;
	}

	@Override
	public View getView(int pos, View com, ViewGroup parent) {
		View myview;
		TextView txtview;
		
		if(com == null) {
			LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The inflated layout's root must be a TextView, because it is cast to one below.
			myview = li.inflate(R.layout.item_order, null);
			
		} else
			myview = com;

		txtview = (TextView) myview;
		txtview.setText(carPresets.get(pos).name);
		// The preset stored in preferences is highlighted and becomes the session's selection
		if (AppGlobals.appPrefs(mContext).getInt("selectedCarPreset", 0) > 0 && AppGlobals.appPrefs(mContext).getInt("selectedCarPreset", 0) == carPresets.get(pos).id) {
			myview.setBackground(mContext.getResources().getDrawable(R.drawable.button_meter_pressed));
			txtview.setTypeface(null, Typeface.BOLD);
			// This runs each time the row is drawn, for example after scrolling. A missing
			// preference gives 0, and a preset id of 0 or below never counts as selected.
			AppGlobals.Comm(mContext.getApplicationContext()).getSessionInfo().selectedCarPreset = carPresets.get(pos);
	    	AppGlobals.Comm(mContext.getApplicationContext()).getSessionInfo().priceCalcType = carPresets.get(pos).priceCalcType;
		} else {
			// A recycled view may still carry an earlier row's highlight, so the plain background
			// and typeface are set again here.
			myview.setBackground(mContext.getResources().getDrawable(R.drawable.button_meter));
			txtview.setTypeface(null, Typeface.NORMAL);
		}
		
		return myview;
	}
	
}
