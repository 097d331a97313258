package com.vallerio.instant;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The dashboard's help screen: how the app counts and what each card shows.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
