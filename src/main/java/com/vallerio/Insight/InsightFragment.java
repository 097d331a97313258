/*
 * Shows the insight screen: a four-page pager of child fragments for today, yesterday, week and
 * month, linked to a TabLayout that lives in the host activity rather than in this fragment's
 * layout. onCreateView must run first, since it fills the fields that onResume, onStop and the
 * page listener use. Leaving the screen hides that TabLayout, and resuming shows and relinks it.
 * An upgrade banner that opens InAppBillingActivity appears only on the last page, and only while
 * the PREF_USER_SUBSCRIPTION preference is false or unset.
 */
package com.vallerio.Insight;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.oem.SharedPrefs;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.vallerio.instant.InAppBillingActivity;
import com.vallerio.instant.MyInstant;
import com.vallerio.instant.R;
import com.google.android.material.tabs.TabLayout;

public class InsightFragment extends Fragment implements View.OnClickListener{
    private TabLayout tabLayout;
    private CustomViewPager viewPager;
    private SharedPrefs prefs;
    private Context context;
    private RelativeLayout inappLayout;

    public InsightFragment() {
        // Required empty public constructor
    }

    @Override
    public void onClick(View v) {
        // The listener is attached only to the upgrade button in onCreateView, so btn_report_inapp
        // is the only id handled; any other id does nothing.
        switch (v.getId()) {
            case R.id.btn_report_inapp:
                Intent inapp_intent = new Intent(context, InAppBillingActivity.class);
                startActivity(inapp_intent);
                break;

        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.insight_history_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_insight, container, false);
        // log the screen view events
        Answers logger = Answers.getInstance();
        ContentViewEvent event = new ContentViewEvent();
        event.putContentName("Insights");
        event.putContentType("InstantHome");
        logger.logContentView(event);

        context = getActivity();
        prefs = new SharedPrefs();
        viewPager = (CustomViewPager) root.findViewById(R.id.insight_viewpager);
        viewPager.setPagingEnabled(false);
        // The TabLayout is found in the activity's view tree, not in root, which is why onStop
        // hides it and onResume shows it again.
        tabLayout = (TabLayout) getActivity().findViewById(R.id.tabs);
        // getChildFragmentManager makes the page fragments children of this fragment, so they
        // follow its lifecycle.
        PagerAdapter pagerAdapter = new PagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        tabLayout.setupWithViewPager(viewPager);

        ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.label)));
        // setStatusBarColor exists only from API 21 (Lollipop), so older devices keep their status
        // bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.black_color));
        }

        // Inapp purchase layout
        inappLayout = (RelativeLayout) root.findViewById(R.id.rl_report_inapp);
        Button upgradeBtn = (Button) root.findViewById(R.id.btn_report_inapp);
        upgradeBtn.setOnClickListener(this);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Any page change clears both MyInstant selection indices to -1 before the banner
                // is updated.
                MyInstant.selectedItem = -1;
                MyInstant.selectedSubItem = -1;
                switch (position) {
                    case 0:
                        inappLayout.setVisibility(View.GONE);
                        break;
                    case 1:
                        inappLayout.setVisibility(View.GONE);
                        break;
                    case 2:
                        inappLayout.setVisibility(View.GONE);
                        break;
                    case 3:
                        // getBoolean2 defaults to false, so a user with no stored flag sees the
                        // banner; positions 0 to 2 always hide it, and position 3 shows it unless
                        // the flag is true.
                        if(!prefs.getBoolean2(context, "PREF_USER_SUBSCRIPTION", false)) {
                            inappLayout.setVisibility(View.VISIBLE);
                        }
                        else{
                            inappLayout.setVisibility(View.GONE);
                        }
                        break;
                }
            }

            @Override
            public void onPageScrolled(int pos, float posOffset, int posOffsetPx) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Without this call onCreateOptionsMenu is not invoked, and insight_history_menu would not
        // appear.
        setHasOptionsMenu(true);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.setBackgroundColor(getResources().getColor(R.color.label));
        // Relinks the activity's TabLayout to this pager each time the fragment resumes.
        tabLayout.setupWithViewPager(viewPager);
        // onPageSelected fires only on page changes, so resume repeats the banner rule for the
        // current page; returning from the billing screen after the flag became true hides the
        // banner.
        switch (viewPager.getCurrentItem()) {
            case 0:
                inappLayout.setVisibility(View.GONE);
                break;
            case 1:
                inappLayout.setVisibility(View.GONE);
                break;
            case 2:
                inappLayout.setVisibility(View.GONE);
                break;
            case 3:
                if(!prefs.getBoolean2(context, "PREF_USER_SUBSCRIPTION", false)) {
                    inappLayout.setVisibility(View.VISIBLE);
                }
                else{
                    inappLayout.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the activity-level tabs while this screen is not visible and clears the selected
        // item; selectedSubItem is left as it was.
        tabLayout.setVisibility(View.GONE);
        MyInstant.selectedItem = -1;
    }

    public class PagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Must match positions 0 to 3 handled in getItem and getPageTitle.
            return 4;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 and any out-of-range position yield a new TodayFragment; positions 1, 2
            // and 3 map to InsightFragment4, InsightFragment3 and InsightFragment2 in that order.
            switch (position) {
                case 0:
                    return new TodayFragment();
                case 1:
                    return new InsightFragment4();
                case 2:
                    return new InsightFragment3();
                case 3:
                    return new InsightFragment2();
            }
            return new TodayFragment();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from the today, yesterday, week and month string resources; a position
            // outside 0 to 3 has no title and returns null.
            switch (position) {
                case 0:
                    return getString(R.string.today);
                case 1:
                    return getString(R.string.yesterday);
                case 2:
                    return getString(R.string.week);
                case 3:
                    return getString(R.string.month);
            }
            return null;
        }
    }
}
