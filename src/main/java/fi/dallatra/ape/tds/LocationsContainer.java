/*
 * Holds the station points of interest read from a local database table and reports which station,
 * if any, a position falls inside. loadLocationsFromDB empties the list and refills it row by row,
 * so runPoiTest finds nothing until it has run. runPoiTest scans the stations in load order and
 * returns the first one whose radius covers the position, with the measured range stored on that
 * Poi.
 */
package fi.dallatra.ape.tds;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import fi.dallatra.ape.AppGlobals;

import java.util.ArrayList;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class LocationsContainer {
	
	@SuppressWarnings("unused")
	private boolean locationsReady = false;
	@SuppressWarnings("unused")
	private String locationsVersion = "2000-01-01 00:00:00";
	private ArrayList<Poi> stations = new ArrayList<Poi>();
	private Logger log = LogManager.getLogger("TdsLoc");
	
	public Poi runPoiTest(Coordinate driversPosition) {
        // loop recognized pois
        for (int i = 0 ; i < stations.size(); i++) {
            // rangeTo is the straight-line distance between the two coordinate pairs. It is
            // compared below against the radius in meters times 0.001, so it is treated as
            // kilometers.
            float dist = stations.get(i).rangeTo(driversPosition);	// in kilometers!	        
	        
	        if (dist < 1)
	        	Log.wtf("NearbyPOI", String.format("%s %.2f", stations.get(i).name, dist));
	        
	        // The first station in range wins, so with overlapping stations the one loaded earlier
	        // is returned. With the fixed 200 m radius the threshold is 0.2, so a range of 0.15
	        // matches and 0.25 does not.
	        if (dist < (stations.get(i).radius * 0.001f)) {
	        	// setRangeTo writes the range into the list's own Poi and returns that same
	        	// object, so callers get the shared instance, not a copy.
	        	return stations.get(i).setRangeTo(dist);
            }
	        
        }	
        // Reached when the list is empty or no station is in range.
        return null;
	}

	public void loadLocationsFromDB(Context context) {
		
		stations.clear();
		// Cleared first so that isLocationsReady reports false while the reload runs.
		locationsReady = false;
		
		Cursor cursor = AppGlobals.Database(context.getApplicationContext()).getDatabase()
				.rawQuery("SELECT * FROM rape_station_addresses", null);
	  	if (cursor.moveToFirst()) {
	  		
	  		while (cursor.isAfterLast() == false) {
	  			Log.wtf("stations", "station: " + cursor.getString(cursor.getColumnIndex("id")) + " "
	  					+ cursor.getString(cursor.getColumnIndex("name")) + " "
	  					+ cursor.getString(cursor.getColumnIndex("latitude")) + ","
	  					+ cursor.getString(cursor.getColumnIndex("longitude")));
	  			
	  			// Every station gets the same 200 m radius; the table supplies only id, name,
	  			// position and region number.
	  			Poi poi = new Poi(cursor.getInt(cursor.getColumnIndex("id")),
	  					cursor.getString(cursor.getColumnIndex("name")), 
	  					cursor.getFloat(cursor.getColumnIndex("latitude")), 
	  					cursor.getFloat(cursor.getColumnIndex("longitude")), 
	  					200, 
	  					cursor.getInt(cursor.getColumnIndex("piirinumero")));
	  			stations.add(poi);
	  			
	  			// Without this step the loop would never reach isAfterLast.
	  			cursor.moveToNext(); 
	  		}
    	}
		cursor.close();
		// Set even when the query returned no rows, in which case getNumPOIs is 0.
		locationsReady = true;
	}

	public boolean isLocationsReady() {
		return locationsReady;
	}

	public int getNumPOIs() {
		return stations.size();
	}

	public String getVersionString() {
		// Nothing in this class assigns locationsVersion, so this returns its initial value.
		return locationsVersion;
	}

}
