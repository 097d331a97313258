/*
 * Shows today's progress toward phone-usage, step and sleep goals, taking goal values from shared
 * preferences and daily totals from the SQLite tables HistoryRecord, fitHistory and
 * sleepTimeHistory. onCreateView binds the views, opens a writable database and wires card clicks
 * by the subscription flag. onResume re-reads goals and totals each time the fragment becomes
 * visible, and onDestroyView closes the helper. Without a subscription, the step and sleep cards
 * open InAppBillingActivity and their progress views are hidden. With one, they use
 * GoalCardClickListener, which starts TimeSetterActivity with a boolean extra naming the tapped
 * goal.
 */
package com.vallerio.goals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.vallerio.instant.InAppBillingActivity;
import com.vallerio.instant.MyInstant;
import com.vallerio.instant.R;

import app.database.TrackerDatabase;
import androidx.browser.customtabs.CustomTabsIntent;
import app.oem.SharedPrefs;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class GoalsFragment extends Fragment {
    private Context context;
    private TextView txtPhoneUsage,txtStepsTitle,txtSleepTime,txtPhoneMax,txtStepCount,txtSleepMax,txtBlogLine,txtPro;
    private ProgressBar progressPhone,progressSteps,progressSleep;
    private CardView phoneUsageCard,stepsCard,sleepTimeCard,readBlogsCard;
    private Intent timeSetterIntent;
    private Bundle extras;
    /**
     * Opened in onCreateView and queried in onResume; it stays usable until dbHelper is closed in
     * onDestroyView.
     */
    private SQLiteDatabase database;
    private TimeSetterActivity timeSetter;
    /**
     * One shared cursor field is reused for each query and closed right after its loop, so only
     * one query is open at a time.
     */
    private Cursor cursor;
    /**
     * Goals are kept as the strings read from preferences, where "0" means no goal is set; they
     * are parsed to int only after that check.
     */
    private String phoneGoal,stepsGoal,sleepGoal,today,minutesText;
    private int stepsValue,sleepHours,phonePercent,stepsPercent,sleepPercent;
    private Boolean phoneSelected = false,stepsSelected = false,sleepSelected = false;
    private SQLiteOpenHelper dbHelper;
    private SharedPrefs prefs = new SharedPrefs();
    private RelativeLayout upgradeLayout;
    private View stepBlankView ,sleepBlankView,stepBelowBlankView,sleepBelowBlankView;

    /**
     * Casts the context to Activity, so callers must pass an activity; it returns without action
     * when no view has focus, since there is then no window token to hide from.
     */
    public static void hideKeyboard(Context ctx) {
        InputMethodManager inputManager = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = ((Activity) ctx).getCurrentFocus();
        if (v == null)
            return;

        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // readBlogsCard is assigned in onCreateView, which runs before onActivityCreated, so it is
        // already bound here; a tap opens the blog URL in a Custom Tab.
        readBlogsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CustomTabsIntent.Builder().build().launchUrl(getActivity(), Uri.parse(getString(R.string.vallerio_blog_url)));
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_goals,container,false);
        context = getActivity();
        Answers answers = Answers.getInstance();
        // Logs a content-view event each time the view is created, including on recreation.
        ContentViewEvent gcdtGoals = new ContentViewEvent();
        gcdtGoals.putContentName("Goals");
        gcdtGoals.putContentType("InstantHome");
        answers.logContentView(gcdtGoals);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.label)));
        // setStatusBarColor exists only from API 21, hence the version check.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.black_color));
        }
        phoneUsageCard = (CardView)view.findViewById(R.id.phoneUsageCard);
        stepsCard =  (CardView)view.findViewById(R.id.bikeUsageCard);
        sleepTimeCard = (CardView)view.findViewById(R.id.sleepTimeCard);
        ImageView imgPhone = (ImageView)view.findViewById(R.id.imgPhone);
        txtPhoneUsage = (TextView)view.findViewById(R.id.txtPhoneUsage);
        txtStepsTitle = (TextView)view.findViewById(R.id.txtBikeUsage);
        txtSleepTime = (TextView)view.findViewById(R.id.txtSleepTime);
        progressPhone = (ProgressBar)view.findViewById(R.id.progressPhone);
        progressSteps = (ProgressBar)view.findViewById(R.id.progressBike);
        progressSleep = (ProgressBar)view.findViewById(R.id.progressSleep);
        txtPhoneMax = (TextView)view.findViewById(R.id.txtPhoneMax);
        txtStepCount = (TextView)view.findViewById(R.id.txtStepCount);
        txtSleepMax = (TextView)view.findViewById(R.id.txtSleepMax);
        txtPro = (TextView) view.findViewById(R.id.txtPro);
        stepBlankView = view.findViewById(R.id.step_blank_view);
        sleepBlankView = view.findViewById(R.id.sleep_blank_view);
        stepBelowBlankView = view.findViewById(R.id.step_below_blank_view);
        upgradeLayout = (RelativeLayout) view.findViewById(R.id.rl_upgrade_layout);
        sleepBelowBlankView = view.findViewById(R.id.sleep_below_blank_view);
        readBlogsCard = (CardView) view.findViewById(R.id.card_read_blogs);
        txtBlogLine = (TextView)view.findViewById(R.id.txtblogline);
        GoalHistory history = new GoalHistory();
        // The shared date format must match the format of the stored date column, because every
        // query below compares dates as exact strings.
        SimpleDateFormat format = MyInstant.dateFormat;
        Date date = new Date();
        today = format.format(date);
        // Helper opened with the name MyDB and version 1 and closed in onDestroyView; a recreated
        // view opens a new one here.
        dbHelper = new TrackerDatabase(context,"MyDB",null,1);
        database = dbHelper.getWritableDatabase();
        Typeface typeface= Typeface.createFromAsset(getActivity().getAssets(),"fonts/Nunito-Regular.ttf");
        Typeface typeface2= Typeface.createFromAsset(getActivity().getAssets(),"fonts/Nunito-Light.ttf");
        txtPhoneUsage.setTypeface(typeface2);
        txtStepsTitle.setTypeface(typeface2);
        txtSleepTime.setTypeface(typeface2);
        txtBlogLine.setTypeface(typeface2);
        txtPro.setTypeface(typeface2);
        txtPhoneMax.setTypeface(typeface);
        txtStepCount.setTypeface(typeface);
        txtSleepMax.setTypeface(typeface);
        // The subscription flag is read here only to choose click handlers; onResume reads it
        // again for the display, so the handlers reflect the flag at view creation while the texts
        // reflect it at each resume.
        if(!prefs.getBoolean(getActivity(), "PREF_USER_SUBSCRIPTION", false)){
            txtPro.setVisibility(View.VISIBLE);
            stepsCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in = new Intent(context, InAppBillingActivity.class);
                    context.startActivity(in);
                }
            });
            sleepTimeCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in = new Intent(context, InAppBillingActivity.class);
                    startActivity(in);
                }
            });
        }else{
            txtPro.setVisibility(View.GONE);
            upgradeLayout.setVisibility(View.GONE);
            stepsCard.setOnClickListener(new GoalCardClickListener());
            sleepTimeCard.setOnClickListener(new GoalCardClickListener());
        }

        // The phone card always opens the goal setter, whatever the subscription state.
        phoneUsageCard.setOnClickListener(new GoalCardClickListener());
        extras = new Bundle();
        hideKeyboard(getActivity());
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideKeyboard(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the helper opened in onCreateView, which ends the database used by onResume.
        dbHelper.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputed on each resume, so a fragment resumed after midnight queries the new day.
        today = MyInstant.dateFormat.format(new Date());
        phoneGoal = prefs.getString(context, "PREF_PHONE_GOAL", "0");
        if(phoneGoal.equals("0")){
            txtPhoneMax.setText(getResources().getString(R.string.phone_usage_string_default));
        }else {
            // Each row for today is visited, and later rows overwrite the progress and text, so
            // the last row with non-null minutes is what is shown.
            cursor = database.rawQuery("SELECT * FROM HistoryRecord WHERE date = '"+today+"'", null);
            Integer minutesIndex = cursor.getColumnIndex("minutes");
            if (cursor.moveToFirst()) {
                do {
                    minutesText = cursor.getString(minutesIndex);
                    if (minutesText == null|| phoneGoal.equals("0")) {}
                    else {
                        // Integer percent with no cap: 45 minutes against a goal of 90 gives 50,
                        // while 180 gives 200, which setProgress clamps to the bar's maximum. The
                        // outer check already excludes a goal of "0", so the division has a
                        // non-zero divisor.
                        phonePercent = Integer.parseInt(minutesText)*100/Integer.parseInt(phoneGoal);
                        progressPhone.setProgress(phonePercent);
                        txtPhoneMax.setText(minutesText+getResources().getString(R.string.slash)+phoneGoal+" "+getResources().getString(R.string.minutes_today));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }


        // Non-subscribers see upgrade prompts in place of the step and sleep titles, with progress
        // and value texts hidden and blank spacer views shown to fill their space.
        if(!prefs.getBoolean(getActivity(), "PREF_USER_SUBSCRIPTION", false)){
            txtStepsTitle.setText(getResources().getString(R.string.upgrade_to_pro_step_count));
            txtSleepTime.setText(getResources().getString(R.string.upgrade_to_pro_sleep_time));
            progressSteps.setVisibility(View.GONE);
            progressSleep.setVisibility(View.GONE);
            txtStepCount.setVisibility(View.GONE);
            txtSleepMax.setVisibility(View.GONE);
            stepBlankView.setVisibility(View.VISIBLE);
            stepBelowBlankView.setVisibility(View.VISIBLE);
            sleepBlankView.setVisibility(View.VISIBLE);
            sleepBelowBlankView.setVisibility(View.VISIBLE);
        }else {
            stepsGoal = prefs.getString(context, "PREF_STEPS_GOAL", "0");
            sleepGoal = prefs.getString(context, "PREF_SLEEP_GOAL", "0");
            if (!stepsGoal.equals("0")) {
                // Reset before querying so that a value from an earlier resume is not kept when
                // today has no rows.
                stepsValue = 0;
                progressSteps.setProgress(0);
                cursor = database.rawQuery("SELECT * FROM fitHistory WHERE date = '" + today + "'", null);
                Integer steps = cursor.getColumnIndex("steps");
                if (cursor.moveToFirst()) {
                    do {
                        // Zero rows are skipped and each later non-zero row overwrites the earlier
                        // one; for example, 6000 steps against a goal of 8000 gives 75.
                        int rowSteps = cursor.getInt(steps);
                        if (rowSteps == 0) {
                        } else {
                            stepsValue = rowSteps;
                            stepsPercent = stepsValue * 100 / Integer.parseInt(stepsGoal);
                            progressSteps.setProgress(stepsPercent);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            if(!sleepGoal.equals("0")) {
                // Sleep is recorded against the previous day's date, stored in seconds
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DAY_OF_YEAR, -1);
                SimpleDateFormat format = MyInstant.dateFormat;
                Date date = new Date(cal.getTimeInMillis());
                Integer minutesIndex;
                String sleepDate = format.format(date);
                // Zero and the goal are shown before the query, so the text reads 0/goal when
                // yesterday has no row or only zero rows.
                sleepHours = 0;
                progressSleep.setProgress(0);
                txtSleepMax.setText(sleepHours+getResources().getString(R.string.slash)+sleepGoal+" "+getResources().getString(R.string.hours_today));
                cursor = database.rawQuery("SELECT * FROM sleepTimeHistory WHERE date = '"+sleepDate+"'", null);
                minutesIndex = cursor.getColumnIndex("minutes");
                if (cursor.moveToFirst()) {
                    do {
                        if (cursor.getInt(minutesIndex) == 0) {
                        } else {
                            // Under one hour the value is shown as fractional hours with two
                            // decimals: 1800 s gives 0.50 h, and a goal of 8 gives 6.25, which
                            // becomes progress 6. The local float sleepPercent hides the field of
                            // the same name inside this block.
                            if (cursor.getInt(minutesIndex) < 3600) {
                                float hours = cursor.getInt(minutesIndex) / 3600f;
                                float sleepPercent = 100 * hours / Integer.parseInt(sleepGoal);
                                progressSleep.setProgress((int) sleepPercent);
                                txtSleepMax.setText(String.format("%.2f",hours) + getResources().getString(R.string.slash) + sleepGoal + " " + getResources().getString(R.string.hours_today));
                            } else {
                                // From one hour up, seconds are truncated to whole hours in the
                                // sleepHours field: 27000 s gives 7, and a goal of 8 gives 7*100/8
                                // = 87.
                                sleepHours = cursor.getInt(minutesIndex);
                                sleepHours /= 3600;
                                sleepPercent = sleepHours * 100 / Integer.parseInt(sleepGoal);
                                progressSleep.setProgress(sleepPercent);
                                txtSleepMax.setText(sleepHours + getResources().getString(R.string.slash) + sleepGoal + " " + getResources().getString(R.string.hours_today));
                            }
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            // stepsValue holds the last non-zero step count read for today, or zero when there is
            // none.
            if(!stepsGoal.equals("0")) {
                // Shows the value kept from the loop above, or 0 when no row had steps.
                txtStepCount.setText(stepsValue + getResources().getString(R.string.slash) + stepsGoal + " " + getResources().getString(R.string.steps_today));
            }else {
                txtStepCount.setText(getResources().getString(R.string.step_count_string_default));
            }
            // With no sleep goal set, the default text is shown.
            if(sleepGoal.equals("0")){
                txtSleepMax.setText(getResources().getString(R.string.sleep_time_string_default));
            }
        }
        phoneGoal = prefs.getString(context,"PREF_PHONE_GOAL","0");
    }
    /**
     * Inner class, so it uses the fragment's context, extras and selection fields directly, and
     * its instances are only attached to cards in onCreateView.
     */
    class GoalCardClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            timeSetter = new TimeSetterActivity();
            timeSetterIntent = new Intent(getActivity(), TimeSetterActivity.class);
            // All three flags are reset first, so exactly one is true after a matching card is
            // tapped, and the intent carries only that card's key: "phone", "steps" or "sleep".
            phoneSelected = false;
            stepsSelected = false;
            sleepSelected = false;
            extras.clear();
            // A view id matching none of the cases still starts TimeSetterActivity, but with no
            // goal extra.
            switch (v.getId()) {
                case R.id.phoneUsageCard:
                    phoneSelected = true;
                    timeSetterIntent.putExtra("phone", phoneSelected);
                    break;
                case R.id.bikeUsageCard:
                    stepsSelected = true;
                    timeSetterIntent.putExtra("steps",stepsSelected);
                    break;
                case R.id.sleepTimeCard:
                    sleepSelected = true;
                    timeSetterIntent.putExtra("sleep",sleepSelected);
                    break;
            }
            // Uses the context taken from getActivity in onCreateView, so the fragment's host
            // activity starts the setter.
            context.startActivity(timeSetterIntent);
        }
    }
}
