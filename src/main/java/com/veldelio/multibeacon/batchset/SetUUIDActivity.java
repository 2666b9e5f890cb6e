/*
 * Lets the user type or pick a UUID for the shared BatchConfigInfo, together with a change type
 * from a radio pair. loadUuidList fills the list with five presets, each stored as the UUID, a
 * semicolon and a localized label. It also restores any saved UUID and change type from the
 * singleton. Tapping a preset copies its UUID part into the input. saveValue needs a change type
 * and a UUID that Tools.checkUuid accepts, then stores it, returns result code 17 and closes.
 */
package com.veldelio.multibeacon.batchset;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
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
import com.dorlarix.BeaconConf.adapter.UUIDAdapter;
import com.dorlarix.BeaconConf.tools.Tools;

import java.util.ArrayList;
import java.util.List;

public class SetUUIDActivity extends AppCompatActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private EditText inputText;
    private ListView listView;
    private TextView saveButton;
    /**
     * Each entry has the form "UUID;label"; the click handler and the restore loop both rely on
     * this layout.
     */
    private List<String> uuidList=new ArrayList<>();
    private UUIDAdapter uuidAdapter;
    private RadioGroup changeGroup;
    private RadioButton unchangedButton;
    private RadioButton increaseButton;
    /**
     * Stays 0 until a radio button is checked; rb_bubian sets 1 and rb_dizeng sets 2.
     */
    private int changeType;
    private BatchConfigInfo configInfo;
    private int resultCode=17;

    private AdapterView.OnItemClickListener itemClickListener=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            uuidAdapter.setPosition(position);
            // Keeps only the text before the first semicolon, which drops the label and leaves the
            // bare UUID.
            String selectedUuid=uuidList.get(position).split(";")[0];
            inputText.setText(selectedUuid);
            inputText.setSelection(selectedUuid.length());
        }
    };

    private void loadUuidList(){
        uuidList.add("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0;"+getString(R.string.airlocate));
        uuidList.add("FDA50693-A4E2-4FB1-AFCF-C6EB07647825;"+getString(R.string.weixin));
        uuidList.add("B9407F30-F5F8-466E-AFF9-25556B57FE6D;"+getString(R.string.estimote));
        uuidList.add("74278BDA-B644-4520-8F0C-720EAF059935;"+getString(R.string.uuid));
        uuidList.add("AB8190D5-D11E-4941-ACC4-42F30510B408;"+getString(R.string.uuid));
        uuidAdapter=new UUIDAdapter(this,uuidList);
        listView.setAdapter(uuidAdapter);
        listView.setOnItemClickListener(itemClickListener);

        configInfo=BatchConfigInfo.getInstance();
        int changeValue=configInfo.getUuidChange();
        // A change type of 0 means no UUID has been saved yet, so nothing is restored.
        if(changeValue==0)
            return;
        String orgin=configInfo.getOrginUuid();
        inputText.setText(orgin);
        inputText.setSelection(orgin.length());
        // Any stored value other than 1 checks rb_dizeng. Because bindListeners already ran, the
        // check also sets changeType to 2 through onCheckedChanged.
        switch (changeValue){
            case 1:
                unchangedButton.setChecked(true);
                break;
            default:
                increaseButton.setChecked(true);
                break;
        }
        // A preset is highlighted when its entry contains the restored text. An unchanged preset
        // UUID therefore matches its own row, and a hand-typed UUID matches no row.
        for(int i=0;i<uuidList.size();i++){
            String entry=uuidList.get(i);
            if(!entry.contains(orgin))
                continue;
            uuidAdapter.setPosition(i);
        }
    }



    private void bindListeners() {
        saveButton.setOnClickListener(this);
        changeGroup.setOnCheckedChangeListener(this);
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.uuid_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        inputText=(EditText)findViewById(R.id.curr_textview);
        saveButton=(TextView)findViewById(R.id.btn_save);
        listView=(ListView)findViewById(R.id.uuidlistview);
        changeGroup=(RadioGroup)findViewById(R.id.rg_change);
        unchangedButton=(RadioButton)findViewById(R.id.rb_bubian);
        increaseButton=(RadioButton)findViewById(R.id.rb_dizeng);
    }

    private void saveValue(){
        String uuid=inputText.getText().toString().trim();
        // Hyphens are removed only for the checks: a 36-character hyphenated UUID becomes 32
        // characters. The stored value keeps its hyphens.
        String checkUuid=uuid.replaceAll("-","");
        if(changeType == 0||TextUtils.isEmpty(checkUuid)){
            Toast.makeText(getApplicationContext(), getString(R.string.no_select), Toast.LENGTH_SHORT).show();
            return;
        }
        if(!Tools.checkUuid(checkUuid)){
            Toast.makeText(getApplicationContext(), getString(R.string.uuid_tip), Toast.LENGTH_SHORT).show();
            return;
        }
        // The live field and the orgin field get the same string, and loadUuidList reads the orgin
        // one when the screen opens again.
        configInfo.setUuid(uuid);
        configInfo.setOrginUuid(uuid);
        configInfo.setUuidChange(changeType);
        setResult(resultCode);
        finish();
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, @IdRes int checkedId) {
        switch (checkedId) {
            case R.id.rb_bubian:
                changeType = 1;
                break;
            case R.id.rb_dizeng:
                changeType = 2;
                break;
            // Any other id leaves changeType as it was.
            default:
                return;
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
        setContentView(R.layout.activity_set_uuid);
        // Views come first, then listeners, then loadUuidList, because restoring the radio button
        // depends on the bound listener.
        initViews();
        bindListeners();
        loadUuidList();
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
