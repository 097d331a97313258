/*
 * Builds a usage report from the historyrecord table: it sums screen minutes and unlocks over a
 * range of days and compares them with the seven days before that range. It then fills several
 * text views and two nine-slot line charts. When the page becomes visible, setUserVisibleHint
 * starts ReportLoadTask. onPreExecute clears the running totals on the UI thread. doInBackground
 * builds the date filter from MyInstant.reportDate and MyInstant.reportDays, runs the query and
 * fills the shared fields, then calls loadPreviousWeekTotals. onPostExecute reads those same
 * fields to format the texts and draw both charts, so onCreateView must already have bound the
 * views and chart labels.
 */
package com.vallerio.report;

import android.animation.PropertyValuesHolder;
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.database.TrackerDatabase;

import com.db.chart.Tools;
import com.db.chart.model.LineSet;
import com.db.chart.view.AxisController;
import com.db.chart.view.ChartView;
import com.db.chart.view.LineChartView;
import com.db.chart.view.Tooltip;
import com.db.chart.view.animation.Animation;
import com.vallerio.instant.MyInstant;
import com.vallerio.instant.R;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DeviceUsageReportFragment extends Fragment {
    private Context context;
    private String[] chartLabels, unlockChartLabels;
    /**
     * Lower bound of the unlock chart's y axis, passed to setAxisBorderValues; it is static, so
     * every instance of this fragment shares it.
     */
    private static int chartMinimum = 0;
    private  LineChartView deviceUsageChart,unlockCountChart;
    /**
     * The same pattern builds the strings matched against the date column and parses stored dates
     * back, so rows must hold dates in exactly this English month-abbreviation form for both the
     * filter and the parse to work.
     */
    private  SimpleDateFormat dateFormat =
            new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
    /**
     * Nine slots: 0 and 8 stay zero as padding, and 1 to 7 hold Monday to Sunday. The length must
     * equal the label arrays built in onCreateView, because each LineSet pairs labels with values
     * one to one.
     */
    private float[] dailyMinutes = new float[]{0,0,0,0,0,0,0,0,0};
    private float[] dailyUnlocks = new float[]{0,0,0,0,0,0,0,0,0};
    private int totalMinutes = 0;
    private int previousTotalMinutes = 0;
    private int totalUnlocks = 0;
    private int previousTotalUnlocks = 0;
    /**
     * -1 means the query returned no rows, which hides the daily limit text; otherwise it counts
     * rows whose percent is below 100.
     */
    private int dailyLimitCount = -1;
    private int maxMinutes = 0;
    /**
     * Holds the largest single-day unlock count until setupUnlockCountChart replaces it with the
     * rounded axis maximum.
     */
    private int maxUnlocks = 0;
    private String mostUsedDate = "";
    private String mostUnlockedDate;
    private TextView weeklyMinutesText;
    private TextView weeklyUnlocksText;
    private TextView mostUsedDayText;
    private TextView upStatusText;
    private TextView moonReachTimeText;
    private TextView dailyLimitText;
    /**
     * Kept so that a second load is not started while one is running, and so that onDestroy can
     * cancel it.
     */
    private ReportLoadTask loadTask = null;

    /**
     * Runs both queries off the UI thread by writing the fragment's fields, which onPostExecute
     * then reads on the UI thread to render everything.
     */
    private class ReportLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            Calendar cal = Calendar.getInstance();
            // Defaults to today's date. If no row has more than zero minutes, the most-used-day
            // label then shows today's weekday, and the later parse still has a valid string.
            mostUsedDate = dateFormat.format(cal.getTimeInMillis());
            mostUnlockedDate = mostUsedDate;
            // Reset here so that a load that finds no rows, or fails before the count, leaves -1
            // and hides the text.
            dailyLimitCount = -1;
            String whereClause = "";
            // When the counter is positive, one "date like" clause is added for each day from
            // MyInstant.reportDate through that many days after it, inclusive. For example, 6 produces
            // seven clauses joined by "or".
            if (MyInstant.reportDays > 0) {
                for (int i = 0; i <= MyInstant.reportDays; i++) {
                    // The calendar is reset to the start date on each pass and then offset by i,
                    // so every clause is measured from reportDate and offsets never accumulate.
                    cal.setTime(MyInstant.reportDate);
                    cal.add(Calendar.DAY_OF_YEAR, i);
                    if (i == 0) {
                        whereClause = whereClause + "date like '" + dateFormat.format(cal.getTimeInMillis()) + "'";
                    } else {
                        whereClause = whereClause + " or date like '" + dateFormat.format(cal.getTimeInMillis()) + "'";
                    }
                }
            } else {
                // A zero or negative day count reports only the start date itself.
                cal.setTime(MyInstant.reportDate);
                whereClause = "date like '" + dateFormat.format(cal.getTimeInMillis()) + "'";
            }

            try {
                TrackerDatabase trackerDB =
                        new TrackerDatabase(getActivity(),
                                "MyDB", null,
                                1);
                SQLiteDatabase db = trackerDB.getWritableDatabase();
                // The like patterns contain no wildcards, so each clause matches one exact date
                // string; a date with no stored row simply adds nothing.
                Cursor cursor =
                        db.rawQuery("SELECT * from historyrecord WHERE "
                                +whereClause+";", null);
                // Values are read as strings and parsed, so a non-numeric cell throws. The outer
                // catch then ends the loop, and the totals gathered so far are kept.
                Integer colMinutes = cursor.getColumnIndex("minutes");
                Integer colUnlock = cursor.getColumnIndex("unlock_count");
                Integer colDate = cursor.getColumnIndex("date");
                Integer colPercent = cursor.getColumnIndex("percent");
                // Per-load values are cleared here; totalMinutes and totalUnlocks are cleared in
                // onPreExecute instead, before this method runs.
                maxMinutes = 0;
                maxUnlocks = 0;
                dailyMinutes = new float[]{0,0,0,0,0,0,0,0,0};
                dailyUnlocks = new float[]{0,0,0,0,0,0,0,0,0};
                if (cursor.getCount() > 0) {
                    // At least one row exists, so the limit text becomes visible even if no row
                    // falls below 100 percent.
                    dailyLimitCount = 0;
                    if (cursor.moveToFirst()) {
                        do {
                            // Totals add up every row, even when two rows share a weekday and so
                            // share a chart slot.
                            totalMinutes += Integer.parseInt(cursor.getString(colMinutes));
                            totalUnlocks += Integer.parseInt(cursor.getString(colUnlock));
                            if (Integer.parseInt(cursor.getString(colPercent)) < 100) {
                                dailyLimitCount++;
                            }
                            Date date = dateFormat.parse(cursor.getString(colDate));
                            Calendar calDate = Calendar.getInstance();
                            calDate.setTime(date);
                            // Chart slots: Monday = 1 ... Sunday = 7
                            int index = calDate.get(Calendar.DAY_OF_WEEK) - 1;
                            // Moves Sunday from 0 to slot 7, so slot 0 stays as chart padding.
                            if (index == 0) {
                                index = 7;
                            }
                            // The slot is assigned, not added to, so for ranges longer than a week
                            // a later row for the same weekday replaces the earlier value.
                            dailyMinutes[index] = Float.parseFloat(cursor.getString(colMinutes));
                            dailyUnlocks[index] = Float.parseFloat(cursor.getString(colUnlock));
                            // The strict comparison keeps the first row on ties, and a row with
                            // zero minutes never replaces the default date.
                            if (Integer.parseInt(cursor.getString(colMinutes)) > maxMinutes) {
                                maxMinutes = Integer.parseInt(cursor.getString(colMinutes));
                                mostUsedDate = cursor.getString(colDate);
                            }
                            if (Integer.parseInt(cursor.getString(colUnlock)) > maxUnlocks) {
                                maxUnlocks = Integer.parseInt(cursor.getString(colUnlock));
                                mostUnlockedDate = cursor.getString(colDate);
                            }
                        } while (cursor.moveToNext());
                    }
                }
                // Closes the cursor, then the database, then the helper. An exception earlier in
                // the block skips these calls and goes straight to the catch.
                cursor.close();
                db.close();
                trackerDB.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs on this same background thread after the main query, whether or not that query
            // succeeded, so previousTotalMinutes is ready before onPostExecute.
            loadPreviousWeekTotals(MyInstant.reportDate);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before doInBackground, so the sums start from
            // zero on every load.
            totalMinutes = 0;
            totalUnlocks = 0;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The views are only touched while the fragment is visible; otherwise the loaded
            // values stay in the fields and nothing is drawn.
            if (isVisible()) {
                // Example: 1565 minutes gives 1 day, 26 hours minus 24 leaves 2 hours, and 1565
                // minus 26*60 leaves 5 minutes.
                int totalDays = (int) TimeUnit.MINUTES.toDays(totalMinutes);
                long hours = TimeUnit.MINUTES.toHours(totalMinutes) -
                        (totalDays *24);
                long minutes = totalMinutes -
                        (TimeUnit.MINUTES.toHours(totalMinutes) * 60);

                String totalTimeText;
                // Days appear only when there is a full day; hours appear when there is a full
                // hour; otherwise only minutes are shown, using the singular minute string.
                if (totalDays > 0) {
                    totalTimeText = totalDays + context.getResources().getString(R.string.day) + " " + hours +
                            context.getResources().getString(R.string.hour) + " " + minutes + context.getResources().getString(R.string.min);
                } else {
                    if (hours > 0) {
                        totalTimeText = hours + context.getResources().getString(R.string.hour) + " " + minutes +
                                context.getResources().getString(R.string.min);
                    } else {
                        totalTimeText = minutes +
                                context.getResources().getString(R.string.minute);
                    }
                }

                // The total time is wrapped in bold tags, and Html.fromHtml turns it into styled
                // text.
                String youUsedText = context.getResources().getString(R.string.phone_usage_report_you_used) + "  <b>" + totalTimeText + "</b>";
                weeklyMinutesText.setText(Html.fromHtml(youUsedText), TextView.BufferType.SPANNABLE);

                float upPercent = 0;
                DecimalFormat decimalFormat = new DecimalFormat("#.##");
                // The change is skipped when the previous week had no minutes, to avoid dividing
                // by zero. Example: previous 200, current 260 gives 60 / 2.0 = 30 percent.
                if (previousTotalMinutes != 0) {
                    upPercent = (float) ((totalMinutes - previousTotalMinutes) /
                            (previousTotalMinutes / 100.0));
                }
                // Large swings are capped at plus or minus 1000 percent, so a tiny previous week
                // cannot produce a huge figure.
                if (Math.abs(upPercent) > 1000) {
                    if (upPercent > 0) {
                        upPercent = 1000;
                    } else {
                        upPercent = -1000;
                    }
                }
                float unlockUpPercent = 0;
                if (previousTotalUnlocks != 0) {
                    unlockUpPercent = (float) ((totalUnlocks - previousTotalUnlocks) /
                            (previousTotalUnlocks / 100.0));
                }
                if (Math.abs(unlockUpPercent) > 1000) {
                    if (unlockUpPercent > 0) {
                        unlockUpPercent = 1000;
                    } else {
                        unlockUpPercent = -1000;
                    }
                }

                String upStatusStr;
                // A zero change counts as up and is shown in green with a plus sign.
                if (upPercent >= 0) {
                    upStatusStr = "<font color=" +
                            context.getResources().getColor(R.color.report_black_txt_color) +
                            ">" + context.getResources().getString(R.string.phone_usage_report_up) +
                            " </font><font color=" +
                            context.getResources().getColor(R.color.report_green_color) +
                            ">+";

                } else {
                    upStatusStr = "<font color=" +
                            context.getResources().getColor(R.color.report_black_txt_color) +
                            ">" + context.getResources().getString(R.string.phone_usage_report_down) +
                            " </font><font color=" +
                            context.getResources().getColor(R.color.report_red_color) +
                            ">";
                }
                // Both branches share this tail. DecimalFormat "#.##" prints at most two decimals
                // and drops trailing zeros, so 30.0 prints as 30.
                upStatusStr += decimalFormat.format(upPercent) + "% </font><font color=" +
                        context.getResources().getColor(R.color.report_black_txt_color) +
                        ">" + context.getResources().getString(R.string.phone_usage_report_up2) + "</font>";
                upStatusText.setText(Html.fromHtml(upStatusStr), TextView.BufferType.SPANNABLE);

                String unlockStr;
                // Same sign rule as the minutes line: zero or more is green with a plus sign, and
                // below zero is red with the minus sign that the formatter supplies.
                if (unlockUpPercent >= 0) {
                    unlockStr = "<font color=" +
                            context.getResources().getColor(R.color.report_black_txt_color) +
                            ">" + context.getResources().getString(R.string.phone_usage_report_you_checked_it) +
                            " </font><font color=" +
                            context.getResources().getColor(R.color.report_black_number_color) +
                            "> " + totalUnlocks + " </font> <font color=" +
                            context.getResources().getColor(R.color.report_black_txt_color) +
                            "> " + context.getResources().getString(R.string.times) +
                            "(</font><font color=" +
                            context.getResources().getColor(R.color.report_green_color) +
                            ">+" + decimalFormat.format(unlockUpPercent) + "%</font><font color=" +
                            context.getResources().getColor(R.color.report_black_txt_color) +
                            ">)" +
                            "</font>";
                } else {
                    unlockStr = "<font color=" +
                            context.getResources().getColor(R.color.report_black_txt_color) +
                            ">" + context.getResources().getString(R.string.phone_usage_report_you_checked_it) +
                            " </font> <font color=" +
                            context.getResources().getColor(R.color.report_black_number_color) +
                            "> " + totalUnlocks + " </font> <font color=" +
                            context.getResources().getColor(R.color.report_black_txt_color) +
                            "> " + context.getResources().getString(R.string.times) +
                            "(</font><font color=" +
                            context.getResources().getColor(R.color.report_red_color) +
                            ">" + decimalFormat.format(unlockUpPercent) + "%</font><font color=" +
                            context.getResources().getColor(R.color.report_black_txt_color) +
                            ">)" +
                            "</font>";
                }
                weeklyUnlocksText.setText(Html.fromHtml(unlockStr), TextView.BufferType.SPANNABLE);

                try {
                    // Parses the chosen date back into a Date; a ParseException only leaves the
                    // label as it was.
                    Date mostUsedDayDate =
                            dateFormat.parse(mostUsedDate);
                    // The weekday name always uses the US locale, whatever the device language.
                    String mostUsedDayName = new SimpleDateFormat("EEEE",
                            Locale.US).format(mostUsedDayDate);
                    mostUsedDayText.setText(mostUsedDayName + " " +
                            context.getResources().getString(R.string.phone_usage_report_most_used_day));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Integer division means the line appears only when there are 360 minutes or more,
                // which also keeps describeMinutesAsTimes from reaching a count of zero.
                if (totalMinutes / 60 >= 6) {
                    moonReachTimeText.setVisibility(View.VISIBLE);
                    moonReachTimeText.setText(
                            context.getResources().getString(R.string.phone_usage_report_earth_moon) +
                                    describeMinutesAsTimes(totalMinutes) +
                                    context.getResources().getString(R.string.phone_usage_report_earth_moon2));
                } else {
                    moonReachTimeText.setVisibility(View.INVISIBLE);
                }

                dailyLimitText.setVisibility(View.VISIBLE);
                // Zero here means rows existed but none had percent below 100; the text is still
                // shown, with " once" appended.
                if (dailyLimitCount == 0) {
                    dailyLimitText.setText(context.getResources().getString(R.string.phone_usage_report_daily_limit) +
                            " once");
                } else if (dailyLimitCount > 0) {
                    // describeCount supplies a word for counts from 1 to 10.
                    String times = describeCount(dailyLimitCount);
                    dailyLimitText.setText(context.getResources().getString(R.string.phone_usage_report_daily_limit_once) +
                            times);
                } else {
                    dailyLimitText.setVisibility(View.INVISIBLE);
                }

                // The charts are drawn last, from the arrays filled in doInBackground.
                // setupUnlockCountChart overwrites maxUnlocks, so any code that needs the raw
                // maximum must read it before this point.
                setupDeviceUsageChart();
                setupUnlockCountChart();
            }
        }
    }

    /**
     * Sums minutes and unlocks for the seven days just before the given date, not including the
     * date itself; the result is the baseline for the percent changes.
     */
    private void loadPreviousWeekTotals(Date today) {
        previousTotalMinutes = 0;
        previousTotalUnlocks = 0;
        String whereClause = "";
        Calendar cal = Calendar.getInstance();
        cal.setTime(today);
        Date startDateObj = cal.getTime();
        // i runs from 1 to 7, so a start date's window covers the day before it back to seven days
        // before it.
        for (int i = 1; i <= 7; i++) {
            cal.setTime(startDateObj);
            cal.add(Calendar.DAY_OF_YEAR, -i);
            if (i == 1) {
                whereClause = whereClause + "date like '" + dateFormat.format(cal.getTimeInMillis()) + "'";
            } else {
                whereClause = whereClause + " or date like '" + dateFormat.format(cal.getTimeInMillis()) + "'";
            }
        }

        try {
            TrackerDatabase trackerDB =
                    new TrackerDatabase(getActivity(),
                            "MyDB", null,
                            1);
            SQLiteDatabase db = trackerDB.getWritableDatabase();
            Cursor cursor =
                    db.rawQuery("SELECT * from historyrecord WHERE "
                            +whereClause+";", null);
            Integer colMinutes = cursor.getColumnIndex("minutes");
            Integer colUnlock = cursor.getColumnIndex("unlock_count");
            // With no rows both previous totals stay zero, which makes onPostExecute skip the
            // percent calculation.
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        previousTotalMinutes += Integer.parseInt(cursor.getString(colMinutes));
                        previousTotalUnlocks += Integer.parseInt(cursor.getString(colUnlock));
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
            db.close();
            trackerDB.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Turns a count into padded words for values from 1 to 10; any other value returns null.
     */
    private String describeCount(int count) {
        if (count == 1) {
            return " once";
        } else if (count == 2) {
            return  " twice ";
        } else if (count == 3) {
            return  " thrice ";
        } else if (count == 4) {
            return " four times ";
        } else if (count == 5) {
            return " five times ";
        } else if (count == 6) {
            return " six times ";
        } else if (count == 7) {
            return " seven times ";
        } else if (count == 8) {
            return " eight times ";
        } else if (count == 9) {
            return " nine times ";
        } else if (count == 10) {
            return " ten times ";
        }
        return null;
    }

    /**
     * Converts minutes into a count of 480-minute blocks, rounded up. Example: 1000 minutes gives
     * ceil(2.08) = 3, so it returns " thrice ". A count of 1 returns a single space, and counts
     * above 10 return an empty string.
     */
    private String describeMinutesAsTimes(int minutes) {
        // Dividing by 480.0 keeps the result fractional so that Math.ceil rounds up; integer
        // division would truncate first.
        int count = (int) Math.ceil(minutes / 480.0);
        if (count == 1) {
            return " ";
        } else if (count == 2) {
            return " twice ";
        } else if (count == 3) {
            return " thrice ";
        } else if (count == 4) {
            return " four times ";
        } else if (count == 5) {
            return " five times ";
        } else if (count == 6) {
            return " six times ";
        } else if (count == 7) {
            return " seven times ";
        } else if (count == 8) {
            return " eight times ";
        } else if (count == 9) {
            return " nine times ";
        } else if (count == 10) {
            return " ten times ";
        }
        return "";
    }

    public void setupDeviceUsageChart() {
        try {
            // reset clears the data and tooltip from an earlier load, so addData does not stack a
            // second set on a chart that was already shown.
            deviceUsageChart.reset();
            Tooltip weeklyDeviceUsageToolTip = new Tooltip(getActivity(),
                    R.layout.linrchart_tooltip, R.id.value);
            // Tooltip animations are set only from API 14 up.
            if (Build.VERSION.SDK_INT >=
                    Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                weeklyDeviceUsageToolTip.setEnterAnimation(PropertyValuesHolder.ofFloat
                                (View.ALPHA, 1),
                        PropertyValuesHolder.ofFloat(View.SCALE_X, 1),
                        PropertyValuesHolder.ofFloat(View.SCALE_Y, 1));

                weeklyDeviceUsageToolTip.setExitAnimation(PropertyValuesHolder.ofFloat
                                (View.ALPHA, 0),
                        PropertyValuesHolder.ofFloat(View.SCALE_X, 0),
                        PropertyValuesHolder.ofFloat(View.SCALE_Y, 0));
            }

            deviceUsageChart.setTooltips(weeklyDeviceUsageToolTip);

            // The nine labels and the nine minute values must be the same length, or the chart
            // library throws.
            LineSet dataSet =
                    new LineSet(chartLabels, dailyMinutes);
            dataSet.setColor(context.getResources().getColor(R.color.report_background_color));
            dataSet.setFill(context.getResources().getColor(R.color.report_background_color));
            dataSet.setSmooth(true);
            deviceUsageChart.addData(dataSet);
            ChartView reportChart = deviceUsageChart;
            reportChart.setBorderSpacing(Tools.fromDpToPx(0));
            reportChart.setXLabels(AxisController.LabelPosition.INSIDE);
            reportChart.setYLabels(AxisController.LabelPosition.NONE);
            reportChart.setLabelsColor(context.getResources().getColor(R.color.report_black_txt_color));
            reportChart.setXAxis(false);
            reportChart.setYAxis(false);
            Animation mAxis = new Animation();
            mAxis.setStartPoint(-1, 1);
            // The start point -1, 1 sets where the entry animation begins; the chart is drawn only
            // when show is called.
            deviceUsageChart.show(mAxis);
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            getActivity().finish();
        }
    }

    /**
     * Draws the unlock line over the same nine slots and sizes the y axis from maxUnlocks.
     */
    public void setupUnlockCountChart() {
        int diff = 0;
        int step;
        try {
            unlockCountChart.reset();
            Tooltip weeklyUnlockToolTip = new Tooltip(getActivity(),
                    R.layout.linrchart_tooltip, R.id.value);
            if (Build.VERSION.SDK_INT >=
                    Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                weeklyUnlockToolTip.setEnterAnimation(PropertyValuesHolder.ofFloat
                                (View.ALPHA, +1),
                        PropertyValuesHolder.ofFloat(View.SCALE_X, 1),
                        PropertyValuesHolder.ofFloat(View.SCALE_Y, 1));

                weeklyUnlockToolTip.setExitAnimation(PropertyValuesHolder.ofFloat
                                (View.ALPHA, 0),
                        PropertyValuesHolder.ofFloat(View.SCALE_X, 0),
                        PropertyValuesHolder.ofFloat(View.SCALE_Y, 0));
            }

            unlockCountChart.setTooltips(weeklyUnlockToolTip);

            LineSet dataSet =
                    new LineSet(unlockChartLabels, dailyUnlocks);
            dataSet.setColor(context.getResources().getColor(R.color.report_black_txt_color));
            dataSet.setThickness(Tools.fromDpToPx(3));
            dataSet.setDotsStrokeThickness(Tools.fromDpToPx(2));
            dataSet.setDotsStrokeColor(context.getResources().getColor(R.color.report_black_txt_color));
            dataSet.setDotsColor(context.getResources().getColor(R.color.report_background_color));
            // Draws the full range, from slot 0 to the end of the label array.
            dataSet.beginAt(0);
            dataSet.endAt(unlockChartLabels.length);
            unlockCountChart.addData(dataSet);
            // Round the axis maximum up to a multiple of 10 (or 2 for small values); the multiplier is the step
            if (maxUnlocks > 20) {
                // Example: 37 unlocks gives step ceil(3.7) = 4 and an axis top of 40.
                step = (int) Math.ceil(maxUnlocks/10.0);
                diff = step * 10;
            } else if (maxUnlocks > 0) {
                // Example: 7 unlocks gives step ceil(3.5) = 4 and an axis top of 8.
                step = (int) Math.ceil(maxUnlocks/2.0);
                diff = step * 2;
            } else {
                // With no unlocks, the axis still spans 0 to 2 so the chart has a non-empty range.
                diff = 2;
                step = 2;
            }
            // The next load resets maxUnlocks to 0 in doInBackground before counting again, so
            // this overwrite does not carry over.
            maxUnlocks = diff;
            ChartView reportChart = unlockCountChart;
            reportChart.setBorderSpacing(Tools.fromDpToPx(4));
            reportChart.setXAxis(false);
            reportChart.setXLabels(AxisController.LabelPosition.OUTSIDE);
            reportChart.setYAxis(false);
            reportChart.setYLabels(AxisController.LabelPosition.NONE);
            // The axis runs from chartMinimum (0) to diff, with step as the interval, matching the
            // rounding above.
            reportChart.setAxisBorderValues(chartMinimum,diff, step);
            reportChart.setLabelsColor(context.getResources().getColor(R.color.report_black_txt_color));
            Animation mAxis = new Animation();
            mAxis.setStartPoint(-1, 0.5f);
            reportChart.show(mAxis);
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_device_usage_report, container, false);
        // context must be set before any resources are read, both for the labels below and in
        // onPostExecute.
        context = getActivity();
        deviceUsageChart = (LineChartView) view
                .findViewById(R.id.lc_device_usage_report);
        unlockCountChart = (LineChartView) view
                .findViewById(R.id.lc_unlock_count_report);
        weeklyMinutesText = (TextView) view
                .findViewById(R.id.txt_report_weekly_minutes);
        weeklyUnlocksText = (TextView) view
                .findViewById(R.id.txt_report_weekly_unlocks);
        mostUsedDayText = (TextView) view
                .findViewById(R.id.txt_week_most_used_day);
        upStatusText = (TextView) view
                .findViewById(R.id.device_usage_up_status);
        moonReachTimeText = (TextView) view
                .findViewById(R.id.txt_moon_reach_time);
        dailyLimitText = (TextView) view
                .findViewById(R.id.txt_daily_limit);

        // Only slot 1 (Monday) and slot 7 (Sunday) carry text; the empty first and last entries
        // pad the padding slots 0 and 8.
        chartLabels = new String[] {
                "",
                context.getResources().getString(R.string.graph_mon),
                "",
                "",
                "",
                "",
                "",
                context.getResources().getString(R.string.graph_sun),
                "" };
          unlockChartLabels = new String[] {
                "",
                context.getResources().getString(R.string.graph_mon),
                "",
                "",
                "",
                "",
                "",
                context.getResources().getString(R.string.graph_sun),
                "" };
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops onPostExecute from running after the fragment is gone; true lets the
        // worker thread be interrupted.
        if (loadTask != null && !loadTask.isCancelled()){
            loadTask.cancel(true);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A new load starts each time the page becomes visible, unless the previous one is still
        // running. The shared fields are reset in onPreExecute and at the start of doInBackground.
        if (isVisibleToUser && (loadTask == null
                || loadTask.getStatus() == AsyncTask.Status.FINISHED)) {
            // context is taken again here because onPostExecute reads every resource through it.
            context = getActivity();
            loadTask = new ReportLoadTask();
            // Uses the shared thread pool instead of AsyncTask's default serial executor, so this
            // load does not wait behind other tasks.
            loadTask.executeOnExecutor(ReportLoadTask.THREAD_POOL_EXECUTOR);
        }
    }
}
