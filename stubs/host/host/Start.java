/*
 * The start runner (README, "Start"): starts the app the way Android would, with Robolectric as the
 * host. It resolves the MAIN/LAUNCHER activity from the manifest, starts it with Bluetooth on and
 * the permissions granted (HostRule.prepare), lets the stand-in beacons of stubs/host/beacons.txt
 * advertise while the clock moves on a few seconds, and prints what the list screen shows: the
 * toolbar, then one line a row. Run by the Maven profile "start"; not part of the test run.
 * settle(), rows() and find() are also the list tests' helpers.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Beacons beacons = HostRule.prepare();
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class), launch).setup().get();
            for (int second = 0; second < 4; second++) {
                beacons.advertise();
                settle(1000);
            }
            System.out.println("== " + launch.getComponent().getShortClassName() + ": " + describe(find(screen.getWindow().getDecorView(), Toolbar.class)));
            for (String row : rows(screen)) System.out.println(row);
        } finally {
            HostRule.release();
        }
    }

    /**
     * Moves the main looper on ms, then lets the work the screens hand to other threads finish (the
     * list's one-second refresh sorts on a worker thread, its filter runs on a looper of its own)
     * and runs what that work posted back, with the layout it asks for.
     */
    public static void settle(long ms) throws InterruptedException {
        HostRule.idle(ms);
        for (int round = 0; round < 2; round++) {
            HostRule.joinAppThreads();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper == Looper.getMainLooper() || !looper.getThread().isAlive()) continue;
                try {
                    shadowOf(looper).idle();
                } catch (IllegalStateException quit) { // the filter's looper may quit between the check and idle
                    looper.getThread().join(1000);
                    if (looper.getThread().isAlive()) throw quit;
                }
            }
            HostRule.idle(20);
        }
    }

    /** The rows of the screen's list, each as the adapter fills its row view. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List<String> rows(Activity screen) {
        RecyclerView list = find(screen.getWindow().getDecorView(), RecyclerView.class);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(describe(holder.itemView));
        }
        return rows;
    }

    /** The visible texts and images of a view tree, in order, " | " between; an image by its resource name. */
    public static String describe(View view) {
        StringBuilder out = new StringBuilder();
        describe(view, out);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        String part = null;
        if (view instanceof TextView) {
            part = ((TextView) view).getText().toString();
        } else if (view instanceof ImageView) {
            Drawable d = ((ImageView) view).getDrawable() != null ? ((ImageView) view).getDrawable() : view.getBackground();
            int id = d == null ? 0 : shadowOf(d).getCreatedFromResId();
            if (id > 0 && view.getContext().getPackageName().equals(view.getResources().getResourcePackageName(id))) {
                part = "[" + view.getResources().getResourceEntryName(id) + "]";
            }
        }
        if (part != null && !part.isEmpty()) out.append(out.length() > 0 ? " | " : "").append(part);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), out);
        }
    }

    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
