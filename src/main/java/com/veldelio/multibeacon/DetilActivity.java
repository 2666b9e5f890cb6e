/*
 * Shows and edits the settings of one connected beacon. onCreate builds the toolbar and list,
 * looks up the open connection by the "mac" extra, fills the row labels, then prepares the
 * preferences and a spinner dialog. onResume attaches the click and connection listeners and loads
 * the connection's current setting values into the adapter. Labels, values and visibility flags
 * are three parallel lists whose indices must line up, and the click handler maps those same
 * indices to editor screens. A reset dialog writes a typed password through the connection; a
 * write result, a disconnect or a failed connect ends the screen, and finishing disconnects.
 */
package com.veldelio.multibeacon;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melrelix.beaconset.ConnectionState;
import com.melrelix.beaconset.MinewBeaconConnection;
import com.melrelix.beaconset.MinewBeaconConnectionListener;
import com.melrelix.beaconset.MinewBeaconSetting;
import com.dorlarix.BeaconConf.adapter.DetilListAdapter;
import com.dorlarix.BeaconConf.adapter.RecycleViewDivider;

import java.util.ArrayList;
import java.util.List;

public class DetilActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    /** The editor "type" code of each row's field, as DetailActivity passes it. */
    private static final int[] ROW_TYPES = {1, 2, 3, 4, 5, 6, 7, 9, 10, 11};
    public DetilListAdapter adapter;

    private MinewBeaconConnection connection;
    private MinewBeaconSetting setting;

    public static boolean isActive;

    private TextView resetPasswordView;

    /**
     * Rebuilt each time the reset view is tapped; the positive button reads passwordInput from the
     * most recent inflation.
     */
    private View dialogView;
    private EditText passwordInput;
    /**
     * Shown after a reset write is sent and dismissed when onWriteSettings reports the result.
     */
    private ProgressDialog progressDialog;


    /**
     * Keeps the last reset password under "resortpwd" so the next reset dialog opens pre-filled;
     * assigned in onCreate, before any click can read it.
     */
    private SharedPreferences preferences;

    private void setLoading(boolean loading) {
    }


    /**
     * Creates the adapter, so it must run before setupItemNames and setListeners, which both use
     * it. The up arrow enabled here is handled in onOptionsItemSelected.
     */
    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.bt);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        recyclerView = (RecyclerView) findViewById(R.id.bs);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new DetilListAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new RecycleViewDivider(this, LinearLayoutManager.HORIZONTAL));

        resetPasswordView = (TextView) findViewById(R.id.am);
    }

    /**
     * The connection is looked up in the shared static map by the mac passed in the intent; it is
     * null when the map has no entry for that mac, which onResume and finish check for.
     */
    private void loadConnection() {
        Intent intent = getIntent();
        String mac = intent.getStringExtra("mac");
        connection = MinewBeaconConnection.minewBeaconConnections.get(mac);
    }

    /**
     * Builds 18 labels whose positions must match getSettingValues and getDefaultVisibility one
     * for one: index 0 labels the uuid, and index 17 labels the cert data.
     */
    private void setupItemNames() {
        List<String> names = new ArrayList<>();
        names.add(getString(R.string.nb));
        names.add(getString(R.string.hv));
        names.add(getString(R.string.ia));
        names.add(getString(R.string.i1));
        names.add(getString(R.string.me));
        names.add(getString(R.string.bo));
        // Only the label at index 6 varies. Service data starting "A5FD…" picks d7, "0000…" picks
        // la, and a null beacon or null service data lands in the catch, which also picks la.
        try {
            if (connection.mBeacon.getServiceData().startsWith("F1FF") || connection.mBeacon.getServiceData()
                    .startsWith("A5FD") || connection.mBeacon.getServiceData()
                    .startsWith("81AB")) {
                names.add(getString(R.string.d7));
            } else {
                names.add(getString(R.string.la));
            }
        } catch (NullPointerException e) {
            names.add(getString(R.string.la));
        }
        names.add(getString(R.string.hh));
        names.add(getString(R.string.c8));
        names.add(getString(R.string.k4));

        names.add(getString(R.string.i0));

        names.add(getString(R.string.ic));

        names.add(getString(R.string.lr));
        names.add(getString(R.string.gt));
        names.add(getString(R.string.fv));
        names.add(getString(R.string.ln));
        names.add(getString(R.string.ls));
        names.add(getString(R.string.k0));

        adapter.setListname(names);
    }

    /**
     * Reads the values in the same order as the labels; numeric fields are turned into strings by
     * concatenating "", so a major of 10001 becomes "10001".
     */
    private List<String> getSettingValues() {
        List<String> list = new ArrayList<>();
        list.add(setting.getUuid());
        list.add(setting.getMajor() + "");
        list.add(setting.getMinor() + "");
        list.add(setting.getCalibratedTxPower() + "");
        list.add(setting.getTxPower() + "");
        list.add(setting.getBroadcastInterval() + "");
        list.add(setting.getDeviceId());
        list.add(setting.getName());
        list.add(setting.getMode() + "");
        list.add(setting.getPassword());
        list.add(setting.getManufacture());
        list.add(setting.getModel() + "");
        list.add(setting.getSN());
        list.add(setting.getHardware());
        list.add(setting.getFirmware());
        list.add(setting.getSoftware());
        list.add(setting.getSystemId());
        list.add(setting.getCertData());
        return list;
    }

    /**
     * Only the first ten rows (indices 0–9) are shown; these are exactly the positions the click
     * handler can open, while rows 10–17 stay hidden.
     */
    private List<Boolean> getDefaultVisibility() {
        List<Boolean> visibilities = new ArrayList<>();
        visibilities.add(true);// uuid
        visibilities.add(true);// major
        visibilities.add(true);// minor
        visibilities.add(true);// calibrationTxPower
        visibilities.add(true);// transmissionPower
        visibilities.add(true);// boradcast interval
        visibilities.add(true);// deviceId
        visibilities.add(true);// name
        visibilities.add(true);// mode
        visibilities.add(true);// password
        visibilities.add(false);// manufacture
        visibilities.add(false);
        visibilities.add(false);
        visibilities.add(false);
        visibilities.add(false);
        visibilities.add(false);
        visibilities.add(false);
        visibilities.add(false);

        return visibilities;
    }

    private void setListeners() {
        adapter.setOnItemClickLitener(new DetilListAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = null;
                // Several rows share one editor and tell it which field to edit through
                // "type", the code DetailActivity passes for the same field. For example, tapping
                // row 7 opens Measured_PowerActivity with type 9 (name), and rows 3 and 6 open the
                // same screen. Any position not listed returns without opening anything.
                switch (position) {
                    case 0:
                        intent = new Intent(DetilActivity.this, UUIDActivity.class);
                        break;
                    case 1:
                    case 2:
                        intent = new Intent(DetilActivity.this, MajorMinorActivity.class);
                        intent.putExtra("type", ROW_TYPES[position]);
                        break;
                    case 4:
                        intent = new Intent(DetilActivity.this, TransmissionPowerActivity.class);
                        break;

                    case 3:
                    case 6:
                    case 7:
                        intent = new Intent(DetilActivity.this, Measured_PowerActivity.class);
                        intent.putExtra("type", ROW_TYPES[position]);
                        break;
                    case 5:
                    case 8:
                        intent = new Intent(DetilActivity.this, BroadCastingIntervalActivity.class);
                        intent.putExtra("type", ROW_TYPES[position]);
                        break;
                    case 9:
                        intent = new Intent(DetilActivity.this, ChangPassWordActivity.class);
                        break;
                    default:
                        return;
                }
                // The editor receives the mac from the connection's own setting, so it can find
                // the same connection in the shared map.
                intent.putExtra("mac", connection.setting.getMacAddress());
                startActivity(intent);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });

        // The dialog is pre-filled with the stored password, and the cursor is placed after its
        // last character.
        resetPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogView = View.inflate(DetilActivity.this, R.layout.b3, null);
                passwordInput = (EditText) dialogView.findViewById(R.id.ci);
                String pwd = preferences.getString("resortpwd", "");
                passwordInput.setText(pwd);
                passwordInput.setSelection(pwd.length());
                AlertDialog.Builder builder = new AlertDialog.Builder(DetilActivity.this);
                builder.setTitle(getResources().getString(R.string.jz)).setMessage(getResources()
                                .getString(R.string.hk));
                builder.setView(dialogView);
                builder.setNegativeButton(getResources().getString(R.string.bu), new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(getResources().getString(R.string.iv), new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // An empty or whitespace-only entry shows a toast and sends nothing;
                        // otherwise the trimmed text is both written to the beacon and stored.
                        if (!(passwordInput.getText().toString().trim().length() > 0)) {
                            Toast.makeText(DetilActivity.this.getApplicationContext(),
                                    DetilActivity.this.getResources()
                                            .getString(R.string.iz), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        connection.writeSetting(passwordInput.getText().toString().trim());
                        // The password is stored as soon as the write is sent, before the beacon
                        // reports success or failure; commit saves it synchronously.
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("resortpwd", passwordInput.getText().toString().trim());
                        editor.commit();
                        // The spinner stays up until onWriteSettings dismisses it.
                        progressDialog.setMessage(getString(R.string.lg));
                        progressDialog.show();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

        connection.setMinewBeaconConnectionListener(new MinewBeaconConnectionListener() {

            @Override
            public void onChangeState(MinewBeaconConnection connection, ConnectionState
                    connectionState) {
                // A disconnect or a failed connect closes the screen. finish is posted through
                // runOnUiThread so it runs on the main thread, whatever thread delivers the
                // callback.
                switch (connectionState) {
                    case BeaconStatus_Disconnect:
                    case BeaconStatus_ConnectFailed:
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                finish();
                            }

                        });
                        break;
                }
            }

            @Override
            public void onWriteSettings(final MinewBeaconConnection connection, final boolean
                    success, boolean complete) {
                // The connection parameter shadows the field. A successful write shows a toast and
                // finishes. A failed write while the beacon is still connected shows a toast and
                // keeps the screen open. A failed write after the link dropped finishes with no
                // toast.
                progressDialog.dismiss();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            Toast.makeText(DetilActivity.this.getApplicationContext(),
                                    DetilActivity.this.getResources().getString(R.string.lf), Toast.LENGTH_SHORT)
                                    .show();
                        } else if (connection.state == ConnectionState.BeaconStatus_Connected) {
                            Toast.makeText(DetilActivity.this.getApplicationContext(),
                                    DetilActivity.this.getResources().getString(R.string.le), Toast.LENGTH_SHORT)
                                    .show();
                            return;
                        }
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Every exit path, including the up arrow and the connection callbacks, comes through here, so
     * leaving the screen also drops the beacon link when there is one.
     */
    @Override
    public void finish() {
        super.finish();
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * A plain spinner that back can cancel but an outside touch cannot; the cancel listener is
     * empty, so cancelling only hides it.
     */
    protected void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(null);
        progressDialog.setIcon(null);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);

    }

    /**
     * The call order matters. initViews creates the adapter, and loadConnection supplies the
     * connection, before setupItemNames reads both. The preferences and spinner are ready before
     * onResume attaches the listeners that use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ax);
        setLoading(false);

        initViews();
        loadConnection();
        setupItemNames();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        initProgressDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the screen, but the event is still passed to super, and its result is what
        // gets returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on every return to the screen, so values changed in an editor screen show up here. The
     * setting is re-read from the connection and loaded into the adapter each time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // With no connection left for the mac there is nothing to show or edit.
        if (connection == null) {
            finish();
            return;
        }
        setListeners();

        setting = connection.setting;
        List<String> settingsValue = getSettingValues();
        adapter.setData(settingsValue, getDefaultVisibility());

    }

    @Override
    protected void onStop() {
        super.onStop();
    }


}
