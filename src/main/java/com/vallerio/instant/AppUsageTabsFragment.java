/*
 * Hosts the app usage screen as a two-page ViewPager: page 0 shows AppUsageFragment2 with today's
 * usage and page 1 shows AppUsageFragment. On view creation it recolors the action bar and status
 * bar and binds the activity's TabLayout to the pager. The tabs are shown on resume and hidden on
 * stop, and a Flurry session with a timed event spans the same start-to-stop period.
 */
package com.vallerio.instant;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class AppUsageTabsFragment extends Fragment {

    private TabLayout tabLayout;
    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_appusages, container, false);
        context = getActivity();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar_color)));
        // setStatusBarColor exists only from Lollipop on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.actionbar_primary_color));}

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.container);
        // Looked up in the activity rather than in this fragment's view, so the host layout must
        // contain the tabs; this fragment only toggles their visibility.
        tabLayout = (TabLayout) getActivity().findViewById(R.id.tabs);

        // The child fragment manager keeps the page fragments nested inside this fragment.
        viewPager.setAdapter(new AppUsagePagerAdapter(getChildFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(getActivity(), getResources().getString(R.string.FLURRY_API_KEY));
        FlurryAgent.onPageView();
        // The true flag makes this a timed event, which onStop ends under the same name.
        FlurryAgent.logEvent("app_usage_fragment", new HashMap<String, String>(), true);
    }

    @Override
    public void onResume() {
        super.onResume();
        tabLayout.setVisibility(TabLayout.VISIBLE);
        Log.e("apps", "resume");
    }

    @Override
    public void onStop() {
        super.onStop();
        tabLayout.setVisibility(TabLayout.GONE);
        FlurryAgent.onEndSession(getActivity());
        FlurryAgent.endTimedEvent("app_usage_fragment");
        Log.e("app", "stop");
    }

    private class AppUsagePagerAdapter extends FragmentPagerAdapter {

        private AppUsagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any position other than 0 or 1 falls back to the today title, matching getItem's
            // default case.
            switch (position) {
                case 0:
                    return context.getResources().getString(R.string.menu_today);
                case 1:
                    return context.getResources().getString(R.string.menu_all);
            }
            return context.getResources().getString(R.string.menu_today);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new AppUsageFragment2();
                case 1:
                    return new AppUsageFragment();
                default:
                    return new AppUsageFragment2();
            }
        }
        @Override
        public int getCount() {
            // Must match the two cases handled by getPageTitle and getItem.
            return 2;
        }


    }
}
