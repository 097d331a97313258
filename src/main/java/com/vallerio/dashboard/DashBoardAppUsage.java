/*
 * Shows today's per-app usage as a list and, on a tap, that app's full usage history, with both
 * read from the AppUsedHistory table in the "MyDB" SQLite database. On each resume the
 * getAllUsedData task loads today's rows off the UI thread. It builds parallel lists and an
 * adapter, then hands them to the fragment in onPostExecute. A tap reads those fragment lists by
 * position, reloads that package's history, and switches the visible layout from the usage list to
 * the history panel. The delete dialog edits AppUsedHistory and AppNotTrackList, then reloads the
 * views; a Flurry session is held open between onStart and onStop.
 */
package com.vallerio.dashboard;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallerio.adapter.CustomAppHistoryListAdapter;
import com.vallerio.adapter.DashBoardCustomAppUsageLIstAdapter;
import com.vallerio.database.My_SQliteHelper;
import com.vallerio.instant.R;
import com.vallerio.util.SharedPreferencesUtils;
import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DashBoardAppUsage extends Fragment implements AdapterView.OnItemClickListener {
	ImageView imgAppLogo;
	TextView txtAppTitle, txtAppUsagesTime;
	/**
	 * Static, so these views and the flag are shared by every instance and point at whichever
	 * instance last ran onCreateView.
	 */
	public static ListView listAppUsages, listAppHistory;
	public static boolean appUsagesHistorySelected = false;
	DashBoardCustomAppUsageLIstAdapter listAdapter;
	CustomAppHistoryListAdapter listHistoryAdapter;
	public static LinearLayout lLayoutHistory;
	private PackageManager packageManager;
	/**
	 * Today's date is formatted with this pattern, and only rows whose date text matches it
	 * exactly are loaded.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy");
	SharedPreferencesUtils spu=new SharedPreferencesUtils();
	List<ApplicationInfo> appNameArrayList = null;
	/**
	 * Index i means the same database row in every app* list, and likewise in the history* lists;
	 * the click and delete handlers rely on this.
	 */
	List<String> appMinutesArrayList = null, historyMinutesArrayList = null,
			appDateArrayList = null, historyDateArrayList = null,
			appPercentageArrayList = null, appIdArrayList = null,
			historyIdArrayList = null;
	/**
	 * Reset and summed by getAppUsagesHistory, then read by getParticularAppHistory to build the
	 * total-time label.
	 */
	public static int totalSecond = 0;
	static Context mContext;
	/**
	 * Kept so the delete handlers can redraw the same app's history after a row is removed.
	 */
	static int listSeletedPosition;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.dashboard_appusage, container,
				false);
		// Static context, used by the helper methods and by the background task, which reach it
		// from a worker thread.
		mContext = getActivity();
		packageManager = mContext.getPackageManager();
		listAppUsages = (ListView) rootView.findViewById(R.id.list1);
		listAppUsages.setOnItemClickListener(this);
		listAppHistory = (ListView) rootView.findViewById(R.id.list_app_history);
		lLayoutHistory = (LinearLayout) rootView
				.findViewById(R.id.relativeLatyout);
		imgAppLogo = (ImageView) rootView.findViewById(R.id.imgAppLogo);
		txtAppTitle = (TextView) rootView.findViewById(R.id.txtAppTitle);
		txtAppUsagesTime = (TextView) rootView
				.findViewById(R.id.txtAppUsagesTime);
		
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The list is rebuilt on every resume, so rows written while the fragment was hidden
		// appear.
		new getAllUsedData().execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes the fragment's appNameArrayList, which holds rows in the same order
		// as the adapter.
		listSeletedPosition = position;
		getParticularAppHistory(position);

	}

	// code to delete appUsed history
		public void deleteNotInstallAppHIstory(String app_name) {
			try {

				// Each database method opens and closes its own helper; any failure is only
				// printed, and nothing is deleted.
				My_SQliteHelper openHelper = new My_SQliteHelper(mContext,
						"MyDB", null, 1);
				SQLiteDatabase db = openHelper.getWritableDatabase();
				db.delete("AppUsedHistory", "app_name=?",
						new String[] { app_name });
				db.close();
				openHelper.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	/**
	 * The precondition is that onPostExecute has already filled appNameArrayList; before that it
	 * is null and the get call throws.
	 */
	private void getParticularAppHistory(int position) {
		PackageManager packageManager = getActivity().getPackageManager();
		ApplicationInfo data = appNameArrayList.get(position);
		String app_name = (String) data.loadLabel(packageManager);
		appUsagesHistorySelected = true;
		listAppUsages.setVisibility(View.GONE);
		lLayoutHistory.setVisibility(View.VISIBLE);
		// This must run before the time label is built, because it refills totalSecond and the
		// history lists that the label and adapter use.
		getAppUsagesHistory(data.packageName);
		imgAppLogo.setImageDrawable(data.loadIcon(packageManager));
		txtAppTitle.setText(app_name);

		// Example: totalSecond 93784 gives day 1; hours 26-24=2; minute 1563-26*60=3, shown as
		// day, hour and minute parts. Below one day the day part is dropped, and below one hour
		// only minutes show.
		int day = (int) TimeUnit.SECONDS.toDays(totalSecond);
		long hours = TimeUnit.SECONDS.toHours(totalSecond) - (day * 24);
		long minute = TimeUnit.SECONDS.toMinutes(totalSecond)
				- (TimeUnit.SECONDS.toHours(totalSecond) * 60);
		if (day > 0)
			txtAppUsagesTime.setText(day
					+ mContext.getResources().getString(R.string.day) + " "
					+ hours + mContext.getResources().getString(R.string.hour)
					+ " " + minute
					+ mContext.getResources().getString(R.string.minute));
		else if (hours > 0)
			txtAppUsagesTime.setText(hours
					+ mContext.getResources().getString(R.string.hour) + " "
					+ minute
					+ mContext.getResources().getString(R.string.minute));
		else
			txtAppUsagesTime.setText(minute
					+ mContext.getResources().getString(R.string.minute));
		listHistoryAdapter = new CustomAppHistoryListAdapter(mContext,
				R.layout.app_usages_history_list, historyMinutesArrayList,
				historyDateArrayList, false);
		listAppHistory.setAdapter(listHistoryAdapter);
	}

	// code to get all appUsage History
	private void getAppUsagesHistory(String app_name) {
		// Fresh lists are made on each call so that one app's rows never mix with another's; on a
		// database error the lists stay empty or partly filled.
		historyMinutesArrayList = new ArrayList<String>();
		historyDateArrayList = new ArrayList<String>();
		historyIdArrayList = new ArrayList<String>();
		totalSecond = 0;
		try {
			My_SQliteHelper openHelper = new My_SQliteHelper(mContext,
					"MyDB", null, 1);
			SQLiteDatabase db = openHelper.getWritableDatabase();

			// Rows come newest first, ordered by _id descending.
			Cursor cr = db.rawQuery(
					"SELECT * FROM AppUsedHistory WHERE  app_name=? ORDER BY _id DESC",
					new String[] { app_name });
			Integer cindexAppId = cr.getColumnIndex("_id");
			Integer cindexMinutes = cr.getColumnIndex("minutes");
			Integer cindexDate = cr.getColumnIndex("date");

			if (cr.getCount() > 0) {
				if (cr.moveToFirst()) {
					do {
						// The minutes column is parsed as an integer and added to totalSecond.
						// Text that is not a number throws and ends the loop, which the catch
						// below swallows.
						totalSecond = totalSecond
								+ Integer.parseInt(cr.getString(cindexMinutes));
						historyIdArrayList.add(cr.getString(cindexAppId));
						historyMinutesArrayList
								.add(cr.getString(cindexMinutes));
						historyDateArrayList.add(cr.getString(cindexDate));
					} while (cr.moveToNext());

				}
			}
			cr.close();
			db.close();
			openHelper.close();
		} catch (Exception e) {

		}
	}

	// code to show delete dialog
	private void deleteHistory(String id, int position, int flag) {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_dialog_list);
		dialog.show();
		Button btnDelete = (Button) dialog.findViewById(R.id.btn_delete);
		Button btnDoNottrack = (Button) dialog.findViewById(R.id.btn_delete_all);
		Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
		// flag 1 shows the second button as "do not track"; any other value hides it, so only
		// Delete and Cancel remain.
		if (flag == 1)
			btnDoNottrack.setText(mContext.getResources().getString(
					R.string.do_not_track));
		else
			btnDoNottrack.setVisibility(View.GONE);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				String app_name;
				// The package name is read at click time from the fragment's current list, so a
				// reload finished in between can change which app position points to.
				app_name = appNameArrayList.get(position).packageName;
				try {
					My_SQliteHelper openHelper = new My_SQliteHelper(
							mContext, "MyDB", null, 1);
					SQLiteDatabase db = openHelper.getWritableDatabase();
					// This removes the single history row by id, and also removes the package from
					// the not-track list.
					db.delete("AppUsedHistory", "_id=?", new String[] { id });
					db.delete("AppNotTrackList", "app_name=?",
							new String[] { app_name });
					db.close();
					openHelper.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// With flag 1 only the usage list is reloaded. Otherwise the open history panel is
				// redrawn for the remembered position first, then the list is reloaded.
				if (flag == 1)
					new getAllUsedData().execute();

				else {

					getParticularAppHistory(listSeletedPosition);
					new getAllUsedData().execute();
				}

			}

		});
		btnDoNottrack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				ApplicationInfo data;
				data = appNameArrayList.get(position);
				if (data != null) {
					// A package already in AppNotTrackList only gets a toast; nothing is inserted
					// or deleted.
					if (isalreadyNotTrack(data.packageName)) {

						Toast.makeText(mContext,
								getResources().getString(R.string.already_set_not_track), 1).show();
					} else {

						// Adding the package to AppNotTrackList and then deleting every
						// AppUsedHistory row for it clears all stored usage for that app.
						saveNotTrackData(data.packageName);
						// save data in not track history
						// save in not track

						// delete all history as well
						String app_name = data.packageName;
						try {
							My_SQliteHelper openHelper = new My_SQliteHelper(
									mContext, "MyDB", null, 1);
							SQLiteDatabase db = openHelper
									.getWritableDatabase();
							db.delete("AppUsedHistory", "app_name=?",
									new String[] { app_name });
							db.close();
							openHelper.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
						Toast.makeText(mContext, getResources().getString(R.string.tracking_disabled),
								0).show();
						if (flag == 1)
							new getAllUsedData().execute();

						else {

							getParticularAppHistory(listSeletedPosition);
							new getAllUsedData().execute();
						}

					}
				} else
					Toast.makeText(mContext, getResources().getString(R.string.try_again), 0).show();

			}

		});

	}

	// code to save do not track data
	protected void saveNotTrackData(String app_name) {
		try {
			My_SQliteHelper openHelper = new My_SQliteHelper(mContext,
					"MyDB", null, 1);
			SQLiteDatabase db = openHelper.getWritableDatabase();
			ContentValues row_BS = new ContentValues();
			row_BS.put("app_name", app_name);
			db.insert("AppNotTrackList", null, row_BS);
			db.close();
			openHelper.close();
		} catch (Exception e) {

		}
	}

	// code to check already exist in not track List
	protected boolean isalreadyNotTrack(String app_name) {
		// size stays 0 when the query throws, so a database error is reported as "not yet in the
		// list".
		int size = 0;
		try {
			My_SQliteHelper openHelper = new My_SQliteHelper(mContext,
					"MyDB", null, 1);
			SQLiteDatabase db = openHelper.getWritableDatabase();
			Cursor cr = db.rawQuery(
					"SELECT * FROM AppNotTrackList WHERE app_name=?",
					new String[] { app_name });

			size = cr.getCount();
			cr.close();
			db.close();
			openHelper.close();

		} catch (Exception e) {

		}
		if (size > 0)
			return true;
		else
			return false;

	}

	/**********************************************************************
	 * THIS INNER CLASS EXTENDS ASYNC TASK CLASS TO EXECUTE AND PARSE DATA IN
	 * BACKGROUND FOR LIST DISPLAY
	 **************************************************************************/

	private class getAllUsedData extends AsyncTask<Void, Void, Void> {

		// Filled on the background thread and handed to the fragment only in onPostExecute.
		List<ApplicationInfo> appNameArrayList;
		List<String> appMinutesArrayList, appDateArrayList,
				appPercentageArrayList, appIdArrayList;

		@Override
		protected void onCancelled() {

			super.onCancelled();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// The task fills its own lists, which shadow the fragment's fields, so the UI keeps
			// its old lists until onPostExecute swaps them in.
			appNameArrayList = new ArrayList<ApplicationInfo>();
			appMinutesArrayList = new ArrayList<String>();
			appDateArrayList = new ArrayList<String>();
			appPercentageArrayList = new ArrayList<String>();
			appIdArrayList = new ArrayList<String>();

			// Only today's rows are queried, matching the date text made by sdf.
			long date = System.currentTimeMillis();
			String dateString = sdf.format(date);

			try {
				My_SQliteHelper openHelper = new My_SQliteHelper(mContext,
						"MyDB", null, 1);
				SQLiteDatabase db = openHelper.getWritableDatabase();

				Cursor cr = db.rawQuery(
						"SELECT * FROM AppUsedHistory WHERE date=? ORDER BY minutes DESC",
						new String[] { dateString });

				Integer cindexAppId = cr.getColumnIndex("_id");
				Integer cindexAppName = cr
						.getColumnIndex("app_name");
				Integer cindexMinutes = cr
						.getColumnIndex("minutes");
				Integer cindexDate = cr.getColumnIndex("date");
				Integer cindexPercenage = cr
						.getColumnIndex("percent");
				if (cr.getCount() > 0) {
					if (cr.moveToFirst()) {
						do {

							ApplicationInfo applicationInfo = null;
							PackageManager packageManager = mContext
									.getPackageManager();
							try {
								// Rows whose package name no longer resolves are skipped and their
								// history deleted. The five lists only grow together on success,
								// so they stay the same length.
								applicationInfo = packageManager
										.getApplicationInfo(
												cr.getString(cindexAppName), 0);
								appNameArrayList.add(applicationInfo);
								appIdArrayList.add(cr.getString(cindexAppId));
								appMinutesArrayList.add(cr
										.getString(cindexMinutes));
								appDateArrayList.add(cr.getString(cindexDate));
								appPercentageArrayList.add(cr
										.getString(cindexPercenage));

							} catch (PackageManager.NameNotFoundException e) {
								// app is no longer installed, drop its history
								deleteNotInstallAppHIstory(cr.getString(cindexAppName));
								e.printStackTrace();
							}

						} while (cr.moveToNext());

					}
				}
				cr.close();
				db.close();
				openHelper.close();
			} catch (Exception e) {

			}

			// The adapter is built here on the worker thread, but it is attached to the ListView
			// only in onPostExecute on the UI thread.
			listAdapter = new DashBoardCustomAppUsageLIstAdapter(mContext,
					R.layout.dashboard_appusage_item, appNameArrayList,
					appMinutesArrayList, appDateArrayList, appPercentageArrayList);

			return null;
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			// All five lists are published together on the UI thread, so click handlers never see
			// a mix of old and new lists.
			DashBoardAppUsage.this.appNameArrayList = appNameArrayList;
			DashBoardAppUsage.this.appMinutesArrayList = appMinutesArrayList;
			DashBoardAppUsage.this.appDateArrayList = appDateArrayList;
			DashBoardAppUsage.this.appPercentageArrayList = appPercentageArrayList;
			DashBoardAppUsage.this.appIdArrayList = appIdArrayList;
			listAppUsages.setAdapter(listAdapter);

			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// This opens an analytics session with the API key from resources; onStop ends it for the
		// same activity.
		FlurryAgent.onStartSession(getActivity(), getResources()
				.getString(R.string.FLURRY_API_KEY));
		FlurryAgent.onPageView();
	}
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(getActivity());
	}
}
