/*
 * Lets the user type one 16-bit number for either the major or the minor field of the shared
 * BatchConfigInfo, plus a change type picked from a radio pair. The "position" extra chooses the
 * field: 1 for major, 2 for minor. loadCurrentValue fills the input and radio from the singleton.
 * A text watcher shows each edit in both decimal and hex. saveValue writes the number and change
 * type back to the singleton, sets the result code and closes the screen.
 */
package com.veldelio.multibeacon.batchset;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.melrelix.beaconset.batchconfig.BatchConfigInfo;
import com.veldelio.multibeacon.R;

public class SetMajorMinorActivity extends AppCompatActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Holds 1 or 2 once a radio button is checked, as set by onCheckedChanged; while it is still
     * 0, saveValue refuses to save.
     */
    private int changeType;
    /**
     * Holds the "position" extra: 1 means major and 2 means minor. Any other value, including the
     * default -1, makes the title, the prefill and the save skip the singleton.
     */
    private int mode;

    private RadioButton unchangedButton;
    private RadioButton increaseButton;
    private TextView titleText;
    private EditText valueInput;
    private TextView decimalText;
    private TextView hexText;
    private TextView saveButton;
    private RadioGroup changeGroup;
    private BatchConfigInfo configInfo;
    /**
     * Passed to setResult only after a save, so the launching screen can tell this editor returned
     * through the save button.
     */
    private int resultCode = 18;


    private void loadCurrentValue(){
        Intent intent=getIntent();
        this.mode=intent.getIntExtra("position",-1);
        configInfo=BatchConfigInfo.getInstance();
        switch (mode){
            case 1:
                titleText.setText(R.string.major);
                // A stored change type of 0 means nothing has been saved for major yet, so the
                // input and radio are left blank.
                if(configInfo.getMajorChange()==0)
                    return;
                // The text watcher is already bound at this point, so this setText also fills the
                // decimal and hex views.
                valueInput.setText(String.valueOf(configInfo.getOrginMajor()));
                switch (configInfo.getMajorChange()){
                    case 1:
                        // Checking a button fires onCheckedChanged, and that is how changeType
                        // gets back its stored value; this only works because bindListeners ran
                        // first.
                        unchangedButton.setChecked(true);
                        break;
                    case 2:
                        increaseButton.setChecked(true);
                        break;
                }
                break;
            case 2:
                titleText.setText(R.string.minor);
                if(configInfo.getMinorChange()==0)
                    return;
                valueInput.setText(String.valueOf(configInfo.getOrginMinor()));
                switch (configInfo.getMinorChange()){
                    case 1:
                        unchangedButton.setChecked(true);
                        break;
                    case 2:
                        increaseButton.setChecked(true);
                        break;
                }
                break;
        }
    }

    private void bindListeners() {
        saveButton.setOnClickListener(this);
        changeGroup.setOnCheckedChangeListener(this);
        valueInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    // Values above 65535 do not fit in 16 bits. Clearing the field re-enters this
                    // watcher with empty text, which fails to parse and shows the majorerror
                    // toast.
                    if (Integer.parseInt(editable.toString().trim()) > 65535) {
                        Toast.makeText(getApplicationContext(), getString(R.string.majortip), Toast.LENGTH_SHORT).show();
                        valueInput.setText("");

                    } else {
                        decimalText.setText(editable.toString());
                        // For example, typing 300 shows 300 in the decimal view and 12c in the hex
                        // view.
                        hexText.setText(Integer.toHexString(Integer.parseInt(editable.toString())));

                    }
                } catch (NumberFormatException e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.majorerror), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.majorminor_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        saveButton=(TextView)findViewById(R.id.btn_save);
        changeGroup=(RadioGroup)findViewById(R.id.rg_change);
        unchangedButton=(RadioButton)findViewById(R.id.rb_bubian);
        increaseButton=(RadioButton)findViewById(R.id.rb_dizeng);
        titleText=(TextView) findViewById(R.id.majorminor);
        valueInput=(EditText)findViewById(R.id.curr_textview);
        decimalText=(TextView)findViewById(R.id.shijinzi);
        hexText=(TextView)findViewById(R.id.shiliujinzi);

    }

    private void saveValue(){
        String value=valueInput.getText().toString().trim();
        // Both a checked change type and a non-empty value are needed; if either is missing, the
        // no_select toast shows and the screen stays open.
        if(changeType == 0||TextUtils.isEmpty(value)){
            Toast.makeText(getApplicationContext(), getString(R.string.no_select), Toast.LENGTH_SHORT).show();
            return;
        }
        try{
            int result=Integer.parseInt(value);
            // The same number goes into both the live field and the orgin field. loadCurrentValue
            // reads the orgin one when the screen opens again.
            if(mode==1){
                configInfo.setMajor(result);
                configInfo.setOrginMajor(result);
                configInfo.setMajorChange(changeType);
            }else if(mode==2){
                configInfo.setMinor(result);
                configInfo.setOrginMinor(result);
                configInfo.setMinorChange(changeType);
            }

        }catch (NumberFormatException e){
            Toast.makeText(getApplicationContext(), getString(R.string.majorerror), Toast.LENGTH_SHORT).show();
            return;
        }
        setResult(resultCode);
        finish();
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, @IdRes int checkedId) {
        // Turns the checked radio id into changeType: rb_bubian gives 1 and rb_dizeng gives 2,
        // while any other id leaves it unchanged.
        switch (checkedId) {
            case R.id.rb_bubian:
                changeType = 1;
                break;
            case R.id.rb_dizeng:
                changeType = 2;
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_save:
                saveValue();
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_major_minor);
        // The views must be found before listeners are bound, and the listeners must be bound
        // before loadCurrentValue sets text and checks buttons.
        initViews();
        bindListeners();
        loadCurrentValue();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen without saving, and no result code is set on
        // this path.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
