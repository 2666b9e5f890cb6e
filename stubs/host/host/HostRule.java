/*
 * Prepares Robolectric as the app's Android host, for every test (as a JUnit rule) and for the
 * start runner (prepare/release): resets the beacon library's singletons and static maps, turns
 * Bluetooth on, grants the app's runtime permissions, makes ConnectService reachable through
 * bindService, and puts the beacons of stubs/host/beacons.txt in play (host.Beacons).
 * Use: {@code @Rule public HostRule host = new HostRule();} then host.advertise(ms) for a round of
 * advertisements, HostRule.idle(ms) to move the clock, host.beacon(MAC) for a beacon's values,
 * writes and flags (silent, off).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.melrelix.beaconset.ConnectService;
import com.melrelix.beaconset.MinewBeaconConnection;
import com.melrelix.beaconset.MinewBeaconManager;
import com.melrelix.beaconset.batchconfig.BatchConfigInfo;
import com.melrelix.beaconset.scanner.JellyBeanScanner;
import com.melrelix.beaconset.scanner.LolipopScanner;
import com.melrelix.beaconset.scanner.LollipopScanner;
import com.melrelix.beaconset.scanner.OreoScanner;
import com.melrelix.device.baseblelibaray.BaseBleManager;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;

public class HostRule extends ExternalResource {
    public static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA};
    private static ServiceController<ConnectService> service;

    @Override
    protected void before() throws IOException {
        prepare();
    }

    @Override
    protected void after() {
        release();
    }

    public static Beacons prepare() throws IOException {
        for (Class<?> c : new Class<?>[]{MinewBeaconManager.class, LollipopScanner.class, LolipopScanner.class, JellyBeanScanner.class}) {
            ReflectionHelpers.setStaticField(c, "single", null);
            ReflectionHelpers.setStaticField(c, "mContext", null);
        }
        ReflectionHelpers.setStaticField(OreoScanner.class, "single", null);
        ReflectionHelpers.setStaticField(BaseBleManager.class, "instance", null);
        ReflectionHelpers.setStaticField(BatchConfigInfo.class, "instance", null);
        BaseBleManager.bluetoothGatts.clear();
        MinewBeaconConnection.minewBeaconConnections.clear();

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        service = Robolectric.buildService(ConnectService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConnectService.class), service.get().onBind(null));
        return Beacons.current = Beacons.load(System.getProperty("beacons", "stubs/host/beacons.txt"));
    }

    public static void release() {
        if (service != null) service.destroy();
        service = null;
        Beacons.current = null;
    }

    /** One round of advertisements, then the clock moves on ms (what falls due on the main looper runs). */
    public void advertise(long ms) {
        Beacons.current.advertise();
        idle(ms);
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Waits (10 s at most each) for the threads the app's screens started, all named by Java's
     * default "Thread-N", to end.
     */
    public static void joinAppThreads() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            try {
                if (t.getName().startsWith("Thread-") && t != Thread.currentThread()) t.join(10000);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public Beacons.Beacon beacon(String mac) {
        return Beacons.current.get(mac);
    }
}
