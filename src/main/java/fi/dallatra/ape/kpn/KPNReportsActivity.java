/*
 * Shows a shift report and a drive report for a date range that the user picks with two date
 * buttons, defaulting to the last seven days. onCreate wires the views and the two date pickers;
 * picking a date updates a calendar and its button text and clears any shown results.
 * showShiftReport and showDriveReport reset the screen and call getShiftReport or getDriveReport,
 * which send a Volley request with dates parsed back from the button texts and fill rows in the
 * callback. The three total fields are shared between showShiftReport, which seeds them with the
 * running shift, and the shift callback, which adds every server row and then writes the total
 * row.
 */
package fi.dallatra.ape.kpn;

import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.BaseActivity;
import fi.dallatra.ape.R;
import fi.dallatra.ape.pricecalc.TimeSpan;
import fi.dallatra.ape.printer.ReceiptFormatter;
import fi.dallatra.ape.shift.ShiftStateKPN;
import fi.dallatra.ape.shift.ShiftStatisticsKPN;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.util.ApeUtil;
import fi.dallatra.ape.volley.VolleyRequests;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 ** Show KPN shift report and driver report
 */
public class KPNReportsActivity extends BaseActivity {

    /**
     * Spinner created once in onCreate and reused by both reports; it is dismissed on success and
     * cancelled on error.
     */
    private ProgressDialog progress;
    /**
     * Receipt formatter picked from the "BT.Printer.Model" configuration value.
     */
    private ReceiptFormatter receipt;
    /**
     * Holds one inflated row per shift: the running shift first, then the server rows.
     */
    private LinearLayout shiftReportsArea;
    /**
     * Row of summed durations; it is shown only for the shift report and hidden again when a date
     * changes.
     */
    private LinearLayout totalRow;
    private LinearLayout reportsArea;
    /**
     * Holds the single summary row of the drive report.
     */
    private LinearLayout driveReportArea;
    private LinearLayout driveReportTitles;
    /**
     * The text of this button and of endDateButton sets the range sent to the server, because both
     * requests parse the button texts rather than reading the calendars.
     */
    private TextView startDateButton;
    private TextView endDateButton;
    /**
     * Shared by both date buttons and replaced by a new dialog on every click.
     */
    private DatePickerDialog datePicker;
    /**
     * calendarStart and calendarEnd hold the picked range; they also supply the date that each
     * picker opens on.
     */
    private Calendar calendarStart;
    private Calendar calendarEnd;
    private TextView textArea;

    SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
    /**
     * Day.month hour:minute, so a start of 5 March 14:30 shows as "05.03 14:30"; the year and
     * seconds are dropped.
     */
    SimpleDateFormat sdfDispDT = new SimpleDateFormat("dd.MM HH:mm");
    /**
     * Totals in seconds. showShiftReport resets them, the running shift seeds them, and each
     * server row adds to them before the total row is written.
     */
    long totalDuration = 0;
    long totalWaitTime = 0;
    long totalPauseTime = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so the inflated layout uses it.
        ApeUtil.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_kpnreports);

        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.wait_a_moment));
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        ActionBar ab = getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        receipt = ReceiptFormatter.getForModel(AppGlobals.Conf.optString("BT.Printer.Model"));
        this.shiftReportsArea = (LinearLayout) findViewById(R.id.kpn_shiftreports_area);
        this.driveReportArea = (LinearLayout) findViewById(R.id.kpn_drivereport_area);
        this.driveReportTitles = (LinearLayout) findViewById(R.id.kpn_drivereport_titles);
        this.reportsArea = (LinearLayout) findViewById(R.id.kpn_reports_area);
        this.totalRow = (LinearLayout) findViewById(R.id.kpn_reports_total_row);
        this.startDateButton = (TextView) findViewById(R.id.kpn_reports_startdate);
        this.endDateButton = (TextView) findViewById(R.id.kpn_reports_enddate);

        // Both calendars start at the current moment with its time of day; moving the start back
        // seven days turns an end of 10.3 into a start of 3.3.
        calendarStart = Calendar.getInstance();
        calendarEnd = Calendar.getInstance();
        // Uses the same ApeFormat.dateFormat() that the requests later parse, so the text must
        // stay in that format.
        this.endDateButton.setText(ApeFormat.dateFormat().format(calendarEnd.getTime()));
        calendarStart.add(Calendar.DATE, -7);
        this.startDateButton.setText(ApeFormat.dateFormat().format(calendarStart.getTime()));

        startDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Re-reads the calendar from the shown text so the picker opens on the
                    // displayed date; if parsing fails the error is only logged and the calendar
                    // keeps its previous value.
                    calendarStart.setTime(ApeFormat.dateFormat().parse(((TextView) view).getText().toString()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The picker opens on the year, month and day of calendarStart; the month is
                // zero-based, as Calendar uses.
                datePicker = new DatePickerDialog(KPNReportsActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // Any shown results belong to the old range, so the total row is
                                // hidden and both result areas are cleared.
                                totalRow.setVisibility(View.INVISIBLE);
                                // set(year, month, day) changes only the date fields, so the time
                                // of day already in the calendar stays as it was.
                                calendarStart.set(year, monthOfYear, dayOfMonth);
                                startDateButton.setText(ApeFormat.dateFormat().format(calendarStart.getTime()));
                                reportsArea.setVisibility(View.INVISIBLE);
                                shiftReportsArea.removeAllViews();
                                driveReportTitles.setVisibility(View.GONE);
                                driveReportArea.removeAllViews();
                            }
                        }, calendarStart.get(Calendar.YEAR), calendarStart.get(Calendar.MONTH), calendarStart.get(Calendar.DAY_OF_MONTH));
                // With cancelling turned off, the back key or a touch outside does not close the
                // dialog; only its own buttons do.
                datePicker.setCancelable(false);
                datePicker.setTitle(R.string.choose_start_date);
                datePicker.show();
            }
        });
        endDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Same re-sync as for the start date, here for the end date.
                    calendarEnd.setTime(ApeFormat.dateFormat().parse(((TextView) view).getText().toString()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                datePicker = new DatePickerDialog(KPNReportsActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // As with the start date, a new end date hides and clears the
                                // results of the old range.
                                totalRow.setVisibility(View.INVISIBLE);
                                calendarEnd.set(year, monthOfYear, dayOfMonth);
                                endDateButton.setText(ApeFormat.dateFormat().format(calendarEnd.getTime()));
                                reportsArea.setVisibility(View.INVISIBLE);
                                shiftReportsArea.removeAllViews();
                                driveReportTitles.setVisibility(View.GONE);
                                driveReportArea.removeAllViews();
                            }
                        }, calendarEnd.get(Calendar.YEAR), calendarEnd.get(Calendar.MONTH), calendarEnd.get(Calendar.DAY_OF_MONTH));
                datePicker.setCancelable(false);
                datePicker.setTitle(R.string.choose_end_date);
                datePicker.show();
            }
        });
    }


    /**
     * Resets the totals before anything is added so that a second press does not count earlier
     * rows twice. The running shift row must be added before getShiftReport so that it comes first
     * and its values are already in the totals.
     */
    public void showShiftReport(View view) {
        totalDuration = 0;
        totalWaitTime = 0;
        totalPauseTime = 0;
        totalRow.setVisibility(View.VISIBLE);
        reportsArea.setVisibility(View.VISIBLE);
        driveReportTitles.setVisibility(View.GONE);
        shiftReportsArea.removeAllViews();
        driveReportArea.removeAllViews();

        // The running shift comes from local shift statistics, not from the server.
        ShiftStatisticsKPN ss = ShiftStatisticsKPN.getInstance(this);
        ShiftStateKPN st = ss.getShiftInfo();

        // Include the current shift when today falls inside the selected range
        Date today = new Date();
        // The end is pushed forward one day so that the whole end day counts. For example, an end
        // of 10.3 09:00 becomes 11.3 09:00, so a current time of 10.3 15:00 passes the check.
        calendarEnd.add(Calendar.DATE, 1);
        // Both comparisons are strict, so a current time exactly equal to either bound is left
        // out.
        if ((today.getTime() > calendarStart.getTime().getTime()) && (today.getTime() < calendarEnd.getTime().getTime())) {

            // Seconds from the shift start to now; the wait and break values are copied unchanged
            // and later shown with FromSeconds, so they are treated as seconds here.
            totalDuration = (today.getTime() - st.shiftStartTime.getTime()) / 1000;
            totalWaitTime = st.totalWait;
            totalPauseTime = (long) st.totalBreakTime;
            LinearLayout shiftReportItemView;
            // Theme 1 uses the shiftreport_row layout and any other theme uses the day variant;
            // the same choice is made for the server rows.
            if (ApeUtil.getTheme() == 1) {
                shiftReportItemView = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.shiftreport_row, null);
            } else {
                shiftReportItemView = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.shiftreport_row_day, null);
            }
            TextView startTime = (TextView) shiftReportItemView.findViewById(R.id.kpn_shiftreports_row_starttime);
            TextView endTime = (TextView) shiftReportItemView.findViewById(R.id.kpn_shiftreports_row_endtime);
            TextView duration = (TextView) shiftReportItemView.findViewById(R.id.kpn_shiftreports_row_duration);
            TextView break_time = (TextView) shiftReportItemView.findViewById(R.id.kpn_shiftreports_row_pausetime);
            TextView wait_time = (TextView) shiftReportItemView.findViewById(R.id.kpn_shiftreports_row_waittime);
            // The end time view is left blank because this shift is still running.
            startTime.setText(sdfDispDT.format(st.shiftStartTime));
            duration.setText(TimeSpan.FromSeconds((totalDuration)).toString());
            break_time.setText(TimeSpan.FromSeconds(st.totalBreakTime).toString());
            wait_time.setText(TimeSpan.FromSeconds(st.totalWait).toString());
            shiftReportsArea.addView(shiftReportItemView);
        }
        // Undoes the one-day shift so that repeated presses do not keep moving the end date
        // forward.
        calendarEnd.add(Calendar.DATE, -1);

        getShiftReport();
    }


    /**
     * Fetches the shift reports of the selected date range and fills the rows and totals.
     */
    private void getShiftReport() {
        // The spinner is shown only if it is not already visible, so overlapping calls do not
        // stack dialogs.
        if (!progress.isShowing()) progress.show();
        try {
            VolleyRequests.getShiftReport(new VolleyRequests.VolleyCallback() {
                                              @Override
                                              public void onSuccess(JSONArray result) {

                                                  // Each element is one shift. A failing element is
                                                  // logged and skipped, and the remaining rows are
                                                  // still shown and counted.
                                                  for (int i = 0; i < result.length(); i++) {
                                                      try {
                                                          JSONObject jsonObject = (JSONObject) result.getJSONObject(i);
                                                          LinearLayout shiftReportItemView;
                                                          if (ApeUtil.getTheme() == 1) {
                                                              shiftReportItemView = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.shiftreport_row, null);
                                                          } else {
                                                              shiftReportItemView = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.shiftreport_row_day, null);
                                                          }
                                                          TextView startTime = (TextView) shiftReportItemView.findViewById(R.id.kpn_shiftreports_row_starttime);
                                                          TextView endTime = (TextView) shiftReportItemView.findViewById(R.id.kpn_shiftreports_row_endtime);
                                                          TextView duration = (TextView) shiftReportItemView.findViewById(R.id.kpn_shiftreports_row_duration);
                                                          TextView break_time = (TextView) shiftReportItemView.findViewById(R.id.kpn_shiftreports_row_pausetime);
                                                          TextView wait_time = (TextView) shiftReportItemView.findViewById(R.id.kpn_shiftreports_row_waittime);
                                                          // Server times arrive in the SQL datetime format and
                                                          // are re-printed with sdfDispDT.
                                                          startTime.setText(sdfDispDT.format(ApeFormat.sqlDateTimeFormat().parse(jsonObject.optString("shift_start_time"))));
                                                          endTime.setText(sdfDispDT.format(ApeFormat.sqlDateTimeFormat().parse(jsonObject.optString("shift_end_time"))));
                                                          // The duration string is shown as received and also
                                                          // converted to seconds with HHmmsstoSeconds for the
                                                          // total.
                                                          duration.setText(jsonObject.optString("duration"));
                                                          // Break and wait times come in minutes: they are
                                                          // shown with FromMinutes and added to the totals
                                                          // times 60. A break of 15 therefore adds 900
                                                          // seconds. optInt gives 0 when the field is missing
                                                          // or not a number.
                                                          break_time.setText(TimeSpan.FromMinutes(jsonObject.optInt("shift_break_time")).toString());
                                                          wait_time.setText(TimeSpan.FromMinutes(jsonObject.optInt("shift_wait_time")).toString());
                                                          // Update total time
                                                          totalDuration += TimeSpan.HHmmsstoSeconds(jsonObject.optString("duration"));
                                                          // The totals are updated before addView, so a row
                                                          // whose parsing throws earlier adds neither a view
                                                          // nor any time.
                                                          totalPauseTime += jsonObject.optInt("shift_break_time") * 60;
                                                          totalWaitTime += jsonObject.optInt("shift_wait_time") * 60;
                                                          shiftReportsArea.addView(shiftReportItemView);
                                                      } catch (Exception ex) {
                                                          ex.printStackTrace();
                                                      }
                                                  }
                                                  // Totals are written once after the loop, so they
                                                  // include the running shift seeded in
                                                  // showShiftReport.
                                                  TextView textView = (TextView) findViewById(R.id.kpn_shiftreports_row_duration_total);
                                                  textView.setText(TimeSpan.FromSeconds(totalDuration).toString());
                                                  textView = (TextView) findViewById(R.id.kpn_shiftreports_row_pausetime_total);
                                                  textView.setText(TimeSpan.FromSeconds(totalPauseTime).toString());
                                                  textView = (TextView) findViewById(R.id.kpn_shiftreports_row_waittime_total);
                                                  textView.setText(TimeSpan.FromSeconds(totalWaitTime).toString());
                                                  // Theme 0 sets the three total texts to black.
                                                  if (ApeUtil.getTheme() == 0) {
                                                      textView = (TextView) findViewById(R.id.kpn_shiftreports_row_duration_total);
                                                      textView.setTextColor(Color.BLACK);
                                                      textView = (TextView) findViewById(R.id.kpn_shiftreports_row_pausetime_total);
                                                      textView.setTextColor(Color.BLACK);
                                                      textView = (TextView) findViewById(R.id.kpn_shiftreports_row_waittime_total);
                                                      textView.setTextColor(Color.BLACK);
                                                  }
                                                  // The spinner is dismissed only after all rows and
                                                  // totals are built.
                                                  progress.dismiss();
                                              }

                                              @Override
                                              public void onError(VolleyError result) {
                                                  // On error the spinner is cancelled and nothing else
                                                  // changes, so a running shift row added before the
                                                  // request stays on screen without totals.
                                                  progress.cancel();
                                              }
                                          },
                    this,
                    ApeFormat.sqlDateFormat().format(ApeFormat.dateFormat().parse(startDateButton.getText().toString())),
                    ApeFormat.sqlDateFormat().format(ApeFormat.dateFormat().parse(endDateButton.getText().toString())));
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Hides the shift report area and its total row and shows the drive report titles before the
     * request starts.
     */
    public void showDriveReport(View view) {
        totalRow.setVisibility(View.INVISIBLE);
        reportsArea.setVisibility(View.GONE);
        driveReportTitles.setVisibility(View.VISIBLE);
        shiftReportsArea.removeAllViews();
        driveReportArea.removeAllViews();

        getDriveReport();
    }

    /**
     * Fetches the drive report summary of the selected date range and shows it as one row.
     */
    private void getDriveReport() {
        // Same spinner rule as in getShiftReport.
        if (!progress.isShowing()) progress.show();
        try {
            VolleyRequests.getDriverReport(new VolleyRequests.VolleyCallback() {
                                               @Override
                                               public void onSuccess(JSONArray result) {
                                                   // The spinner is dismissed before parsing, so a
                                                   // parse failure below does not leave it showing.
                                                   progress.dismiss();
                                                   try {
                                                       float duration_total = 0;
                                                       // Only the first element is used. An empty array
                                                       // throws here, the error is caught below, and the
                                                       // drive report area stays empty.
                                                       JSONObject jsonObject = (JSONObject) result.getJSONObject(0);
                                                       LinearLayout rowView;
                                                       if (ApeUtil.getTheme() == 1) {
                                                           rowView = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.drivereport_row, null);
                                                       } else {
                                                           rowView = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.drivereport_row_day, null);
                                                       }
                                                       TextView tripCount = (TextView) rowView.findViewById(R.id.kpn_drivereport_row_tripcount);
                                                       TextView distance = (TextView) rowView.findViewById(R.id.kpn_drivereport_row_distance);
                                                       TextView duration = (TextView) rowView.findViewById(R.id.kpn_drivereport_row_duration);
                                                       TextView mass = (TextView) rowView.findViewById(R.id.kpn_drivereport_row_mass);
                                                       Double mass_tn = 0.0;
                                                       Double mass_m3 = 0.0;
                                                       // Work, wait and trip totals are added and shown
                                                       // with FromSeconds, so they are treated as seconds;
                                                       // 3600 + 600 + 1800 gives 6000 seconds.
                                                       duration_total = jsonObject.optInt("work_time_total") + jsonObject.optInt("wait_time_total") + jsonObject.optInt("trip_time_total");
                                                       tripCount.setText(jsonObject.optString("travel_count"));
                                                       // Divides by 1000 and prints two decimals in the
                                                       // device's default locale, so 12345 is shown as
                                                       // "12.35 km".
                                                       distance.setText(String.format("%.2f", jsonObject.optDouble("distance_total") / 1000) + " km");
                                                       duration.setText(TimeSpan.FromSeconds(duration_total).toStringDisplay());
                                                       // The isNull checks leave a mass at 0 when its field
                                                       // is missing or null. Kilograms are turned into
                                                       // tonnes and added, so 2.5 tn plus 500 kg shows as
                                                       // 3.00 tn.
                                                       if (!jsonObject.isNull("mass_total_tn")) {
                                                           mass_tn = jsonObject.optDouble("mass_total_tn");
                                                       }
                                                       if (!jsonObject.isNull("mass_total_kg")) {
                                                           mass_tn += jsonObject.optDouble("mass_total_kg") / 1000;
                                                       }
                                                       if (!jsonObject.isNull("mass_total_m3")) {
                                                           mass_m3 = jsonObject.optDouble("mass_total_m3");
                                                       }
                                                       // Tonnes come first with cubic metres on a second
                                                       // line; only m3 is shown when there are no tonnes,
                                                       // and the text stays blank when both are 0.
                                                       if (mass_tn > 0) {
                                                           mass.setText(String.format("%.2f", mass_tn) + " tn");
                                                           if (mass_m3 > 0) {
                                                               mass.append("\n" + String.format("%.2f", mass_m3) + " m3");
                                                           }
                                                       } else {
                                                           if (mass_m3 > 0) {
                                                               mass.setText(String.format("%.2f", mass_m3) + " m3");
                                                           }
                                                       }
                                                       // The row is added only after every field has been
                                                       // filled, so a failure anywhere above leaves no
                                                       // partial row.
                                                       driveReportArea.addView(rowView);
                                                   } catch (Exception ex) {
                                                       ex.printStackTrace();
                                                   }
                                               }

                                               @Override
                                               public void onError(VolleyError result) {
                                                   // On error only the spinner is cancelled; the area
                                                   // was already cleared in showDriveReport.
                                                   progress.cancel();
                                               }
                                           },
                    this,
                    ApeFormat.sqlDateFormat().format(ApeFormat.dateFormat().parse(startDateButton.getText().toString())),
                    ApeFormat.sqlDateFormat().format(ApeFormat.dateFormat().parse(endDateButton.getText().toString())));
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
    }


}
