package com.brilevex.viewer.report;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The location type choices of a problem report, each with its icon.
 */
final class IssueAdapter extends ArrayAdapter<IssueAdapter.Issue> {

	static final class Issue {
		private final int icon;
		private final int label;

		Issue(int icon, int label) {
			this.icon = icon;
			this.label = label;
		}

		String getLabel(Context context) {
			return context.getString(label);
		}
	}

	IssueAdapter(Activity activity, ArrayList<Issue> issues) {
		super(activity, android.R.layout.simple_spinner_item, issues);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return bind(super.getView(position, convertView, parent), position);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return bind(super.getDropDownView(position, convertView, parent), position);
	}

	private View bind(View view, int position) {
		Issue issue = getItem(position);
		TextView text = (TextView) view;
		text.setText(issue.label);
		text.setCompoundDrawablesWithIntrinsicBounds(issue.icon, 0, 0, 0);
		text.setCompoundDrawablePadding((int) (8 * view.getResources().getDisplayMetrics().density));
		return view;
	}
}
