/*
 * Builds the list of vehicle types a driver can pick, and maps a stored preset id back to a name
 * or a list position. The list comes either from rows of the local vehicleTypes table, filtered by
 * the price list, or from fixed defaults. getLastVehicleType finds the position of the preset id
 * saved under the "SelectedNamedPrice" preference. isSelectedVehicleTypeHourWorkOnly checks that
 * same preference against the shared static hourWorkVehicleTypes list, and isCarHourWorkOnly
 * reports whether every entry of a built list carries the forceHourwork flag.
 */
package fi.dallatra.ape.vehicletype;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.RegionalManager;

import java.util.ArrayList;

public class VehicleType {

    public String name;
    public String presetId;
    public int vehicleType;
    /**
     * getVehicleTypes sets this true only for a table row whose trimmed preset id is in
     * hourWorkVehicleTypes; the fixed defaults always get false.
     */
    private boolean forceHourwork;

    /**
     * Static and shared by all callers; lookups compare it against trimmed preset ids, so entries
     * must be stored without surrounding whitespace to match.
     */
    static final ArrayList<String> hourWorkVehicleTypes = new ArrayList<>();

    public VehicleType(String name, String presetId, int vehicleType, boolean forceHourwork) {
        this.name = name;
        this.presetId = presetId;
        this.vehicleType = vehicleType;
        this.forceHourwork = forceHourwork;
    }

    public static ArrayList<VehicleType> getVehicleTypes(Context context){
        ArrayList<VehicleType> vehicleTypes = new ArrayList<>();
        Cursor dbCursor = AppGlobals.Database(context).getDatabase().rawQuery("SELECT * FROM vehicleTypes", null);
        // Table rows are used only when the sub-region enables filterVehicleTypes and the table
        // has at least one row; otherwise the fixed defaults below are returned, even if the table
        // has rows.
        if(RegionalManager.getInstance(context).getSubRegionJSON().optBoolean("filterVehicleTypes") && dbCursor.getCount() > 0){
            dbCursor.moveToFirst();
            while (!dbCursor.isAfterLast()){
                VehicleType vehicleType = new VehicleType(
                        dbCursor.getString(dbCursor.getColumnIndex("name")),
                        dbCursor.getString(dbCursor.getColumnIndex("preset_id")),
                        dbCursor.getInt(dbCursor.getColumnIndex("vehicle_type")),
                        hourWorkVehicleTypes.contains(dbCursor.getString(dbCursor.getColumnIndex("preset_id")).trim())
                );
                // A row is kept only if the price list has a named price for its preset id under
                // "KY"; if every row is rejected the result is an empty list, not the defaults.
                if(AppGlobals.PriceCalc.PriceList().NamedPriceExists(dbCursor.getString(dbCursor.getColumnIndex("preset_id")), "KY")){
                    vehicleTypes.add(vehicleType);
                }
                dbCursor.moveToNext();
            }
        } else {
            // A CarFlags value of 1 limits the car to the single semi-trailer entry with type 1;
            // any other value yields front, semi-trailer and cassette with types 0, 1 and 2, all
            // with empty preset ids.
            if(AppGlobals.Comm(context.getApplicationContext()).getSessionInfo().CarFlags == 1)
                vehicleTypes.add(new VehicleType(context.getString(R.string.semi_trailer2), "", 1, false));
            else {
                VehicleType front = new VehicleType(context.getString(R.string.front), "", 0, false);
                VehicleType semi = new VehicleType(context.getString(R.string.semi_trailer2), "", 1, false);
                VehicleType combi = new VehicleType(context.getString(R.string.cassette), "", 2, false);
                vehicleTypes.add(front);
                vehicleTypes.add(semi);
                vehicleTypes.add(combi);
            }

        }
        // Placed after both branches so the cursor is closed whichever list was built.
        dbCursor.close();
        return vehicleTypes;
    }

    public static String getVehicleTypeName(String presetId, Context context){
        String vehicleTypeName = "";
        // Removes every whitespace character, not only the ends, so " KY 1 " becomes "KY1" before
        // it is bound as the preset_id query argument.
        presetId = presetId.replaceAll("\\s", "");
        String sql = "SELECT * FROM vehicleTypes WHERE preset_id=?";

        Cursor dbCursor = AppGlobals.Database(context).getDatabase().rawQuery(sql, new String[]{presetId});
        // Returns "" when no row matches or the name column is NULL; with several matches only the
        // first row is read.
        if(dbCursor.moveToFirst()){
            if(!dbCursor.isNull(dbCursor.getColumnIndex("name"))){
                vehicleTypeName = dbCursor.getString(dbCursor.getColumnIndex("name"));
            }
        }
        dbCursor.close();

        return vehicleTypeName;
    }

    public static int getLastVehicleType(ArrayList<VehicleType> list, Context context){
        int returnValue = 0;

        // last selected preset id from preferences
        String selectedNamedPrice = AppGlobals.appPrefs(context).getString("SelectedNamedPrice", "");
        // Index 0 is returned when the preference is empty or nothing matches, which looks the
        // same as a match on the first entry. Matching trims both sides and ignores case:
        // preference "ky2 " against preset ids "KY1" and "KY2" returns 1.
        if(!selectedNamedPrice.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {

                Log.wtf("presettest", "checking if " + selectedNamedPrice + " equals " + list.get(i).presetId);

                if (list.get(i).presetId.trim().equalsIgnoreCase(selectedNamedPrice.trim())) {
                    returnValue = i;
                    Log.wtf("presettest", "YES");
                    break;
                }
                Log.wtf("presettest", "NO hit");

            }
        }
        Log.wtf("presettest","returnValue: " + returnValue);
        return returnValue;
    }

    public static boolean isSelectedVehicleTypeHourWorkOnly(Context context){
        // Reads the same preference key as getLastVehicleType, so both follow the most recently
        // saved selection.
        return hourWorkVehicleTypes.contains(AppGlobals.appPrefs(context).getString("SelectedNamedPrice", "").trim());
    }

    public static boolean isCarHourWorkOnly(ArrayList<VehicleType> vehicleTypes){
        // An empty list returns true, because the loop finds no entry without the flag.
        for (int i = 0; i < vehicleTypes.size(); i++) {
            if(!vehicleTypes.get(i).forceHourwork){
                return false;
            }
        }
        return true;
    }


}
