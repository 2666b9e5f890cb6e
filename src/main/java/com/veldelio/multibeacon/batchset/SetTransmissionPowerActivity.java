/*
 * Shows a fixed list of eight TransimssionPower entries and stores the chosen entry's value in the
 * shared BatchConfigInfo. loadPowerList builds the entries, attaches them through
 * TransimssionPowerAdapter and sizes the list to its full height. It also highlights any level
 * already stored. Taps update selectedIndex and the adapter's highlight. saveValue writes the
 * selected value as an int along with the entered flag, returns result code 19 and closes.
 * onCreate calls initViews before loadPowerList, which needs the list view, and loadPowerList
 * before bindListeners, which uses the adapter and configInfo it creates.
 */
package com.veldelio.multibeacon.batchset;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.melrelix.beaconset.batchconfig.BatchConfigInfo;
import com.veldelio.multibeacon.R;
import com.dorlarix.BeaconConf.adapter.TransimssionPowerAdapter;
import com.dorlarix.BeaconConf.data.TransimssionPower;

import java.util.ArrayList;
import java.util.List;

public class SetTransmissionPowerActivity extends AppCompatActivity implements View.OnClickListener{

    private ListView listView;
    List<TransimssionPower> powerList=new ArrayList<>();
    private TransimssionPowerAdapter powerAdapter;
    private TextView saveButton;
    /**
     * Index into powerList of the highlighted entry; -1 means nothing is selected.
     */
    private int selectedIndex=-1;
    private BatchConfigInfo configInfo;
    private int resultCode=19;

    private void loadPowerList(){
        TransimssionPower power1=new TransimssionPower();
        power1.setMeters("2");
        // Each entry holds three strings, but only value is parsed here. The eight values run 0 to
        // 7 in list order, so each entry's value equals its index.
        power1.setValue("0");
        power1.setText("-30");


        TransimssionPower power2=new TransimssionPower();
        power2.setMeters("7");
        power2.setValue("1");
        power2.setText("-20");

        TransimssionPower power3=new TransimssionPower();
        power3.setMeters("10");
        power3.setValue("2");
        power3.setText("-16");

        TransimssionPower power4=new TransimssionPower();
        power4.setMeters("15");
        power4.setValue("3");
        power4.setText("-12");

        TransimssionPower power5=new TransimssionPower();
        power5.setMeters("22");
        power5.setValue("4");
        power5.setText("-8");

        TransimssionPower power6=new TransimssionPower();
        power6.setMeters("27");
        power6.setValue("5");
        power6.setText("-4");

        TransimssionPower power7=new TransimssionPower();
        power7.setMeters("50");
        power7.setValue("6");
        power7.setText("0");


        TransimssionPower power8=new TransimssionPower();
        power8.setMeters("90");
        power8.setValue("7");
        power8.setText("4");

        powerList.add(power1);
        powerList.add(power2);
        powerList.add(power3);
        powerList.add(power4);
        powerList.add(power5);
        powerList.add(power6);
        powerList.add(power7);
        powerList.add(power8);
        powerAdapter=new TransimssionPowerAdapter(getApplicationContext(),powerList);
        listView.setAdapter(powerAdapter);
        // Starts with no highlight, because selectedIndex is still -1 before any stored value is
        // matched.
        powerAdapter.setPosition(selectedIndex);
        // Must come after setAdapter, since adjustListViewHeight gets its rows from
        // listView.getAdapter() and returns early when that is null.
        adjustListViewHeight(listView);

        configInfo=BatchConfigInfo.getInstance();
        // A level is preselected only when the singleton marks transmit power as entered.
        if(!configInfo.isInputTxPower())
            return;
        // Compares each entry's parsed value with the stored int. Because the values are 0 to 7,
        // at most one entry matches; for example, a stored 3 selects index 3. A stored number
        // outside 0 to 7 leaves nothing selected.
        for(int i=0;i<powerList.size();i++){
            if(Integer.parseInt(powerList.get(i).getValue())==configInfo.getTxPower()){
                selectedIndex=i;
                powerAdapter.setPosition(i);
            }
        }
    }

    private void bindListeners() {
        saveButton.setOnClickListener(this);
        listView.setOnItemClickListener(itemClickListener);
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.transpower_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        listView=(ListView)findViewById(R.id.uuidlistview);
        saveButton=(TextView)findViewById(R.id.btn_save);
    }

    private void saveValue(){
        // nothing selected yet
        if(selectedIndex<0)
            return;
        // The saved power is the entry's value string parsed to an int; for example, tapping the
        // sixth row stores 5.
        TransimssionPower power=powerList.get(selectedIndex);
        String value=power.getValue();
        configInfo.setTxPower(Integer.parseInt(value));
        configInfo.setInputTxPower(true);
        setResult(resultCode);
        finish();
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Only records the tap; nothing reaches the singleton until save is pressed.
            selectedIndex=position;
            powerAdapter.setPosition(selectedIndex);
        }
    };

    // Sizes the list so that all items show without scrolling
    public void adjustListViewHeight(ListView listView) {

        TransimssionPowerAdapter listAdapter = (TransimssionPowerAdapter) listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int count = listAdapter.getCount();
        int listViewHeight = 0;
        for (int i = 0; i < count; i++) {
            // Builds each row without a recycled view and measures it with unspecified constraints,
            // so the sum is the natural height of every row.
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            listViewHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Adds one divider between each pair of rows. For example, 8 rows of 100 px with 2 px
        // dividers give 800 + 2 × 7 = 814 px.
        params.height=listViewHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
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
        setContentView(R.layout.transimssionpower);
        initViews();
        loadPowerList();
        bindListeners();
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
