package telsavan.location;

import android.content.Context;

import com.brilevex.common.BrilevexApplication;
import com.brilevex.pps.GpsState;
import com.brilevex.pps.LocationFix;
import com.brilevex.pps.PhilippeLocationManager;

/**
 * PhilippeLocationManager under the names the field test screen uses.
 */
public class DeviceIds {

    private final PhilippeLocationManager manager;

    protected DeviceIds(PhilippeLocationManager manager) {
        this.manager = manager;
    }

    public static DeviceIds getInstance(Context context, boolean primary) {
        return new DeviceIds(PhilippeLocationManager.getInstance(context, primary));
    }

    public void addListener(NetworkListener listener, BrilevexApplication application) {
        manager.addListener(listener, application);
    }

    public void removeListener(NetworkListener listener) {
        manager.removeListener(listener);
    }

    public boolean hasGps() {
        return manager.isGpsEnabled();
    }

    public boolean isSupported() {
        return manager.isGpsEnabled();
    }

    public GpsState getStatus() {
        return manager.getGpsState();
    }

    public LocationFix getLastPosition() {
        return manager.getLastFix();
    }
}
