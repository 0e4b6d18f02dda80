/*
 * Collects readable setup error messages for a diagnostics view. checkErrors clears the list, adds
 * a message naming the region when RegionalManager is not ready, and returns an array that is
 * empty when no error was found.
 */
package fi.dallatra.ape;

import android.app.Activity;

import java.util.ArrayList;

public class DiagnosticsListAdapter   {
    private Activity activity;
    private ArrayList<String> items;

    public DiagnosticsListAdapter(Activity activity)  {
        this.activity = activity;
        items = new ArrayList<>();
    }

    public String[] checkErrors() {
        items.clear();

        if(!RegionalManager.getInstance(activity.getApplicationContext()).isReady())
            items.add("" + activity.getString(R.string.regional_setting_error, RegionalManager.getInstance(activity.getApplicationContext()).getRegion()));

        return items.toArray(new String[items.size()]);
    }
}
