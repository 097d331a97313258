/*
 * Builds page 2 of the report. onResume calls sumMinutes twice over AppUsedHistory: once for the
 * report period, which is listed, and once for the equally long stretch just before it, which is
 * kept only as a map. It then turns each listed app's two totals into a capped percentage and
 * hands three parallel lists to AppUsageAdapter. MyInstant.reportDate and reportDays are read
 * again on every resume, so the page follows whatever period is set at that moment.
 */
package com.vallerio.report;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.database.TrackerDatabase;

import com.vallerio.instant.MyInstant;
import com.vallerio.instant.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Report page 2: minutes per app over the report period, most used first, with the change
 * against the same number of days before it.
 */
public class AppUsageReportFragment extends Fragment {
    private ListView appList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_usage_report, container, false);
        appList = view.findViewById(R.id.lv_report_app_usage);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        List<String> packages = new ArrayList<>();
        List<Integer> minutes = new ArrayList<>();
        List<Integer> percentages = new ArrayList<>();
        // Offset -(reportDays + 1) ends this window the day before reportDate. With reportDays 6
        // and reportDate the 8th, this call sums the 1st to the 7th and the next call sums the 8th
        // to the 14th. Null lists mean only the map is filled.
        Map<String, Integer> previous = sumMinutes(-(MyInstant.reportDays + 1), null, null);
        sumMinutes(0, packages, minutes);
        for (int i = 0; i < packages.size(); i++) {
            Integer before = previous.get(packages.get(i));
            // No use in the previous period counts as no change; the change is capped at +/-1000%.
            int change = before == null || before == 0 ? 0 : (minutes.get(i) - before) * 100 / before;
            percentages.add(Math.max(-1000, Math.min(1000, change)));
        }
        appList.setAdapter(new AppUsageAdapter(getActivity(), packages, minutes, percentages));
    }

    /** Minutes per app over reportDays + 1 days from reportDate moved by offset days, most first. */
    private Map<String, Integer> sumMinutes(int offset, List<String> packages, List<Integer> minutes) {
        String[] dates = new String[MyInstant.reportDays + 1];
        String marks = "";
        Calendar cal = Calendar.getInstance();
        for (int i = 0; i < dates.length; i++) {
            // The calendar is reset to reportDate on every pass, so each date is reportDate plus
            // offset + i rather than a running sum.
            cal.setTime(MyInstant.reportDate);
            cal.add(Calendar.DAY_OF_YEAR, offset + i);
            dates[i] = MyInstant.dateFormat.format(cal.getTime());
            marks += i == 0 ? "?" : ",?";
        }
        Map<String, Integer> sums = new HashMap<>();
        SQLiteDatabase db = TrackerDatabase.getInstance(getActivity()).getReadableDatabase();
        // The dates go in as bound arguments, one ? each from marks. Rows come back largest total
        // first, so the lists keep most-used order.
        Cursor cursor = db.rawQuery("SELECT app_name, SUM(minutes) FROM AppUsedHistory WHERE date IN ("
                + marks + ") GROUP BY app_name ORDER BY SUM(minutes) DESC", dates);
        while (cursor.moveToNext()) {
            sums.put(cursor.getString(0), cursor.getInt(1));
            // packages and minutes grow together, index for index. The map keeps the same totals
            // keyed by app name for lookups.
            if (packages != null) {
                packages.add(cursor.getString(0));
                minutes.add(cursor.getInt(1));
            }
        }
        cursor.close();
        return sums;
    }
}
