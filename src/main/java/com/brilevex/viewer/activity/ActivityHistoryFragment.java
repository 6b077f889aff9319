package com.brilevex.viewer.activity;

import android.app.Fragment;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilevex.viewer.R;
import com.brilevex.viewer.database.MapTripDataLoader;
import com.brilevex.viewer.database.SpeedTestDataLoader;
import com.brilevex.viewer.databinding.FragmentActivityBinding;
import com.brilevex.viewer.databinding.ItemActivityBinding;
import com.brilevex.viewer.maptrip.MapTripResults;
import com.brilevex.viewer.speedtest.SpeedTestResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The activity tab: saved speed tests and map trips, newest first. Tapping one tells the host.
 */
public class ActivityHistoryFragment extends Fragment {

    public interface ActivityHistoryListener {
        void onActivityItemSelected(ActivityItem item);
    }

    private final List<ActivityItem> items = new ArrayList<>();
    private final Adapter adapter = new Adapter();
    private FragmentActivityBinding binding;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        items.addAll(new SpeedTestDataLoader(getActivity()).loadSpeedTests());
        items.addAll(new MapTripDataLoader(getActivity()).loadMapTrips());
        Collections.sort(items, new Comparator<ActivityItem>() {
            @Override
            public int compare(ActivityItem a, ActivityItem b) {
                return Long.compare(b.getTimestamp(), a.getTimestamp());
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_activity, container, false);
        binding.list.setLayoutManager(new LinearLayoutManager(getActivity()));
        binding.list.setAdapter(adapter);
        updateEmptyView();
        return binding.getRoot();
    }

    public final void addItem(SpeedTestResults results) {
        add(results);
    }

    public final void addItem(MapTripResults results) {
        add(results);
    }

    private void add(ActivityItem item) {
        items.add(0, item);
        adapter.notifyItemInserted(0);
        updateEmptyView();
    }

    private void updateEmptyView() {
        if (binding != null) {
            binding.emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private final class Adapter extends RecyclerView.Adapter<Holder> {
        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            ItemActivityBinding itemBinding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()),
                    R.layout.item_activity, parent, false);
            return new Holder(itemBinding);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            final ActivityItem item = items.get(position);
            holder.binding.icon.setImageResource(item instanceof MapTripResults
                    ? R.drawable.btm_nav_map_trip : R.drawable.ic_speed_test_white_24dp);
            holder.binding.title.setText(item.getDescription(getActivity()));
            holder.binding.subtitle.setText(DateUtils.getRelativeTimeSpanString(item.getTimestamp()));
            holder.binding.getRoot().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ActivityHistoryListener) getActivity()).onActivityItemSelected(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private static final class Holder extends RecyclerView.ViewHolder {
        final ItemActivityBinding binding;

        Holder(ItemActivityBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
