/*
 * Feeds a list of VehicleType objects to a spinner, showing each entry's name in the
 * spinner_item_pricelist layout for both the closed view and the drop-down rows. The list passed
 * in is handed to ArrayAdapter and also kept in a field that getCount, getItem and both view
 * methods read directly.
 */
package fi.dallatra.ape.vehicletype;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fi.dallatra.ape.R;

import java.util.ArrayList;

public class VehicleTypeAdapter extends ArrayAdapter<VehicleType> {

    private ArrayList<VehicleType> vehicleTypes;
    private Context context;

    public VehicleTypeAdapter(Context context, int textViewResourceId, ArrayList<VehicleType> vehicleTypes) {
        super(context, textViewResourceId, vehicleTypes);
        this.vehicleTypes = vehicleTypes;
        this.context = context;
    }

    @Override
    public int getCount() {
        return vehicleTypes.size();
    }

    @Override
    public VehicleType getItem(int position) {
        return vehicleTypes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so ids cannot tell items apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused and only its text is replaced; a new one is inflated without a
        // parent, so root layout parameters from the layout file are not applied.
        if(convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);

            convertView = inflater.inflate(R.layout.spinner_item_pricelist, null);
        }
        TextView text = (TextView) convertView.findViewById(R.id.spinner_item_pricelist);

        text.setText(vehicleTypes.get(position).name);

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Same inflation and binding as getView, so the drop-down rows look like the selected
        // item.
        if(convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.spinner_item_pricelist, null);
        }
        TextView text = (TextView) convertView.findViewById(R.id.spinner_item_pricelist);
        text.setText(vehicleTypes.get(position).name);

        return convertView;
    }

}
