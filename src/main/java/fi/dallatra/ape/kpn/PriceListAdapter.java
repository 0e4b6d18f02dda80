package fi.dallatra.ape.kpn;

import android.content.Context;
import android.widget.ArrayAdapter;

import fi.dallatra.ape.R;

import java.util.ArrayList;

/**
 * Spinner adapter that shows each price list's name (PriceListKPN.toString) in the TextView
 * spinner_item_pricelist of the given layout, for both the closed and the drop-down view.
 */
public class PriceListAdapter extends ArrayAdapter<PriceListKPN> {

    public PriceListAdapter(Context context, int textViewResourceId, ArrayList<PriceListKPN> priceLists) {
        super(context, textViewResourceId, R.id.spinner_item_pricelist, priceLists);
        setDropDownViewResource(textViewResourceId);
    }

    @Override
    public long getItemId(int position) {
        // The spinner listeners load the prices of this id.
        return getItem(position).id;
    }
}
