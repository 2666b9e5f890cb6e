/*
 * Lets the user set up the values for an automatic beacon configuration run and saves them to the
 * "mima" preferences file before opening AutoDeviceListActivity. onCreate fills every checkbox,
 * text field and the two lists from stored keys, wires listeners that write some choices straight
 * away, and gives the auto button a handler that checks the inputs and then writes everything in
 * one commit. The uuid and transmission power lists are built in onCreate, then sized to their
 * full content height by the fit helpers. The shared editor is created in onCreate before any
 * listener that uses it can fire.
 */
package com.veldelio.multibeacon;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dorlarix.BeaconConf.adapter.AutoTransimssionPowerAdapter;
import com.dorlarix.BeaconConf.adapter.AutoUUIDAdapter;
import com.dorlarix.BeaconConf.data.TransimssionPower;

import java.util.ArrayList;
import java.util.List;

public class AutoSettingsActivity extends AppCompatActivity {

    /**
     * Backing store for every setting on this screen; both the listeners and the auto button read
     * and write it through the keys used below.
     */
    SharedPreferences preferences;
    /**
     * Per-option "include in auto run" flags; each is saved under its own "...checkedauto" key,
     * and the checked ones are counted into "autocount".
     */
    CheckBox majorCheckBox, minorCheckBox, xuliehaoCheckBox, deviceNameCheckBox, uuidCheckBox, transimssionPowerCheckBox,changePasswordCheckBox;
    private CheckBox broadcastIntervalCheckBox;
    /**
     * Entries are "UUID;label"; the part before the first ';' is the UUID that gets written into
     * uuidEditText and compared on save.
     */
    List<String> uuidList = new ArrayList<>();
    /**
     * Filled once by initTransimssionPowerList; the index of each entry equals its value, which is
     * what lets a stored value be reused as an adapter position.
     */
    List<TransimssionPower> transimssionPowerList = new ArrayList<>();// 各个leixing
    /**
     * Created from preferences in onCreate and shared by all listeners; puts are only written to
     * disk at each commit call.
     */
    SharedPreferences.Editor editor;
    /**
     * A field rather than a local, because uuidItemClickListener writes into it as well as
     * onCreate.
     */
    EditText uuidEditText;

    private void applyAutoState(boolean isAuto) {
    }

    /**
     * Saves the chosen power entry's value and commits at once, without waiting for the auto
     * button, then moves the adapter's selection to the tapped row.
     */
    private AdapterView.OnItemClickListener powerItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            editor.putString("transimssion_poweredittextauto", transimssionPowerList.get(position).getValue());
            editor.commit();
            ((AutoTransimssionPowerAdapter) parent.getAdapter()).setPosition(position);
        }
    };// 监听器

    /**
     * Copies only the UUID part of the tapped "UUID;label" row into the text field; nothing is
     * saved until the auto button is pressed.
     */
    private AdapterView.OnItemClickListener uuidItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            uuidEditText.setText(uuidList.get(position).split(";")[0]);
        }

    };

    /**
     * Sets the list's height to the sum of its rows plus the dividers between them, so that every
     * row is shown at once. Example: three 48px rows with a 2px divider give 144 + 2*2 = 148px.
     */
    public void fitUuidListHeight(ListView listView) {
        AutoUUIDAdapter listAdapter = (AutoUUIDAdapter) listView
                .getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;

        for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
            // listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            // An UNSPECIFIED spec with no size lets each row report its natural height.
            // 计算子项View 的宽高
            listItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }

        // There are count - 1 dividers, because none comes after the last row.
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Same height calculation as fitUuidListHeight, but cast to the power list's adapter type.
     */
    public void fitTransimssionPowerListHeight(ListView listView) {
        AutoTransimssionPowerAdapter listAdapter = (AutoTransimssionPowerAdapter) listView
                .getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;

        for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
            // listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            // 计算子项View 的宽高
            listItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_autosettings);
        applyAutoState(false);
        final ImageButton backButton = (ImageButton) findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AutoSettingsActivity.this.finish();
            }
        });// back按钮
        // Every key read below, and every key written by the listeners and the auto button, lives
        // in this one preferences file.
        preferences = getSharedPreferences("mima", Context.MODE_PRIVATE);
        majorCheckBox = (CheckBox) findViewById(R.id.majorcheckedauto);
        majorCheckBox.setChecked(preferences.getBoolean("majorcheckedauto", true));
        minorCheckBox = (CheckBox) findViewById(R.id.minorcheckedauto);
        minorCheckBox.setChecked(preferences.getBoolean("minorcheckedauto", true));
        xuliehaoCheckBox = (CheckBox) findViewById(R.id.xuliehaocheckedauto);
        xuliehaoCheckBox.setChecked(preferences.getBoolean("xuliehaocheckedauto", true));
        deviceNameCheckBox = (CheckBox) findViewById(R.id.devicenamecheckedauto);
        deviceNameCheckBox.setChecked(preferences.getBoolean("devicenamecheckedauto", true));
        uuidCheckBox = (CheckBox) findViewById(R.id.uuidcheckedauto);
        uuidCheckBox.setChecked(preferences.getBoolean("uuidcheckedauto", true));
        transimssionPowerCheckBox = (CheckBox) findViewById(R.id.transimssion_powercheckedauto);
        transimssionPowerCheckBox.setChecked(preferences.getBoolean("transimssion_powercheckedauto", true));

       changePasswordCheckBox = (CheckBox) findViewById(R.id.change_passwordcheckedauto);
        changePasswordCheckBox.setChecked(preferences.getBoolean("change_passwordcheckedauto", true));

        broadcastIntervalCheckBox = (CheckBox) findViewById(R.id.ckb_broadcastinterval);
        broadcastIntervalCheckBox.setChecked(preferences.getBoolean("broadcastintervalauto", true));

        // Each of major, minor and serial has a pair of boxes that act as opposites, with a single
        // stored boolean deciding which box of the pair is checked.
        final CheckBox majorCheckBox1 = (CheckBox) findViewById(R.id.majorchecked);
        final CheckBox minorCheckBox1 = (CheckBox) findViewById(R.id.minorchecked);
        final CheckBox xuliehaoCheckBox1 = (CheckBox) findViewById(R.id.xuliehaochecked);
        final CheckBox majorCheckBox2 = (CheckBox) findViewById(R.id.majorchecked1);
        final CheckBox minorCheckBox2 = (CheckBox) findViewById(R.id.minorchecked1);
        final CheckBox xuliehaoCheckBox2 = (CheckBox) findViewById(R.id.xuliehaochecked1);
        final EditText majorEditText = ((EditText) findViewById(R.id.majoredittext));
        final EditText minorEditText = ((EditText) findViewById(R.id.minoredittext));
        final EditText xuliehaoEditText = ((EditText) findViewById(R.id.xuliehaoedittext));
        final EditText deviceNameEditText = ((EditText) findViewById(R.id.devicenameedittext));
          final EditText resetEditText = ((EditText) findViewById(R.id.resetedittext));
        final EditText changePasswordEditText = (EditText) findViewById(R.id.change_passwordedittext);

        final EditText broadcastIntervalEditText = ((EditText) findViewById(R.id.ed_broadcastinterval));

        uuidEditText = ((EditText) findViewById(R.id.uuidedittext));
        majorEditText.setText(preferences.getString("major", ""));
        minorEditText.setText(preferences.getString("minor", ""));
        xuliehaoEditText.setText(preferences.getString("xuliehaoauto", ""));
        uuidEditText.setText(preferences.getString("uuidauto", ""));
        resetEditText.setText(preferences.getString("resetauto", ""));
        deviceNameEditText.setText(preferences.getString("devicenameauto", "xxxxx_"));
      
        changePasswordEditText.setText(preferences.getString("change_passwordedittextauto", ""));
      
        broadcastIntervalEditText.setText(preferences.getString("broadcastinterval", ""));
        // Must be created before the listeners below are registered, since they all write through
        // it.
        editor = preferences.edit();
        majorCheckBox1.setChecked(preferences.getBoolean("majorchecked", false));
        minorCheckBox1.setChecked(preferences.getBoolean("minorchecked", false));
        xuliehaoCheckBox1.setChecked(preferences.getBoolean("xuliehaochecked", false));
        // The second box of each pair starts as the opposite of the stored flag.
        majorCheckBox2.setChecked(!preferences.getBoolean("majorchecked", false));
        minorCheckBox2.setChecked(!preferences.getBoolean("minorchecked", false));
        xuliehaoCheckBox2.setChecked(!preferences.getBoolean("xuliehaochecked", false));
        // Checking one box unchecks its partner, and the partner's listener then stores the same
        // value again. This stops there because setChecked does not notify when the state is
        // already unchanged. The next two pairs follow the same pattern.
        majorCheckBox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundbutton, boolean isChecked) {
                editor.putBoolean("majorchecked", isChecked);
                majorCheckBox2.setChecked(!isChecked);
                editor.commit();
            }

        });
        majorCheckBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundbutton, boolean isChecked) {
                editor.putBoolean("majorchecked", !isChecked);
                majorCheckBox1.setChecked(!isChecked);
                editor.commit();
            }

        });// Major监听器
        minorCheckBox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundbutton, boolean isChecked) {
                editor.putBoolean("minorchecked", isChecked);
                minorCheckBox2.setChecked(!isChecked);
                editor.commit();
            }

        });
        minorCheckBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundbutton, boolean isChecked) {
                editor.putBoolean("minorchecked", !isChecked);
                minorCheckBox1.setChecked(!isChecked);
                editor.commit();
            }

        });// Minor监听器
        xuliehaoCheckBox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundbutton, boolean isChecked) {
                editor.putBoolean("xuliehaochecked", isChecked);
                xuliehaoCheckBox2.setChecked(!isChecked);
                editor.commit();
            }

        });
        xuliehaoCheckBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundbutton, boolean isChecked) {
                editor.putBoolean("xuliehaochecked", !isChecked);
                xuliehaoCheckBox1.setChecked(!isChecked);
                editor.commit();
            }

        });// 序列号监听器
        // These five fixed entries always come first; the save logic relies on there being exactly
        // five of them.
        uuidList.add("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0;" + getString(R.string.airlocate));
        uuidList.add("FDA50693-A4E2-4FB1-AFCF-C6EB07647825;" + getString(R.string.weixin));
        uuidList.add("B9407F30-F5F8-466E-AFF9-25556B57FE6D;" + getString(R.string.estimote));
        uuidList.add("74278BDA-B644-4520-8F0C-720EAF059935;" + getString(R.string.uuid));
        uuidList.add("AB8190D5-D11E-4941-ACC4-42F30510B408;" + getString(R.string.uuid));// 几个默认的UUID
        // Saved UUIDs are stored as "uuid0".."uuid(n-1)", with n kept in "uuidsize", and are
        // appended after the fixed entries.
        int uuidsize = preferences.getInt("uuidsize", 0);
        for (int i = 0; i < uuidsize; i++) {
            uuidList.add(preferences.getString("uuid" + i, "") + ";" + getString(R.string.uuid));
        }// 读取保存的uuid
        ListView listView = (ListView) findViewById(R.id.uuidlistview);
        // The list must hold its adapter before it is measured, because the fit helper returns
        // early when there is no adapter.
        listView.setAdapter(new AutoUUIDAdapter(getApplicationContext(), uuidList, true));
        fitUuidListHeight(listView);
        listView.setOnItemClickListener(uuidItemClickListener);// 设置uuid列表
        initTransimssionPowerList();
        ListView powerListView = (ListView) findViewById(R.id.transimssion_powerlistview);
        AutoTransimssionPowerAdapter transimssionPowerAdapter = new AutoTransimssionPowerAdapter(getApplicationContext(), transimssionPowerList);
        powerListView.setAdapter(transimssionPowerAdapter);
        // The stored power value is parsed and used directly as a row index, which works because
        // each entry's value equals its position; with no stored value, row 0 is selected.
        transimssionPowerAdapter.setPosition(Integer.parseInt(preferences.getString("transimssion_poweredittextauto", "0")));
        fitTransimssionPowerListHeight(powerListView);
        powerListView.setOnItemClickListener(powerItemClickListener);
        Button autoButton = (Button) findViewById(R.id.auto_button);
        // Checks the inputs in order and returns at the first one that fails, after a toast. Only
        // then are all values and flags put into the editor, and they are committed just before
        // the device list is opened.
        autoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The major and minor checks share one try block and one tip message, so empty
                    // or non-numeric text in either field fails here.
                    if (Integer.parseInt(majorEditText.getText().toString().trim()) > 65535) {
                        Toast.makeText(getApplicationContext(), getString(R.string.majortip), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (Integer.parseInt(minorEditText.getText().toString().trim()) > 65535) {
                        Toast.makeText(getApplicationContext(), getString(R.string.majortip), Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (NumberFormatException exception) {
                    Toast.makeText(getApplicationContext(), getString(R.string.majortip), Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    if (Integer.parseInt(xuliehaoEditText.getText().toString().trim()) > 65535) {
                        Toast.makeText(getApplicationContext(), getString(R.string.serialidtip), Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (NumberFormatException exception) {
                    Toast.makeText(getApplicationContext(), getString(R.string.serialidtip), Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    if (deviceNameEditText.getText().toString().trim().length() > 12) {
                        Toast.makeText(getApplicationContext(), getString(R.string.ibeacon_nametip), Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (NumberFormatException exception) {
                    Toast.makeText(getApplicationContext(), getString(R.string.ibeacon_nametip), Toast.LENGTH_SHORT).show();
                    return;
                }
                //broadcasting interval
                try {
                    // Only whole numbers from 1 to 10 pass, so "0", "11" and empty text all show
                    // the interval tip.
                    int interval = Integer.parseInt(broadcastIntervalEditText.getText().toString().trim());
                    if (interval < 1 || interval > 10) {
                        Toast.makeText(getApplicationContext(), getString(R.string.broadcasting_interval_tip), Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (NumberFormatException exception) {
                    Toast.makeText(getApplicationContext(), getString(R.string.broadcasting_interval_tip), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The reset password must be exactly 8 characters after trimming, and this check
                // runs whether or not any option is checked.
                if (resetEditText.getText().toString().trim().length() != 8) {
                    Toast.makeText(getApplicationContext(), "password " + getString(R.string.changpasswordtip2), Toast.LENGTH_SHORT).show();
                    return;
                } else editor.putString("resetauto", resetEditText.getText().toString().trim());
                editor.putString("major", majorEditText.getText().toString().trim());
                editor.putString("minor", minorEditText.getText().toString().trim());
                editor.putString("xuliehaoauto", xuliehaoEditText.getText().toString().trim());
                editor.putString("uuidauto", uuidEditText.getText().toString().trim());

                editor.putString("devicenameauto", deviceNameEditText.getText().toString().trim());
                editor.putString("change_passwordedittextauto", changePasswordEditText.getText().toString().trim());
                editor.putString("broadcastinterval", broadcastIntervalEditText.getText().toString().trim());
                // Looks for the typed UUID among the list's UUID parts.
                boolean uuidListed = false;
                for (int i = 0; i < uuidList.size(); i++) {
                    if (uuidList.get(i).split(";")[0].equals(uuidEditText.getText().toString().trim())) {
                        uuidListed = true;
                        break;
                    }
                }
                // a new UUID is stored after the saved ones (the list starts with 5 defaults)
                if (!uuidListed) {
                    // A new UUID goes into the next free slot after the saved ones. Example: 5
                    // fixed entries plus 2 saved ones give a size of 7, so it is stored as "uuid2"
                    // and uuidsize becomes 3, which makes onCreate load it next time.
                    editor.putString("uuid" + (uuidList.size() - 5), uuidEditText.getText().toString().trim());
                    editor.putInt("uuidsize", uuidList.size() - 4);
                }
                editor.putBoolean("majorcheckedauto", majorCheckBox.isChecked());
                editor.putBoolean("minorcheckedauto", minorCheckBox.isChecked());
                editor.putBoolean("xuliehaocheckedauto", xuliehaoCheckBox.isChecked());
                editor.putBoolean("uuidcheckedauto", uuidCheckBox.isChecked());
                editor.putBoolean("devicenamecheckedauto", deviceNameCheckBox.isChecked());
                editor.putBoolean("change_passwordcheckedauto", changePasswordCheckBox.isChecked());
                editor.putBoolean("transimssion_powercheckedauto", transimssionPowerCheckBox.isChecked());
                editor.putBoolean("broadcastintervalauto", broadcastIntervalCheckBox.isChecked());
                // Counts the checked options, up to eight, and stores the total as "autocount".
                int count = 0;
                if (majorCheckBox.isChecked()) {
                    count++;
                }
                if (minorCheckBox.isChecked()) {
                    count++;
                }
                if (xuliehaoCheckBox.isChecked()) {
                    count++;
                }
                if (uuidCheckBox.isChecked()) {
                    count++;
                }
                if (deviceNameCheckBox.isChecked()) {
                    count++;
                }
                // The new password's 8-character rule is only checked when change password is
                // checked; failing it returns before the commit, and a fresh editor drops the values
                // put above so that a later listener commit does not save them.
                if (changePasswordCheckBox.isChecked()) {
                    if (changePasswordEditText.getText().toString().trim().length() != 8) {
                        Toast.makeText(getApplicationContext(), "chang password " + getString(R.string.changpasswordtip2), Toast.LENGTH_SHORT).show();
                        editor = preferences.edit();
                        return;
                    } else {
                        count++;
                    }
                }
                if (transimssionPowerCheckBox.isChecked()) {
                    count++;
                }
                if (broadcastIntervalCheckBox.isChecked()) {
                    count++;
                }
                // All puts made since the last commit, from both the validation steps and the
                // flags, are written here in a single commit.
                editor.putInt("autocount", count);
                editor.commit();
                // A new UUID joins the list too, so the next new one saved from this screen takes
                // the next slot.
                if (!uuidListed) {
                    uuidList.add(uuidEditText.getText().toString().trim() + ";" + getString(R.string.uuid));
                    ((AutoUUIDAdapter) listView.getAdapter()).notifyDataSetChanged();
                    fitUuidListHeight(listView);
                }
                // Opened only after the commit, so the next screen reads the settings just saved.
                Intent intent = new Intent(AutoSettingsActivity.this, AutoDeviceListActivity.class);
                startActivity(intent);
            }
        });

    }

    /**
     * Builds the eight fixed power entries, each with meters, value and text strings; the values
     * run from "0" to "7", matching their list positions.
     */
    private void initTransimssionPowerList() {

        TransimssionPower transimssionPower0 = new TransimssionPower();
        transimssionPower0.setMeters("2");
        transimssionPower0.setValue("0");
        transimssionPower0.setText("-30");

        TransimssionPower transimssionPower1 = new TransimssionPower();
        transimssionPower1.setMeters("7");
        transimssionPower1.setValue("1");
        transimssionPower1.setText("-20");

        TransimssionPower transimssionPower2 = new TransimssionPower();
        transimssionPower2.setMeters("10");
        transimssionPower2.setValue("2");
        transimssionPower2.setText("-16");

        TransimssionPower transimssionPower3 = new TransimssionPower();
        transimssionPower3.setMeters("15");
        transimssionPower3.setValue("3");
        transimssionPower3.setText("-12");

        TransimssionPower transimssionPower4 = new TransimssionPower();
        transimssionPower4.setMeters("22");
        transimssionPower4.setValue("4");
        transimssionPower4.setText("-8");

        TransimssionPower transimssionPower5 = new TransimssionPower();
        transimssionPower5.setMeters("27");
        transimssionPower5.setValue("5");
        transimssionPower5.setText("-4");

        TransimssionPower transimssionPower6 = new TransimssionPower();
        transimssionPower6.setMeters("50");
        transimssionPower6.setValue("6");
        transimssionPower6.setText("0");

        TransimssionPower transimssionPower7 = new TransimssionPower();
        transimssionPower7.setMeters("90");
        transimssionPower7.setValue("7");
        transimssionPower7.setText("4");

        // The order in which entries are added sets the row indices that
        // "transimssion_poweredittextauto" is parsed back into.
        transimssionPowerList.add(transimssionPower0);
        transimssionPowerList.add(transimssionPower1);
        transimssionPowerList.add(transimssionPower2);
        transimssionPowerList.add(transimssionPower3);
        transimssionPowerList.add(transimssionPower4);
        transimssionPowerList.add(transimssionPower5);
        transimssionPowerList.add(transimssionPower6);
        transimssionPowerList.add(transimssionPower7);
    }
}
