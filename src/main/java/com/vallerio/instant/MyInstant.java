package com.vallerio.instant;

import android.app.Application;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The Application class. Holds the app-wide values the screens, services and helpers share:
 * the date and time formats of the database columns and preferences, the default sleep window,
 * the report period, the fitness chart data and a few screen flags.
 */
public class MyInstant extends Application {

	// Date text of every "date" column, e.g. "Mar 5, 2019"; the same format under each name.
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
	public static SimpleDateFormat DATE_FORMAT = dateFormat;
	public static SimpleDateFormat dbDateFormat = dateFormat;
	// Time text of PREF_SLEEP_AFTER_TIME / PREF_WAKE_UP_BEFORE_TIME, e.g. "08:00 PM".
	public static SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);

	// The sleep window: after 8 pm, before 10 am (the "8pm" and "10am" alarms).
	public static String defaultSleepTime = "08:00 PM";
	public static String defaultSleepAfterTime = defaultSleepTime;
	public static String defaultWakeUpTime = "10:00 AM";
	public static String defaultWakeUpBeforeTime = defaultWakeUpTime;

	public static boolean isDebug = false;
	public static int hourlyCounter;
	// In-time of the current geofence visit (ms), 0 when none.
	public static long geofenceInTime;

	// Report period: start date and the number of days after it; reportMode -1 = none chosen.
	public static Date reportDate = new Date();
	public static int reportDays;
	public static int reportMode = -1;

	// Fitness chart (8 days): solid line, dashed line, labels, upper bound.
	public static float[] chartValues = new float[8];
	public static float[] chartDashedValues = new float[8];
	public static String[] chartLabels = {"", "", "", "", "", "", "", ""};
	public static int chartMaxValue;

	public static boolean isDetailShown;
	public static boolean appDetailShown;
	public static int selectedItem = -1;
	public static int selectedSubItem = -1;
	public static int selectedWeekPosition = -1;
	public static int selectedMonthIndex = -1;

	// Fitbit's sign-in page, opened from the dashboard's edit dialog.
	public static String fitbitAuthUrl = "https://www.fitbit.com/oauth2/authorize";
}
