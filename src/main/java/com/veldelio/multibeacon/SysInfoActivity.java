/*
 * Shows a read-only list of device information, passing string-resource labels and the values in
 * UartService.deviceInfoValues to a SysInfoAdapter. onCreate sets the layout and fills the labels.
 * init then builds and sizes the list, hides the save button and wires the back button to finish.
 * Leaving the screen clears DetailActivity.mNeedRefresh.
 */
package com.veldelio.multibeacon;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlarix.BeaconConf.adapter.SysInfoAdapter;

import java.util.ArrayList;
import java.util.List;

public class SysInfoActivity extends FinishActivity {

    /**
     * Row labels in display order. loadLabels fills this list before init hands the same list to
     * the adapter.
     */
    List<String> labels = new ArrayList<String>();

    SysInfoAdapter adapter;

    private void setBusy(boolean busy) {

    }

    /**
     * Appends eight labels without clearing, so a second call would list each one twice; onCreate
     * calls it once.
     */
    private void loadLabels() {

        labels.add(getString(R.string.manufacturer_name));
        labels.add(getString(R.string.model_number));
        labels.add(getString(R.string.serial_number));
        labels.add(getString(R.string.firmware_revision));
        labels.add(getString(R.string.hardware_revision));
        labels.add(getString(R.string.software_revision));
        labels.add(getString(R.string.system_id));
        labels.add(getString(R.string.regulatorycertifactiondata));
    }

    private void init() {

        ((TextView)findViewById(R.id.name)).setText(R.string.device_information);
        ((TextView)findViewById(R.id.tip)).setText("");

        ListView lv = (ListView)findViewById(R.id.uuidlistview);

        adapter = new SysInfoAdapter(getApplicationContext(), labels, UartService.deviceInfoValues);
        lv.setAdapter(adapter);

        // Runs after setAdapter because adjustListHeight reads the adapter back from the list and
        // does nothing if none is set.
        adjustListHeight(lv);

        ImageButton btnBack = (ImageButton)findViewById(R.id.btn_back);
        Button btnSave = (Button)findViewById(R.id.btn_save);
        // INVISIBLE keeps the button's space in the layout; this screen has nothing to save.
        btnSave.setVisibility(View.INVISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });


    }

    // Sizes the list to the summed height of its rows and dividers
    public void adjustListHeight(ListView lv) {

        SysInfoAdapter adapter = (SysInfoAdapter)lv.getAdapter();
        if (adapter == null) {
            return;
        }

        int totalHeight = 0;
        int i;

        // Each row is built fresh with no recycled view and measured without limits; e.g. eight
        // 48px rows with 1px dividers give 384 + 7 = 391px.
        for (i = 0; i < adapter.getCount(); i++) {

            View listItem = adapter.getView(i, null, lv);
            listItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = lv.getLayoutParams();
        params.height = totalHeight + (lv.getDividerHeight()*(adapter.getCount() - 1));
        lv.setLayoutParams(params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.broadcastinginterval);
        setBusy(false);

        this.getIntent().getStringExtra("data");
        this.getIntent().getStringExtra("position");
        this.getIntent().getStringExtra("serviceIndex");

        // The labels must exist before init creates the adapter from them.
        loadLabels();
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the shared static flag in DetailActivity when this screen goes away.
        DetailActivity.mNeedRefresh = false;
    }
}
