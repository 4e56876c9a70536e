package com.zalvovik.android.expressionrecognition;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

/**
 * Launcher screen. The "fragment" extra "dashboard" shows DashboardFragment with the "type" extra
 * as its argument; anything else shows the group-ID entry.
 */
public class HomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        Fragment fragment;
        if ("dashboard".equals(getIntent().getStringExtra("fragment"))) {
            fragment = new DashboardFragment();
            Bundle bundle = new Bundle();
            bundle.putString("type", getIntent().getStringExtra("type"));//face, expression or null
            fragment.setArguments(bundle);
        } else {
            fragment = new PortFragment();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
