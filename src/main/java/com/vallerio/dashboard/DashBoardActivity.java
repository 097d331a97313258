/*
 * Hosts the dashboard screen as a fragment: it inflates the layout, styles the section titles,
 * nests three child fragments and starts loading a banner ad. Tapping a section card opens
 * View_Activity, with an integer extra choosing the screen it shows and a flag asking it to build
 * its options menu. The hosting activity is kept in a public static field, set when the view is
 * created and cleared on destroy only if it still points to this fragment's activity. Analytics
 * sessions open in onStart and close in onStop, so each visible period forms one session.
 */
package com.vallerio.dashboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallerio.instant.R;
import com.vallerio.instant.View_Activity;
import com.vallerio.util.SharedPreferencesUtils;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class DashBoardActivity extends Fragment implements View.OnClickListener{

    private final String LOG_TAG = "MainActivity";
    ImageView clickListener;
    TextView deviceUsage, graphUsage,
            appUsage;
    RelativeLayout deviceUsageLayout,  appUsageLayout, graphLayout;
    AdView mAdView;
    /**
     * Shared by all instances and reachable from other classes; holds the activity from view
     * creation until onDestroy clears it.
     */
    public static Context mContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated with a null root, so the view is not attached here; the framework adds the
        // returned view to the container.
        View rootview = inflater.inflate(R.layout.dashboard_main_activity, null);
        mContext = getActivity();
        // Loaded from the app's assets on every view creation; createFromAsset throws if no font
        // file exists at this path.
        Typeface title_font = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Roboto-Light.ttf");

        deviceUsageLayout = (RelativeLayout) rootview.findViewById(R.id.deviceUsageLayout1);
        appUsageLayout = (RelativeLayout) rootview.findViewById(R.id.appUsageLayout);
        graphLayout = (RelativeLayout) rootview.findViewById(R.id.graphUsageLayout);

        deviceUsage = (TextView) rootview.findViewById(R.id.deviceUsageTitle);
        graphUsage = (TextView) rootview.findViewById(R.id.graphUsageTitle);
        appUsage = (TextView) rootview.findViewById(R.id.appUsageTitle);

        mAdView = (AdView) rootview.findViewById(R.id.adView);

        deviceUsage.setTypeface(title_font);
        graphUsage.setTypeface(title_font);
        appUsage.setTypeface(title_font);

        // All three cards share this fragment as their listener, and onClick tells them apart by
        // view id.
        deviceUsageLayout.setOnClickListener(this);
        appUsageLayout.setOnClickListener(this);
        graphLayout.setOnClickListener(this);

        DashBoardGraph graphFragment =  new DashBoardGraph();
        DashBoardAppUsage appUsagesFragment = new DashBoardAppUsage();

        // This uses the child fragment manager, so the child fragments live with this fragment's view.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        DashBoard_Instant instantFragment = new DashBoard_Instant();
        // Each replace removes whatever fragment already sits in that container, so recreating the
        // view does not stack duplicates.
        transaction.replace(R.id.content_dashboard, instantFragment);
        transaction.replace(R.id.app_usage_fragment, appUsagesFragment);
        transaction.replace(R.id.graph_fragment, graphFragment);
        // Commits even after the activity state has been saved instead of throwing
        // IllegalStateException; in that case the change can be lost when the activity is
        // restored.
        transaction.commitAllowingStateLoss();

        if (this != null) {
            // A default request built with no extra options.
            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            // Start loading the ad in the background.

            if (adRequest != null) {
                mAdView.loadAd(adRequest);
            }

        }
        return rootview;
    }

    static SharedPreferencesUtils spu = new SharedPreferencesUtils();

    @Override
    public void onClick(View view) {
        Intent intent;
        getActivity().getSupportFragmentManager().beginTransaction();
        // "className" selects the screen View_Activity shows
        switch (view.getId()) {

            // The device usage card opens screen 0.
            case R.id.deviceUsageLayout1:
                intent = new Intent(getActivity().getApplication(), View_Activity.class);
                intent.putExtra("className", 0);
                intent.putExtra("option_menu_create", true);
                getActivity().startActivity(intent);
                break;

            // The app usage card opens screen 1.
            case R.id.appUsageLayout:
                intent = new Intent(getActivity().getApplication(), View_Activity.class);
                intent.putExtra("className", 1);
                intent.putExtra("option_menu_create", true);
                getActivity().startActivity(intent);
                break;

            // This id opens screen 3.
            case R.id.fitnessUsageLayout:
                intent = new Intent(getActivity().getApplication(), View_Activity.class);
                intent.putExtra("className", 3);
                intent.putExtra("option_menu_create", true);
                getActivity().startActivity(intent);
                break;

            // The graph card opens screen 4.
            case R.id.graphUsageLayout:
                intent = new Intent(getActivity().getApplication(), View_Activity.class);
                intent.putExtra("className", 4);
                intent.putExtra("option_menu_create", true);
                getActivity().startActivity(intent);
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Opens an analytics session keyed by the API key string resource and records a page view;
        // onStop ends the session for the same activity.
        FlurryAgent.onStartSession(getActivity(), getResources().getString(R.string.FLURRY_API_KEY));
        FlurryAgent.onPageView();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with onStartSession in onStart.
        FlurryAgent.onEndSession(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static reference only when no newer instance has replaced it, so a fresh
        // fragment's activity stays set.
        if (mContext == getActivity()) {
            mContext = null;
        }
    }

    private static boolean setFlag = true;

}
