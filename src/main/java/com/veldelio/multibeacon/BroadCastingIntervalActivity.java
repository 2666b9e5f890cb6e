/*
 * Lets the user pick a beacon setting and stores it in the setting object of the connection found
 * by the "mac" extra. The setting is a broadcast interval, or a connection mode when the "type"
 * extra is 10. onCreate runs loadIntervals first, which fills the option rows and reads the
 * current value, then matches that value to a row, then builds the views and finally wires the
 * listeners, which need the save button and input made by initViews. In interval mode a text field
 * and the list stay in sync: tapping a row copies its value into the field, and typing a number
 * highlights the row with that value. Saving validates, writes to the connection's setting and
 * closes, and a disconnect or failed connection also closes the screen.
 */
package com.veldelio.multibeacon;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.melrelix.beaconset.ConnectionState;
import com.melrelix.beaconset.MinewBeaconConnection;
import com.melrelix.beaconset.MinewBeaconConnectionListener;
import com.dorlarix.BeaconConf.adapter.BroadCastingIntervalAdapter;
import com.dorlarix.BeaconConf.data.BroadCastingInterval;
import com.dorlarix.BeaconConf.tools.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class BroadCastingIntervalActivity extends AppCompatActivity {

    /**
     * Option rows shown in the list; filled once in loadIntervals and handed to the adapter in
     * initViews, so it must be complete before the views are built.
     */
    private List<BroadCastingInterval> intervals = new ArrayList<>();
    private BroadCastingIntervalAdapter intervalAdapter;
    private MinewBeaconConnection connection;
    private TextView saveButton;
    private EditText valueInput;
    /**
     * Index into intervals of the highlighted row, or -1 when none is; the row click listener, the
     * text watcher and the save handler all read or write it.
     */
    private int selectedPosition = -1;
    /**
     * Current device value as a decimal string, for example "5" for a broadcast interval of 5,
     * compared against the rows' values to find the starting selection.
     */
    private String initialValue;
    /**
     * Copied from the "type" extra, defaulting to -1; 10 selects connection mode, and any other
     * value selects interval mode.
     */
    private int settingType;

    /**
     * In interval mode the row's value is written into the field, which fires the text watcher;
     * the watcher then finds the same row again, so selectedPosition ends unchanged.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectedPosition = position;
            intervalAdapter.setPosition(selectedPosition);
            if (settingType != 10) { // 非连接模式, 开启编辑框
                String value = intervals.get(position).getValue();
                valueInput.setText(value);
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.broadcastinginterval);
        configureWindow(false);
        loadIntervals();
        // Runs after loadIntervals so both the rows and initialValue exist; if several rows
        // matched the last would win, and if none matches the selection stays -1. Example: a
        // current interval of 5 gives "5", which matches the "500 ms" row at index 4.
        for (int i = 0; i < intervals.size(); i++) {
            String value = intervals.get(i).getValue();
            if (value.equals(initialValue)) {
                selectedPosition = i;
            }
        }
        initViews();
        setupListeners();
    }

    private void configureWindow(boolean portraitOnly) {

    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.broadcastinter_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Connection mode only relabels the heading and tip; valueInput stays null, which
        // setupListeners checks before adding its text watcher.
        if (settingType == 10) {
            TextView tv_name = (TextView) this.findViewById(R.id.name);
            tv_name.setText(R.string.connection_mode);
            TextView tv_tip = (TextView) this.findViewById(R.id.tip);
            tv_tip.setText(R.string.connection_modetip);
        } else {
            LinearLayout layout = (LinearLayout) findViewById(R.id.curr_linearlayout);
            layout.setVisibility(View.VISIBLE);
            valueInput = (EditText) findViewById(R.id.curr_textview);
        }


        ListView listView = findViewById(R.id.uuidlistview);
        intervalAdapter = new BroadCastingIntervalAdapter(getApplicationContext(), intervals);
        listView.setAdapter(intervalAdapter);
        // Highlights the starting row found in onCreate before any tap.
        intervalAdapter.setPosition(selectedPosition);
        // Called after setAdapter, since adjustListHeight reads the adapter back from the list and
        // returns early without one.
        adjustListHeight(listView);
        listView.setOnItemClickListener(itemClickListener);
        if (settingType != 10) {
            // Set here, before setupListeners adds the text watcher, so this first value does not
            // go through the watcher.
            valueInput.setText(initialValue);
        }

        saveButton = (TextView) findViewById(R.id.btn_save);

    }

    private void setupListeners() {
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The row values "0" and "1" parse directly into the mode number.
                if (settingType == 10) {
                    // In connection mode selectedPosition stays -1 when the device's mode is
                    // neither 0 nor 1 and no row has been tapped; the mode is then left as it is.
                    if (selectedPosition != -1) {
                        String value = intervals.get(selectedPosition).getValue();
                        int mode = Integer.parseInt(value);
                        connection.setting.setMode(mode);
                    }
                } else {
                    // Typed text wins over the list selection; only a number from 1 to 100 is
                    // written, and an out-of-range number shows a toast and keeps the screen open.
                    // Example: "150" gives interval_rule, "0" gives interval_rule1, and "50" is
                    // written as 50 even though no row has that value.
                    String enterInterval = valueInput.getText().toString();
                    if (!TextUtils.isEmpty(enterInterval)) {
                        int value = Integer.parseInt(enterInterval);
                        if (value > 100) {
                            ToastUtil.showToast(getString(R.string.interval_rule));
                            return;
                        } else if (value <= 0) {
                            ToastUtil.showToast(getString(R.string.interval_rule1));
                            return;
                        }
                        connection.setting.setBroadcastInterval(value);
                    } else {
                        // With an empty field the selected row's value is used instead; with
                        // neither, a toast is shown and the screen stays open.
                        if (selectedPosition == -1) {
                            ToastUtil.showToast(getString(R.string.no_select_interval));
                            return;
                        }
                        String value = intervals.get(selectedPosition).getValue();
                        connection.setting.setBroadcastInterval(Integer.parseInt(value));
                    }

                }
                // Reached only after a value was written or, in connection mode, when no row is
                // selected; every validation failure returns above.
                finish();
            }
        });
        // Closes the screen once the link drops or fails to connect; finish is posted with
        // runOnUiThread so it runs on the main thread whichever thread delivers the state change.
        connection.setMinewBeaconConnectionListener(new MinewBeaconConnectionListener() {
            @Override
            public void onChangeState(MinewBeaconConnection connection, ConnectionState state) {
                switch (state) {
                    case BeaconStatus_Disconnect:
                    case BeaconStatus_ConnectFailed:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                        break;
                    default:
                        break;
                }
            }

            // Write results are not handled on this screen.
            @Override
            public void onWriteSettings(MinewBeaconConnection connection, boolean settingSucceed, boolean rebootSucceed) {
            }
        });

        if (valueInput == null) return;
        valueInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps selectedPosition matching the typed number: empty text clears it,
                // otherwise each row whose value equals the number is highlighted. Example: "7"
                // highlights "700 ms" (value "7", index 6), while "50" matches no row and clears
                // the highlight but keeps the text.
                String src = s.toString().trim();
                boolean select = false;
                if (TextUtils.isEmpty(src)) {
                    selectedPosition = -1;
                    intervalAdapter.setPosition(selectedPosition);
                    return;
                }
                int value = Integer.parseInt(src);
                for (int i = 0; i < intervals.size(); i++) {
                    int interval = Integer.parseInt(intervals.get(i).getValue());
                    if (interval == value) {
                        intervalAdapter.setPosition(i);
                        selectedPosition = i;
                        select = true;
                    }
                }
                if (!select) {
                    selectedPosition = -1;
                    intervalAdapter.setPosition(selectedPosition);
                }

            }
        });
    }

    /**
     * Reads the intent extras and looks up the connection by MAC; the connection must be
     * registered for that MAC, because its setting is read right away and used again on save.
     */
    private void loadIntervals() {
        settingType = getIntent().getIntExtra("type", -1);
        String mac = getIntent().getStringExtra("mac");
        connection = MinewBeaconConnection.minewBeaconConnections.get(mac);
        if (settingType == 10) {
            // Each row pairs a label with the value stored on save; the two mode rows carry 0 and
            // 1.
            BroadCastingInterval yes = new BroadCastingInterval();
            yes.setText("0    YES");
            yes.setValue("0");
            BroadCastingInterval no = new BroadCastingInterval();
            no.setText("1    NO");
            no.setValue("1");
            intervals.add(yes);
            intervals.add(no);
            initialValue = connection.setting.getMode() + "";
        } else {
            // Each label shows milliseconds while the stored value is the label divided by 100,
            // for example "300 ms" has value "3", and that value is what is compared and saved.
            BroadCastingInterval i100 = new BroadCastingInterval();
            i100.setText("100 ms");
            i100.setValue("1");
            BroadCastingInterval i200 = new BroadCastingInterval();
            i200.setText("200 ms");
            i200.setValue("2");
            BroadCastingInterval i300 = new BroadCastingInterval();
            i300.setText("300 ms");
            i300.setValue("3");
            BroadCastingInterval i400 = new BroadCastingInterval();
            i400.setText("400 ms");
            i400.setValue("4");
            BroadCastingInterval i500 = new BroadCastingInterval();
            i500.setText("500 ms");
            i500.setValue("5");
            BroadCastingInterval i600 = new BroadCastingInterval();
            i600.setText("600 ms");
            i600.setValue("6");
            BroadCastingInterval i700 = new BroadCastingInterval();
            i700.setText("700 ms");
            i700.setValue("7");
            BroadCastingInterval i800 = new BroadCastingInterval();
            i800.setText("800 ms");
            i800.setValue("8");
            BroadCastingInterval i900 = new BroadCastingInterval();
            i900.setText("900 ms");
            i900.setValue("9");
            BroadCastingInterval i1000 = new BroadCastingInterval();
            i1000.setText("1000 ms");
            i1000.setValue("10");
            intervals.add(i100);
            intervals.add(i200);
            intervals.add(i300);
            intervals.add(i400);
            intervals.add(i500);
            intervals.add(i600);
            intervals.add(i700);
            intervals.add(i800);
            intervals.add(i900);
            intervals.add(i1000);
            initialValue = connection.setting.getBroadcastInterval() + "";
        }

    }

    /**
     * Sets the list's height to the sum of its rows' measured heights plus one divider between
     * each pair of rows, so all rows fit at once. Example: 10 rows of 48 px with 1 px dividers
     * give 480 + 9 = 489 px.
     */
    public void adjustListHeight(ListView listView) {

        BroadCastingIntervalAdapter adapter = (BroadCastingIntervalAdapter) listView.getAdapter();
        if (adapter == null) return;

        int totalHeight = 0;
        int len = adapter.getCount();
        for (int i = 0; i < len; i++) {
            View listItem = adapter.getView(i, null, listView);
            // UNSPECIFIED for both dimensions lets each row report its natural height.
            listItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        int itemDividerHeight = listView.getDividerHeight();
        params.height = totalHeight + (itemDividerHeight * (adapter.getCount() - 1));

        listView.setLayoutParams(params);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen without saving; the item still goes to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
