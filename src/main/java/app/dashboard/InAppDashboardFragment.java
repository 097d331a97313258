/*
 * Shows a card with a title and subtitle in Nunito regular and light fonts; tapping the card opens
 * InAppBillingActivity.
 */
package app.dashboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.vallerio.instant.InAppBillingActivity;
import com.vallerio.instant.R;

public class InAppDashboardFragment extends Fragment {
    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.new_dashboard_inapp_fragment,group,false);
        context=getActivity();
        // The CardView is held as a FrameLayout because only its click listener is needed.
        FrameLayout layout=(CardView)v.findViewById(R.id.cv_dashboard_in_app);
        TextView title=(TextView)v.findViewById(R.id.txt_in_app_title);
        TextView subTitle=(TextView)v.findViewById(R.id.txt_in_app_sub_title);
        Typeface robotoRegular = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Nunito-Regular.ttf");

        Typeface robotoLight = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Nunito-Light.ttf");

        title.setTypeface(robotoRegular);
        subTitle.setTypeface(robotoLight);

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // context is the hosting activity captured in onCreateView, used to launch the
                // billing screen.
                Intent intent = new Intent(context, InAppBillingActivity.class);
                context.startActivity(intent);
            }
        });
        return v;
    }
}
