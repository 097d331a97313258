/*
 * Shows today's per-app usage records from the local SQLite database "MyDB" and lets the user open
 * one app's history, delete records or stop tracking an app. The getAllUsedData task reads today's
 * AppUsedHistory rows in the background into parallel lists and the static bar arrays, then
 * attaches the list adapter and, when SplashActivity.screenOrientation is set, a bar chart
 * fragment. Tapping a row calls getParticularAppHistory, which loads that package's rows through
 * getAppUsagesHistory and swaps the list for the history panel; the floating button swaps back. A
 * long press opens the deleteHistory dialog, whose actions write to the database and then reload
 * both views.
 */
package com.vallerio.instant;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallerio.adapter.CustomAppHistoryListAdapter;
import com.vallerio.adapter.CustomAppUsagesListAdapter;
import com.vallerio.database.My_SQliteHelper;
import com.vallerio.util.SharedPreferencesUtils;
import com.flurry.android.FlurryAgent;
import com.gc.materialdesign.views.ButtonFloat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AppusagesFragment extends Fragment implements OnItemClickListener, OnClickListener {
	/**
	 * These views and flags are static, so they are shared by every instance of this fragment and
	 * are reassigned each time onCreateView runs.
	 */
	public static ListView listAppUsages;
	public static ListView listAppHistory;
	public static LinearLayout lLayoutHistory;
	public static LinearLayout barGraphLayout;
	ImageView imgAppLogo;
	TextView txtAppTitle, txtAppUsagesTime;
	/**
	 * True while one app's history panel is showing; getParticularAppHistory sets it and the
	 * floating button clears it when SplashActivity.screenOrientation is false.
	 */
	public static boolean appUsagesHistorySelected = false;
	/**
	 * Position in today's list of the app whose history is open; deleteHistory reads it in mode 2,
	 * where the clicked position indexes the history list instead.
	 */
	static int listSeletedPosition;
	CustomAppUsagesListAdapter listAdapter;
	CustomAppHistoryListAdapter listHistoryAdapter;
	/**
	 * Sum of the minutes column for the open app; getAppUsagesHistory resets and fills it, and
	 * getParticularAppHistory reads it as seconds.
	 */
	public static int totalSecond = 0;
	/**
	 * getAllUsedData finds today's rows by exact string match on the date column, so this pattern
	 * must produce the same text that is stored there.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy");
	SharedPreferencesUtils spu = new SharedPreferencesUtils();
	private PackageManager packageManager;
	/**
	 * The app lists are parallel: index k in each describes the same row, and k equals the row's
	 * position in listAppUsages, so they are always rebuilt together.
	 */
	List<ApplicationInfo> appNameArrayList = null;
	List<String> appMinutesArrayList = null;
	List<String> historyMinutesArrayList = null;
	List<String> appDateArrayList = null;
	/**
	 * The history lists are parallel in the same way, indexed by position in listAppHistory.
	 */
	List<String> historyDateArrayList = null;
	List<String> appPercentageArrayList = null;
	List<String> appIdArrayList = null;
	List<String> historyIdArrayList = null;
	/**
	 * Seven bar slots, filled from the first seven rows of today's query; BAR_MAX starts at 10 and
	 * is only ever raised in this class.
	 */
	public static String barLabels[] = { "", "", "", "", "", "", "" };
	public static float barValues[] = { 0, 0, 0, 0, 0, 0, 0 };
	public static int BAR_MAX = 10;
	ButtonFloat appFloatButton;
	static Context mContext;
	View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_appusages, container, false);
		mContext = this.getActivity();
		packageManager = mContext.getPackageManager();
		listAppUsages = (ListView) rootView.findViewById(R.id.list);
		listAppHistory = (ListView) rootView.findViewById(R.id.list_app_history);
		lLayoutHistory = (LinearLayout) rootView.findViewById(R.id.relativeLatyout);
		barGraphLayout = (LinearLayout) rootView.findViewById(R.id.barGraphLayout);
		imgAppLogo = (ImageView) rootView.findViewById(R.id.imgAppLogo);
		txtAppTitle = (TextView) rootView.findViewById(R.id.txtAppTitle);
		txtAppUsagesTime = (TextView) rootView.findViewById(R.id.txtAppUsagesTime);
		appFloatButton = (ButtonFloat) rootView.findViewById(R.id.appButtonFloat);
		appFloatButton.setOnClickListener(this);
		listAppUsages.setOnItemClickListener(this);
		// Mode 1 passes the id of today's row at that position; returning true consumes the long
		// press.
		listAppUsages.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

				deleteHistory(appIdArrayList.get(position), position, 1);

				return true;
			}
		});
		// Mode 2 passes the id of the history row at that position.
		listAppHistory.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

				deleteHistory(historyIdArrayList.get(position), position, 2);

				return true;
			}
		});
		// Started last, because onPostExecute writes into listAppUsages and needs every view above
		// to be bound.
		new getAllUsedData().execute();
		return rootView;
	}

	@Override
	public void onClick(View v) {
		// When the flag is set the bar graph replaces the history panel; otherwise today's list
		// returns and the history selection is cleared.
		if (SplashActivity.screenOrientation) {
			barGraphLayout.setVisibility(View.VISIBLE);
			lLayoutHistory.setVisibility(View.GONE);
		} else {
			lLayoutHistory.setVisibility(View.GONE);
			listAppUsages.setVisibility(View.VISIBLE);
			appUsagesHistorySelected = false;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		listSeletedPosition = position;
		getParticularAppHistory(position);
	}

	/**
	 * Called from the loader's background thread for packages the PackageManager no longer finds;
	 * removes every row with that app_name, and errors are only printed.
	 */
	public void deleteNotInstallAppHIstory(String appName) {
		try {
			SQLiteOpenHelper myHelper;
			SQLiteDatabase myDatabase;
			myHelper = new My_SQliteHelper(mContext, "MyDB", null, 1);
			myDatabase = myHelper.getWritableDatabase();
			myDatabase.delete("AppUsedHistory", "app_name=?", new String[] { appName });

			myDatabase.close();
			myHelper.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getParticularAppHistory(int position) {

		PackageManager packageManager = getActivity().getPackageManager();
		// position indexes appNameArrayList, so the lists must still match the adapter on screen.
		ApplicationInfo data = appNameArrayList.get(position);
		String appName = (String) data.loadLabel(packageManager);
		appUsagesHistorySelected = true;
		if (SplashActivity.screenOrientation) {
			barGraphLayout.setVisibility(View.GONE);
		} else {
			listAppUsages.setVisibility(View.GONE);
			appFloatButton.setVisibility(View.GONE);
		}
		lLayoutHistory.setVisibility(View.VISIBLE);

		// Must run before the time text is built, because it recomputes totalSecond for this
		// package.
		getAppUsagesHistory(data.packageName);
		imgAppLogo.setImageDrawable(data.loadIcon(packageManager));
		txtAppTitle.setText(appName);

		// Example: totalSecond 93784 gives 1 day, 26 - 24 = 2 hours and 1563 - 26*60 = 3 minutes,
		// shown as "1d 2h 3min"; below one day the day part is dropped, below one hour only
		// minutes show.
		int day = (int) TimeUnit.SECONDS.toDays(totalSecond);
		long hours = TimeUnit.SECONDS.toHours(totalSecond) - (day * 24);
		long minute = TimeUnit.SECONDS.toMinutes(totalSecond) - (TimeUnit.SECONDS.toHours(totalSecond) * 60);
		if (day > 0)
			txtAppUsagesTime.setText(day + "d " + hours + "h " + minute + "min");
		else if (hours > 0)
			txtAppUsagesTime.setText(hours + "h " + minute + "min");
		else
			txtAppUsagesTime.setText(minute + "min");

		// The adapter is built from the fresh lists getAppUsagesHistory just created, so stale
		// history never shows.
		listHistoryAdapter = new CustomAppHistoryListAdapter(mContext, R.layout.app_usages_history_list, historyMinutesArrayList, historyDateArrayList,
				false);
		listAppHistory.setAdapter(listHistoryAdapter);
	}

	private void getAppUsagesHistory(String appName) {
		// Reset before the query, so any failure leaves empty lists and a zero total rather than
		// the previous app's data.
		historyMinutesArrayList = new ArrayList<String>();
		historyDateArrayList = new ArrayList<String>();
		historyIdArrayList = new ArrayList<String>();
		totalSecond = 0;

		try {
			SQLiteOpenHelper myHelper;
			SQLiteDatabase myDatabase;
			Cursor cr;
			myHelper = new My_SQliteHelper(mContext, "MyDB", null, 1);
			myDatabase = myHelper.getWritableDatabase();
			// Called with a package name, matched against app_name, newest rows first by _id.
			cr = myDatabase.rawQuery("SELECT * FROM AppUsedHistory WHERE  app_name=? ORDER BY _id DESC", new String[] { appName });

			Integer cindexAppId = cr.getColumnIndex("_id");
			Integer cindexMinutes = cr.getColumnIndex("minutes");
			Integer cindexDate = cr.getColumnIndex("date");

			if (cr.getCount() > 0) {
				if (cr.moveToFirst()) {
					do {
						// A non-numeric minutes value ends the loop through the silent catch,
						// keeping the rows read so far.
						totalSecond += Integer.parseInt(cr.getString(cindexMinutes));
						historyIdArrayList.add(cr.getString(cindexAppId));
						historyMinutesArrayList.add(cr.getString(cindexMinutes));
						historyDateArrayList.add(cr.getString(cindexDate));
					} while (cr.moveToNext());
				}
			}
			cr.close();
			myDatabase.close();
			myHelper.close();
		} catch (Exception e) {
		}
	}

	// i is 1 for the today's usage list, 2 for the history list of one app
	private void deleteHistory(final String id, final int position, final int i) {
		// The dialog layout holds three buttons: delete, a second one reused as DO NOT TRACK, and
		// cancel.
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_dialog_list);
		dialog.show();
		Button btnDelete = (Button) dialog.findViewById(R.id.btn_delete);
		Button btnDoNottrack = (Button) dialog.findViewById(R.id.btn_delete_all);
		Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
		// Mode 1 is today's list and shows DO NOT TRACK; mode 2 is the history list and hides it.
		if (i == 1)
			btnDoNottrack.setText("DO NOT TRACK");
		else
			btnDoNottrack.setVisibility(View.GONE);

		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		btnDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				// In mode 1 position indexes today's list directly; in mode 2 it indexes the
				// history list, so the app comes from listSeletedPosition.
				String packageName = appNameArrayList.get(i == 1 ? position : listSeletedPosition).packageName;
				try {
					SQLiteOpenHelper myHelper;
					SQLiteDatabase myDatabase;
					myHelper = new My_SQliteHelper(mContext, "MyDB", null, 1);
					myDatabase = myHelper.getWritableDatabase();
					// Deletes only the one row with this id, then also removes the package from
					// AppNotTrackList, so deleting a row resumes tracking of that app.
					myDatabase.delete("AppUsedHistory", "_id=?", new String[] { id });
					myDatabase.delete("AppNotTrackList", "app_name=?", new String[] { packageName });

					myDatabase.close();
					myHelper.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (i == 1)
					new getAllUsedData().execute();
				else {
					// Mode 2 redraws the open history first, then reloads today's list, since both
					// may contain the deleted row.
					getParticularAppHistory(listSeletedPosition);
					new getAllUsedData().execute();
				}
			}
		});

		btnDoNottrack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// position refers to today's list here, because this button is only visible in
				// mode 1.
				ApplicationInfo data = appNameArrayList.get(position);
				if (data != null) {
					// A package already in AppNotTrackList only gets a toast; nothing is written
					// or deleted.
					if (isalreadyNotTrack(data.packageName))
						Toast.makeText(mContext, "Already set not track", Toast.LENGTH_LONG).show();
					else {
						// Set disable track list
						saveNotTrackData(data.packageName);
						Toast.makeText(mContext, "Tracking disabled", Toast.LENGTH_SHORT).show();

						// delete data
						String packageName = data.packageName;
						try {
							SQLiteOpenHelper myHelper;
							SQLiteDatabase myDatabase;
							myHelper = new My_SQliteHelper(mContext, "MyDB", null, 1);
							myDatabase = myHelper.getWritableDatabase();
							// Unlike the delete button, this removes every history row of the
							// package, not only the chosen id.
							myDatabase.delete("AppUsedHistory", "app_name=?", new String[] { packageName });

							myDatabase.close();
							myHelper.close();
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Since this button only shows in mode 1, the else branch is not reached
						// from this dialog.
						if (i == 1)
							new getAllUsedData().execute();
						else {
							getParticularAppHistory(listSeletedPosition);
							new getAllUsedData().execute();
						}
					}
				}
				else
					Toast.makeText(mContext, "Try again", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Adds one AppNotTrackList row for the package; callers check isalreadyNotTrack first, and
	 * errors are silently ignored.
	 */
	protected void saveNotTrackData(String packageName) {
		try {
			SQLiteOpenHelper myHelper;
			SQLiteDatabase myDatabase;
			myHelper = new My_SQliteHelper(mContext, "MyDB", null, 1);
			myDatabase = myHelper.getWritableDatabase();
			ContentValues row_BS = new ContentValues();
			row_BS.put("app_name", packageName);
			myDatabase.insert("AppNotTrackList", null, row_BS);
			myDatabase.close();
			myHelper.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns true when at least one AppNotTrackList row matches; any database error leaves size
	 * at 0, so the answer is then false.
	 */
	protected boolean isalreadyNotTrack(String packageName) {
		int size = 0;
		try {
			SQLiteOpenHelper myHelper;
			SQLiteDatabase myDatabase;
			Cursor cr;
			myHelper = new My_SQliteHelper(mContext, "MyDB", null, 1);
			myDatabase = myHelper.getWritableDatabase();
			cr = myDatabase.rawQuery("SELECT * FROM AppNotTrackList WHERE app_name=?", new String[] { packageName });
			size = cr.getCount();
			cr.close();
			myDatabase.close();
			myHelper.close();
		} catch (Exception e) {
		}
		if (size > 0)
			return true;
		return false;
	}

	/**
	 * doInBackground builds the lists and adapter off the UI thread; onPreExecute and
	 * onPostExecute run on the UI thread to show the progress dialog, attach the adapter and
	 * dismiss it.
	 */
	private class getAllUsedData extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progress = null;

		@Override
		protected Void doInBackground(Void... params) {
			// Fresh lists are created on each load, so rows from the last load never stay. The bar
			// arrays are cleared too, so slots this load does not fill stay empty.
			appNameArrayList = new ArrayList<ApplicationInfo>();
			appMinutesArrayList = new ArrayList<String>();
			appDateArrayList = new ArrayList<String>();
			appPercentageArrayList = new ArrayList<String>();
			appIdArrayList = new ArrayList<String>();
			// Cleared first, so slots this load does not fill stay empty.
			for (int b = 0; b < barLabels.length; b++) {
				barLabels[b] = "";
				barValues[b] = 0;
			}

			long date = System.currentTimeMillis();
			// Today's date in the stored format, for example "Mar 5, 2024", selects only today's
			// rows.
			String dateString = sdf.format(date);

			try {
				SQLiteOpenHelper myHelper;
				SQLiteDatabase myDatabase;
				Cursor cr;
				myHelper = new My_SQliteHelper(mContext, "MyDB", null, 1);
				myDatabase = myHelper.getWritableDatabase();
				cr = myDatabase.rawQuery("SELECT * FROM AppUsedHistory WHERE date=? ORDER BY minutes DESC", new String[] { dateString });

				Integer cindexAppId = cr.getColumnIndex("_id");
				Integer cindexAppName = cr.getColumnIndex("app_name");
				Integer cindexMinutes = cr.getColumnIndex("minutes");
				Integer cindexDate = cr.getColumnIndex("date");
				Integer cindexPercenage = cr.getColumnIndex("percent");

				if (cr.getCount() > 0) {
					int i = 0;
					if (cr.moveToFirst()) {
						do {
							PackageManager packageManager = mContext.getPackageManager();
							try {
								// An uninstalled package throws NameNotFoundException, which skips
								// the row and deletes that package's history.
								ApplicationInfo applicationInfo = packageManager.getApplicationInfo(cr.getString(cindexAppName), 0);
								// App Used Data for Bar Graph
								if (i < 7) {
									barLabels[i] = applicationInfo.loadLabel(packageManager).toString();
									// Example: a minutes value of 150 gives a bar of 2.5, while
									// the integer check uses 150 / 60 = 2, below the starting
									// BAR_MAX of 10.
									barValues[i] = Float.parseFloat(cr.getString(cindexMinutes)) / 60;

									if (BAR_MAX < (Integer.parseInt(cr.getString(cindexMinutes)) / 60))
										BAR_MAX = (Integer.parseInt(cr.getString(cindexMinutes)) / 60);
								}

								// For normal List
								appNameArrayList.add(applicationInfo);
								appIdArrayList.add(cr.getString(cindexAppId));
								appMinutesArrayList.add(cr.getString(cindexMinutes));
								appDateArrayList.add(cr.getString(cindexDate));
								appPercentageArrayList.add(cr.getString(cindexPercenage));
							} catch (NameNotFoundException e) {
								deleteNotInstallAppHIstory(cr.getString(cindexAppName));
								e.printStackTrace();
							}
							// Incremented outside the inner try, so it advances for every row
							// whether or not the app was found.
							i++;
						} while (cr.moveToNext());
					}
				}
				cr.close();
				myDatabase.close();
				myHelper.close();
			} catch (Exception e) {
			}

			// Built after the query even when it failed, so the list gets whatever rows were read,
			// possibly none.
			listAdapter = new CustomAppUsagesListAdapter(mContext, R.layout.app_usages_list, appNameArrayList, appMinutesArrayList, appDateArrayList,
					appPercentageArrayList);
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			listAppUsages.setAdapter(listAdapter);
			// Dismissed after the adapter is set, so the dialog covers the whole load.
			progress.dismiss();
			// The getActivity check keeps the fragment transaction from running once the fragment
			// is detached.
			if (SplashActivity.screenOrientation && getActivity() != null) {
				BarChartView myBarChart = new BarChartView();
				FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.barGraph, myBarChart);
				// commitAllowingStateLoss lets the swap go through even if the activity has
				// already saved its state.
				transaction.commitAllowingStateLoss();

			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			progress = ProgressDialog.show(mContext, null, "Loading application info...");
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// Each Flurry session started here is ended in onStop, pairing the two with the fragment's
		// visible lifetime.
		FlurryAgent.onStartSession(getActivity(), getResources().getString(R.string.FLURRY_API_KEY));
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(getActivity());
	}
}
