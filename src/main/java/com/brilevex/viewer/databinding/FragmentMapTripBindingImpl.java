package com.brilevex.viewer.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;
import com.brilevex.viewer.R;

public class FragmentMapTripBindingImpl extends FragmentMapTripBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = new ViewDataBinding.IncludedLayouts(5);
        sIncludes.setIncludes(0,
            new String[] {"map_trip_location", "map_trip_splash"},
            new int[] {1, 2},
            new int[] {R.layout.map_trip_location, R.layout.map_trip_splash});
        sIncludes.setIncludes(4,
            new String[] {"map_trip"},
            new int[] {3},
            new int[] {R.layout.map_trip});
        sViewsWithIds = new SparseIntArray();
    }

    private long mDirtyFlags = -1;

    public FragmentMapTripBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    private FragmentMapTripBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (ViewFlipper) bindings[0], (FrameLayout) bindings[4], (MapTripLocationBinding) bindings[1], (MapTripSplashBinding) bindings[2], (MapTripBinding) bindings[3]);
        ((View) bindings[0]).setTag(null);
        ((View) bindings[4]).setTag(null);
        setContainedBinding(this.onboarding);
        setContainedBinding(this.idle);
        setContainedBinding(this.tripContent);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x1L;
        }
        onboarding.invalidateAll();
        idle.invalidateAll();
        tripContent.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (onboarding.hasPendingBindings()) {
            return true;
        }
        if (idle.hasPendingBindings()) {
            return true;
        }
        if (tripContent.hasPendingBindings()) {
            return true;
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
        executeBindingsOn(onboarding);
        executeBindingsOn(idle);
        executeBindingsOn(tripContent);
    }
}
