/*
 * Builds a fitness report screen for a date range. It shows walking and travelling time, each with
 * a percentage change against the seven days before, plus comparison phrases, a row of pizza
 * slices derived from steps, and two weekday line charts. Each time the fragment is shown to the
 * user, a LoadReportTask reads fitHistory rows on a background thread, sums them into instance
 * fields and fills chartValues, then sums the prior week through loadPreviousWeekTotals.
 * onPostExecute reads those shared fields on the main thread to format the texts and draw both
 * charts. It only touches the views built in onCreateView while isVisible() is true.
 */
package com.vallerio.report;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.database.TrackerDatabase;
import app.oem.SleepTracker;

import com.db.chart.Tools;
import com.db.chart.model.LineSet;
import com.db.chart.view.AxisController;
import com.db.chart.view.LineChartView;
import com.db.chart.view.Tooltip;
import com.db.chart.view.animation.Animation;
import com.vallerio.instant.MyInstant;
import com.vallerio.instant.R;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import static android.animation.PropertyValuesHolder.ofFloat;

public class FitnessReportFragment extends Fragment {
    private Context context;
    /**
     * Labels for the travel chart; they hold the same nine entries as currentLabels, which the
     * walk chart uses.
     */
    private String[] previousLabels;
    private TextView walkTimeText, walkCountryText, pizzaText, travelTimeText, travelPercentageText;
    private PizzaSliceAdapter pizzaAdapter;
    private GridView pizzaGrid;
    private com.db.chart.view.LineChartView travelChart, walkChart;
    private String[] currentLabels;
    /**
     * Shows at most two decimals and drops trailing zeros, so 33.3333 prints as 33.33 and 50.0 as
     * 50.
     */
    private DecimalFormat percentFormat = new DecimalFormat("#.##");
    /**
     * Row 0 holds per-weekday walk values and row 1 per-weekday travel values, nine slots each.
     * Slots 1 to 7 are Monday to Sunday, and slots 0 and 8 stay zero to line up with the blank
     * labels at both ends.
     */
    private float chartValues[][] = {{0, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0},
            {0, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f}};
    /**
     * Largest single-day walk value seen in the current range, recomputed on every load.
     */
    private int maxWalkMinutes = 0;
    /**
     * Current-range totals; the background thread writes them and onPostExecute reads them.
     */
    private int walkMinutes = 0;
    private int travelMinutes = 0;
    private int steps = 0;
    /**
     * Totals for the seven days before reportDate, filled by loadPreviousWeekTotals and used as
     * the base of the percentage change.
     */
    private int previousWalkMinutes = 0;
    private int previousTravelMinutes = 0;

    /**
     * Only the most recent load is kept here so it can be cancelled on the next visibility change
     * or in onDestroy.
     */
    private LoadReportTask loadTask;

    /**
     * Turns whole hours of walking into a count phrase with a leading space, ready to sit between
     * two string resources. For example, 150 minutes gives 2 and " twice". Under 60 minutes or 660
     * and above, it returns an empty string.
     */
    private String walkCountPhrase(int minutes) {
        int hours = minutes / 60;
        if (hours == 1) {
            return " once";
        } else if (hours == 2) {
            return " twice";
        } else if (hours == 3) {
            return " thrice";
        } else if (hours == 4) {
            return " four times";
        } else if (hours == 5) {
            return " five times";
        } else if (hours == 6) {
            return " six times";
        } else if (hours == 7) {
            return " seven times";
        } else if (hours == 8) {
            return " eight times";
        } else if (hours == 9) {
            return " nine times";
        } else if (hours == 10) {
            return " ten times";
        }
        return "";
    }

    /**
     * Sums walking and travel time over the seven calendar days before currentStartDate, excluding
     * that date itself. It builds one OR chain of date-like clauses and reads all matching rows in
     * a single query.
     */
    private void loadPreviousWeekTotals(Date currentStartDate) {
            Calendar c = Calendar.getInstance();
            c.setTime(currentStartDate);
            String queryStr = "";
            Date sDate = c.getTime();
            for (int i = 1; i <= 7; i++) {
                // The calendar is reset to the start date on each pass, so the offset -i counts
                // from the start and does not pile up across iterations.
                c.setTime(sDate);
                c.add(Calendar.DAY_OF_YEAR, -i);
                // Only the first clause goes in without a leading " or ", so the WHERE text stays
                // valid.
                if (i == 1) {
                    queryStr = queryStr + "date like '" + MyInstant.dateFormat.format(c.getTimeInMillis()) + "'";
                } else {
                    queryStr = queryStr + " or date like '" + MyInstant.dateFormat.format(c.getTimeInMillis()) + "'";
                }
            }

        SleepTracker.debugLog("previous", queryStr);

            try {
                TrackerDatabase db = new TrackerDatabase(getActivity(), "MyDB", null, 1);
                SQLiteDatabase store = db.getWritableDatabase();
                Cursor cursor = store.rawQuery("SELECT * from fitHistory WHERE " + queryStr + ";", null);
                Integer walk = cursor.getColumnIndex("walking_time");
                Integer travel = cursor.getColumnIndex("traveling_time");
                Integer dateIndex = cursor.getColumnIndex("date");
                // Both totals restart at zero on every call. If a row fails to parse, the sums
                // read before it remain, and the catch only prints the trace.
                previousWalkMinutes = 0;
                previousTravelMinutes = 0;
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {

                        do {
                            // Each row is divided by 60 before it is added, so remainders drop per
                            // row. A row of 150 adds 2, and two rows of 90 add 2, not 3.
                            previousWalkMinutes = previousWalkMinutes + (Integer.parseInt(cursor.getString(walk)) / 60);
                            previousTravelMinutes = previousTravelMinutes + (Integer.parseInt(cursor.getString(travel)) / 60);
                        } while (cursor.moveToNext());
                    }
                }

                // The cursor is closed before the database it came from, then the helper.
                cursor.close();
                store.close();
                db.close();
            } catch (Exception ex) {
                ex.printStackTrace();

            }
        }

    /**
     * Chooses a phrase for travel time. Below 180 minutes it is always " once". Otherwise the
     * count is the number of whole 90-minute units: 200 gives 2 and " twice", 300 gives 3 and "
     * thrice", and 990 gives 11 and an empty string.
     */
    private String travelCountPhrase(int minutes) {
        if (minutes < 180) {
            return " once";
        }
        int hours = minutes / 90;
        if (hours <= 2) {
            return " twice";
        } else if (hours <= 3) {
            return " thrice";
        } else if (hours <= 4) {
            return " four times";
        } else if (hours <= 5) {
            return " five times";
        } else if (hours <= 6) {
            return " six times";
        } else if (hours <= 7) {
            return " seven times";
        } else if (hours <= 8) {
            return " eight times";
        } else if (hours <= 9) {
            return " nine times";
        } else if (hours <= 10) {
            return " ten times";
        }
        return "";

    }

    /**
     * Plots chartValues[0] against currentLabels. reset() clears the previous line set first, so
     * repeated loads replace the line and do not stack new ones on it.
     */
    private void setupWalkChart() {
        try {
            walkChart.reset();
            Tooltip walkToolTip = new Tooltip(getActivity(), R.layout.linrchart_tooltip, R.id.value);
            // Tooltip fade and scale animations are only set on API 14 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                walkToolTip.setEnterAnimation(ofFloat(View.ALPHA, 1),
                        ofFloat(View.SCALE_X, 1),
                        ofFloat(View.SCALE_Y, 1));
                walkToolTip.setExitAnimation(ofFloat(View.ALPHA, 0),
                        ofFloat(View.SCALE_X, 0),
                        ofFloat(View.SCALE_Y, 0));
            }
            walkChart.setTooltips(walkToolTip);
            // The data row and the label array both have nine entries, with index 1 labelled
            // Monday and index 7 Sunday, matching the weekday mapping in doInBackground.
            LineSet walkToday = new LineSet(currentLabels, chartValues[0]);
            walkToday.setColor(context.getResources().getColor(R.color.report_background_color2));
            walkToday.setDotsColor(context.getResources().getColor(R.color.report_background_color2));
            walkToday.setSmooth(true);
            walkChart.addData(walkToday);
            // Zero border spacing, labels inside the x axis, and no y labels or axis lines leave
            // only the smoothed line and its dots.
            walkChart.setBorderSpacing(Tools.fromDpToPx(0));
            walkChart.setXLabels(AxisController.LabelPosition.INSIDE);
            walkChart.setYLabels(AxisController.LabelPosition.NONE);
            walkChart.setLabelsColor(context.getResources().getColor(R.color.report_black_txt_color));
            walkChart.setXAxis(false);
            walkChart.setYAxis(false);
            Animation walkAxis = new Animation();
            walkAxis.setStartPoint(-1, 1);
            walkChart.show(walkAxis);

        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            getActivity().finish();
        }
    }

    /**
     * Draws the travel line the same way as setupWalkChart, but from chartValues[1] with
     * previousLabels and the other background colour.
     */
    public void setupTravelChart() {
        try {
            travelChart.reset();
            Tooltip travelToolTip = new Tooltip(getActivity(), R.layout.linrchart_tooltip, R.id.value);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                travelToolTip.setEnterAnimation(ofFloat(View.ALPHA, 1),
                        ofFloat(View.SCALE_X, 1),
                        ofFloat(View.SCALE_Y, 1));
                travelToolTip.setExitAnimation(ofFloat(View.ALPHA, 0),
                        ofFloat(View.SCALE_X, 0),
                        ofFloat(View.SCALE_Y, 0));
            }
            travelChart.setTooltips(travelToolTip);
            LineSet travelToday = new LineSet(previousLabels, chartValues[1]);
            travelToday.setColor(context.getResources().getColor(R.color.report_background_color));
            travelToday.setDotsColor(context.getResources().getColor(R.color.report_background_color));
            travelToday.setSmooth(true);
            travelChart.addData(travelToday);
            travelChart.setBorderSpacing(Tools.fromDpToPx(0));
            travelChart.setXLabels(AxisController.LabelPosition.INSIDE);
            travelChart.setYLabels(AxisController.LabelPosition.NONE);
            travelChart.setLabelsColor(context.getResources().getColor(R.color.report_black_txt_color));
            travelChart.setXAxis(false);
            travelChart.setYAxis(false);
            Animation travelAxis = new Animation();
            travelAxis.setStartPoint(-1, 1);
            travelChart.show(travelAxis);
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            getActivity().finish();
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment manager attaches the returned
        // view itself.
        View view = inflater.inflate(R.layout.fragment_fitness_report, container, false);
        // The activity is stored as context, so resource lookups in the task and chart setup use
        // it.
        context = getActivity();

        walkTimeText = (TextView) view.findViewById(R.id.txt_walk_time_report);
        walkCountryText = (TextView) view.findViewById(R.id.txt_walk_country_report);
        pizzaText = (TextView) view.findViewById(R.id.txt_pizza_slice_report);
        travelTimeText = (TextView) view.findViewById(R.id.txt_trvel_time_report);
        travelPercentageText = (TextView) view.findViewById(R.id.txt_trvel_percentage_report);
        pizzaGrid = (GridView) view.findViewById(R.id.gv_walk_pizza_report);
        travelChart = (LineChartView) view.findViewById(R.id.lc_fitness_trvel_report);
        walkChart = (LineChartView) view.findViewById(R.id.lc_fitness_walk_report);

        // The grid is disabled and made non-clickable, so the slices are display-only.
        pizzaGrid.setEnabled(false);
        pizzaGrid.setLongClickable(false);
        pizzaGrid.setClickable(false);

        // Nine labels, with only Monday at index 1 and Sunday at index 7 filled in; the padding
        // slots at both ends stay blank.
        currentLabels = new String[]{"", context.getResources().getString(R.string.graph_mon), "", "", "", "", "", context.getResources().getString(R.string.graph_sun), ""};
        previousLabels = new String[]{"", context.getResources().getString(R.string.graph_mon), "", "", "", "", "", context.getResources().getString(R.string.graph_sun), ""};
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt the background thread, and a cancelled AsyncTask does not
        // call onPostExecute, so no views are updated after destruction.
        if (loadTask != null && loadTask.isCancelled() == false) {
            this.loadTask.cancel(true);
        }
    }

    /**
     * Every time the fragment becomes visible, a fresh load starts. The context is fetched again
     * here because this hint can arrive before onCreateView. An earlier task is cancelled and
     * runs are queued on the serial executor, so they never overlap; only the latest task is kept.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
                context = getActivity();
                if (loadTask != null) loadTask.cancel(true);
                loadTask = new LoadReportTask();
                loadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        }
    }

    /**
     * Loads one report. The database work runs in doInBackground, and all view work is done in
     * onPostExecute on the main thread.
     */
    private class LoadReportTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The WHERE clause is built as an OR of exact date matches, formatted with
            // MyInstant.dateFormat, one per day in the range.
            String queryStr = "";
            Calendar c = Calendar.getInstance();
            // A positive reportDays covers reportDays + 1 days inclusive, starting at reportDate;
            // for example, 6 gives seven dates. Otherwise only reportDate is queried.
            if (MyInstant.reportDays > 0) {
                int i;
                for (i = 0; i <= MyInstant.reportDays; i++) {
                    c.setTime(MyInstant.reportDate);
                    c.add(Calendar.DAY_OF_YEAR, i);
                    if (i == 0) {
                        queryStr = queryStr + "date like '" + MyInstant.dateFormat.format(c.getTimeInMillis()) + "'";
                    } else {
                        queryStr = queryStr + " or date like '" + MyInstant.dateFormat.format(c.getTimeInMillis()) + "'";
                    }
                }
            } else {
                // If reportDays is zero or negative, only reportDate itself is matched.
                c.setTime(MyInstant.reportDate);
                queryStr = queryStr + "date like '" + MyInstant.dateFormat.format(c.getTimeInMillis()) + "'";
            }

            SleepTracker.debugLog("current", queryStr);

            try {
                // A new helper and connection are opened for each run and closed at the end of the
                // try block.
                TrackerDatabase db = new TrackerDatabase(getActivity(), "MyDB", null, 1);
                SQLiteDatabase store = db.getWritableDatabase();
                Cursor cursor = store.rawQuery("SELECT * from fitHistory WHERE " + queryStr + ";", null);
                Integer walk = cursor.getColumnIndex("walking_time");
                Integer travel = cursor.getColumnIndex("traveling_time");
                Integer step = cursor.getColumnIndex("steps");
                Integer dateIndex = cursor.getColumnIndex("date");
                // Totals are reset here and not in onPostExecute, so a load that finds no rows
                // shows zeros rather than the previous values.
                maxWalkMinutes = 0;
                // The day values fill local arrays and are assigned to chartValues only after the
                // loop finishes. If the query or a parse throws, chartValues keeps its previous
                // contents.
                float charWalkTmp[] = {0, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0};
                float charTravelTmp[] = {0, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0};
                walkMinutes = 0;
                travelMinutes = 0;
                steps = 0;
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {

                        do {
                            // Totals add every row, even when two rows fall on the same weekday.
                            walkMinutes = walkMinutes + (Integer.parseInt(cursor.getString(walk)) / 60);
                            travelMinutes = travelMinutes + (Integer.parseInt(cursor.getString(travel)) / 60);
                            steps = steps + Integer.parseInt(cursor.getString(step));
                            // The stored date text is parsed back with the same format used to
                            // build the query, to find its weekday.
                            Date d = MyInstant.dateFormat.parse(cursor.getString(dateIndex));
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(d);
                            // Monday..Saturday map to 1..6, Sunday to 7
                            int day = cal.get(Calendar.DAY_OF_WEEK) - 1;
                            if (day == 0) day = 7;
                            // Per-day slots are assigned, not summed. When the range spans more
                            // than seven days, the last row read for a weekday replaces the
                            // earlier ones in the chart, while the totals above still include all
                            // of them.
                            charWalkTmp[day] = Integer.parseInt(cursor.getString(walk)) / 60;
                            charTravelTmp[day] = Integer.parseInt(cursor.getString(travel)) / 60;
                            if (charWalkTmp[day] > maxWalkMinutes) maxWalkMinutes = (int) charWalkTmp[day];
                        } while (cursor.moveToNext());
                    }
                }
                chartValues = new float[][]{
                        charWalkTmp,
                        charTravelTmp
                };

                cursor.close();
                store.close();
                db.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The previous week is always the seven days before reportDate, whatever the length of
            // the current range. It runs even if the current read failed.
            loadPreviousWeekTotals(MyInstant.reportDate);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Views are only touched while the fragment is visible, so a result that arrives after
            // the user leaves is dropped.
            if (isVisible()) {
                // The minutes split into days, hours and minutes. For example, 1565 minutes gives
                // 1 day, 26 total hours minus 24 = 2 hours, and 1565 - 26 * 60 = 5 minutes.
                int days = (int) TimeUnit.MINUTES.toDays(walkMinutes);
                long hours = TimeUnit.MINUTES.toHours(walkMinutes) - (days * 24);
                long minute = (walkMinutes) - (TimeUnit.MINUTES.toHours(walkMinutes) * 60);
                float percentDifference = 0;
                // The change is relative to the previous week and is left at 0 when that week is
                // zero, which avoids dividing by zero. For example, 150 now against 100 before
                // gives 50 / 1.0 = +50%.
                if (previousWalkMinutes != 0) {
                    double division = (walkMinutes - previousWalkMinutes) / (previousWalkMinutes / 100.0);
                    percentDifference = (float) division;
                }
                // Changes beyond ±1000% are clamped, so 40 against 2 (1900%) shows as +1000.
                if (Math.abs(percentDifference) > 1000) {
                    if (percentDifference > 0) {
                        percentDifference = 1000;
                    } else {
                        percentDifference = -1000;
                    }
                }
                String typedString;
                // Zero counts as non-negative, so no change shows as a green "+0".
                if (percentDifference >= 0) {
                    typedString = "<font color=" + context.getResources().getColor(R.color.report_green_color) + ">" + "+" + percentFormat.format(percentDifference);
                } else {
                    typedString = "<font color=" + context.getResources().getColor(R.color.report_red_color) + ">" + percentFormat.format(percentDifference);
                }
                typedString = typedString + "%</font>";
                // The format depends on size: with days present it shows day, hour and minute;
                // with no days but some hours it shows hour and minute; otherwise it shows only
                // minutes, using the R.string.minute resource instead of R.string.min.
                if (days > 0) {
                    typedString = "<font color=" + context.getResources().getColor(R.color.report_black_txt_color) + ">" +
                            context.getString(R.string.wlak_time_report) + " " + days + context.getResources().getString(R.string.day) + " " + hours + context.getResources().getString(R.string.hour) +
                            " " + minute + context.getResources().getString(R.string.min) + " " + context.getString(R.string.wlak_time_report2)
                            + "(</font>" + typedString + "<font color=" + context.getResources().getColor(R.color.report_black_txt_color) + ">)</font>";
                } else {
                    if (hours > 0) {
                        typedString = "<font color=" + context.getResources().getColor(R.color.report_black_txt_color) + ">" +
                                context.getString(R.string.wlak_time_report) + " " + hours + context.getResources().getString(R.string.hour) + " " + minute +
                                context.getResources().getString(R.string.min) + " " + context.getString(R.string.wlak_time_report2) + "(</font>" + typedString +
                                "<font color=" + context.getResources().getColor(R.color.report_black_txt_color) + ">)</font>";
                    } else {
                        typedString = "<font color=" + context.getResources().getColor(R.color.report_black_txt_color) + ">" +
                                context.getString(R.string.wlak_time_report) + " " + minute + context.getResources().getString(R.string.minute) + " " +
                                context.getString(R.string.wlak_time_report2) + "(</font>" + typedString + "<font color=" + context.getResources().getColor(R.color.report_black_txt_color) + ">)</font>";

                    }
                }
                // Html.fromHtml turns the font tags into coloured spans, and SPANNABLE keeps them
                // styled in the TextView.
                walkTimeText.setText(Html.fromHtml(typedString), TextView.BufferType.SPANNABLE);

                // The travel figures reuse the same variables and steps as the walking block
                // above, but compare against previousTravelMinutes.
                days = (int) TimeUnit.MINUTES.toDays(travelMinutes);
                hours = TimeUnit.MINUTES.toHours(travelMinutes) - (days * 24);
                minute = (travelMinutes) - (TimeUnit.MINUTES.toHours(travelMinutes) * 60);
                percentDifference = 0;
                if (previousTravelMinutes != 0) {
                    double division = (travelMinutes - previousTravelMinutes) / (previousTravelMinutes / 100.0);
                    percentDifference = (float) division;
                }
                if (Math.abs(percentDifference) > 1000) {
                    if (percentDifference > 0) {
                        percentDifference = 1000;
                    } else {
                        percentDifference = -1000;
                    }
                }
                if (percentDifference >= 0) {
                    typedString = "<font color=" + context.getResources().getColor(R.color.report_green_color) + ">" + "+" + percentFormat.format(percentDifference);
                } else {
                    typedString = "<font color=" + context.getResources().getColor(R.color.report_red_color) + ">" + percentFormat.format(percentDifference);
                }
                typedString = typedString + "%</font>";
                if (days > 0) {
                    typedString = "<font color=" + context.getResources().getColor(R.color.report_black_txt_color) + ">" +
                            context.getString(R.string.travel_time_report) + " " + days + context.getResources().getString(R.string.day) + " " + hours + context.getResources().getString(R.string.hour) +
                            " " + minute + context.getResources().getString(R.string.min) + "(</font>" + typedString + "<font color=" + context.getResources().getColor(R.color.report_black_txt_color) + ">)</font>";
                } else {
                    if (hours > 0) {
                        typedString = "<font color=" + context.getResources().getColor(R.color.report_black_txt_color) + ">" +
                                context.getString(R.string.travel_time_report) + " " + hours + context.getResources().getString(R.string.hour) + " " + minute +
                                context.getResources().getString(R.string.min) + "(</font>" + typedString + "<font color=" + context.getResources().getColor(R.color.report_black_txt_color) + ">)</font>";
                    } else {
                        typedString = "<font color=" + context.getResources().getColor(R.color.report_black_txt_color) + ">" +
                                context.getString(R.string.travel_time_report) + " " + minute + context.getResources().getString(R.string.minute) + "(" + typedString +
                                "<font color=" + context.getResources().getColor(R.color.report_black_txt_color) + ">)</font>";

                    }
                }
                travelTimeText.setText(Html.fromHtml(typedString), TextView.BufferType.SPANNABLE);
                // Comparison phrases are only shown above 60 minutes. INVISIBLE hides the text but
                // keeps its layout space, so the views below do not shift.
                if (travelMinutes > 60) {
                    travelPercentageText.setVisibility(View.VISIBLE);
                    travelPercentageText.setText(context.getString(R.string.travel_time_f1_race) + travelCountPhrase(travelMinutes) + context.getString(R.string.travel_time_f1_race2));
                } else travelPercentageText.setVisibility(View.INVISIBLE);
                if (walkMinutes > 60) {
                    walkCountryText.setVisibility(View.VISIBLE);
                    walkCountryText.setText(context.getString(R.string.wlak_country_report) + walkCountPhrase(walkMinutes) + context.getString(R.string.wlak_country_report2));
                } else walkCountryText.setVisibility(View.INVISIBLE);
                // One slice is earned per 3700 steps, dropping the remainder: 8000 steps give 2.
                int numberOfSlice = steps / 3700;
                // A new adapter is built on every load, so the grid reflects only the current
                // count.
                pizzaAdapter = new PizzaSliceAdapter(context, numberOfSlice);
                pizzaGrid.setAdapter(pizzaAdapter);
                // At least six columns are used, so a few slices stay narrow. With more than six,
                // every slice gets its own column in one row.
                if (numberOfSlice > 6) pizzaGrid.setNumColumns(numberOfSlice);
                else pizzaGrid.setNumColumns(6);
                // With zero slices, pizzaText is not touched and keeps whatever text it had
                // before.
                if (numberOfSlice > 0)
                    pizzaText.setText(context.getString(R.string.pizza_slice_report) + " " + numberOfSlice + " " + context.getString(R.string.pizza_slice_report2));
                // The charts are drawn last, after every text field has been set from the same
                // loaded values.
                setupTravelChart();
                setupWalkChart();
            }
        }

    }
}
