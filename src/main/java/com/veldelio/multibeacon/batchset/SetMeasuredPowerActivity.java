/*
 * Edits one single-line value of the shared BatchConfigInfo, chosen by the "position" extra: 3 for
 * calibrated transmit power, 6 for device name. loadCurrentValue sets the title and tip. It fills
 * the input only when the singleton marks that field as entered. saveValue checks the text against
 * the rule for the current mode, then writes the value and its entered flag. After a save it
 * returns result code 18 and closes, while a failed check shows a toast and keeps the screen open.
 */
package com.veldelio.multibeacon.batchset;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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

public class SetMeasuredPowerActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Holds 3 or 6 as read from the intent. Other values, including the default -1, mean neither
     * load nor save touches the singleton.
     */
    private int mode;
    private TextView titleText;
    private TextView tipText;
    private EditText inputText;
    private TextView saveButton;
    private BatchConfigInfo configInfo;
    private int resultCode=18;


    private void loadCurrentValue(){
        Intent intent=getIntent();
        this.mode=intent.getIntExtra("position",-1);
        configInfo=BatchConfigInfo.getInstance();
        String value;
        switch (mode){
            case 3:
                titleText.setText(getString(R.string.measured_power));
                // The entered-flag check keeps a field that was never entered blank instead of
                // showing the singleton's stored value.
                if(!configInfo.isInputCalibratedTxPower())
                    return;
                value=String.valueOf(configInfo.getCalibratedTxPower());
                break;
            case 6:
                titleText.setText(getString(R.string.ibeacon_name));
                tipText.setText(getString(R.string.ibeacon_nametip));
                if(!configInfo.isInputDeviceName())
                    return;
                value=String.valueOf(configInfo.getDeviceName());
                inputText.setText(value);
                break;
            default:
                // For any other mode the title stays as the layout set it and the input stays
                // empty.
                return;
        }
        inputText.setText(value);
        // Puts the cursor after the prefilled text; for example, "-40" leaves it after the third
        // character.
        inputText.setSelection(value.length());
    }

    private void bindListeners() {
        saveButton.setOnClickListener(this);
    }

    private void initViews() {
        Toolbar toolbar =(Toolbar)findViewById(R.id.measurpower_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        titleText=(TextView) findViewById(R.id.majorminor);
        tipText=(TextView)findViewById(R.id.tip);
        inputText=(EditText)findViewById(R.id.curr_textview);
        saveButton=(TextView)findViewById(R.id.btn_save);
    }

    private void saveValue(){
        String value=inputText.getText().toString().trim();
        try{
            // An empty field gets a toast specific to the mode. For modes other than 3 and 6 it
            // returns without showing anything.
            if(TextUtils.isEmpty(value)){
                String tip="";
                if(mode==3){
                    tip=getString(R.string.txpower_not_empty);
                }else if(mode==6){
                    tip=getString(R.string.notice_device_name);
                }else {
                    return;
                }
                Toast.makeText(this,tip,Toast.LENGTH_SHORT).show();
                return;
            }
            if(mode==3){
                // Text that is not a number throws here, and the outer catch turns that into the
                // inputnumber toast.
                int power=Integer.parseInt(value);
                // The accepted range is -127 to 0 inclusive: 0 and -127 are stored, while 1 and
                // -128 get the txpower_tip toast.
                if(power>0||power<=-128){
                    Toast.makeText(getApplicationContext(), getString(R.string.txpower_tip), Toast.LENGTH_SHORT).show();
                    return;
                }
                configInfo.setCalibratedTxPower(power);
                configInfo.setInputCalibratedTxPower(true);
            }else if(mode==6){
                try{
                    // Names longer than 12 characters are rejected, and a name of exactly 12
                    // passes. The length is counted after trimming.
                    if(value.length()>12){
                        Toast.makeText(getApplicationContext(), getString(R.string.ibeacon_nametip), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }catch (NumberFormatException e){
                    Toast.makeText(getApplicationContext(), getString(R.string.ibeacon_nametip), Toast.LENGTH_SHORT).show();
                    return;
                }
                configInfo.setDeviceName(value);
                configInfo.setInputDeviceName(true);
            }
        }catch (NumberFormatException e){
            Toast.makeText(getApplicationContext(), getString(R.string.inputnumber), Toast.LENGTH_SHORT).show();
            return;
        }
        // Reached only when a value was stored, or when the mode matched neither branch.
        setResult(resultCode);
        finish();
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
        setContentView(R.layout.measured_power);
        // initViews must run first because loadCurrentValue writes to the title, tip and input
        // views.
        initViews();
        bindListeners();
        loadCurrentValue();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen without saving and without a result code.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
