package fi.dallatra.ape.kpn;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fi.dallatra.ape.R;

import java.util.ArrayList;

/**
 * Spinner adapter that shows PriceListKPN.name in spinner_item_pricelist for both the closed and
 * the drop-down view.
 */
public class PriceListAdapter extends ArrayAdapter<PriceListKPN> {

    private ArrayList<PriceListKPN> priceLists;
    private Context context;

    public PriceListAdapter(Context context, int textViewResourceId, ArrayList<PriceListKPN> priceLists) {
        super(context, textViewResourceId, priceLists);
        this.priceLists = priceLists;
        this.context = context;
    }

    @Override
    public int getCount() {
        return priceLists.size();
    }

    @Override
    public PriceListKPN getItem(int position) {
        return priceLists.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The spinner listeners load the prices of this id.
        return priceLists.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getDropDownView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.spinner_item_pricelist, null);
        }
        TextView text = (TextView) convertView.findViewById(R.id.spinner_item_pricelist);
        text.setText(priceLists.get(position).name);

        return convertView;
    }

}
