/*
 * Offers the subscription. The buy button calls BillingService.purchaseSubscription; on a true
 * result the screen records the subscription flag and closes, otherwise it stays open and shows
 * the not-paid text.
 */
package com.vallerio.instant;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.oem.SharedPrefs;
import billing.BillingService;

/**
 * Upgrade screen. The buy button asks the store; PREF_USER_SUBSCRIPTION is set only when the
 * store answers that the subscription is paid.
 */
public class InAppBillingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_billing);
        final TextView text = findViewById(R.id.txt_in_app_billing);
        findViewById(R.id.btn_in_app_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BillingService.purchaseSubscription(InAppBillingActivity.this)) {
                    // MainActivity reads this flag before opening the app usage screen from a
                    // widget row, so it is written before the screen finishes.
                    new SharedPrefs().putBoolean(InAppBillingActivity.this, "PREF_USER_SUBSCRIPTION", true);
                    finish();
                } else {
                    text.setText(R.string.in_app_not_paid);
                }
            }
        });
    }
}
