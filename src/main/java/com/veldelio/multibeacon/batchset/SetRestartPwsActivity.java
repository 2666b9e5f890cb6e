/*
 * Collects a new restart password and stores it in the shared BatchConfigInfo. The save button's
 * click handler reads the second input field and needs it to be non-empty and exactly 8 characters
 * long. It then writes the password, sets the restart-password entered flag and closes. Unlike the
 * other batch editors here, it calls setResult nowhere, so the caller gets the default canceled
 * result.
 */
package com.veldelio.multibeacon.batchset;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.melrelix.beaconset.batchconfig.BatchConfigInfo;
import com.veldelio.multibeacon.R;

public class SetRestartPwsActivity extends AppCompatActivity {


    private EditText currentInput;
    private TextView saveButton;
    private EditText changeInput;
    private BatchConfigInfo configInfo;


    private void loadConfig(){
        configInfo=BatchConfigInfo.getInstance();
        configInfo.isInputRestartPws();
    }

    private void bindListeners() {

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentInput.getText().toString().trim();
                String newPassword = changeInput.getText().toString().trim();
                // An empty entry shows number_err. The length check below would also catch it, but
                // with the number_format message instead.
                if (newPassword.equals("")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.number_err), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The length is counted after trimming: "12345678" is accepted and "1234567" is
                // rejected.
                if (newPassword.length() != 8) {
                    Toast.makeText(getApplicationContext(), getString(R.string.number_format), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The value and its entered flag are set together, the same way the other batch
                // editors mark a field as entered.
                configInfo.setRestartPws(newPassword);
                configInfo.setInputRestartPws(true);
                finish();

            }
        });
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.changepass_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        currentInput=(EditText)findViewById(R.id.curr_textview);
        changeInput=(EditText)findViewById(R.id.chang_textview);
        saveButton=(TextView)findViewById(R.id.btn_save);

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_restartpws);
        // loadConfig only fetches the singleton, so it can run before the views exist. The click
        // handler needs configInfo to be set by the time save is tapped.
        loadConfig();
        initViews();
        bindListeners();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen without storing a password.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
