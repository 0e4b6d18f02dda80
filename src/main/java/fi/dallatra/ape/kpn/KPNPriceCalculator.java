/*
 * Loads KPN price data from SQLite into memory and answers price queries. The constructor loads
 * only the list of price lists. loadPricesTravel and loadPricesNamed must be called with a
 * pricelist id before getPriceByKm, getPricesTravel or getPriceNamed, because the fields those
 * read stay null until loaded. Travel prices are held as a list ordered by km, and named prices as
 * a map from name to price.
 */
package fi.dallatra.ape.kpn;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fi.dallatra.ape.AppGlobals;

import java.util.ArrayList;
import java.util.HashMap;

public class KPNPriceCalculator {

    private HashMap<String,Double> pricesNamed;
    private ArrayList<Double> pricesTravel, pricesTravelm3;

    private ArrayList<PriceListKPN> priceLists;
    private Context context;

    public KPNPriceCalculator(Context context){
        this.context = context;
        loadPricelists();
    }

    public void loadPricelists(){
        priceLists = new ArrayList<PriceListKPN>();

        SQLiteDatabase db = AppGlobals.Database(context).getDatabase();

        Cursor cursor = db.rawQuery(
                "SELECT * FROM kpn_pricelist ORDER BY pricelist_id ASC", null);

        cursor.moveToFirst();

        // On an empty result, isAfterLast is already true, so the loop is skipped and the list
        // stays empty.
        while(!cursor.isAfterLast()){
            PriceListKPN priceList = new PriceListKPN(cursor.getInt(cursor.getColumnIndex("pricelist_id")), cursor.getString(cursor.getColumnIndex("pricelist_name")), cursor.getString(cursor.getColumnIndex("pricelist_desc")));
            priceLists.add(priceList);
            cursor.moveToNext();
        }
        cursor.close();
    }

    public void loadPricesTravel(long id){
        pricesTravel = new ArrayList<Double>();
        pricesTravelm3 = new ArrayList<Double>();

        SQLiteDatabase db = AppGlobals.Database(context).getDatabase();

        // Only vehicle type 0 is read, ordered by km, so getPriceByKm can treat a list index as a
        // distance.
        Cursor cursor = db.rawQuery(
                "SELECT travelprice_price, travelprice_group FROM kpn_prices_travel WHERE pricelist_id=? AND travelprice_vehicletype=? ORDER BY travelprice_km ASC", new String[]{String.valueOf(id), String.valueOf(0)});
        cursor.moveToFirst();

        while(!cursor.isAfterLast()){

            pricesTravel.add(cursor.getDouble(cursor.getColumnIndex("travelprice_price")));
            cursor.moveToNext();
        }

        cursor.close();
    }

    public void loadPricesNamed(long id){
        pricesNamed = new HashMap<String, Double>();

        SQLiteDatabase db = AppGlobals.Database(context).getDatabase();

        Cursor cursor = db.rawQuery(
                "SELECT * FROM kpn_prices_named WHERE pricelist_id=?",
                new String[] { String.valueOf(id) });

        cursor.moveToFirst();

        while(!cursor.isAfterLast()){
            // If two rows share a name, the later one overwrites the earlier.
            pricesNamed.put(
                    cursor.getString(cursor.getColumnIndex("namedprice_name")),
                    cursor.getDouble(cursor.getColumnIndex("namedprice_price")));
            cursor.moveToNext();
        }

        cursor.close();
    }

    public ArrayList<PriceListKPN> getPriceLists(){
        return this.priceLists;
    }

    public ArrayList<Double> getPricesTravel(){
        return this.pricesTravel;
    }

    /**
     * Index km of the list gives the price for 0 to 100 km, and index 101 is the rate for each km
     * past 100. For example, km = 130 gives get(100) + 30 * get(101). Distances over 100 need at
     * least 102 loaded rows.
     */
    public Double getPriceByKm(int km){
        if(km<=100) {
            return pricesTravel.get(km);
        }else {
            return pricesTravel.get(100) + ((km-100) * pricesTravel.get(101));
        }
    }

    public Double getPriceNamed(String key){
        // A name that is not in the map is priced at 0.0.
        if(pricesNamed.get(key) == null){
            return 0.0;
        }
        return pricesNamed.get(key);
    }


}
