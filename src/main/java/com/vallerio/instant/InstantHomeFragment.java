/*
 * Hosts two swipeable pages, device usage and unlock count, in a ViewPager linked to a TabLayout
 * that is found in the hosting activity's layout. On create it logs a content-view event to
 * Answers and asks to add menu items. The view step builds the pager adapter on the child fragment
 * manager and links the activity's tabs to it. The tab strip is shown on resume and hidden on
 * stop, since it sits outside this fragment's own view.
 */
package com.vallerio.instant;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.google.android.material.tabs.TabLayout;

/**
 * Usage Tab
 */
public class InstantHomeFragment extends Fragment {

	private TabLayout tabLayout;
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		Answers answers = Answers.getInstance();
		ContentViewEvent contentViewEvent = new ContentViewEvent();
		contentViewEvent.putContentName("Phone History");
		contentViewEvent.putContentType("InstantHome");
		answers.logContentView(contentViewEvent);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.action_bar_menu, menu);

		// Both items are made visible after inflating, whatever the menu resource sets for them.
		menu.findItem(R.id.menu_item_share).setVisible(true);
		menu.findItem(R.id.menu_item_history).setVisible(true);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_instant, container,
				false);

		// Kept for getPageTitle, which reads string resources through it; it must be set before
		// the tabs are linked and ask for titles.
		context = getActivity();

		InstantPagerAdapter instantPagerAdapter = new InstantPagerAdapter(
				getChildFragmentManager());

		// Looked up in the activity rather than rootView, so the activity layout must already hold
		// the tabs when this runs.
		tabLayout = (TabLayout) getActivity().findViewById(R.id.tabs);
		ViewPager viewPager = (ViewPager) rootView
				.findViewById(R.id.instant_container);
		viewPager.setAdapter(instantPagerAdapter);
		tabLayout.setupWithViewPager(viewPager);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		tabLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onStop() {
		super.onStop();
		tabLayout.setVisibility(View.GONE);
	}

	/**
	 * Inner rather than static so getPageTitle can use the outer context. Positions 0 and 1 give
	 * device usage and unlock count, and any other position falls back to device usage.
	 */
	public class InstantPagerAdapter extends
			androidx.fragment.app.FragmentPagerAdapter {

		public InstantPagerAdapter(androidx.fragment.app.FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case 0:
				return new DeviceUsageFragment();

			case 1:
				return new UnlockCountFragment();

			default:
				return new DeviceUsageFragment();
			}

		}

		@Override
		public CharSequence getPageTitle(int position) {

			switch (position) {
			case 0:
				return context.getResources().getString(
						R.string.menu_phone_usage);

			case 1:
				return context.getResources().getString(R.string.unlock_count);

			default:
				return context.getResources().getString(
						R.string.menu_phone_usage);
			}
		}

	}
}
