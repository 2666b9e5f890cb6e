package com.veldelio.multibeacon.testutil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.veldelio.multibeacon.DetailActivity;
import com.veldelio.multibeacon.DeviceListActivity;
import com.veldelio.multibeacon.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

import host.Beacons;
import host.HostRule;
import host.Start;

/** Drives the detail screens in tests: open a beacon's settings, read and tap rows, answer dialogs. */
public class DetailUi {

    /** The list screen the last open() tapped. */
    public static DeviceListActivity list;

    private static ShadowActivity.IntentForResult started;

    /** Starts the list, lets the beacons advertise and taps the beacon's row; the HUD says connecting. */
    public static void tapInList(HostRule host, String mac) throws InterruptedException {
        list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        tapRow(host, mac);
    }

    private static void tapRow(HostRule host, String mac) throws InterruptedException {
        for (int round = 0; round < 2; round++) {
            Beacons.current.advertise();
            Start.settle(1000);
        }
        type(list, R.id.edittextname, mac);
        Start.settle(100);
        RecyclerView rows = list.findViewById(R.id.devicelist_recycle);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        Start.settle(0);
    }

    /** Closes the settings screen, hands its result back to the list and taps the beacon there again. */
    public static ActivityController<DetailActivity> reopen(ActivityController<DetailActivity> detail, HostRule host, String mac)
            throws InterruptedException {
        HostRule.idle(300);
        shadowOf(list).receiveResult(started.intent, shadowOf(detail.get()).getResultCode(), shadowOf(detail.get()).getResultIntent());
        detail.pause().stop().destroy();
        tapRow(host, mac);
        return opened();
    }

    /** Taps the beacon in the list and opens the settings screen the list starts once it is read. */
    public static ActivityController<DetailActivity> open(HostRule host, String mac) throws InterruptedException {
        tapInList(host, mac);
        return opened();
    }

    /** The settings screen the list starts once the tapped beacon is connected and read. */
    public static ActivityController<DetailActivity> opened() throws InterruptedException {
        Start.settle(3000);
        do {
            started = shadowOf(list).getNextStartedActivityForResult();
        } while (started != null && !DetailActivity.class.getName().equals(started.intent.getComponent().getClassName()));
        assertEquals(3, started.requestCode);
        return Robolectric.buildActivity(DetailActivity.class, started.intent).setup();
    }

    /** The rows shown (label to value) of a screen built on the detil layout. */
    public static Map<String, String> rows(Activity screen) {
        RecyclerView list = Start.find(screen.getWindow().getDecorView(), RecyclerView.class);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        Map<String, String> rows = new LinkedHashMap<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            rows.put(text(row, R.id.item_name), text(row, R.id.item_value));
        }
        return rows;
    }

    /** Taps the row labelled with the string resource and returns the screen it starts, if any. */
    public static Intent tap(Activity screen, int label) {
        RecyclerView list = Start.find(screen.getWindow().getDecorView(), RecyclerView.class);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        String text = screen.getString(label);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (text(row, R.id.item_name).equals(text)) row.performClick();
        }
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Opens the editor the detail screen started, lets the test edit it, and comes back. */
    public static <T extends Activity> T edit(ActivityController<? extends Activity> detail, int label, Class<T> editor) {
        Intent intent = tap(detail.get(), label);
        detail.pause();
        return Robolectric.buildActivity(editor, intent).setup().get();
    }

    /** Types into the latest dialog's password field (when given) and presses its OK button. */
    public static void confirm(String password) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (password != null) ((EditText) dialog.findViewById(R.id.et_data)).setText(password);
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        HostRule.idle(0);
    }

    /** The latest toast, once the main looper has shown it. */
    public static String toast() {
        HostRule.idle(0);
        return ShadowToast.getTextOfLatestToast();
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    public static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }
}
