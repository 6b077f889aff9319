package com.brilevex.viewer.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import com.brilevex.viewer.R;

public class FragmentReportProblemBindingImpl extends ReportProblemBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.first_issue, 1);
        sViewsWithIds.put(R.id.second_issue, 2);
        sViewsWithIds.put(R.id.third_issue, 3);
        sViewsWithIds.put(R.id.fourth_issue, 4);
        sViewsWithIds.put(R.id.fifth_issue, 5);
        sViewsWithIds.put(R.id.location_spinner, 6);
        sViewsWithIds.put(R.id.report_problem_address, 7);
        sViewsWithIds.put(R.id.picked_place_view, 8);
        sViewsWithIds.put(R.id.phone_input, 9);
        sViewsWithIds.put(R.id.description_input, 10);
        sViewsWithIds.put(R.id.terms_check_box, 11);
        sViewsWithIds.put(R.id.report_problem_cancel, 12);
        sViewsWithIds.put(R.id.report_problem_send, 13);
    }

    private long mDirtyFlags = -1;

    public FragmentReportProblemBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }

    private FragmentReportProblemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (CheckBox) bindings[1], (CheckBox) bindings[2], (CheckBox) bindings[3], (CheckBox) bindings[4], (CheckBox) bindings[5], (Spinner) bindings[6], (EditText) bindings[7], (View) bindings[8], (EditText) bindings[9], (EditText) bindings[10], (CheckBox) bindings[11], (Button) bindings[12], (Button) bindings[13]);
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
