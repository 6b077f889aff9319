package com.brilevex.viewer.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;
import com.brilevex.viewer.R;
import com.google.android.gms.maps.MapView;

public class ActivityMapTripBindingImpl extends MapTripBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.trip_name, 1);
        sViewsWithIds.put(R.id.date, 2);
        sViewsWithIds.put(R.id.duration, 3);
        sViewsWithIds.put(R.id.distance, 4);
        sViewsWithIds.put(R.id.samples, 5);
        sViewsWithIds.put(R.id.cellular_samples, 6);
        sViewsWithIds.put(R.id.lte_samples, 7);
        sViewsWithIds.put(R.id.wifi_samples, 8);
        sViewsWithIds.put(R.id.device_model_label, 9);
        sViewsWithIds.put(R.id.device_model, 10);
        sViewsWithIds.put(R.id.start_location, 11);
        sViewsWithIds.put(R.id.end_location, 12);
        sViewsWithIds.put(R.id.map_view, 13);
    }

    private long mDirtyFlags = -1;

    public ActivityMapTripBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }

    private ActivityMapTripBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (TextView) bindings[1], (TextView) bindings[2], (TextView) bindings[3], (TextView) bindings[4], (TextView) bindings[5], (TextView) bindings[6], (TextView) bindings[7], (TextView) bindings[8], (TextView) bindings[9], (TextView) bindings[10], (TextView) bindings[11], (TextView) bindings[12], (MapView) bindings[13], null, null, null, null, null, null, null, null, null, null);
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
