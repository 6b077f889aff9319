package com.brilevex.viewer.map;

import android.app.Activity;
import android.databinding.DataBindingUtil;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilevex.viewer.R;
import com.brilevex.viewer.databinding.ItemOperatorBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * The operator list under the map: one row per layer of the shown layer type. Tapping a row
 * selects that layer of its operator and tells the listener.
 */
final class OperatorAdapter extends RecyclerView.Adapter<OperatorAdapter.Holder> {

	interface OperatorAdapterListener {
		void onNetworkSelected(Operator operator);
	}

	private final Activity activity;
	private final OperatorAdapterListener listener;
	private final List<Operator> operators = new ArrayList<>();
	private final List<Operator.Layer> rows = new ArrayList<>();
	private final List<Operator> rowOperators = new ArrayList<>();
	private LayerType layerType = LayerType.COVERAGE;
	private Operator selected;

	OperatorAdapter(Activity activity, OperatorAdapterListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	final void setLayerType(LayerType layerType) {
		this.layerType = layerType;
		buildRows();
	}

	final void setOperators(List<Operator> operators, Operator selected) {
		this.operators.clear();
		if (operators != null) {
			this.operators.addAll(operators);
		}
		this.selected = selected;
		buildRows();
	}

	final void clear() {
		operators.clear();
		selected = null;
		buildRows();
	}

	private void buildRows() {
		rows.clear();
		rowOperators.clear();
		for (Operator operator : operators) {
			for (Operator.Layer layer : operator.getLayersOfType(layerType)) {
				rows.add(layer);
				rowOperators.add(operator);
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		ItemOperatorBinding binding = DataBindingUtil.inflate(LayoutInflater.from(activity), R.layout.item_operator, parent, false);
		return new Holder(binding);
	}

	@Override
	public void onBindViewHolder(Holder holder, int position) {
		final Operator operator = rowOperators.get(position);
		final Operator.Layer layer = rows.get(position);
		holder.binding.name.setText(operator.getName() + " " + layer.getNetworkClass().getName().toUpperCase());
		boolean isSelected = operator.equals(selected) && layer.equals(operator.getSelectedLayer());
		holder.binding.name.setTypeface(null, isSelected ? Typeface.BOLD : Typeface.NORMAL);
		holder.binding.getRoot().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layer.select();
				selected = operator;
				notifyDataSetChanged();
				listener.onNetworkSelected(operator);
			}
		});
	}

	@Override
	public int getItemCount() {
		return rows.size();
	}

	static final class Holder extends RecyclerView.ViewHolder {
		final ItemOperatorBinding binding;

		Holder(ItemOperatorBinding binding) {
			super(binding.getRoot());
			this.binding = binding;
		}
	}
}
