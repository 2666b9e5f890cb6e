package com.veldelio.multibeacon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melrelix.beaconset.MinewBeaconManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.Deque;

import host.HostRule;

/**
 * The app's screens stacked as Android stacks them: a screen that any screen (or the link) starts
 * opens on top, and a screen that finishes closes and resumes the one below it.
 */
final class Screens {
    final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    Screens() {
        // the local broadcasts the auto list receives keep their receivers in a singleton
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // the launcher binds the connection service before any of these screens can open
        MinewBeaconManager.getInstance(RuntimeEnvironment.getApplication()).startService();
        HostRule.idle(0);
    }

    Activity open(Class<? extends Activity> screen) {
        push(new Intent(RuntimeEnvironment.getApplication(), screen));
        return top();
    }

    Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    <T extends Activity> T top(Class<T> screen) {
        return screen.cast(top());
    }

    /**
     * Moves the clock on ms in short steps (what falls due runs), opening and closing screens as
     * they ask after each step, as Android does within a few milliseconds.
     */
    Screens idle(long ms) {
        for (long step = 0; step < ms; step += 50) {
            HostRule.idle(Math.min(50, ms - step));
            settle();
        }
        return settle();
    }

    private Screens settle() {
        for (boolean changed = true; changed; ) {
            HostRule.idle(0);
            changed = false;
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                push(next);
                changed = true;
            } else if (!stack.isEmpty() && top().isFinishing()) {
                ActivityController<? extends Activity> done = stack.pop();
                done.pause();
                if (!stack.isEmpty()) stack.peek().restart().resume();
                done.stop().destroy();
                changed = true;
            }
        }
        HostRule.joinAppThreads();
        return this;
    }

    /** Taps the view with this id on the top screen, then lets the app answer. */
    Screens tap(int id) {
        top().findViewById(id).performClick();
        return idle(0);
    }

    private void push(Intent intent) {
        ActivityController<? extends Activity> below = stack.peek();
        if (below != null) below.pause();
        try {
            stack.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (below != null) below.stop();
    }
}
