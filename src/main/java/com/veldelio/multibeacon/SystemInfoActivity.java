/*
 * Shows a beacon's device information as rows in a RecyclerView backed by a DetilListAdapter. The
 * information comes from a MinewBeaconSetting passed in the intent extra "data". onCreate reads
 * the setting, then builds the toolbar, list and title. onResume rebuilds the rows and hands them
 * to the adapter each time the screen comes forward. The adapter exists before the first loadData
 * because onCreate runs before onResume.
 */
package com.veldelio.multibeacon;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrelix.beaconset.MinewBeaconSetting;
import com.veldelio.multibeacon.views.TextDataModel;
import com.dorlarix.BeaconConf.adapter.DetilListAdapter;
import com.dorlarix.BeaconConf.adapter.RecycleViewDivider;

import java.util.ArrayList;
import java.util.List;

public class SystemInfoActivity extends AppCompatActivity {


    public DetilListAdapter adapter;
    private RecyclerView recyclerView;
    private TextView save_beacon;
    private MinewBeaconSetting setting;

    private void getData() {
        // If the extra is missing, setting is null and loadData fails at its first getter call.
        setting = (MinewBeaconSetting) getIntent().getSerializableExtra("data");
    }

    private List<TextDataModel> datas = new ArrayList<>();

    private void loadData() {
        // Builds a new list on each call, so repeated resumes replace the rows instead of adding
        // to them.
        datas = new ArrayList<>();
        // Appending "" turns the value into text; a null object reference would show as the word
        // null.
        datas.add(new TextDataModel(getString(R.string.manufacturer_name), setting.getManufacture()+"", -1));
        datas.add(new TextDataModel(getString(R.string.firmware_revision), setting.getFirmware()+"", -1));
        datas.add(new TextDataModel(getString(R.string.hardware_revision), setting.getHardware()+"", -1));
        // System ID and certification data show blank when null or empty. Their rows are still
        // added, so the list has five rows every time.
        String systemId = setting.getSystemId();
        if (!TextUtils.isEmpty(systemId)) {
            datas.add(new TextDataModel(getString(R.string.system_id), systemId, -1));//SystemId
        } else {
            datas.add(new TextDataModel(getString(R.string.system_id), "", -1));//SystemId
        }
        String  cerdata = setting.getCertData();
        if (!TextUtils.isEmpty(cerdata)) {
            datas.add(new TextDataModel(getString(R.string.regulatorycertifactiondata), cerdata, -1));
        } else {
            datas.add(new TextDataModel(getString(R.string.regulatorycertifactiondata), "", -1));
        }
        adapter.setList(datas);
    }

    private void initView() {
        Toolbar  detil_toolbar=(Toolbar)findViewById(R.id.detil_toolbar);
        detil_toolbar.setTitle("");
        setSupportActionBar(detil_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        recyclerView = (RecyclerView) findViewById(R.id.detil_recycle);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new DetilListAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new RecycleViewDivider(
                this, LinearLayoutManager.HORIZONTAL));
        save_beacon = (TextView) findViewById(R.id.beacon_save);
        // GONE drops the save button from the layout; nothing here is editable.
        save_beacon.setVisibility(View.GONE);
        TextView tv_title= (TextView) findViewById(R.id.tv_title);
        tv_title.setText(getString(R.string.device_information));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detil);
        getData();
        initView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is the up arrow enabled in initView.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadData();
    }
}
