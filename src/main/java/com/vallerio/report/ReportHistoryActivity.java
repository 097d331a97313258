/*
 * Builds the list by starting at the current week's Monday or month's first day and stepping back
 * one period at a time until a period would end before the first historyrecord day. Labels and
 * starts are filled in the same order, so a tapped row's position picks its start date. A pick
 * writes that start into preferences, and for weeks also into MyInstant, then closes the screen.
 */
package com.vallerio.report;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.database.TrackerDatabase;
import app.oem.SharedPrefs;

import com.vallerio.instant.MyInstant;
import com.vallerio.instant.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Lists the weeks (Monday to Sunday) or, with the boolean extra "month", the months from the
 * first historyrecord day up to now, newest first. A picked week sets the report period
 * (MyInstant.reportDate, reportDays, reportMode 1) and PREF_INSIGHTS_SELECTED_WEEK; a picked month
 * sets PREF_INSIGHTS_SELECTED_MONTH. Both hold the period's first day in millis.
 */
public class ReportHistoryActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private boolean month;
    /**
     * Start of each listed period, index for index with the list rows.
     */
    private List<Date> starts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        month = getIntent().getBooleanExtra("month", false);
        setTitle(month ? R.string.history_months : R.string.history_weeks);

        Calendar cal = Calendar.getInstance();
        // Clearing the time of day makes every listed start midnight, so the stored millis are the
        // first instant of the period.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        if (month) {
            cal.set(Calendar.DATE, 1);
        } else {
            // Back to Monday: Monday (2) moves 0 days, Sunday (1) moves 6.
            cal.add(Calendar.DAY_OF_YEAR, -((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        }
        // A period is listed while it ends after the first recorded day.
        Calendar limit = Calendar.getInstance();
        // Weeks example: a first record on Wednesday the 10th gives a limit of Wednesday the 3rd.
        // After listing the week of Monday the 8th, cal steps to Monday the 1st, which is not
        // after the 3rd, so that week is the last row. Months example: a first record on 15 March
        // stops right after March is listed.
        limit.setTime(firstRecordDate());
        limit.add(month ? Calendar.MONTH : Calendar.DAY_OF_YEAR, month ? -1 : -7);

        SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH);
        List<String> labels = new ArrayList<>();
        // A do-while, so the current period is listed even with no history.
        do {
            Date start = cal.getTime();
            starts.add(start);
            if (month) {
                labels.add(monthFormat.format(start));
                cal.add(Calendar.MONTH, -1);
            } else {
                // Steps forward to Sunday for the label, then 13 days back lands on the previous
                // Monday.
                cal.add(Calendar.DAY_OF_YEAR, 6);
                labels.add(MyInstant.dateFormat.format(start) + " - " + MyInstant.dateFormat.format(cal.getTime()));
                cal.add(Calendar.DAY_OF_YEAR, -13);
            }
        } while (cal.after(limit));

        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener(this);
        setContentView(listView);
    }

    private Date firstRecordDate() {
        try (Cursor cursor = TrackerDatabase.getInstance(this).getReadableDatabase()
                .rawQuery("SELECT date FROM historyrecord ORDER BY _id LIMIT 1", null)) {
            if (cursor.moveToFirst()) {
                return MyInstant.dateFormat.parse(cursor.getString(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With no row, or a date that fails to parse, the fallback is now. The limit then lies one
        // period back, so only the current period is listed.
        return new Date();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Date start = starts.get(position);
        SharedPrefs prefs = new SharedPrefs();
        if (month) {
            MyInstant.selectedMonthIndex = position;
            prefs.putLong(this, "PREF_INSIGHTS_SELECTED_MONTH", start.getTime());
        } else {
            MyInstant.selectedWeekPosition = position;
            prefs.putLong(this, "PREF_INSIGHTS_SELECTED_WEEK", start.getTime());
            MyInstant.reportDate = start;
            // reportDays 6 stands for seven days, since readers such as AppUsageReportFragment
            // cover reportDays + 1 dates.
            MyInstant.reportDays = 6;
            MyInstant.reportMode = 1;
        }
        finish();
    }
}
