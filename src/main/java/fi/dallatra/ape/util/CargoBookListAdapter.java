/*
 * Supplies list rows, one per CargoBook in the given array, by inflating item_cargobook_info_new
 * and filling its text views. A row takes one of two layouts. When the book's isSiirto flag is set
 * and a machine list was given, the rear and material fields are hidden and the front amount slot
 * shows the machine count. Otherwise every field is shown, with the front and rear net weights and
 * material names. The array and list are kept by reference, so later changes show up on the next
 * getView.
 */
package fi.dallatra.ape.util;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fi.dallatra.ape.R;
import fi.dallatra.ape.pricecalc.CargoBook;
import fi.dallatra.ape.pricecalc.Kone;

import java.util.ArrayList;

public class CargoBookListAdapter extends BaseAdapter {

    /**
     * Its length is the row count, and each position indexes it directly.
     */
    private CargoBook[] cargobooks;

    /**
     * Used for its LayoutInflater and string resources.
     */
    private Activity mCtx;

    /**
     * Its size is shown on every isSiirto row; when it is null, isSiirto rows use the normal
     * layout.
     */
    private ArrayList<Kone> machines;

    public CargoBookListAdapter(CargoBook[] _cargobooks, Activity ctx, ArrayList<Kone> _machines)
    {
        cargobooks = _cargobooks;
        machines = _machines;
        mCtx = ctx;
    }

    @Override
    public int getCount()
    {
        return cargobooks.length;
    }

    @Override
    public Object getItem(int position)
    {
        return cargobooks[position];
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, so an id follows the slot, not the book, if the array is
        // reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {

        // A recycled view keeps whatever the previous row set, so both branches set every
        // visibility and text field again.
        if (convertView == null)
        {
            LayoutInflater li = mCtx.getLayoutInflater();
            // Inflated with a null parent, so layout params on the XML root are not applied.
            convertView = li.inflate(R.layout.item_cargobook_info_new, null);
        }

        // Both conditions are needed; a null machines list sends an isSiirto book down the normal
        // branch.
        if (cargobooks[position].isSiirto && machines != null) {
            convertView.findViewById(R.id.item_cargobook_r_amt).setVisibility(View.GONE);
            convertView.findViewById(R.id.item_cargobook_materialname_front).setVisibility(View.GONE);
            convertView.findViewById(R.id.item_cargobook_materialname_rear).setVisibility(View.GONE);

            convertView.findViewById(R.id.item_cargobook_r_amt_label).setVisibility(View.GONE);
            convertView.findViewById(R.id.item_cargobook_materialname_front_label).setVisibility(View.GONE);
            convertView.findViewById(R.id.item_cargobook_materialname_rear_label).setVisibility(View.GONE);

            ((TextView) convertView.findViewById(R.id.item_cargobook_f_amt_label)).setText(mCtx.getString(R.string.machines));
            ((TextView) convertView.findViewById(R.id.item_cargobook_f_amt)).setText(String.valueOf(machines.size()));
            ((TextView) convertView.findViewById(R.id.item_cargobook_id)).setText(cargobooks[position].id);

            ((TextView) convertView.findViewById(R.id.item_cargobook_worksite)).setText(
                    cargobooks[position].tyonumero + " " + cargobooks[position].tyomaaNimi + "\n" + cargobooks[position].tyonjohtajaNimi
            );

        } else {
            // Restores the views the isSiirto branch hides, since this view may have been recycled
            // from such a row.
            convertView.findViewById(R.id.item_cargobook_r_amt).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.item_cargobook_materialname_front).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.item_cargobook_materialname_rear).setVisibility(View.VISIBLE);

            convertView.findViewById(R.id.item_cargobook_r_amt_label).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.item_cargobook_materialname_front_label).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.item_cargobook_materialname_rear_label).setVisibility(View.VISIBLE);

            ((TextView) convertView.findViewById(R.id.item_cargobook_f_amt_label)).setText(mCtx.getString(R.string.front));
            ((TextView) convertView.findViewById(R.id.item_cargobook_id)).setText(cargobooks[position].id);

            ((TextView) convertView.findViewById(R.id.item_cargobook_f_amt)).setText(String.valueOf(cargobooks[position].nettopainon));
            ((TextView) convertView.findViewById(R.id.item_cargobook_r_amt)).setText(String.valueOf(cargobooks[position].nettopainop));

            // The material name appears only beside a positive weight and is cleared otherwise;
            // e.g. nettopainon 0 with nettopainop 12 shows massanimi on the rear side only.
            if(cargobooks[position].nettopainon > 0) {
                ((TextView) convertView.findViewById(R.id.item_cargobook_materialname_front)).setText(cargobooks[position].massanimi);
            } else {
                ((TextView) convertView.findViewById(R.id.item_cargobook_materialname_front)).setText("");
            }
            // Same rule for the rear weight.
            if(cargobooks[position].nettopainop > 0) {
                ((TextView) convertView.findViewById(R.id.item_cargobook_materialname_rear)).setText(cargobooks[position].massanimi);
            } else {
                ((TextView) convertView.findViewById(R.id.item_cargobook_materialname_rear)).setText("");
            }

            ((TextView) convertView.findViewById(R.id.item_cargobook_worksite)).setText(
                    cargobooks[position].tyonumero + " " + cargobooks[position].tyomaaNimi + "\n" + cargobooks[position].tyonjohtajaNimi
            );
        }

        // A recycled view comes back as the same object that was passed in, now refilled.
        return convertView;
    }

}
