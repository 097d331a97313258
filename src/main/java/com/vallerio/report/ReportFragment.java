/*
 * Hosts the six-page weekly report: a ViewPager of child report fragments tied to the activity's
 * TabLayout, plus an upgrade banner and a history menu that depend on the subscription preference.
 * Each onResume works out the report window, writes it to the shared MyInstant.reportDate and
 * reportDays for the child pages to read, then rebuilds the pager adapter and tab icons.
 * onPageSelected swaps tab icons, using mSelectedTab as the index of the page selected before.
 * onStop hides the shared tabs and clears MyInstant.reportMode, and Flurry sessions open in
 * onStart and close in onStop.
 */
package com.vallerio.report;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.database.TrackerDatabase;
import app.oem.SharedPrefs;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.flurry.android.FlurryAgent;
import com.vallerio.instant.InAppBillingActivity;
import com.vallerio.instant.MyInstant;
import com.vallerio.instant.R;
import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class ReportFragment extends Fragment implements View.OnClickListener {
	private Context mContext;
	/**
	 * Set from the "mid_week_intent" argument; when true, onResume reports from this week's Monday
	 * over three days instead of over a full week.
	 */
	private Boolean mMidiWeekIntent = false;
	private ViewPager mViewPager;
	private TabLayout tabLayout;
	private RelativeLayout mReportInAppLayout;
	private SharedPrefs mPrefs = new SharedPrefs();
	// save currently selected Tab
	private int mSelectedTab = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// for crashlytics
		Answers answers = Answers.getInstance();
		ContentViewEvent reportEvent = new ContentViewEvent();
		reportEvent.putContentName("Report");
		reportEvent.putContentType("InstantHome");
		answers.logContentView(reportEvent);

		setHasOptionsMenu(true);

		Bundle bundle = getArguments();
		if (bundle != null) {
			// getBoolean gives false when the key is absent, so a bundle without the flag keeps
			// the full-week behavior.
			mMidiWeekIntent = bundle.getBoolean("mid_week_intent");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_report_main,
				container, false);

		mContext = getActivity();

		((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(
						R.color.actionbar_color)));
		//For Changing status bar color
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getActivity().getWindow().setStatusBarColor(
					getResources()
							.getColor(R.color.actionbar_primary_color));
		}

		mViewPager = (ViewPager) rootView.findViewById(R.id.container);
		// The tabs belong to the activity layout, not to this fragment's view, so they are shared;
		// they are shown in onResume and hidden again in onStop.
		tabLayout = (TabLayout) getActivity().findViewById(R.id.tabs);
		mReportInAppLayout = (RelativeLayout) rootView.findViewById(R.id.rl_report_inapp);
		Button InAppBtn = (Button) rootView.findViewById(R.id.btn_report_inapp);
		InAppBtn.setOnClickListener(this);

		mViewPager
				.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageScrollStateChanged(int arg0) {
					}

					@Override
					public void onPageScrolled(int pos, float posoffset,
										  int posoffsetpixels) {
					}

					@Override
					public void onPageSelected(int pos) {
						// Same banner rule as in onResume: hidden on the summary page or for
						// subscribers, shown on every other page.
						if (pos == 0 ||
								mPrefs.getBoolean2(mContext, "PREF_USER_SUBSCRIPTION", false)) {
							mReportInAppLayout.setVisibility(View.GONE);
						} else {
							mReportInAppLayout.setVisibility(View.VISIBLE);
						}

						// mSelectedTab still holds the page selected before this one, so that
						// tab's icon is first set back to its plain drawable before the new page
						// gets its selected icon.
						switch (mSelectedTab) {
							case 0:
								if (tabLayout.getTabAt(0) != null) {
									tabLayout.getTabAt(0).setIcon(
											R.drawable.ic_tab_summary);
								}
								break;
							case 1:
								if (tabLayout.getTabAt(1) != null) {
									tabLayout.getTabAt(1).setIcon(
											R.drawable.ic_tab_phone_usage);
								}
								break;
							case 2:
								if (tabLayout.getTabAt(2) != null) {
									tabLayout.getTabAt(2).setIcon(
											R.drawable.ic_tab_appusage);
								}
								break;
							case 3:
								if (tabLayout.getTabAt(3) != null) {
									tabLayout.getTabAt(3).setIcon(
											R.drawable.ic_tab_fitness);
								}
								break;
							case 4:
								if (tabLayout.getTabAt(4) != null) {
									tabLayout.getTabAt(4).setIcon(
											R.drawable.ic_tab_place);
								}
								break;
							case 5:
								if (tabLayout.getTabAt(5) != null) {
									tabLayout.getTabAt(5).setIcon(
											R.drawable.ic_tab_sleep);
								}
								break;
						}

						// These indices must match the page order in ReportPagerAdapter.getItem.
						switch (pos) {
							case 0:
								if (tabLayout.getTabAt(0) != null) {
									tabLayout.getTabAt(0).setIcon(
											R.drawable.ic_tab_summary_selected);
								}
								mSelectedTab = 0;
								break;
							case 1:
								if (tabLayout.getTabAt(1) != null) {
									tabLayout.getTabAt(1).setIcon(
											R.drawable.ic_tab_phone_usage_selected);
								}
								mSelectedTab = 1;
								break;
							case 2:
								if (tabLayout.getTabAt(2) != null) {
									tabLayout.getTabAt(2).setIcon(
											R.drawable.ic_tab_appusage_selected);
								}
								mSelectedTab = 2;
								break;
							case 3:
								if (tabLayout.getTabAt(3) != null) {
									tabLayout.getTabAt(3).setIcon(
											R.drawable.ic_tab_fitness_selected);
								}
								mSelectedTab = 3;
								break;
							case 4:
								if (tabLayout.getTabAt(4) != null) {
									tabLayout.getTabAt(4).setIcon(
											R.drawable.ic_tab_place_selected);
								}
								mSelectedTab = 4;
								break;
							case 5:
								if (tabLayout.getTabAt(5) != null) {
									tabLayout.getTabAt(5).setIcon(
											R.drawable.ic_tab_sleep_selected);
								}
								mSelectedTab = 5;
								break;
						}
					}
				});
		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_report_inapp:
				Intent billingIntent = new Intent(mContext, InAppBillingActivity.class);
				startActivity(billingIntent);
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		tabLayout.setVisibility(View.VISIBLE);
		tabLayout.setBackgroundColor(getResources().getColor(R.color.actionbar_color));

		if (mMidiWeekIntent) {
			getActivity().setTitle(R.string.report_this_week);

			// DAY_OF_WEEK runs from SUNDAY=1 to SATURDAY=7. On Thursday (5) the offset is -(5-2) =
			// -3, which lands on Monday, and Sunday steps back six days to the Monday before it.
			Calendar mycal = Calendar.getInstance();
			int date_offset;
			if (mycal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
				date_offset = -6; // Set to previous monday
				mycal.add(Calendar.DAY_OF_YEAR, date_offset);
			} else if (mycal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
				// do nothing
			} else {
				date_offset = -(mycal.get(Calendar.DAY_OF_WEEK) - 2); // Set to previous monday
				mycal.add(Calendar.DAY_OF_YEAR, date_offset);
			}
			MyInstant.reportDate = mycal.getTime();
			// The child loaders read reportDate plus reportDays more days, so 2 covers Monday
			// through Wednesday.
			MyInstant.reportDays = 2; // Set number of days after the start date to include in the filter
		} else {
			// reportMode 1 keeps the reportDate already set and only builds the title from it, for
			// example "Mar 4" followed by the week string; onStop resets the mode to -1.
			if (MyInstant.reportMode ==1) {

				switch (MyInstant.reportMode) {
					case 1:
						SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d", Locale.ENGLISH);
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(MyInstant.reportDate);
						getActivity().setTitle(dateFormat.format(calendar.getTime()) + " " + mContext.getResources().getString(R.string.week));
						break;
				}
			} else {
				Calendar mycal = Calendar.getInstance();

				int date_offset;

				// Summery report page is the last week data report (Mon to Sun)
				// first check if the data have more than 6 rows

				if (countHistoryRows() > 6) {

					// More than six history rows selects the previous full week; six or fewer
					// falls back to the current week so far.
					getActivity().setTitle(R.string.report_last_week);

					// Each offset reaches the Monday of the previous week. On Wednesday (4),
					// -(4-1)-6 = -9, so Wednesday the 10th goes back to Monday the 1st. Monday
					// steps back 7 days and Sunday 13, because Sunday closes its Monday-based
					// week.
					if(mycal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {

						mycal.add(Calendar.DAY_OF_YEAR, -7 - 6);

					} else if(mycal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {

						date_offset = -7;
						mycal.add(Calendar.DAY_OF_YEAR, date_offset);

					} else {

						date_offset = -(mycal.get(Calendar.DAY_OF_WEEK) - 1) - 6;   // Set to previous monday
						mycal.add(Calendar.DAY_OF_YEAR, date_offset);

					}


				} else {

					getActivity().setTitle(R.string.report_this_week);

					if (mycal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
						mycal.add(Calendar.DAY_OF_YEAR, -6); // Set to previous monday
					} else if (mycal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
						// do nothing
					} else {
						// Set to previous monday
						date_offset = -(mycal.get(Calendar.DAY_OF_WEEK) - 2);
						mycal.add(Calendar.DAY_OF_YEAR, date_offset);
					}

				}

				MyInstant.reportDate = mycal.getTime();
				// Six extra days after the Monday covers Monday through Sunday.
				MyInstant.reportDays = 6; // Set number of days after the start date to include in the filter

			}
		}

		// The adapter is set only after reportDate and reportDays, so pages created from here read
		// the window just computed.
		ReportPagerAdapter reportAdapter = new ReportPagerAdapter(
				getChildFragmentManager());
		mViewPager.setAdapter(reportAdapter);

		if (mViewPager.getCurrentItem() == 0 ||
				mPrefs.getBoolean2(mContext, "PREF_USER_SUBSCRIPTION", false)) {
			mReportInAppLayout.setVisibility(View.GONE);
		} else {
			mReportInAppLayout.setVisibility(View.VISIBLE);
		}

		// setupWithViewPager rebuilds the tabs from the adapter and drops any icons, so
		// updateTabIcons must run after it. mSelectedTab is then reset to match the summary icon
		// that updateTabIcons marks as selected.
		tabLayout.setupWithViewPager(mViewPager);

		updateTabIcons();
		mSelectedTab = 0;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Setting up flurry analytics
		FlurryAgent.onStartSession(mContext, this.getResources().getString(R.string.FLURRY_API_KEY));
		FlurryAgent.onPageView();

		HashMap<String, String> myHashParam = new HashMap<String, String>();
		FlurryAgent.logEvent("report_main_activity", myHashParam, true);
	}

	@Override
	public void onStop() {
		super.onStop();

		tabLayout.setVisibility(View.GONE);
		// Clearing reportMode makes the next onResume compute a fresh window instead of titling a
		// preset date.
		MyInstant.reportMode = -1;

		//Stop FlurryAgent
		FlurryAgent.onEndSession(mContext);
		// Ends the timed event that onStart began under the same name.
		FlurryAgent.endTimedEvent("report_main_activity");
	}

	/**
	 * Six fixed pages whose positions match tab icon indices 0 to 5; any other position falls back
	 * to device usage.
	 */
	private class ReportPagerAdapter extends FragmentPagerAdapter {

		private ReportPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0://weekly summary page
					return new WeeklySummaryFragment();
				case 1://daily device usage page
					return new DeviceUsageReportFragment();
				case 2://App usage
					return new AppUsageReportFragment();
				case 3://Fitness
					return new FitnessReportFragment();
				case 4://Places
					return new PlaceReportFragment();
				case 5://Sleep Time
					return new SleepReportFragment();
			}
			return new DeviceUsageReportFragment();
		}

		@Override
		public int getCount() {
			return 6;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// There are no page titles, so the tabs created by setupWithViewPager carry only the
			// icons set in code.
			return null;
		}
	}

	/**
	 * Counts the historyrecord rows by loading them all into a cursor. Any failure is logged and
	 * returns 0, which selects the current-week window.
	 */
	private int countHistoryRows() {
		int recordCount = 0;
		try {
			TrackerDatabase mDbHelper = new TrackerDatabase(mContext, "MyDB", null, 1);
			SQLiteDatabase mDatabase = mDbHelper.getWritableDatabase();

			Cursor cursor = mDatabase.rawQuery("SELECT * from historyrecord;", null);
			recordCount = cursor.getCount();

			cursor.close();
			mDatabase.close();
			mDbHelper.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return recordCount;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// The history menu is inflated only when the subscription preference is true.
		boolean usersubscription = mPrefs.getBoolean2(mContext, "PREF_USER_SUBSCRIPTION", false);

		if (usersubscription) {
			inflater.inflate(R.menu.report_history_menu, menu);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.menu_item_report_history:
				Intent historyIntent = new Intent(mContext, ReportHistoryActivity.class);
				startActivity(historyIntent);
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Marks the summary tab as selected and tabs 1 to 5 as plain, to match the pager's first page
	 * after setup. A NullPointerException from a missing tab or action bar is logged instead of
	 * thrown.
	 */
	private void updateTabIcons() {
		try {
			if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
				tabLayout.getTabAt(0).setIcon(
						R.drawable.ic_tab_summary_selected);
			}
			if (tabLayout.getTabAt(1) != null) {
				tabLayout.getTabAt(1).setIcon(
						R.drawable.ic_tab_phone_usage);
			}
			if (tabLayout.getTabAt(2) != null) {
				tabLayout.getTabAt(2).setIcon(
						R.drawable.ic_tab_appusage);
			}
			if (tabLayout.getTabAt(3) != null) {
				tabLayout.getTabAt(3).setIcon(
						R.drawable.ic_tab_fitness);
			}
			if (tabLayout.getTabAt(4) != null) {
				tabLayout.getTabAt(4).setIcon(
						R.drawable.ic_tab_place);
			}
			if (tabLayout.getTabAt(5) != null) {
				tabLayout.getTabAt(5).setIcon(
						R.drawable.ic_tab_sleep);
			}
		} catch (NullPointerException ne) {
			ne.printStackTrace();
		}
	}
}
