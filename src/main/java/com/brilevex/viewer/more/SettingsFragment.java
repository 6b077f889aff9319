package com.brilevex.viewer.more;

import android.app.Fragment;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.brilevex.viewer.R;
import com.brilevex.viewer.databinding.FragmentMoreBinding;

/**
 * The more tab: a list of the settings pages, each opened in SettingsActivity by its id.
 */
public class SettingsFragment extends Fragment implements AdapterView.OnItemClickListener {

    private static final int[] PAGES = {R.string.settings_general, R.string.settings_data_collection};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentMoreBinding binding = DataBindingUtil.inflate(inflater, R.layout.fragment_more, container, false);
        String[] labels = new String[PAGES.length];
        for (int i = 0; i < PAGES.length; i++) {
            labels[i] = getString(PAGES[i]);
        }
        binding.list.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.item_more, R.id.title, labels));
        binding.list.setOnItemClickListener(this);
        return binding.getRoot();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent(getActivity(), SettingsActivity.class)
                .putExtra("com.brilevex.viewer.Preference.FragmentId", position));
    }
}
