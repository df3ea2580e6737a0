/*
 * Shows a switch for the testing (QA) environment. Its starting state is the "QA_ENVIRONMENT" flag
 * in the "DRARIVIO_UI" preferences, falling back to the drarivio_testing_environment resource when
 * nothing is stored. Every toggle is passed to DrarivioApplication.setUseQaEnvironment.
 */
package com.drarivio.android.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.widget.CompoundButton;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;

/**
 * Chooses the production or the testing environment; the choice is used at the next start.
 */
public class ServiceSettingsActivity extends DrarivioBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setPageName("Service Settings");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_service_settings);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // The stored choice, as DrarivioApplication stores it
        boolean qaEnvironment = getSharedPreferences("DRARIVIO_UI", MODE_PRIVATE)
                .getBoolean("QA_ENVIRONMENT", getResources().getBoolean(R.bool.drarivio_testing_environment));

        SwitchCompat qaSwitch = (SwitchCompat) findViewById(R.id.qa_environment);
        // The state is set before the listener is attached, so showing the stored value does not
        // call setUseQaEnvironment.
        qaSwitch.setChecked(qaEnvironment);
        qaSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((DrarivioApplication) getApplication()).setUseQaEnvironment(isChecked);
            }
        });
    }
}
