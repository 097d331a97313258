/*
 * Shows a card whose title uses the Roboto Light font from the app assets; tapping the card starts
 * InAppBillingActivity from the host activity.
 */
package com.vallerio.dashboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.vallerio.instant.InAppBillingActivity;
import com.vallerio.instant.R;

/** Dashboard card that opens the in-app billing screen.
 *
 */
public class DashboardInAppFragment extends Fragment {

    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.dashboard_inapp_fragment,
                container, false);
        // Saved so the click listener can start the activity later without asking the fragment
        // again.
        context = getActivity();

        CardView inAppCardView = (CardView) view.findViewById(R.id.in_app_card);
        TextView txtInApp = (TextView) view.findViewById(R.id.txt_inap_title);
        // The font is loaded from assets each time the view is created, and a missing asset fails
        // the inflation.
        Typeface type = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Roboto-Light.ttf");
        txtInApp.setTypeface(type);


        inAppCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the billing screen from the stored activity context, with no extras.
                Intent intent = new Intent(context, InAppBillingActivity.class);
                context.startActivity(intent);
            }
        });

        return view;
    }

}
