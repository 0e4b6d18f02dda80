/*
 * Holds a DriveMeter and implements the location listener's two callbacks, both of which have
 * empty bodies.
 */
package fi.dallatra.ape;

import android.content.Context;

public class WorksiteTimerProgram implements ApeLocationService.Listener {

    private DriveMeter drivemeter;

    public WorksiteTimerProgram(DriveMeter drivemeter) {
        this.drivemeter = drivemeter;
    }

    @Override
    public void update(Context ctx) {

    }

    @Override
    public void updateNoFix(Context ctx) {

    }
}
