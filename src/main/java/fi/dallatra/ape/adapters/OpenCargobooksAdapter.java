/*
 * Shows a JSONArray of cargobook entries as single TextView rows. Each row has the reformatted
 * time, the combined net weight from two fields with the mass name, and the work number with its
 * name looked up through CargoBookManager. Any parse failure leaves that row blank instead of
 * stopping the list.
 */
package fi.dallatra.ape.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.CargoBookManager;
import fi.dallatra.ape.R;
import fi.dallatra.ape.util.ApeFormat;

import java.text.ParseException;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenCargobooksAdapter extends BaseAdapter {

    private Context mContext;
    private JSONArray cargobooks;
    private Logger log = Logger.getLogger("OpenCargobooksAdapter");

    public OpenCargobooksAdapter(Context c, JSONArray cargobooks) {
        mContext = c;
        this.cargobooks = cargobooks;
    }

    public int getCount() {
        return cargobooks.length();
    }

    /**
     * Returns the raw JSON element, or null if the position is out of range.
     */
    public Object getItem(int position) {
        try {
            return cargobooks.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public long getItemId(int position) {
        // Every row reports ID 0, so IDs cannot tell rows apart.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // if it's not recycled, inflate a new view

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout's root is cast to TextView below, so it has to be a TextView.
            convertView = inflater.inflate(R.layout.item_order, null);
        }
        try {
            StringBuilder str = new StringBuilder();
            JSONObject cargobook = cargobooks.getJSONObject(position);
            // For example, "1200" and "800" give 2000; an empty or missing field throws
            // NumberFormatException and blanks the row.
            int weight = Integer.parseInt(cargobook.optString("vaakakirjat_nettopaino_nuppi"))+Integer.parseInt(cargobook.optString("vaakakirjat_nettopaino_pera"));
            // A new CargoBookManager runs a database lookup each time a row is bound.
            CargoBookManager.TyonumeroEntry tyonumero = new CargoBookManager(AppGlobals.Database(mContext).getDatabase(), mContext).getWorksiteID(cargobook.optString("vaakakirjat_tuotantokaudet_kausinumero"), cargobook.optString("vaakakirjat_tilaavapiiri_piirinumero"),cargobook.optString("vaakakirjat_tyonumerot_tyonumero"));
            // The SQL-style time string is parsed and then printed in display format.
            str
                    .append(ApeFormat.dateTimeFormat().format(ApeFormat.sqlDateTimeFormat().parse(cargobook.getString("vaakakirjat_aika")))).append("\n")
                    .append(weight).append("kg ").append(cargobook.optString("vaakakirjat_massanimi")).append("\n")
                    .append(cargobook.optString("vaakakirjat_tyonumerot_tyonumero")).append(" ").append(tyonumero.TyoNimi);

            ((TextView) convertView).setText(str.toString());
            ((TextView) convertView).setTextColor(mContext.getResources().getColor(R.color.primaryColor));
            ((TextView) convertView).setGravity(Gravity.START);
        } catch (JSONException | ParseException | NumberFormatException e) {
            // Clearing the text stops a recycled view from still showing the previous row's
            // content.
            e.printStackTrace();
            ((TextView) convertView).setText("");
        }

        return convertView;
    }

}
