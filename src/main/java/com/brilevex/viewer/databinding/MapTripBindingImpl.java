package com.brilevex.viewer.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.brilevex.viewer.R;
import com.brilevex.viewer.maptrip.StopButton;
import com.google.android.gms.maps.MapView;

public class MapTripBindingImpl extends MapTripBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.map_view, 1);
        sViewsWithIds.put(R.id.stop_layout, 2);
        sViewsWithIds.put(R.id.trip_name, 3);
        sViewsWithIds.put(R.id.chronometer, 4);
        sViewsWithIds.put(R.id.cellular_samples, 5);
        sViewsWithIds.put(R.id.lte_samples, 6);
        sViewsWithIds.put(R.id.wifi_samples, 7);
        sViewsWithIds.put(R.id.map_trip_stop, 8);
        sViewsWithIds.put(R.id.results_layout, 9);
        sViewsWithIds.put(R.id.trip_date, 10);
        sViewsWithIds.put(R.id.trip_duration, 11);
        sViewsWithIds.put(R.id.trip_distance, 12);
        sViewsWithIds.put(R.id.samples_source, 13);
        sViewsWithIds.put(R.id.device_model_label, 14);
        sViewsWithIds.put(R.id.device_model, 15);
        sViewsWithIds.put(R.id.start_location, 16);
        sViewsWithIds.put(R.id.end_location, 17);
        sViewsWithIds.put(R.id.new_trip_layout, 18);
        sViewsWithIds.put(R.id.map_trip_new, 19);
    }

    private long mDirtyFlags = -1;

    public MapTripBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 20, sIncludes, sViewsWithIds));
    }

    private MapTripBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (TextView) bindings[3], null, null, null, null, (TextView) bindings[5], (TextView) bindings[6], (TextView) bindings[7], (TextView) bindings[14], (TextView) bindings[15], (TextView) bindings[16], (TextView) bindings[17], (MapView) bindings[1], (LinearLayout) bindings[2], (Chronometer) bindings[4], (StopButton) bindings[8], (LinearLayout) bindings[9], (TextView) bindings[10], (TextView) bindings[11], (TextView) bindings[12], (TextView) bindings[13], (LinearLayout) bindings[18], (Button) bindings[19]);
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
}
