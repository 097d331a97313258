/*
 * Static helpers for a sleep and activity tracker. They format durations and clock times, and
 * write daily sleep, fitness and place rows to SQLite through TrackerDatabase, keyed by a date
 * string. From those tables they build a one-line daily summary and compare recent days against
 * older days to flag a change. They also insert a sleep session through the Google Fit Sessions
 * API and schedule or cancel repeating AlarmManager broadcasts. State passes between methods
 * through SharedPrefs keys such as PREF_SLEEP_START_TIME and PREF_STILL_START_TIME. Place tracking
 * runs queryLocationRecord, then optionally reverseGeocodeAndSave, then updateLocationRecord,
 * passing one five-slot array through all three.
 */
package app.oem;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.database.TrackerDatabase;
import app.usage.AppUsageTracker;
import com.vallerio.instant.MyInstant;
import com.vallerio.instant.R;
import com.vallerio.receiver.NotificationBroadcastReciverDailyLimit;
import com.vallerio.receiver.SleepingBroadcastReceiver;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionInsertRequest;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Holds no fields; every member is static, so callers pass a Context (or Activity) into each call
 * that needs resources, preferences, system services or the database.
 */
public class SleepTracker
{
	/**
	 * Converts a drawable to a bitmap. A BitmapDrawable hands back its own bitmap; any other
	 * drawable is drawn onto a new ARGB_8888 bitmap. The drawable must report a positive intrinsic
	 * width and height, because Bitmap.createBitmap throws IllegalArgumentException for zero or
	 * negative sizes.
	 */
	public static Bitmap drawableToBitmap( Drawable drawable )
	{
		Bitmap bitmap;

		if( drawable instanceof BitmapDrawable )
		{
			bitmap = ( (BitmapDrawable) drawable ).getBitmap();
		}
		else
		{
			bitmap = Bitmap.createBitmap( drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888 );

			Canvas canvas = new Canvas( bitmap );
			// The bounds must cover the whole canvas before drawing; a drawable paints only inside
			// its bounds, so without this step the new bitmap would stay transparent.
			drawable.setBounds( 0, 0, canvas.getWidth(), canvas.getHeight() );
			drawable.draw( canvas );
		}

		return bitmap;
	}


	/**
	 * A clock time as h:mm (12 for the 0 hour, two-digit minutes) followed by the AM or PM string.
	 * Example: 14:05 gives "2:05" and the PM string.
	 */
	public static String formatClockTime( Context context, long millis )
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis( millis );
		String amPm = context.getString( c.get( Calendar.AM_PM ) == 0 ? R.string.AM : R.string.PM );
		// The AM or PM string is appended with no space, so 14:05 yields "2:05" directly followed
		// by that string; Locale.ENGLISH keeps the digits ASCII whatever the device locale.
		return String.format( Locale.ENGLISH, "%d:%02d", ( c.get( Calendar.HOUR ) + 11 ) % 12 + 1, c.get( Calendar.MINUTE ) ) + amPm;
	}

	/**
	 * Splits a minute count into days, hours and minutes and joins them with localized unit
	 * strings. With at least one day all three parts are shown, even zeros. Below a day, the hour
	 * part is left out when it is zero. Example: 1565 minutes gives day 1, hour 26 - 24 = 2 and
	 * min 1565 - 26 * 60 = 5.
	 */
	public static String formatMinutesLong( Context context, int minutes )
	{
		long longVal = minutes;
		int day = (int) TimeUnit.MINUTES.toDays( longVal );
		long hour = TimeUnit.MINUTES.toHours( longVal ) - ( day * 24 );
		// The minute part is the remainder after whole hours, taken from the total, so it is
		// already correct whether or not a day was split off.
		long min = ( minutes - ( TimeUnit.MINUTES.toHours( longVal ) * 60 ) );

		String time = "";
		if( day > 0 )
		{
			time = day + context.getResources().getString( R.string.day ) + " " + hour + context.getResources().getString( R.string.hour ) + " " + min + context.getResources().getString( R.string.min );
		}
		else
		{
			if( hour > 0 )
			{
				time = hour + context.getResources().getString( R.string.hour ) + " ";
			}

			time = time + min + context.getResources().getString( R.string.min );
		}

		return time;

	}


	/**
	 * Parses a whole-minute string and renders it as hours and minutes. For example, "135" gives
	 * "2h 15m" and "45" gives "45m". A non-numeric string throws NumberFormatException, which
	 * reaches the caller.
	 */
	public static String formatMinuteString( String str )
	{
		int minutesConverted = Integer.parseInt( str );
		int h = minutesConverted / 60;
		int m = minutesConverted % 60;
		String s;
		if( h > 0 )
		{
			s = h + "h " + m + "m";
		}
		else
		{
			s = minutesConverted + "m";
		}

		return s;
	}


	public static void hideKeyboard( Activity activity )
	{
		// Only hide the keyboard when a view has focus
		View view = activity.getCurrentFocus();
		if( view != null )
		{
			InputMethodManager inputManager = (InputMethodManager) activity.getSystemService( Context.INPUT_METHOD_SERVICE );
			// Flag 0 requests a plain hide with no conditions; the window token of the focused
			// view identifies which window's input to close.
			inputManager.hideSoftInputFromWindow( view.getWindowToken(), 0 );
		}
	}


	/**
	 * Cancels the coach alarm by rebuilding a PendingIntent with the same receiver class and
	 * request code 7 that scheduleCoachAlarm uses. Extras do not take part in PendingIntent
	 * matching, so this extra-less intent still matches the scheduled one.
	 */
	public static void cancelCoachAlarm( Context context )
	{
		SleepTracker.debugLog( "alarm", "cancel coach alarm" );
		try
		{
			AlarmManager manager = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
			PendingIntent pendingIntent;
			Intent myIntent;

			myIntent = new Intent( context, NotificationBroadcastReciverDailyLimit.class );

			// Request code 7 is what ties this intent to the one set in scheduleCoachAlarm;
			// changing either number alone leaves the scheduled alarm in place.
			pendingIntent = PendingIntent.getBroadcast( context, 7, myIntent, 0 );
			if( manager != null )
			{
				manager.cancel( pendingIntent );
			}

		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

	}


	/**
	 * Records a stretch of sleep, given in seconds, for a date in sleepTimeHistory. The value is
	 * stored in the column named minutes. First it measures the allowed sleep window from today's
	 * sleep-after time to tomorrow's wake-up-before time. A value at or beyond that window writes
	 * nothing and only stamps PREF_STILL_START_TIME. A shorter value either inserts a new row for
	 * the date or updates the existing one. It adds to the stored value only when both explicit
	 * times are zero.
	 */
	public static void recordSleepSession( Context context, int seconds, String date, long sleepStartTime, long wakeupTime )
	{
		SharedPrefs sharedPrefs = new SharedPrefs();

		String wake_up_before_time = sharedPrefs.getString2( context, "PREF_WAKE_UP_BEFORE_TIME", MyInstant.defaultWakeUpTime );
		String sleep_after_time = sharedPrefs.getString2( context, "PREF_SLEEP_AFTER_TIME", MyInstant.defaultSleepTime );

		Calendar currentTime = Calendar.getInstance();
		Calendar wake_up_before_cal = Calendar.getInstance();
		Calendar sleep_after_cal = Calendar.getInstance();
		currentTime.setTime( new Date() );
		// Fallback window of 12 hours in seconds (43200), used when either stored time string
		// fails to parse.
		long totalTimeForSleep = 60 * 60 * 12;

		try
		{
			wake_up_before_cal.setTime( MyInstant.timeFormat.parse( wake_up_before_time ) );
			sleep_after_cal.setTime( MyInstant.timeFormat.parse( sleep_after_time ) );

			// Both stored times are placed on today's date, and the wake-up time is then moved one
			// day ahead. Example: sleep-after 22:00 and wake-up 07:00 give 07:00 tomorrow minus
			// 22:00 today, so 9 hours, and totalTimeForSleep becomes 32400.
			currentTime.set( Calendar.HOUR_OF_DAY, sleep_after_cal.get( Calendar.HOUR_OF_DAY ) );
			currentTime.set( Calendar.MINUTE, sleep_after_cal.get( Calendar.MINUTE ) );

			long sleepTime = currentTime.getTimeInMillis();
			Log.e( "Sleep time", ", " + currentTime.getTime() );

			currentTime.set( Calendar.HOUR_OF_DAY, wake_up_before_cal.get( Calendar.HOUR_OF_DAY ) );
			currentTime.set( Calendar.MINUTE, wake_up_before_cal.get( Calendar.MINUTE ) );
			currentTime.add( Calendar.DAY_OF_YEAR, 1 );

			long wakeTime = currentTime.getTimeInMillis();
			Log.e( "wakeup time", ", " + currentTime.getTime() );

			// The seconds and milliseconds of the current time are left in both instants, so they
			// cancel out in this difference.
			totalTimeForSleep = ( wakeTime - sleepTime ) / 1000;

			Log.e( "total Sleep time", ", " + totalTimeForSleep );

		}
		catch( ParseException e )
		{
			e.printStackTrace();
		}

		Calendar dateNow = Calendar.getInstance();

		Date now = new Date();

		dateNow.setTime( now );

		// An empty date falls back to the date stored when stillness began, or to today's
		// formatted date when that key is unset.
		if( date.equals( "" ) )
		{
			date = sharedPrefs.getString2( context, "PREF_STILL_START_DATE", MyInstant.dateFormat.format( now.getTime() ) );
		}

		if( seconds < totalTimeForSleep )
		{
			int dbSeconds = getSleepSeconds( context, date );

			// getSleepSeconds returns -1 when no row exists for date or the query failed, and 0
			// when the row's value is null.
			if( dbSeconds > -1 )
			{
				// When neither explicit time is given, the stretch is added to what is already
				// stored for the date. When either time is given, the passed value replaces the
				// stored one. Example: 1800 stored plus 1200 new gives 3000.
				if( sleepStartTime == 0 && wakeupTime == 0 )
				{
					seconds = seconds + dbSeconds;
				}

				// Adding the stored value can push the total past the window. In that case no
				// update is made, and control falls through to the PREF_STILL_START_TIME stamp at
				// the end.
				if( seconds < totalTimeForSleep )
				{
					try
					{
						emptyHook( "Common code update", seconds + "" );
						SQLiteDatabase db = TrackerDatabase.getInstance( context ).getWritableDatabase();
						ContentValues cv = new ContentValues();
						cv.put( "minutes", seconds );
						// A zero wakeupTime means the current moment is recorded as the wake-up.
						cv.put( "wakeup_time", "" + ( wakeupTime == 0 ? dateNow.getTimeInMillis() : wakeupTime ) );

						db.update( "sleepTimeHistory", cv, "date=?", new String[] { date } );
					}
					catch( Exception e )
					{
						e.printStackTrace();
					}

					return;
				}
			}
			else
			{
				try
				{
					SQLiteDatabase db = TrackerDatabase.getInstance( context ).getWritableDatabase();
					ContentValues cv = new ContentValues();
					cv.put( "minutes", seconds );

					cv.put( "date", date );
					// The start time for a new row comes from PREF_SLEEP_START_TIME, which
					// insertSleepSession moves to the end of each session it inserts; now is used
					// when the key is unset.
					cv.put( "sleep_start_time", "" + ( sleepStartTime == 0 ? sharedPrefs.getLong2( context, "PREF_SLEEP_START_TIME", dateNow.getTimeInMillis() ) : sleepStartTime ) );
					cv.put( "wakeup_time", wakeupTime == 0 ? dateNow.getTimeInMillis() : wakeupTime );

					db.insert( "sleepTimeHistory", null, cv );
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}

				// PREF_WAKEUP_TIME is stamped only on the insert path; the update path above
				// returns without touching it.
				sharedPrefs.putLong( context, "PREF_WAKEUP_TIME", dateNow.getTimeInMillis() );
				return;
			}
		}
		sharedPrefs.putLong( context, "PREF_STILL_START_TIME", dateNow.getTimeInMillis() );


	}


	/**
	 * Writes one day's fitness totals to fitHistory. When a row exists for date, only positive
	 * values are updated, and only for fields whose PREF_*_EDIT flag is unset, so hand edits
	 * survive. When isDbCheck is set, only steps are considered. When no row exists, a full row is
	 * inserted, including zero times. Steps are written only when isDbCheck is set or no Fitbit
	 * user id is stored. The method opens its own TrackerDatabase helper and closes both the
	 * database and the helper before returning.
	 */
	public static void saveFitnessHistory( Context context, long walkingValue, long runningValue, long cycling, long traveling, long step, boolean isDbCheck, String date )
	{
		SharedPrefs sharedPrefs = new SharedPrefs();

		if( hasFitHistory( context, date ) )
		{
			// With a row present and every value zero, the method does nothing unless isDbCheck
			// forces the steps check.
			if( walkingValue > 0 || runningValue > 0 || cycling > 0 || traveling > 0 || step > 0 || isDbCheck )
			{
				try
				{
					TrackerDatabase helper = new TrackerDatabase( context, "MyDB", null, 1 );
					SQLiteDatabase db = helper.getWritableDatabase();
					ContentValues cv = new ContentValues();

					if( ( isDbCheck || sharedPrefs.getString2( context, "PREF_FITBIT_USER_ID", "" ).equals( "" ) ) &&
							!sharedPrefs.getBoolean2( context, "PREF_STEPS_EDIT", false ) )
					{
						cv.put( "steps", step );
					}
					if( !isDbCheck )
					{

						if( walkingValue > 0 && !sharedPrefs.getBoolean2( context, "PREF_WALKING_EDIT", false ) )
						{
							cv.put( "walking_time", walkingValue );
						}

						if( runningValue > 0 && !sharedPrefs.getBoolean2( context, "PREF_RUNNING_EDIT", false ) )
						{
							cv.put( "running_time", runningValue );
						}
						if( cycling > 0 && !sharedPrefs.getBoolean2( context, "PREF_CYCLING_EDIT", false ) )
						{
							cv.put( "cycling_time", cycling );
						}

						if( traveling > 0 && !sharedPrefs.getBoolean2( context, "PREF_TRAVELING_EDIT", false ) )
						{
							cv.put( "traveling_time", traveling );
						}
					}

					// The update runs while at least one of the five edit flags is unset, and only
					// if some column was put into cv, since an update with empty ContentValues
					// throws.
					if( !sharedPrefs.getBoolean2( context, "PREF_STEPS_EDIT", false ) || !sharedPrefs.getBoolean2( context, "PREF_WALKING_EDIT", false ) || !sharedPrefs.getBoolean2( context, "PREF_RUNNING_EDIT", false ) ||
							!sharedPrefs.getBoolean2( context, "PREF_CYCLING_EDIT", false ) || !sharedPrefs.getBoolean2( context, "PREF_TRAVELING_EDIT", false ) )
					{

						if( cv.size() > 0 )
						{
							db.update( "fitHistory", cv, "date=?", new String[] { date } );
						}
					}
					db.close();
					helper.close();
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}
			}
		}
		else
		{
			try
			{
				TrackerDatabase helper = new TrackerDatabase( context, "MyDB", null, 1 );
				SQLiteDatabase db = helper.getWritableDatabase();
				ContentValues cv = new ContentValues();

				// On insert, the steps rule ignores PREF_STEPS_EDIT, because a day with no row has
				// no edited value to protect.
				if( isDbCheck || sharedPrefs.getString2( context, "PREF_FITBIT_USER_ID", "" ).equals( "" ) )
				{
					cv.put( "steps", step );
				}
				if( !isDbCheck )
				{
					cv.put( "walking_time", walkingValue );
					cv.put( "running_time", runningValue );
					cv.put( "cycling_time", cycling );
					cv.put( "traveling_time", traveling );
				}
				cv.put( "date", date );
				db.insert( "fitHistory", null, cv );
				db.close();
				helper.close();
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}
	}


	/**
	 * Inserts one sleep session into Google Fit. It holds a single activity segment with activity
	 * "sleep" over the chosen interval, and waits up to one minute for the result. The await
	 * blocks the calling thread, so call this method off the main thread with a connected client.
	 * Positive sleepStartTime or sleepFinishTime override the defaults. Otherwise the start is
	 * PREF_SLEEP_START_TIME (five minutes ago when unset or zero) and the end is now.
	 */
	public static void insertSleepSession( Context context, GoogleApiClient client, long sleepStartTime, long sleepFinishTime )
	{
		SharedPrefs sharedPrefs = new SharedPrefs();

		Calendar cal = Calendar.getInstance();
		cal.setTime( new Date() );
		long endTime;

		endTime = cal.getTimeInMillis();
		Log.e( "End time", cal.getTime() + "" );
		cal.add( Calendar.MINUTE, -5 );
		// The five-minutes-ago instant serves only as the default when the key is absent; a stored
		// 0 is handled by the branch below, which also writes that instant back.
		long startTime = sharedPrefs.getLong2( context, "PREF_SLEEP_START_TIME", cal.getTimeInMillis() );

		if( startTime == 0 )
		{
			sharedPrefs.putLong( context, "PREF_SLEEP_START_TIME", cal.getTimeInMillis() );
			startTime = cal.getTimeInMillis();
		}

		startTime = ( sleepStartTime > 0 ) ? sleepStartTime : startTime;
		endTime = ( sleepFinishTime > 0 ) ? sleepFinishTime : endTime;

		cal.setTimeInMillis( startTime );
		Log.e( "Start time", "" + cal.getTime() );

		cal.setTimeInMillis( endTime );
		Log.e( "End time", "" + cal.getTime() );

		// The end of this session becomes the start of the next: PREF_SLEEP_START_TIME is moved to
		// endTime, which recordSleepSession also reads when inserting a new row.
		sharedPrefs.putLong( context, "PREF_SLEEP_START_TIME", endTime );


		// Create a data source
		DataSource dataSource = new DataSource.Builder().setAppPackageName( context.getPackageName() ).setDataType( DataType.TYPE_ACTIVITY_SEGMENT ).setName( "Instant-activity segments" ).setType( DataSource.TYPE_RAW )
				.build();


		// Create the dataset holding the sleep segment
		DataSet dataSet = DataSet.create( dataSource );
		// The data point and the session below share the same start and end, so the sleep segment
		// spans the whole session.
		DataPoint sleepSegment = dataSet.createDataPoint().setTimeInterval( startTime, endTime, TimeUnit.MILLISECONDS );
		sleepSegment.getValue( Field.FIELD_ACTIVITY ).setActivity( "sleep" );
		dataSet.add( sleepSegment );


		// The identifier includes the current time in milliseconds, so each call yields a new
		// session identifier instead of reusing one.
		Session session = new Session.Builder().setName( "Sleep_Instant" ).setDescription( "Sleep with Instant1" ).setIdentifier( "Instant" + System.currentTimeMillis() ).setActivity( "sleep" )
				.setStartTime( startTime, TimeUnit.MILLISECONDS ).setEndTime( endTime, TimeUnit.MILLISECONDS ).build();


		// Build a session insert request
		SessionInsertRequest insertRequest = new SessionInsertRequest.Builder().setSession( session ).addDataSet( dataSet ).build();

		// Invoke the Sessions API to insert the session and wait for the result
		Log.e( "Sleep Fit", "Inserting the session in the History API" );

		// A timeout also ends the wait. The returned status then reports failure, and the branch
		// below logs it and returns without retrying.
		Status insertStatus = Fitness.SessionsApi.insertSession( client, insertRequest ).await( 1, TimeUnit.MINUTES );

		// Check whether the insertion succeeded
		if( !insertStatus.isSuccess() )
		{
			debugLog( "Sleep Fit", "There was a problem inserting the session: " + insertStatus.getStatusMessage() );
			return;
		}

		debugLog( "Sleep Fit", "Session insert was successful!" );

	}


	/**
	 * Shows a message with a single OK button; the null listener means a tap only dismisses the
	 * dialog. The context must be one that can host a dialog window, such as an Activity.
	 */
	public static void showMessageDialog( Context context, String message )
	{
		androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder( context, R.style.AppCompatAlertDialogStyle );

		alertDialog.setMessage( message );

		alertDialog.setPositiveButton( context.getString( R.string.ok ), null );
		alertDialog.show();

	}


	/**
	 * Shows a message with a cancel button and a positive button labelled permission_requirement.
	 * Tapping that button opens the system usage access settings screen.
	 */
	public static void showUsageAccessDialog( Context context, String permission_requirement, String message )
	{
		androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder( context, R.style.AppCompatAlertDialogStyle );

		alertDialog.setMessage( message );

		alertDialog.setNegativeButton( context.getString( R.string.btn_cancel ), null );

		alertDialog.setPositiveButton( permission_requirement, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				dialog.dismiss();
				Intent intent = new Intent( Settings.ACTION_USAGE_ACCESS_SETTINGS );
				context.startActivity( intent );
			}
		} );

		alertDialog.show();


	}


	/**
	 * Adds seconds to the stored location near the given coordinates for date. The address is
	 * looked up only when none is stored and a network is up.
	 */
	public static void trackLocationPlace( Context context, String lat_val, String long_val, int seconds, String date )
	{

		SharedPrefs sharedPrefs = new SharedPrefs();

		// The returned array holds: [0] a stored address or "", [1] the seconds stored for date
		// (default "0"), [2] "present" when a row for date was found, and [3] and [4] the matched
		// row's latitude and longitude, or the inputs when nothing matched.
		String[] string_array = queryLocationRecord( context, lat_val, long_val, date );


		// The reverse lookup runs only when no stored row near this point has an address and a
		// network is up. Otherwise the seconds are added without an address lookup.
		if( string_array[0].equalsIgnoreCase( "" ) && isNetworkConnected( context ) )
		{
			// The coordinates passed on are the matched row's stored values, not the new reading,
			// so the later update keys on the same prefix that found the row.
			reverseGeocodeAndSave( context, string_array[3], string_array[4], string_array, seconds, date );
		}
		else
		{
			updateLocationRecord( context, string_array[3], string_array[4], string_array, seconds, date );
		}

		Calendar cal = Calendar.getInstance();
		cal.setTime( new Date() );
		// PREF_PLACE_TIME_COUNT records when places were last counted, whichever branch ran.
		sharedPrefs.putLong( context, "PREF_PLACE_TIME_COUNT", cal.getTimeInMillis() );

	}


	/**
	 * Turns coordinates into an address string with the platform Geocoder, joining every address
	 * line of the first result with no separator. It then saves through updateLocationRecord. An
	 * IOException or an empty result leaves city as "", so the row is saved without an address.
	 * The lookup may use the network and blocks the caller.
	 */
	private static void reverseGeocodeAndSave( Context context, String lat_val, String long_val, String[] string_array, int seconds, String date )
	{
		Geocoder geocoder = new Geocoder( context, Locale.getDefault() );
		String city = "";

		try
		{
			List<Address> addresses = geocoder.getFromLocation( Double.parseDouble( lat_val ), Double.parseDouble( long_val ), 1 );

			if( addresses != null && addresses.size() > 0 )
			{
				Address address = addresses.get( 0 );
				StringBuilder strReturnedAddress = new StringBuilder();

				for( int i = 0; i <= address.getMaxAddressLineIndex(); i++ )
				{

					if( address.getAddressLine( i ) != null )
					{
						strReturnedAddress.append( address.getAddressLine( i ) );
					}
				}

				city = strReturnedAddress.toString();

				if( city.equalsIgnoreCase( "" ) && addresses.get( 0 ).getAddressLine( 0 ) != null )
				{
					city = strReturnedAddress.append( addresses.get( 0 ).getAddressLine( 0 ) ).toString();
				}

				if( city.isEmpty() )
				{
					city = "Unknown";
				}

			}

		}
		catch( IOException e )
		{
			e.printStackTrace();
		}

		// The address is written into slot 0 of the shared array, where updateLocationRecord reads
		// it.
		string_array[0] = city;

		updateLocationRecord( context, lat_val, long_val, string_array, seconds, date );


	}


	/**
	 * Appends one tab-separated line with the current time, className and second to
	 * Sleeping/ActivityLog.txt under the external storage root. The folder is created on first
	 * use. Writing needs external storage access, and an IOException is only printed.
	 */
	public static void appendActivityLog( String className, long second )
	{
		try
		{
			File myExternalFile1 = new File( Environment.getExternalStorageDirectory(), "Sleeping" );

			if( !myExternalFile1.exists() )
			{
				myExternalFile1.mkdirs();
			}

			Calendar dateNow = Calendar.getInstance();
			dateNow.setTime( new Date() );
			String now_time = dateNow.getTime().toString();

			File myExternalFile = new File( myExternalFile1, "ActivityLog.txt" );

			// The true flag opens the file in append mode, so earlier entries are kept.
			FileWriter fileWriter = new FileWriter( myExternalFile, true );
			fileWriter.append( now_time + "\t" + "class name:-" + className + "\t" + "second: " + second + "\n\n" );

			fileWriter.flush();
			fileWriter.close();


		}
		catch( IOException e )
		{
			e.printStackTrace();

		}

	}


	/**
	 * Logs at error level, and only when MyInstant.isDebug is set; in other builds the message is
	 * dropped.
	 */
	public static void debugLog( String tag, String message )
	{
		if( MyInstant.isDebug )
		{
			Log.e( tag, message );
		}

	}


	public static boolean isMarshmallowOrNewer()
	{
		// LOLLIPOP_MR1 is API 22, so this is true from API 23, where runtime permission checks
		// apply.
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
	}


	/**
	 * Looks up ActiveLocationInfo rows whose lat and lang start with a short prefix of the given
	 * coordinates, for any date, and fills the five-slot array. A coordinate is cut to its first
	 * five characters only when both are longer than six. Example: "12.345678" becomes the LIKE
	 * pattern "12.34%", which matches any stored latitude beginning "12.34".
	 */
	private static String[] queryLocationRecord( Context context, String lat, String lang, String date )
	{
		String[] string_array = { "", "0", "", lat, lang };

		String lang_val;
		String lat_val;

		if( lat.length() > 6 && lang.length() > 6 )
		{
			lat_val = lat.substring( 0, 5 );
			lang_val = lang.substring( 0, 5 );
		}
		else
		{
			lat_val = lat;
			lang_val = lang;
		}

		try
		{


			SQLiteDatabase db = TrackerDatabase.getInstance( context ).getWritableDatabase();

			Cursor cursor = db.rawQuery( "SELECT * FROM ActiveLocationInfo WHERE lat LIKE ? AND lang LIKE ?", new String[] { lat_val + "%", lang_val + "%" } );
			Integer address = cursor.getColumnIndex( "address" );
			Integer minutes = cursor.getColumnIndex( "minutes" );
			Integer date_col = cursor.getColumnIndex( "date" );
			Integer lat_col = cursor.getColumnIndex( "lat" );
			Integer lang_col = cursor.getColumnIndex( "lang" );


			// The loop keeps overwriting slots 0, 3 and 4 with each matching row, so without a row
			// for date they end up holding the last row read. It stops early only at a row for
			// date with a non-null value, leaving that row's data in the array.
			if( cursor.getCount() > 0 && cursor.moveToFirst() )
			{
				do
				{
					string_array[3] = cursor.getString( lat_col );
					string_array[4] = cursor.getString( lang_col );

					if( cursor.getString( address ) != null )
					{
						string_array[0] = cursor.getString( address );
					}
					if( date.equals( cursor.getString( date_col ) ) )
					{
						// The row is marked as present even when its value is null; slot 1 then
						// keeps "0", so updateLocationRecord adds to zero.
						string_array[2] = "present";

						if( cursor.getString( minutes ) != null )
						{
							string_array[1] = cursor.getString( minutes );
							break;
						}
					}
				}
				while( cursor.moveToNext() );
			}

			cursor.close();


		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		return string_array;
	}


	/**
	 * Renders a seconds string as hours and minutes, rounded minutes, or seconds. Null or
	 * unparsable input yields "". Example: "3725" gives h = 1 and m = 2, so 1 hour and 2 minutes.
	 * "3570" gives round(59.5) = 60, capped to 59 minutes. "45" gives 45 seconds.
	 */
	public static String formatSecondsText( Context context, String valueSec )
	{
		String s = "";

		if( valueSec != null )
		{
			try
			{


				int time = Integer.parseInt( valueSec );
				int h = time / 3600;
				int m = ( time % 3600 ) / 60;

				if( h > 0 )
				{
					s = h + context.getString( R.string.hour ) + " " + m + context.getString( R.string.min );
				}
				else if( m > 0 )
				{
					double timeVal = time;

					// The cap keeps values just under an hour from rounding up to 60 minutes,
					// which would read worse than "1 hour" and never reaches the hour branch.
					s = Math.min( 59, Math.round( timeVal / 60.d ) ) + " " + context.getString( R.string.minute );
				}
				else
				{
					s = time + " " + context.getString( R.string.sec );
				}
			}
			catch( Exception e )
			{
				e.printStackTrace();

			}
		}


		return s;
	}


	/**
	 * Builds a one-line summary for a date from five tables: phone time, walking, travelling,
	 * sleep, the top two apps and places. Each non-empty phrase is appended after research behind
	 * a Unicode pictograph. An exception in any query stops the later queries but keeps the
	 * phrases already built. When every phrase is empty the result is "", even though research was
	 * passed in.
	 */
	public static String buildDailySummary( Context context, String currentDate, String research )
	{
		String allData = "";
		String phoneText = "";
		String walkingText = "";
		String travellingText = "";
		String sleepingText = "";
		String topText = "";
		String secondText = "";
		String homeText = "";
		String otherLocationText = "";


		try
		{
			SQLiteDatabase db = TrackerDatabase.getInstance( context ).getWritableDatabase();

			Cursor cursor = db.rawQuery( "SELECT minutes FROM HistoryRecord WHERE date='" + currentDate + "'", null );

			Integer column_index_minutes = cursor.getColumnIndex( "minutes" );

			if( cursor.moveToFirst() )
			{
				do
				{
					if( cursor.getString( column_index_minutes ) != null )
					{
						// The phone value is read as minutes. Example: 90 gives 90 / 60 = 1.5,
						// shown as "1.5" hours. Values under 60 are shown as a minute count.
						int size = Integer.parseInt( cursor.getString( column_index_minutes ) );

						if( size > 0 )
						{
							float mins_decimal = (float) size / 60;

							if( mins_decimal >= 1 )
							{
								// The pattern ".#" keeps one decimal place and shows no forced
								// leading zero; it is only reached when the value is at least one
								// hour.
								DecimalFormat df = new DecimalFormat( ".#" );
								phoneText = ( df.format( mins_decimal ) ) + " " + context.getResources().getString( R.string.hours ) + " " + context.getResources().getString( R.string.phone_time );


							}
							else
							{
								phoneText = size + " " + context.getResources().getString( R.string.mins ) + " " + context.getResources().getString( R.string.phone_time );

							}
						}
					}
				}
				while( cursor.moveToNext() );
			}

			cursor.close();


			Cursor cursor_move = db.rawQuery( "SELECT walking_time,traveling_time FROM fitHistory WHERE date='" + currentDate + "'", null );

			Integer column_index_move = cursor_move.getColumnIndex( "walking_time" );
			Integer column_index_travel = cursor_move.getColumnIndex( "traveling_time" );

			if( cursor_move.moveToFirst() )
			{

				do
				{

					if( cursor_move.getString( column_index_move ) != null )
					{
						// Walking and travel are stored in seconds, so they are first cut to whole
						// minutes. Example: 5400 seconds gives 90 minutes, then 1.5 hours. Integer
						// division drops the leftover seconds, and under one minute the phrase
						// stays empty.
						int size = Integer.parseInt( cursor_move.getString( column_index_move ) ) / 60;

						if( size > 0 )
						{


							float mins_decimal = (float) size / 60;

							if( mins_decimal >= 1 )
							{
								DecimalFormat df = new DecimalFormat( ".#" );
								walkingText = ( df.format( mins_decimal ) ) + " " + context.getResources().getString( R.string.hours );
								walkingText = walkingText + " " + context.getResources().getString( R.string.walking1 );

							}
							else
							{
								walkingText = size + " " + context.getResources().getString( R.string.min ) + " " + context.getResources().getString( R.string.walking1 );

							}


						}
					}

					if( cursor_move.getString( column_index_travel ) != null )
					{
						int size = Integer.parseInt( cursor_move.getString( column_index_travel ) ) / 60;

						if( size > 0 )
						{


							float mins_decimal = (float) size / 60;


							if( mins_decimal >= 1 )
							{
								DecimalFormat df = new DecimalFormat( ".#" );
								// The travel phrase starts with a space, while the walking phrase
								// does not; the composition step below adds its own space in both
								// cases.
								travellingText = " " + ( df.format( mins_decimal ) ) + " " + context.getResources().getString( R.string.hours );
								travellingText = travellingText + " " + context.getResources().getString( R.string.travelling1 );

							}
							else
							{
								travellingText = " " + size + " " + context.getResources().getString( R.string.mins ) + " " + context.getResources().getString( R.string.travelling1 );


							}
						}
					}
				}
				while( cursor_move.moveToNext() );
			}

			cursor_move.close();


			// Only the two rows with the largest minutes value for the date are read, in
			// descending order.
			Cursor curser_history = db.rawQuery( "SELECT app_name,minutes FROM AppUsedHistory WHERE date='" + currentDate + "' ORDER BY minutes DESC LIMIT " + 2, null );

			Integer column_app_name = curser_history.getColumnIndex( "app_name" );
			Integer column_minutes = curser_history.getColumnIndex( "minutes" );

			int paging = 0;


			if( curser_history.moveToFirst() )
			{
				do
				{
					// The app_name column holds a package name, which getAppShortName turns into
					// the first word of the installed app's label.
					String app_name = getAppShortName( context, curser_history.getString( column_app_name ) );
					// App time is stored in seconds. A row under one minute is skipped and does
					// not advance paging, so the first row with at least a minute becomes topText
					// and the next becomes secondText.
					int minutes = Integer.parseInt( curser_history.getString( column_minutes ) ) / 60;
					if( minutes > 0 )
					{
						int size = Integer.parseInt( curser_history.getString( column_minutes ) );


						float second_value_decimal = (float) size / 3600;

						if( paging == 0 )
						{
							if( second_value_decimal >= 1 )
							{
								DecimalFormat df = new DecimalFormat( ".#" );
								topText = " " + df.format( second_value_decimal ) + " " + context.getResources().getString( R.string.hours );

							}
							else
							{
								topText = " " + minutes + " " + context.getResources().getString( R.string.mins );

							}

							topText = topText + " " + app_name;

						}
						if( paging == 1 )
						{
							if( second_value_decimal >= 1 )
							{
								DecimalFormat df = new DecimalFormat( ".#" );
								secondText = " " + df.format( second_value_decimal ) + " " + context.getResources().getString( R.string.hours );

							}
							else
							{
								secondText = " " + minutes + " " + context.getResources().getString( R.string.mins );

							}

							secondText = secondText + " " + app_name;

						}
						paging++;
					}
				}
				while( curser_history.moveToNext() );
			}

			curser_history.close();


			Cursor cursor_place = db.rawQuery( "SELECT loc_name,minutes FROM GeofenceInfo WHERE date='" + currentDate + "'", null );

			Integer column_index_name = cursor_place.getColumnIndex( "loc_name" );
			Integer column_index_min = cursor_place.getColumnIndex( "minutes" );


			if( cursor_place.moveToFirst() )
			{
				do
				{
					String location_name = cursor_place.getString( column_index_name );

					// A place named like the localized home string, ignoring case, fills homeText,
					// and any other place fills otherLocationText. With several rows of the same
					// kind, the last one read wins. A null loc_name throws here, which ends all
					// remaining queries.
					if( location_name.equalsIgnoreCase( context.getResources().getString( R.string.home ) ) )
					{
						if( Integer.parseInt( cursor_place.getString( column_index_min ) ) / 60 > 0 )
						{
							int seconds = Integer.parseInt( cursor_place.getString( column_index_min ) );

							float mins_decimal = (float) seconds / 3600;
							if( mins_decimal >= 1 )
							{
								DecimalFormat df = new DecimalFormat( ".#" );
								homeText = " " + ( df.format( mins_decimal ) ) + " " + context.getResources().getString( R.string.hours );
							}
							else
							{
								homeText = " " + seconds / 60 + " " + context.getResources().getString( R.string.mins );
							}

							homeText = homeText + " at " + context.getResources().getString( R.string.home );


						}

					}
					else
					{
						if( Integer.parseInt( cursor_place.getString( column_index_min ) ) / 60 > 0 )
						{
							int seconds = Integer.parseInt( cursor_place.getString( column_index_min ) );

							float mins_decimal = (float) seconds / 3600;
							if( mins_decimal >= 1 )
							{
								DecimalFormat df = new DecimalFormat( ".#" );
								otherLocationText = " " + ( df.format( mins_decimal ) ) + " " + context.getResources().getString( R.string.hours );
							}
							else
							{
								otherLocationText = " " + seconds / 60 + " " + context.getResources().getString( R.string.mins );
							}

							otherLocationText = otherLocationText + " at " + location_name;


						}
					}

				}
				while( cursor_place.moveToNext() );
			}

			cursor_place.close();


			Cursor cursor_sleep = db.rawQuery( "SELECT minutes FROM sleepTimeHistory WHERE date='" + currentDate + "'", null );

			Integer column_index_sleep = cursor_sleep.getColumnIndex( "minutes" );


			if( cursor_sleep.moveToFirst() )
			{
				do
				{
					// Sleep is stored in seconds and shown only when it reaches a full minute.
					// Example: 27000 seconds gives 7.5 hours.
					if( cursor_sleep.getString( column_index_sleep ) != null && Integer.parseInt( cursor_sleep.getString( column_index_sleep ) ) / 60 > 0 )
					{

						int second = Integer.parseInt( cursor_sleep.getString( column_index_sleep ) );

						float second_decimal_value = (float) second / 3600;
						if( second_decimal_value >= 1 )
						{
							DecimalFormat df = new DecimalFormat( ".#" );
							sleepingText = " " + ( df.format( second_decimal_value ) ) + " " + context.getResources().getString( R.string.hours );

						}
						else
						{
							sleepingText = " " + Integer.parseInt( cursor_sleep.getString( column_index_sleep ) ) / 60 + " " + context.getResources().getString( R.string.mins );
						}

						sleepingText = sleepingText + " " + context.getResources().getString( R.string.sleeping );


					}
				}
				while( cursor_sleep.moveToNext() );
			}
			cursor_sleep.close();

		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		// The strings are built from Unicode code points above the 16-bit range, so
		// Character.toChars is used to produce surrogate pairs; both app markers use the same code
		// point.
		String jsonString = new String( Character.toChars( 0x1F4F1 ) );
		String emoji_walking = new String( Character.toChars( 0x1F6B6 ) );
		String emoji_travel = new String( Character.toChars( 0x1F697 ) );
		String emoji_power = new String( Character.toChars( 0x1F634 ) );
		String emoji_app_one = new String( Character.toChars( 0x231B ) );
		String emoji_app_two = new String( Character.toChars( 0x231B ) );
		String emoji_home = new String( Character.toChars( 0x1F3E1 ) );
		String emoji_place = new String( Character.toChars( 0x1F3E2 ) );

		// On these two manufacturers with usage access granted, the phone phrase comes from
		// AppUsageTracker's total for today instead of HistoryRecord. The seconds are turned into
		// rounded minutes and then into decimal hours. Example: 5430 seconds gives 91 minutes,
		// which becomes "1.5 hr".
		if( AppUsageTracker.getManufacturer().equalsIgnoreCase( "HUAWEI" ) || AppUsageTracker.getManufacturer().equalsIgnoreCase( "Xiaomi" ) )
		{
			if( AppUsageTracker.hasUsageStatsPermission( context ) )
			{
				allData = research + " " + jsonString + formatHoursDecimal( formatMinutesRounded( context, AppUsageTracker.getTotalSecondsToday( context ) ) );
			}
			else if( !phoneText.equalsIgnoreCase( "" ) )
			{
				allData = research + " " + jsonString + phoneText;
			}
			else
			{
				allData = research;
			}


		}
		else if( !phoneText.equalsIgnoreCase( "" ) )
		{
			allData = research + " " + jsonString + phoneText;
		}
		else
		{
			allData = research;
		}

		if( !walkingText.equalsIgnoreCase( "" ) )
		{
			allData = allData + " " + emoji_walking + walkingText;
		}

		if( !travellingText.equalsIgnoreCase( "" ) )
		{
			allData = allData + " " + emoji_travel + travellingText;
		}

		if( !sleepingText.equalsIgnoreCase( "" ) )
		{
			allData = allData + " " + emoji_power + sleepingText;
		}

		if( !topText.equalsIgnoreCase( "" ) )
		{
			allData = allData + " " + emoji_app_one + topText;
		}

		if( !secondText.equalsIgnoreCase( "" ) )
		{
			allData = allData + " " + emoji_app_two + secondText;
		}

		if( !homeText.equalsIgnoreCase( "" ) )
		{
			allData = allData + " " + emoji_home + homeText;
		}

		if( !otherLocationText.equalsIgnoreCase( "" ) )
		{
			allData = allData + " " + emoji_place + otherLocationText;
		}

		// This check reads phoneText, not the device total used above, so on those two
		// manufacturers a day with only the device total also returns "".
		if( phoneText.equalsIgnoreCase( "" ) && walkingText.equalsIgnoreCase( "" ) && travellingText.equalsIgnoreCase( "" ) && sleepingText.equalsIgnoreCase( "" ) && topText.equalsIgnoreCase( "" ) &&
				secondText.equalsIgnoreCase( "" ) && homeText.equalsIgnoreCase( "" ) && otherLocationText.equalsIgnoreCase( "" ) )
		{
			allData = "";
		}
		debugLog( "All data", allData );


		return allData;

	}


	/**
	 * Minutes as decimal hours with one place. Example: 90 gives "1.5 hr" and 65 gives "1.1 hr".
	 * Under an hour, 45 gives "45m".
	 */
	public static String formatHoursDecimal( String s )
	{
		String str_minutes;

		int minutesConverted = Integer.parseInt( s );
		int h = minutesConverted / 60;

		if( h > 0 )
		{
			// The "#.#" pattern drops a trailing zero, so 60 minutes gives "1 hr" rather than "1.0
			// hr".
			str_minutes = new DecimalFormat( "#.#" ).format( minutesConverted / 60.0 ) + " hr";
		}
		else
		{
			str_minutes = minutesConverted + "m";
		}

		return str_minutes;
	}


	/**
	 * Requests coarse location with request code 10 whether or not the platform suggests showing a
	 * rationale, so the activity's permission result callback receives code 10 in both cases.
	 */
	public static void requestLocationPermission( Activity activity )
	{
		String permission = Manifest.permission.ACCESS_COARSE_LOCATION;
		if( ActivityCompat.shouldShowRequestPermissionRationale( activity, permission ) )
		{
			ActivityCompat.requestPermissions( activity, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, 10 );
		}
		else
		{
			ActivityCompat.requestPermissions( activity, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, 10 );
		}
	}


	/**
	 * Cancels the mid-week report by rebuilding the PendingIntent with request code 11 and the
	 * same receiver that scheduleMidWeekReport uses; its extra is not needed for the match.
	 */
	public static void cancelMidWeekAlarm( Context context )
	{
		SleepTracker.debugLog( "alarm", "cancel mid week" );
		try
		{
			AlarmManager manager = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
			PendingIntent pendingIntent;
			Intent myIntent;

			myIntent = new Intent( context, NotificationBroadcastReciverDailyLimit.class );

			pendingIntent = PendingIntent.getBroadcast( context, 11, myIntent, 0 );

			if( manager != null )
			{
				manager.cancel( pendingIntent );
			}

		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

	}


	/**
	 * Adds seconds to a place's time for date, capped at 86400 (one day in seconds). Slot 2 of the
	 * array decides between updating existing rows and inserting a new one. The coordinates are
	 * cut to the same five-character prefix used in queryLocationRecord, so the update matches the
	 * rows that lookup found.
	 */
	private static void updateLocationRecord( Context context, String lat, String lang, String[] string_array, int seconds, String date )
	{
		String lang_val;
		String lat_val;

		Calendar cal = Calendar.getInstance();
		cal.setTime( new Date() );

		if( lat.length() > 6 && lang.length() > 6 )
		{
			lat_val = lat.substring( 0, 5 );
			lang_val = lang.substring( 0, 5 );

		}
		else
		{
			lat_val = lat;
			lang_val = lang;
		}

		if( !string_array[2].equals( "" ) )
		{
			// Slot 1 holds the stored seconds as a string, "0" by default. Example: 86000 stored
			// plus 600 gives 86600, which is saved as 86400.
			int totalSeconds = Integer.parseInt( string_array[1] ) + seconds;
			try
			{


				SQLiteDatabase db = TrackerDatabase.getInstance( context ).getWritableDatabase();
				ContentValues cv = new ContentValues();

				if( !string_array[0].equalsIgnoreCase( "" ) )
				{
					cv.put( "address", string_array[0] );
				}

				cv.put( "minutes", totalSeconds > 86400 ? 86400 + "" : totalSeconds + "" );

				// Every row for date whose coordinates share the prefix is updated, not just one
				// row.
				db.update( "ActiveLocationInfo", cv, "lat LIKE ? And lang LIKE ? AND date =?", new String[] { lat_val + "%", lang_val + "%", date } );
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}
		else
		{
			try
			{


				SQLiteDatabase db = TrackerDatabase.getInstance( context ).getWritableDatabase();
				ContentValues cv = new ContentValues();


				if( !string_array[0].equalsIgnoreCase( "" ) )
				{
					cv.put( "address", string_array[0] );
				}
				// The insert stores the full, untruncated coordinates; later lookups still match
				// them by prefix.
				cv.put( "lat", lat );
				cv.put( "lang", lang );
				cv.put( "long_date", "" + cal.getTimeInMillis() );
				cv.put( "date", date );
				cv.put( "minutes", seconds > 86400 ? 86400 + "" : seconds + "" );

				db.insert( "ActiveLocationInfo", null, cv );

			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}
	}


	/**
	 * Logs at info level, and only when MyInstant.isDebug is set.
	 */
	public static void infoLog( String tag, String message )
	{

		if( MyInstant.isDebug )
		{
			Log.i( tag, message );
		}
	}


	/**
	 * Converts seconds to minutes, rounded when there is a minute remainder within the hour.
	 * Example: 5430 gives round(90.5) = 91, and 3600 gives 60.
	 */
	public static String formatMinutesRounded( Context context, String valStr )
	{
		// The rounding branch runs only when there is a minute remainder within the hour. Example:
		// 3690 gives m = 1, so round(61.5) = 62. But 3630 gives m = 0, so 3630 / 60 = 60 and the
		// 30 seconds are dropped. Under a minute, 59 gives "0".
		int time = Integer.parseInt( valStr );
		int m = ( time % 3600 ) / 60;
		String s;
		if( m > 0 )
		{
			double timeCon = time;
			s = Math.round( timeCon / 60.d ) + "";
		}
		else
		{
			s = time / 60 + "";
		}

		return s + "";
	}


	/**
	 * Renders a seconds string as whole hours and minutes, dropping leftover seconds. Example:
	 * "3725" gives "1h 2m", and "59" gives "0m". Non-numeric input throws NumberFormatException to
	 * the caller.
	 */
	public static String formatSecondsHm( String valueSec )
	{
		int val = Integer.parseInt( valueSec );
		int h = val / 3600;
		int m = ( val % 3600 ) / 60;
		String s;
		if( h > 0 )
		{
			s = h + "h " + m + "m";
		}
		else
		{
			s = m + "m";
		}

		return s;

	}


	/**
	 * recordSleepSession calls this just before its row update, passing the seconds as data.
	 */
	@SuppressWarnings( "EmptyMethod" )

	public static void emptyHook( String hook, String data )
	{
		// Intentionally does nothing.
	}


	public static boolean isNetworkConnected( Context context )
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// A network still being brought up counts as available, not only a fully connected one.
		return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
	}


	/**
	 * Returns the digits after the first '.' as an int. When the string is longer than eight
	 * characters, they are taken only up to character index 8. Example: "12.3456789" gives
	 * substring(3, 8) = "34567", so 34567, and "1.25" gives 25. Leading zeros are lost, so "1.05"
	 * gives 5. With no '.', parsing starts at index 0.
	 */
	public static int parseAfterDot( String str )
	{
		String temp;
		if( str.length() > 8 )
		{
			int intRemove = str.length() - 8;
			temp = str.substring( str.indexOf( "." ) + 1, str.length() - intRemove );
		}
		else
		{
			temp = str.substring( str.indexOf( "." ) + 1, str.length() );
		}

		return Integer.parseInt( temp );
	}


	/**
	 * Returns the first space-separated word of the installed app's label, such as the first word
	 * of a two-word label. When the package is not installed, the given package name is returned
	 * unchanged.
	 */
	public static String getAppShortName( Context context, String app_name )
	{

		final PackageManager pm = context.getPackageManager();
		ApplicationInfo ai;
		try
		{
			ai = pm.getApplicationInfo( app_name, 0 );
			String format_name = ai.loadLabel( pm ).toString();
			String name[] = format_name.split( " " );
			return name[0];
		}
		catch( PackageManager.NameNotFoundException e )
		{
			e.printStackTrace();
		}

		return app_name;

	}


	public static boolean hasCoarseLocationPermission( Context context )
	{
		int permissionState;
		permissionState = ContextCompat.checkSelfPermission( context, Manifest.permission.ACCESS_COARSE_LOCATION );
		return permissionState == PackageManager.PERMISSION_GRANTED;
	}


	public static boolean hasBodySensorPermission( Context context )
	{
		// Below API 23 permissions are granted at install, so this reports true without checking.
		return !isMarshmallowOrNewer() || context.checkSelfPermission( Manifest.permission.BODY_SENSORS ) == PackageManager.PERMISSION_GRANTED;
	}


	/**
	 * Reports whether fitHistory has at least one row for the date, using its own helper that it
	 * closes afterwards. A query failure counts as no row, which sends saveFitnessHistory down its
	 * insert path.
	 */
	private static boolean hasFitHistory( Context context, String currentDate )
	{
		TrackerDatabase helper;
		int count = 0;
		boolean add = false;

		try
		{
			helper = new TrackerDatabase( context, "MyDB", null, 1 );
			SQLiteDatabase db = helper.getWritableDatabase();


			Cursor cursor = db.rawQuery( "SELECT * FROM fitHistory WHERE  date='" + currentDate + "'", null );
			count = ( cursor.getCount() > 0 ) ? cursor.getCount() : 0;
			cursor.close();
			db.close();
			helper.close();

		}
		catch( Exception e )
		{

			e.printStackTrace();
		}

		if( count > 0 )
		{
			add = true;
		}


		return add;
	}


	/**
	 * Reads the value stored for a date in sleepTimeHistory, in seconds. When several rows share
	 * the date, the last row read wins.
	 */
	public static int getSleepSeconds( Context context, String date )
	{
		int seconds = -1;
		try
		{


			SQLiteDatabase db = TrackerDatabase.getInstance( context ).getWritableDatabase();
			Cursor cursorSleep = db.rawQuery( "SELECT * FROM sleepTimeHistory WHERE  date='" + date + "'", null );
			Integer columnIndexMinute = cursorSleep.getColumnIndex( "minutes" );

			if( cursorSleep.getCount() > 0 && cursorSleep.moveToFirst() )
			{
				do
				{
					seconds = ( cursorSleep.getString( columnIndexMinute ) != null ) ? Integer.parseInt( cursorSleep.getString( columnIndexMinute ) ) : 0;
				}
				while( cursorSleep.moveToNext() );
			}

			cursorSleep.close();

		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		return seconds;
	}


	/**
	 * Compares phone, walking and sleep totals of the newest days with older days and returns true
	 * on a large change. Any two of the three past their thresholds (phone 15%, walking 20%, sleep
	 * 10%) give true. Otherwise, phone or sleep alone is enough; walking alone is not. With fewer
	 * than five HistoryRecord rows every change stays 0 and the result is false, as it is on any
	 * exception.
	 */
	public static boolean hasSignificantChange( Context context )
	{
		float phoneChange = 0.0F;
		float walkingChange = 0.0F;
		float sleepChange = 0.0F;
		String changeText = "";

		try
		{
			SQLiteDatabase db = TrackerDatabase.getInstance( context ).getWritableDatabase();
			Cursor cursorAll = db.rawQuery( "SELECT * from HistoryRecord", null );
			// The row count covers every date in HistoryRecord, not just recent ones; it sets both
			// how many recent entries are grouped and how far back the date filter reaches.
			int count = cursorAll.getCount();
			cursorAll.close();

			Calendar calendar = Calendar.getInstance();
			calendar.setTime( new Date() );
			calendar.add( Calendar.DAY_OF_YEAR, -1 );

			// Number of most recent entries compared against the older ones
			int recentDays;
			if( count >= 5 && count < 10 )
			{
				recentDays = 2;
			}
			else if( count >= 10 )
			{
				recentDays = 3;
				count = 10;
			}
			else
			{
				recentDays = 0;
			}

			if( count > 4 )
			{
				String filter = "";
				// The filter covers count + 1 dates, from count days ago through today. Example:
				// count 7 gives 8 dates with recentDays 2; count 25 is capped to 10, giving 11
				// dates with recentDays 3.
				for( int day = count; day >= 0; day-- )
				{
					calendar.setTime( new Date() );
					calendar.add( Calendar.DAY_OF_YEAR, -day );
					String dayDate = MyInstant.dateFormat.format( calendar.getTimeInMillis() );

					if( day == count )
					{
						filter = filter + "date like '" + dayDate + "'";
					}
					else
					{
						filter = filter + " or date like '" + dayDate + "'";
					}
				}
				Log.e( "Filter", filter );
				cursorAll.close();

				// Phone usage
				Cursor cursorPhone = db.rawQuery( "SELECT * from HistoryRecord WHERE " + filter + ";", null );
				Integer columnPhone = cursorPhone.getColumnIndex( "minutes" );

				int olderSum = 0;
				int olderCount = 0;
				int recentSum = 0;
				int recentCount = 0;

				if( cursorPhone.getCount() > 0 && cursorPhone.moveToLast() )
				{
					// Positions count only rows with a positive value, from the newest row (the
					// last inserted) back. The latest recentDays positive rows form the recent
					// group and the rest form the older group.
					int position = 1;
					do
					{
						// Unlike the walking and sleep loops, this one has no null check. A null
						// phone value throws NumberFormatException, which is caught below, so the
						// method returns false.
						int value = Integer.parseInt( cursorPhone.getString( columnPhone ) );
						if( value > 0 )
						{
							if( position <= recentDays )
							{
								recentSum += value;
								recentCount++;
							}
							else
							{
								olderSum += value;
								olderCount++;
							}
							position++;
						}
					}
					while( cursorPhone.moveToPrevious() );
				}

				// Averages use integer division, and an empty group divides by 1 so the average
				// becomes 0 instead of throwing.
				int recentAverage = recentSum / ( recentCount == 0 ? 1 : recentCount );
				int olderAverage = olderSum / ( olderCount == 0 ? 1 : olderCount );

				if( olderAverage > 0 )
				{
					// Percent change against the older average. Example: older 100 and recent 130
					// give (130 - 100) * 100 / 100 = 30, above 15, so phone usage becomes the
					// change text.
					phoneChange = (float) ( ( recentAverage - olderAverage ) * 100 / ( olderAverage * 1.0 ) );
				}

				float phoneAbs;
				if( Math.abs( phoneChange ) > 15.0F )
				{
					changeText = context.getResources().getString( R.string.phone_usage );
					phoneAbs = Math.abs( phoneChange );
				}
				else
				{
					changeText = "";
					// phoneAbs stays 0 when the phone change is under its threshold, so a
					// qualifying sleep change below can always replace the text.
					phoneAbs = 0.0F;
				}
				cursorPhone.close();

				// Walking time
				Cursor cursorWalking = db.rawQuery( "SELECT * from fitHistory WHERE " + filter + ";", null );
				Integer columnWalking = cursorWalking.getColumnIndex( "walking_time" );

				olderSum = 0;
				olderCount = 0;
				recentSum = 0;
				recentCount = 0;

				if( cursorWalking.getCount() > 0 && cursorWalking.moveToLast() )
				{
					int position = 1;
					do
					{
						if( cursorWalking.getString( columnWalking ) != null )
						{
							int value = Integer.parseInt( cursorWalking.getString( columnWalking ) );
							if( value > 0 )
							{
								if( position <= recentDays )
								{
									recentSum += value;
									recentCount++;
								}
								else
								{
									olderSum += value;
									olderCount++;
								}
								position++;
							}
						}
					}
					while( cursorWalking.moveToPrevious() );
				}

				// Walking needs at least two older values before its change counts, while sleep
				// needs only one; otherwise walkingChange stays 0.
				if( recentCount > 0 && olderCount > 1 )
				{
					recentAverage = recentSum / recentCount;
					olderAverage = olderSum / olderCount;

					if( olderAverage > 0 )
					{
						walkingChange = (float) ( ( recentAverage - olderAverage ) * 100 / ( olderAverage * 1.0 ) );
					}
				}
				cursorWalking.close();

				// Sleep time
				Cursor cursorSleep = db.rawQuery( "SELECT * from sleepTimeHistory WHERE " + filter + ";", null );
				Integer columnSleep = cursorSleep.getColumnIndex( "minutes" );

				olderSum = 0;
				olderCount = 0;
				recentSum = 0;
				recentCount = 0;

				if( cursorSleep.getCount() > 0 && cursorSleep.moveToLast() )
				{
					int position = 1;
					do
					{
						if( cursorSleep.getString( columnSleep ) != null )
						{
							int value = Integer.parseInt( cursorSleep.getString( columnSleep ) );
							if( value > 0 )
							{
								if( position <= recentDays )
								{
									recentSum += value;
									recentCount++;
								}
								else
								{
									olderSum += value;
									olderCount++;
								}
								position++;
							}
						}
					}
					while( cursorSleep.moveToPrevious() );
				}

				if( recentCount > 0 && olderCount > 0 )
				{
					recentAverage = recentSum / recentCount;
					olderAverage = olderSum / olderCount;

					if( olderAverage > 0 )
					{
						sleepChange = (float) ( ( recentAverage - olderAverage ) * 100 / ( olderAverage * 1.0 ) );
					}

					// A sleep change replaces the phone text only when it is larger; only whether
					// changeText is empty matters for the result.
					if( Math.abs( sleepChange ) > 10.0F && Math.abs( sleepChange ) > phoneAbs )
					{
						changeText = context.getResources().getString( R.string.sleep_time );
					}
				}
				cursorSleep.close();
			}

			if( Math.abs( sleepChange ) > 10.0F && Math.abs( walkingChange ) > 20.0F )
			{
				return true;
			}
			if( Math.abs( sleepChange ) > 10.0F && Math.abs( phoneChange ) > 15.0F )
			{
				return true;
			}
			if( Math.abs( walkingChange ) > 20.0F && Math.abs( phoneChange ) > 15.0F )
			{
				return true;
			}
			return !changeText.equalsIgnoreCase( "" );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		return false;
	}


	/**
	 * Returns weekly usage buckets from one year ago to one minute ahead. Without usage access,
	 * UsageStatsManager returns an empty list rather than throwing.
	 */
	public static List<UsageStats> queryUsageStats( Context context )
	{
		UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService( Context.USAGE_STATS_SERVICE );

		Calendar cal = Calendar.getInstance();

		long endTime = cal.getTimeInMillis() + 60 * 1000;

		cal.add( Calendar.YEAR, -1 );

		return usageStatsManager.queryUsageStats( UsageStatsManager.INTERVAL_WEEKLY, cal.getTimeInMillis(), endTime );

	}


	public static boolean hasLocationOrStoragePermission( Context context )
	{
		// True below API 23, or when either fine location or external storage write access is
		// granted; one of the two is enough.
		return !SleepTracker.isMarshmallowOrNewer()
				|| context.checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED
				|| context.checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED;
	}


	/**
	 * Sets a daily repeating wake-up broadcast at 10:00 with request code 12, after cancelling any
	 * earlier one. Example: at 09:30 the first trigger is today at 10:00, while at 10:15 it moves
	 * to tomorrow at 10:00. Since API 19, setRepeating delivery is inexact, so the exact trigger
	 * time can drift.
	 */
	public static void scheduleDailyNotification( Context context )
	{
		debugLog( "alarm", "daily notification" );
		try
		{
			AlarmManager manager = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
			PendingIntent pendingIntent;
			Intent myIntent;

			myIntent = new Intent( context, NotificationBroadcastReciverDailyLimit.class );
			myIntent.putExtra( "notification", "10am_daily" );

			pendingIntent = PendingIntent.getBroadcast( context, 12, myIntent, 0 );
			if( manager != null )
			{
				manager.cancel( pendingIntent );
			}

			Calendar calendar = Calendar.getInstance();
			int hour = calendar.get( Calendar.HOUR_OF_DAY );
			calendar.set( Calendar.HOUR_OF_DAY, 10 );
			calendar.set( Calendar.MINUTE, 0 );
			calendar.set( Calendar.SECOND, 0 );
			if( manager != null )
			{
				// The hour test alone decides. Any time from 10:00:00 onward counts as past, so
				// the first trigger moves to the next day.
				if( hour >= 10 )
				{
					manager.setRepeating( AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, pendingIntent );
				}
				else
				{
					manager.setRepeating( AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent );
				}
			}

		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

	}


	/**
	 * Sets a daily SleepingBroadcastReceiver alarm at the wake-up-before time, with request code
	 * 10 and the "10am" extra, cancelling any earlier one first.
	 */
	public static void scheduleTenAmAlarm( Context context )
	{
		SharedPrefs sharedPrefs = new SharedPrefs();
		try
		{
			AlarmManager manager = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
			PendingIntent pendingIntent;
			Intent myIntent;

			myIntent = new Intent( context, SleepingBroadcastReceiver.class );
			myIntent.putExtra( "alarm_time", "10am" );

			pendingIntent = PendingIntent.getBroadcast( context, 10, myIntent, 0 );
			Log.e( "alarm_time", "CommonCode" );
			if( manager != null )
			{
				manager.cancel( pendingIntent );
			}

			String before_sleep_time = sharedPrefs.getString2( context, "PREF_WAKE_UP_BEFORE_TIME", MyInstant.defaultWakeUpTime );
			String after_sleep_time_call = sharedPrefs.getString2( context, "PREF_SLEEP_AFTER_TIME", MyInstant.defaultSleepTime );

			Calendar calendar = Calendar.getInstance();
			Calendar before_cal = Calendar.getInstance();
			Calendar after_cal = Calendar.getInstance();
			calendar.setTime( new Date() );

			try
			{
				before_cal.setTime( MyInstant.timeFormat.parse( before_sleep_time ) );
				after_cal.setTime( MyInstant.timeFormat.parse( after_sleep_time_call ) );

				// When the sleep-after hour is later than the wake-up hour, the night crosses
				// midnight and the first trigger is tomorrow. Example: 22:00 and 07:00 give 07:00
				// tomorrow. Otherwise the first trigger is today, and a time already past makes
				// the alarm fire at once.
				if( after_cal.get( Calendar.HOUR_OF_DAY ) > before_cal.get( Calendar.HOUR_OF_DAY ) )
				{
					calendar.set( Calendar.HOUR_OF_DAY, before_cal.get( Calendar.HOUR_OF_DAY ) );
					calendar.set( Calendar.MINUTE, before_cal.get( Calendar.MINUTE ) );
					calendar.add( Calendar.DAY_OF_YEAR, 1 );
				}
				else
				{
					calendar.set( Calendar.HOUR_OF_DAY, before_cal.get( Calendar.HOUR_OF_DAY ) );
					calendar.set( Calendar.MINUTE, before_cal.get( Calendar.MINUTE ) );
				}

			}
			catch( ParseException e )
			{
				// If parsing fails, calendar still holds the current time, so the alarm fires now
				// and then every day at this time of day.
				e.printStackTrace();
			}
			debugLog( "alarm 10am", calendar.getTime().toString() );

			if( manager != null )
			{
				manager.setRepeating( AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent );
			}

		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

	}


	/**
	 * The interval is ten minutes (600000 ms), starting now.
	 */
	public static void scheduleTenMinuteRepeat( Context context )
	{
		SleepTracker.debugLog( "alarm", "10 min alarm" );
		try
		{
			AlarmManager manager = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
			PendingIntent pendingIntent;
			Intent myIntent;

			myIntent = new Intent( context, NotificationBroadcastReciverDailyLimit.class );
			myIntent.putExtra( "notification", "10_min_repeat" );

			pendingIntent = PendingIntent.getBroadcast( context, 6, myIntent, 0 );
			if( manager != null )
			{
				manager.cancel( pendingIntent );
			}

			Calendar calendar = Calendar.getInstance();
			calendar.setTime( new Date() );

			// No null check here: a null manager throws, the catch below swallows it, and nothing
			// is scheduled, although the cancel above was already skipped.
			manager.setRepeating( AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 600000, pendingIntent );

		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

	}


	/**
	 * Sets a daily repeating wake-up broadcast at 19:00 with request code 7, after cancelling any
	 * earlier one. From 19:00 onward the first trigger moves to the next day. cancelCoachAlarm
	 * cancels it through the same request code.
	 */
	public static void scheduleCoachAlarm( Context context )
	{
		debugLog( "alarm", "coach alarm" );

		try
		{


			AlarmManager manager = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
			PendingIntent pendingIntent;
			Intent myIntent;

			myIntent = new Intent( context, NotificationBroadcastReciverDailyLimit.class );
			myIntent.putExtra( "notification", "7pm_daily_coach" );


			pendingIntent = PendingIntent.getBroadcast( context, 7, myIntent, 0 );
			if( manager != null )
			{
				manager.cancel( pendingIntent );
			}

			Calendar calendar = Calendar.getInstance();
			int hour = calendar.get( Calendar.HOUR_OF_DAY );
			calendar.set( Calendar.HOUR_OF_DAY, 19 );
			calendar.set( Calendar.MINUTE, 0 );
			calendar.set( Calendar.SECOND, 0 );

			Log.e( "Chat time", "" + calendar.getTime() );


			if( manager != null )
			{
				if( hour >= 19 )
				{
					manager.setRepeating( AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, pendingIntent );
				}
				else
				{
					manager.setRepeating( AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent );
				}
			}

		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

	}


	/**
	 * Sets a daily SleepingBroadcastReceiver alarm one minute before the sleep-after time, with
	 * request code 8 and the "8pm" extra. Example: sleep-after 22:00 gives 21:59. The first
	 * trigger is today even when that time has passed, so it then fires at once.
	 */
	public static void scheduleEightPmAlarm( Context context )
	{
		SharedPrefs sharedPrefs = new SharedPrefs();
		try
		{
			AlarmManager manager = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
			PendingIntent pendingIntent;
			Intent myIntent;

			myIntent = new Intent( context, SleepingBroadcastReceiver.class );
			myIntent.putExtra( "alarm_time", "8pm" );

			pendingIntent = PendingIntent.getBroadcast( context, 8, myIntent, 0 );
			if( manager != null )
			{
				manager.cancel( pendingIntent );
			}

			String sleep_after_time_call = sharedPrefs.getString2( context, "PREF_SLEEP_AFTER_TIME", MyInstant.defaultSleepTime );

			Calendar calendar = Calendar.getInstance();
			calendar.setTime( new Date() );

			try
			{
				Calendar sleep_after_cal = Calendar.getInstance();
				sleep_after_cal.setTime( MyInstant.timeFormat.parse( sleep_after_time_call ) );
				calendar.set( Calendar.HOUR_OF_DAY, sleep_after_cal.get( Calendar.HOUR_OF_DAY ) );
				calendar.set( Calendar.MINUTE, sleep_after_cal.get( Calendar.MINUTE ) );
			}
			catch( ParseException e )
			{
				// If parsing fails, calendar keeps the current time, so after the minus one minute
				// step the first trigger is already past and fires immediately.
				e.printStackTrace();
			}

			calendar.add( Calendar.MINUTE, -1 );

			debugLog( "alarm 8pm", calendar.getTime().toString() );
			if( manager != null )
			{
				manager.setRepeating( AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent );
			}

		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

	}


	/**
	 * Sets a broadcast that repeats every seven days on the day of week 4 in a Sunday-first week,
	 * at the stored weekly report time, with request code 11. cancelMidWeekAlarm cancels it
	 * through that code.
	 */
	public static void scheduleMidWeekReport( Context context )
	{
		debugLog( "alarm", "mid week" );
		SharedPrefs sharedPrefs = new SharedPrefs();

		try
		{
			AlarmManager manager = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
			PendingIntent pendingIntent;
			Intent myIntent;

			myIntent = new Intent( context, NotificationBroadcastReciverDailyLimit.class );
			myIntent.putExtra( "notification", "mid_weekly_report" );

			pendingIntent = PendingIntent.getBroadcast( context, 11, myIntent, 0 );
			if( manager != null )
			{
				manager.cancel( pendingIntent );
			}

			Calendar calendar = Calendar.getInstance();
			calendar.setFirstDayOfWeek( Calendar.SUNDAY );
			calendar.setTime( new Date() );
			int original_day = calendar.get( Calendar.DAY_OF_WEEK );

			int day = 4;


			// The week is set to start on Sunday, so set(DAY_OF_WEEK) resolves within a
			// Sunday-first week. Friday (6) adds 2 days to reach Sunday, then sets Wednesday. When
			// today is the target day, the date stays today and a time already past fires at once.
			if( day < original_day )
			{
				calendar.add( Calendar.DAY_OF_WEEK, 8 - original_day );
				calendar.set( Calendar.DAY_OF_WEEK, day );
			}
			else if( day > original_day )
			{
				calendar.set( Calendar.DAY_OF_WEEK, day );
			}

			// The default "8:00 pm" is parsed with MyInstant.timeFormat, the same format as the
			// stored value. A failed parse leaves cal at the current time, so the report takes the
			// current hour and minute.
			String t_str_one = sharedPrefs.getString2( context, "PREF_WEEKLY_REPORT_TIME", "8:00 pm" );

			Calendar cal = Calendar.getInstance();
			try
			{
				cal.setTime( MyInstant.timeFormat.parse( t_str_one ) );
			}
			catch( ParseException e )
			{
				e.printStackTrace();
			}

			int hour = cal.get( Calendar.HOUR_OF_DAY );
			int minute = cal.get( Calendar.MINUTE );

			calendar.set( Calendar.HOUR_OF_DAY, hour );
			calendar.set( Calendar.MINUTE, minute );
			if( manager != null )
			{
				manager.setRepeating( AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, pendingIntent );
			}

		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

	}


	/**
	 * Sets a broadcast that repeats every seven days on the user's chosen weekday at the weekly
	 * report time, with request code 9. The day is chosen with the same Sunday-first rules as
	 * scheduleMidWeekReport.
	 */
	public static void scheduleWeeklyReport( Context context )
	{
		debugLog( "alarm", "weekly" );
		SharedPrefs sharedPrefs = new SharedPrefs();

		try
		{
			AlarmManager manager = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
			PendingIntent pendingIntent;
			Intent myIntent;

			myIntent = new Intent( context, NotificationBroadcastReciverDailyLimit.class );
			myIntent.putExtra( "notification", "weekly_report" );

			pendingIntent = PendingIntent.getBroadcast( context, 9, myIntent, 0 );
			if( manager != null )
			{
				manager.cancel( pendingIntent );
			}

			Calendar calendar = Calendar.getInstance();
			calendar.setFirstDayOfWeek( Calendar.SUNDAY );
			calendar.setTime( new Date() );
			int original_day = calendar.get( Calendar.DAY_OF_WEEK );
			// A non-numeric spinner value throws here after the earlier alarm was already
			// cancelled, so no weekly alarm remains scheduled.
			int picker_value = Integer.parseInt( sharedPrefs.getString2( context, "SPINNER_REPORT_NOTIFICATION_VALUE", "0" ) );
			// The spinner index is zero-based while Calendar days start at SUNDAY = 1, so index 0
			// gives Sunday and 6 gives Saturday. Example: on a Tuesday (3), index 0 gives day 1,
			// so 5 days are added to reach Sunday and that Sunday is kept.
			int day = picker_value + 1;

			if( day < original_day )
			{
				calendar.add( Calendar.DAY_OF_WEEK, 8 - original_day );
				calendar.set( Calendar.DAY_OF_WEEK, day );
			}
			else if( day > original_day )
			{
				calendar.set( Calendar.DAY_OF_WEEK, day );
			}

			String t_str_one = sharedPrefs.getString2( context, "PREF_WEEKLY_REPORT_TIME", "8:00 pm" );
			Calendar cal = Calendar.getInstance();
			try
			{
				cal.setTime( MyInstant.timeFormat.parse( t_str_one ) );
			}
			catch( ParseException e )
			{
				e.printStackTrace();
			}
			int hour = cal.get( Calendar.HOUR_OF_DAY );
			int minute = cal.get( Calendar.MINUTE );

			calendar.set( Calendar.HOUR_OF_DAY, hour );
			calendar.set( Calendar.MINUTE, minute );
			if( manager != null )
			{
				manager.setRepeating( AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, pendingIntent );
			}

		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

	}


}
