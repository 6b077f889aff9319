package com.brilevex.viewer.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.brilevex.viewer.R;
import com.google.android.gms.maps.MapView;

public class FragmentMapBindingImpl extends FragmentMapBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.toolbar, 1);
        sViewsWithIds.put(R.id.map_search, 2);
        sViewsWithIds.put(R.id.tabs, 3);
        sViewsWithIds.put(R.id.map_view, 4);
        sViewsWithIds.put(R.id.map_fab, 5);
        sViewsWithIds.put(R.id.map_legend, 6);
        sViewsWithIds.put(R.id.legend_container, 7);
        sViewsWithIds.put(R.id.legend_icon, 8);
        sViewsWithIds.put(R.id.legend_title, 9);
        sViewsWithIds.put(R.id.legend_3g_row, 10);
        sViewsWithIds.put(R.id.legend_3g_label, 11);
        sViewsWithIds.put(R.id.speed_test_legend, 12);
        sViewsWithIds.put(R.id.legend_top_cutoff, 13);
        sViewsWithIds.put(R.id.legend_bottom_cutoff, 14);
        sViewsWithIds.put(R.id.speed_test_group, 15);
        sViewsWithIds.put(R.id.map_speed_test_download, 16);
        sViewsWithIds.put(R.id.map_speed_test_upload, 17);
        sViewsWithIds.put(R.id.bottom_sheet, 18);
        sViewsWithIds.put(R.id.operator_list, 19);
        sViewsWithIds.put(R.id.loading_view, 20);
        sViewsWithIds.put(R.id.error_view, 21);
        sViewsWithIds.put(R.id.no_network_view, 22);
    }

    private long mDirtyFlags = -1;

    public FragmentMapBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 23, sIncludes, sViewsWithIds));
    }

    private FragmentMapBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (Toolbar) bindings[1], (TextView) bindings[2], (TabLayout) bindings[3], (MapView) bindings[4], (FloatingActionButton) bindings[5], (LinearLayout) bindings[6], (LinearLayout) bindings[7], (ImageView) bindings[8], (TextView) bindings[9], (LinearLayout) bindings[10], (TextView) bindings[11], (LinearLayout) bindings[12], (TextView) bindings[13], (TextView) bindings[14], (RadioGroup) bindings[15], (RadioButton) bindings[16], (RadioButton) bindings[17], (LinearLayout) bindings[18], (RecyclerView) bindings[19], (View) bindings[20], (View) bindings[21], (View) bindings[22]);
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
