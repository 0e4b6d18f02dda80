/*
 * Loads the regional JSON resource once into a process-wide singleton and then serves settings for
 * one chosen region. setRegion must run first: it picks the top-level region object by name and
 * its sub-object "R" plus the pcalc number, and most getters read those two objects, so they
 * return null or throw until then. getTravelTypeLabel fills {key} placeholders from the
 * sub-object, and putValue writes into it. getSubRegionOptions is static and re-reads the resource
 * on its own, without the singleton.
 */
package fi.dallatra.ape;

import android.content.Context;
import android.util.Log;

import fi.dallatra.ape.util.ApeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class RegionalManager {
    private Logger log;
    private Context ctx;
    private JSONObject regionalJson;
    private static RegionalManager instance;

    /**
     * Set to true only after both lookups in setRegion succeed; nothing resets it to false.
     */
    private boolean isReady = false;

    private JSONObject jsonTop = null;
    private JSONObject jsonSub = null;
    /**
     * Before setRegion these defaults make getRegion return "/0".
     */
    private String currentRegion = "";
    private int currentPcalcType = 0;

    public static RegionalManager getInstance (Context ctx) {
        if (instance == null)
        {
            // Keeping the application context stops the singleton from holding on to the caller's
            // activity.
            instance = new RegionalManager(ctx.getApplicationContext());
        }

        return instance;
    }

    private RegionalManager(Context ctx)
    {
        this.ctx = ctx;
        log = LogManager.getLogger("RegionalManager");
        try
        {
            InputStream is = ctx.getResources().openRawResource(R.raw.regional);
            String regionalJsonStr = ApeUtil.streamReadToEnd(is);
            is.close();
            regionalJson = new JSONObject(regionalJsonStr);
        }
        catch (Exception e)
        {
            // On failure regionalJson stays null, so a later setRegion throws a
            // NullPointerException instead of a JSONException.
            log.error("Regional loading failed", e);
        }
    }

    /**
     * For setRegion("X", 2) this reads regionalJson["X"]["R2"]; a missing key at either level
     * throws JSONException.
     */
    public String setRegion(String regionName, int pcalcType) throws JSONException {
        log.debug("Set Region: " + regionName + "/" + pcalcType);

        // These are assigned before the lookups, so getRegion and getRegionNumber change even if a
        // lookup below throws.
        currentRegion = regionName;
        this.currentPcalcType = pcalcType;
        jsonTop = regionalJson.getJSONObject(regionName);
        Log.d("RegionalManager","JSONTop: " + jsonTop);
        jsonSub = jsonTop.getJSONObject("R"+pcalcType);

        log.debug("JSONSub: " + jsonSub.toString(1));
        isReady = true;

        // Falls back to a fixed text when the sub-object has no "comment".
        return jsonSub.optString("comment", "tuntematon");
    }

    /**
     * Returns the pcalc number passed to setRegion, not a region name.
     */
    public int getRegionNumber() {
        return currentPcalcType;
    }

    public String getRegion() {
        return currentRegion + "/" + currentPcalcType;
    }

    public JSONObject getJsonTop() {
        return jsonTop;
    }

    public String getMonetaryUnit() throws JSONException {
        // Throws JSONException if the key is missing, while getMonetaryFormat returns an empty
        // string instead.
        return jsonTop.getString("monetary_unit");
    }

    public String getMonetaryFormat() throws JSONException {
        return jsonTop.optString("monetary_format");
    }

    public boolean isReady() {
        return isReady;
    }


    /**
     * Get JSON-object of subregion (like R2, R3)
     */
    public JSONObject getSubRegionJSON() {
        return jsonSub;
    }

    public void putValue(String s, Object o)
            throws JSONException {

        if (o instanceof Integer)
            Log.d("testiii","integer");
        if (o instanceof String)
            Log.d("testiii","string");
        if (o instanceof Boolean)
            Log.d("testiii","boolean");
        // Writes into the sub-object that is still held inside regionalJson, so the value stays
        // there for the life of the singleton.
        jsonSub.put(s, o);

    }

    /**
     * Replaces {key} references in the travel type label with the values of
     * those keys in the subregion JSON.
     */
    public String getTravelTypeLabel(int travelType, int siirtoSubType) {
        String tag = "TravelTypeLabel." + travelType;
        String tag2 = tag + "." + siirtoSubType;
        StringBuilder label;
        // The key with the subtype wins: for type 3 and subtype 1, "TravelTypeLabel.3.1" is used
        // if present, else "TravelTypeLabel.3"; if neither exists the label is empty.
        if (jsonSub.has(tag2)) label = new StringBuilder(jsonSub.optString(tag2));
        else label = new StringBuilder(jsonSub.optString(tag));
        try {
            int pos, pos1;
            // Each pass searches from the start again, because a replacement shifts positions.
            // With "Trip {dist}" and dist "12" the label becomes "Trip 12". An unclosed "{" ends
            // the loop. A key missing from the sub-object makes getString throw, and the label is
            // returned with only the earlier replacements done.
            pos = label.indexOf("{");
            while (pos >= 0) {
                pos1 = label.indexOf("}", pos);
                if (pos1 >= 0) {
                    String keyName = label.substring(pos+1, pos1);
                    String valUnder = jsonSub.getString(keyName);
                    label.replace(pos, pos1+1, valUnder);
                } else {
                    break;
                }
                pos = label.indexOf("{");
            }
        } catch (Exception e) {
            // ei merkitystä. Ei yritetä uudestaan.
        }

        return label.toString();
    }

    /**
     * Returns one "id comment" string per key of the region that starts with "R". For example, R2
     * with id 2 and comment "South" gives "2 South". Any error ends the scan, and the entries
     * collected so far are returned, possibly none.
     */
    public static String[] getSubRegionOptions(Context ctx, String regionName) {
        List<String> options = new ArrayList<>();
        InputStream is = null;

        try {
            is = ctx.getResources().openRawResource(R.raw.regional);
            String regionalJsonStr = ApeUtil.streamReadToEnd(is);
            JSONObject regionalJson = new JSONObject(regionalJsonStr);
            JSONObject jsonTop = regionalJson.getJSONObject(regionName);

            Iterator<String> iterator = jsonTop.keys();

            while (iterator.hasNext()) {
                String key = iterator.next();
                Log.d("Region", "key: " + key);

                // Keys starting with "R" hold the subregions
                if (key.startsWith("R") && jsonTop.has(key)) {
                    // A key that starts with "R" but does not hold an object throws here, which
                    // ends the whole scan.
                    JSONObject jsonChild = jsonTop.getJSONObject(key);

                    options.add(jsonChild.getLong("id") + " " + jsonChild.getString("comment"));
                }
            }
        } catch (Exception e) {
            Log.e("RegionalManager", "Error loading regional json");
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // Ignore error
                }
            }
        }

        return options.toArray(new String[options.size()]);
    }
}
