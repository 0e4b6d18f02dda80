/*
 * Debug screen that shows the toString of a DriveMeter handed in through the static
 * setCounterToInspect. The text is refreshed every 500 ms by a Runnable that reposts itself on a
 * Handler. The loop starts in onCreate and is stopped in onDestroy; while no counter is set, the
 * text is left unchanged.
 */
package fi.dallatra.ape;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

public class CounterDebug extends Activity {
    private static final String TAG = "CounterDebug";

    private TextView counterDebug;
    private Handler handler;
    private Runnable runnable;

    /**
     * Static so it can be set before the activity starts; it stays referenced after the screen
     * closes until replaced.
     */
    private static DriveMeter counter = null;

    public static void setCounterToInspect(DriveMeter cnt) {
        counter = cnt;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_counter_debug);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        counterDebug = findViewById(R.id.counterDebug);
        updateTimer();
    }

    private void updateTimer() {
        // The Handler is created on the UI thread during onCreate, so the Runnable may update the
        // TextView directly.
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                if(counter != null)
                    counterDebug.setText(counter.toString());
                // Reposting on every run gives the 500 ms refresh, which lasts until
                // removeCallbacks in onDestroy.
                handler.postDelayed(runnable, 500);
            }
        };
        handler.post(runnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Dbg handler stop");
        // Without this the Runnable would keep reposting itself and keep the destroyed activity
        // referenced.
        handler.removeCallbacks(runnable);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_counter_debug, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }

        if(id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
