/*
 * Builds a report of time spent at named places over the report dates. It reads the GeofenceInfo
 * table, compares the totals with the seven days before the report date, and fills text views, a
 * list and map markers. The map callback drives the flow: onCreateView and onResume request the
 * map, and onMapReady centres it and starts LoadPlacesTask. The task's onPreExecute resets the
 * shared fields, doInBackground fills them from two queries, and onPostExecute renders them. Home
 * and Work rows get their own totals, and every other place goes into the list with a percent
 * change.
 */
package com.vallerio.report;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.vallerio.instant.MyInstant;
import com.vallerio.instant.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import app.database.TrackerDatabase;
import app.oem.LocationService;
import app.oem.SleepTracker;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PlaceReportFragment extends Fragment implements OnMapReadyCallback {

	/**
	 * Set from getActivity() in onCreateView and used for resources and the database helper,
	 * including from the background task.
	 */
	private Context context;
	/**
	 * Kept across view re-creation so the layout is inflated once and later onCreateView calls
	 * return the same view.
	 */
	private View rootView = null;
	private TextView homeTimeView, workTimeView, homeSubTitleView, workSubTitleView, noPlaceView;
	private LinearLayoutCompat placeLayout;
	private ListView otherPlacesList;
	private LoadPlacesTask loadTask;
	private GoogleMap map;
	private SupportMapFragment mapFragment;
	/**
	 * placeNames, placeMinutes and changePercents are parallel by index and hold only places other
	 * than Home and Work.
	 */
	private List<String> placeNames;
	/**
	 * previousPlaceNames and previousPlaceMinutes are parallel lists for the seven days before the
	 * report date; a place's minutes are found through the index of its name.
	 */
	private List<String> previousPlaceNames;
	private List<String> placeLatLngs;
	private List<String> placeAddresses;
	private List<Integer> placeMinutes;
	/**
	 * placeDurations, placeLatLngs and placeAddresses get one entry per query row, Home and Work
	 * included, so their indexes do not line up with placeNames.
	 */
	private List<Integer> placeDurations;
	private List<Integer> previousPlaceMinutes;
	private List<Float> changePercents;
	private DecimalFormat decimalFormat = new DecimalFormat("#.##");
	private int homeMinutes = 0;
	private int workMinutes = 0;
	/**
	 * The -1 start values are replaced with 0 by onPreExecute; a comparison percentage is shown
	 * only when a value is above 0.
	 */
	private int previousHomeMinutes = -1;
	private int previousWorkMinutes = -1;
	private int placeCount = 0;

	/**
	 * Turns a total into whole days by dividing by 60 and then 24, truncating, and returns a
	 * spaced count word for 1 to 10 days. For example, 2900 minutes gives 48 hours and 2 days, so
	 * " twice ". Any other day count returns an empty string.
	 */
	private String describeRepeats(int totalMinutes) {
		int days = (totalMinutes/60)/24;
		if(days == 1) {
			return " ";
		} else if(days == 2) {
			return " twice ";
		} else if(days == 3) {
			return " thrice ";
		} else if(days == 4) {
			return " four times ";
		} else if(days == 5) {
			return " five times ";
		} else if(days == 6) {
			return " six times ";
		} else if(days == 7) {
			return " seven times ";
		} else if(days == 8) {
			return " eight times ";
		} else if(days == 9) {
			return " nine times ";
		} else if(days == 10) {
			return " ten times ";
		} else {
			return "";
		}
	}


	/**
	 * The marker title is the caller's text (a formatted duration in onPostExecute), and the
	 * snippet is added only for a non-empty address. Requires map to be set by onMapReady.
	 */
	private void addMarker(String name, String address, LatLng latLng) {
		MarkerOptions options = new MarkerOptions();
		options.position(latLng);
		options.title(name);
		if(!address.equals("")) {
			options.snippet(address);
		}
		map.addMarker(options);
	}

	/**
	 * Runs on the background thread from doInBackground and fills the previous-week fields before
	 * the current totals are compared with them.
	 */
	private void loadPastWeekPlaces(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		Date localDate = c.getTime();
		String selection = "";
		// Selects the seven days before the given date, not the date itself. A report date on the
		// 10th gives the 9th back to the 3rd, joined with or.
		for (int i = 1; i<=7; i++) {
			c.setTime(localDate);
			c.add(Calendar.DAY_OF_YEAR, -i);
			String date_ = MyInstant.dateFormat.format(c.getTimeInMillis());
			if(i == 1)
				selection += "date like '"+date_+"'";
			else
				selection += " or date like '"+date_+"'";
		}
		try {
			TrackerDatabase dbHelper = new TrackerDatabase(getActivity(), "MyDB", null, 1);
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			String query = "SELECT loc_name,SUM(minutes),date from GeofenceInfo"
					+" WHERE "+selection
					+" GROUP BY loc_name"
					+" ORDER BY SUM(minutes) DESC";
			Cursor c_query = db.rawQuery(query, null);
			if(c_query.getCount() > 0) {
				// placeCount is overwritten by doInBackground only when the current query returns
				// rows.
				placeCount = c_query.getCount();
				if (c_query.moveToFirst()) {
					do {
						if(c_query.getString(0).equalsIgnoreCase(context.getResources().getString(R.string.home))) {
							// The summed minutes column is divided by 60 with integer truncation,
							// so a sum of 150 becomes 2.
							previousHomeMinutes = Integer.parseInt(c_query.getString(1)) / 60;
						} else if(c_query.getString(0).equalsIgnoreCase(context.getResources().getString(R.string.work))) {
							previousWorkMinutes = Integer.parseInt(c_query.getString(1)) / 60;
						} else {
							previousPlaceNames.add(c_query.getString(0));
							previousPlaceMinutes.add(Integer.parseInt(c_query.getString(1)) / 60);
						}
					} while (c_query.moveToNext());
				}
			}
			c_query.close();
			db.close();
			dbHelper.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reuses rootView so a fragment whose view is re-created does not inflate the layout a
		// second time.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_palce_report, container, false);
		}
		context = getActivity();

		FragmentManager myFragmentManager = getChildFragmentManager();
		// The map lives as a child fragment inside this layout, so it is looked up through the
		// child fragment manager. getMapAsync later calls onMapReady on this fragment.
		mapFragment = (SupportMapFragment) myFragmentManager.findFragmentById(R.id.map_place_report);
		mapFragment.getMapAsync(this);

		homeTimeView = (TextView) rootView.findViewById(R.id.txt_report_home_time);
		workTimeView = (TextView) rootView.findViewById(R.id.txt_report_work_time);
		homeSubTitleView = (TextView) rootView.findViewById(R.id.txt_report_home_time_sub_title);
		workSubTitleView = (TextView) rootView.findViewById(R.id.txt_report_work_time_sub_title);
		noPlaceView = (TextView) rootView.findViewById(R.id.txt_place_not_create);
		otherPlacesList = (ListView) rootView.findViewById(R.id.lv_report_other_place);
		placeLayout = (LinearLayoutCompat) rootView.findViewById(R.id.rl_place);
		return rootView;
	}

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling with true may interrupt doInBackground mid-query.
        if(loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }

        try
        {
            // The map child fragment is told directly that it is being destroyed; any exception
            // here is only logged.
            mapFragment.onDestroy();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
	public void onMapReady(GoogleMap googleMap) {
		try{
			// The map is stored before anything else so onPostExecute and addMarker can use it
			// even if the camera setup below throws.
			this.map = googleMap;

			LocationService locationService = new LocationService(context);
			double lat = locationService.getLatitude();
			double lng = locationService.getLongitude();
			// setMyLocationEnabled throws a SecurityException without location permission; the
			// catch lets the report still load in that case.
			map.setMyLocationEnabled(true);
			map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
			map.animateCamera(CameraUpdateFactory.zoomTo(10));
		}catch (Exception e) {
			e.printStackTrace();
		}
		// A task that is pending or running is left alone, so repeated map callbacks from onResume
		// start at most one load at a time.
		if(loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			return;
		}
		loadTask = new LoadPlacesTask();
		// Uses the thread pool executor so this load does not wait behind other AsyncTasks on the
		// default serial executor.
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class LoadPlacesTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before each load and replaces every list and counter, so a
			// second load starts from empty data instead of appending to the previous results.
			placeNames = new ArrayList<>();
			previousPlaceNames = new ArrayList<>();
			placeMinutes = new ArrayList<>();
			placeDurations = new ArrayList<>();
			previousPlaceMinutes = new ArrayList<>();
			placeLatLngs = new ArrayList<>();
			placeAddresses = new ArrayList<>();
			changePercents = new ArrayList<>();
			homeMinutes = 0;
			workMinutes = 0;
			placeCount = 0;
			previousHomeMinutes = 0;
			previousWorkMinutes = 0;
		}

		@Override
		protected Void doInBackground(Void... params) {
			String selection = "";
			Calendar c = Calendar.getInstance();
			if(MyInstant.reportDays > 0) { // every day from the report date onwards
				// Both bounds are inclusive. A reportDays of 6 selects the report date plus the six
				// following days, seven dates in all.
				for (int i = 0; i<=MyInstant.reportDays; i++) {
					c.setTime(MyInstant.reportDate);
					c.add(Calendar.DAY_OF_YEAR, i);
					String date_ = MyInstant.dateFormat.format(c.getTimeInMillis());
					if(i == 0)
						selection += "date like '"+date_+"'";
					else
						selection += " or date like '"+date_+"'";
				}
			} else {
				// A reportDays of 0 or less reports only the single report date.
				c.setTime(MyInstant.reportDate);
				String date_ = MyInstant.dateFormat.format(c.getTimeInMillis());
				selection += "date like '"+date_+"'";
			}
			// Must run before the current query, because the percent change below looks up places
			// in previousPlaceNames.
			loadPastWeekPlaces(MyInstant.reportDate);
			try {
				TrackerDatabase dbHelper = new TrackerDatabase(getActivity(), "MyDB", null, 1);
				SQLiteDatabase db = dbHelper.getWritableDatabase();

				String query = "SELECT loc_name,SUM(minutes),address,lat_long,date from GeofenceInfo"
						+" WHERE "+selection
						+" GROUP BY loc_name"
						+" ORDER BY SUM(minutes) DESC";
				Cursor c_query = db.rawQuery(query, null);
				if(c_query.getCount() > 0) {
					placeCount = c_query.getCount();
					if (c_query.moveToFirst()) {
						do {
							// Home and Work are matched against the same resource strings as in
							// loadPastWeekPlaces, ignoring case, and are kept out of the other-places list.
							if(c_query.getString(0).equalsIgnoreCase(context.getResources().getString(R.string.home))) {
								homeMinutes = Integer.parseInt(c_query.getString(1))/60;
							} else if(c_query.getString(0).equalsIgnoreCase(context.getResources().getString(R.string.work))) {
								workMinutes = Integer.parseInt(c_query.getString(1))/60;
							} else {
								placeNames.add(c_query.getString(0));
								placeMinutes.add(Integer.parseInt(c_query.getString(1))/60);
								// percentage change against the previous week, capped at +/-1000
								float change;
								if(!previousPlaceNames.contains(c_query.getString(0))) {
                                    change = 0;
                                } else {
									float prevMin = previousPlaceMinutes.get(previousPlaceNames.indexOf(c_query.getString(0)));
									if(prevMin == 0) {
										change = 0;
									} else {
										// Change is (current - previous) divided by one percent of
										// previous. For example, 90 now against 60 before gives 30
										// / 0.6 = 50%; 120 against 5 gives 2300%, which the cap
										// turns into 1000.
										change = (float) (((double)(Integer.parseInt(c_query.getString(1))/60-prevMin))/(double)(prevMin/100.0));
									}
								}
								if(Math.abs(change) > 1000) {
								    if(change > 0)
								        change = 1000;
								    else
								        change = -1000;
                                }
								changePercents.add(change);
							}
							// Added for every row so that Home and Work also get map markers.
							placeDurations.add(Integer.parseInt(c_query.getString(1))/60);
							// lat_long is expected as "lat,lng" text and is parsed when the marker
							// is placed.
							placeLatLngs.add(c_query.getString(3));
							placeAddresses.add(c_query.getString(2));
						} while (c_query.moveToNext());
					}
				}
				c_query.close();
				db.close();
				dbHelper.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Skips all rendering when the fragment is no longer visible, such as after it has
			// been hidden or detached.
			if(!isVisible()) {
				return;
			}

			String htmlString = "";
			if(previousHomeMinutes > 0) {
				// Uses the same formula and cap as the per-place change. For example, 600 Home
				// minutes against 480 gives 120 / 4.8 = 25, shown as a green "+25%". A negative
				// value is drawn in red without a plus, since the formatted number carries its own
				// minus sign.
				float percentOver = (float) (((double)(homeMinutes-previousHomeMinutes))/(double)(previousHomeMinutes/100.0));
				if(Math.abs(percentOver) > 1000) {
                    if(percentOver > 0)
                        percentOver = 1000;
                    else
                        percentOver = -1000;
                }
				String percentStringColored = percentOver >= 0 ? "<font color="+context.getResources().getColor(R.color.report_green_color)+">+" : "<font color="+context.getResources().getColor(R.color.report_red_color)+">";
				// The "#.##" format shows at most two decimals and drops trailing zeros, so 25.0
				// prints as 25.
				percentStringColored += decimalFormat.format(percentOver)+"%</font>";
				htmlString = "<font color="+context.getResources().getColor(R.color.report_black_txt_color)+">"+context.getString(R.string.you_spent_home)+" "
						+ SleepTracker.formatMinutesLong(context, homeMinutes)+"(</font>"+ percentStringColored
						+"<font color="+context.getResources().getColor(R.color.report_black_txt_color)+">) "+context.getString(R.string.you_spent_home2)+" Home</font>";
			} else {
				htmlString = "<font color="+context.getResources().getColor(R.color.report_black_txt_color)+">"+context.getString(R.string.you_spent_home)+" "
						+ SleepTracker.formatMinutesLong(context, homeMinutes)+" "+context.getString(R.string.you_spent_home2)+" Home</font>";
			}
			homeTimeView.setText(Html.fromHtml(htmlString), TextView.BufferType.SPANNABLE);
			if(previousWorkMinutes > 0) {
				float percentOver = (float) (((double)(workMinutes-previousWorkMinutes))/(double)(previousWorkMinutes/100.0));
				if(Math.abs(percentOver) > 1000) {
                    if(percentOver > 0)
                        percentOver = 1000;
                    else
                        percentOver = -1000;
                }
				String percentStringColored = percentOver >= 0 ? "<font color="+context.getResources().getColor(R.color.report_green_color)+">+" : "<font color="+context.getResources().getColor(R.color.report_red_color)+">";
				percentStringColored += decimalFormat.format(percentOver)+"%</font>";
				htmlString = "<font color="+context.getResources().getColor(R.color.report_black_txt_color)+">"+context.getString(R.string.you_spent_work)+" "
						+ SleepTracker.formatMinutesLong(context, workMinutes) + " (</font>"+ percentStringColored
						+"<font color="+context.getResources().getColor(R.color.report_black_txt_color)+">)</font>";
			} else {
				htmlString = "<font color="+context.getResources().getColor(R.color.report_black_txt_color)+">"+context.getString(R.string.you_spent_work)+" "
						+ SleepTracker.formatMinutesLong(context, workMinutes) + "</font>";
			}
			workTimeView.setText(Html.fromHtml(htmlString), TextView.BufferType.SPANNABLE);
			// The Home subtitle appears only from 24 hours (1440 minutes) upward, which keeps
			// describeRepeats at one day or more.
			if((homeMinutes/60)>=24) {
				homeSubTitleView.setText(context.getString(R.string.that_the_home)+describeRepeats(homeMinutes)+context.getString(R.string.that_the_home2));
				homeSubTitleView.setVisibility(View.VISIBLE);
			} else
				homeSubTitleView.setVisibility(View.INVISIBLE);

			// The Work subtitle text depends on a 20-hour threshold (1200 minutes); its visibility
			// is never changed here.
			if((workMinutes/60)>=20)
				workSubTitleView.setText(context.getString(R.string.productive_was_it));
			else
				workSubTitleView.setText(context.getString(R.string.look_like_lazy));

			PlaceListAdapter adapter = new PlaceListAdapter(context, placeNames, placeMinutes, changePercents);
			otherPlacesList.setAdapter(adapter);

			// Clears markers from any earlier load before adding the new ones.
			map.clear();
			for (int i = 0; i < placeLatLngs.size(); i++) {
				try {
					String address = placeAddresses.get(i);
					String time = SleepTracker.formatMinutesLong(context, placeDurations.get(i));
					String[] latlng = placeLatLngs.get(i).split(",");
					double lat = Double.parseDouble(latlng[0]);
					double lng = Double.parseDouble(latlng[1]);
					LatLng position = new LatLng(lat, lng);
					addMarker(time, address, position);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Chooses between the places layout and the no-place message from the row count stored
			// during the queries.
			if(placeCount > 0) {
				placeLayout.setVisibility(View.VISIBLE);
				noPlaceView.setVisibility(View.GONE);
			} else {
				placeLayout.setVisibility(View.GONE);
				noPlaceView.setVisibility(View.VISIBLE);
			}

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		FragmentManager myFragmentManager = getChildFragmentManager();
		// The map fragment is looked up again because it may have been re-created since
		// onCreateView.
		mapFragment = (SupportMapFragment) myFragmentManager.findFragmentById(R.id.map_place_report);
		// The map is requested again on each resume, which calls onMapReady and starts a new load
		// task unless one is still running.
		mapFragment.getMapAsync(this);
		// Forwards the resume to the map child fragment directly, matching the explicit onDestroy
		// call above.
		mapFragment.onResume();
	}
}
