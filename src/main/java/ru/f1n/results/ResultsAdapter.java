/*
 * Renders each Results item as one row of five text columns: position, name and three values,
 * inflated from the results layout on a translucent grey background. Recycled rows carry a
 * ViewHolder in their tag, so the five TextViews are looked up only when a row is first inflated.
 * ResultsActivity's header uses the same layout, so the columns line up.
 */
package ru.f1n.results;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.f1n.R;

public class ResultsAdapter extends ArrayAdapter<Results> {
	Context context;
	
	public ResultsAdapter(Context context, int resourceId, ArrayList<Results> items) {
		super(context, resourceId, items);
		this.context = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// getItem reads from the list given to the constructor, so the adapter shows the same rows
		// that ResultsActivity keeps in mitems.
		Results rowItem = getItem(position);
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewHolder holder;
		// The background and view lookups happen only for newly inflated rows; recycled rows keep
		// their background and receive new text.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.results, null);
			LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.results_layout);
			layout.setBackgroundColor( context.getResources().getColor(R.color.soft_grey_transparent));
			holder = new ViewHolder();
			holder.results_num = (TextView) convertView.findViewById(R.id.results_num);
			holder.results_name = (TextView) convertView.findViewById(R.id.results_name);
			holder.results1 = (TextView) convertView.findViewById(R.id.results1);
			holder.results2 = (TextView) convertView.findViewById(R.id.results2);
			holder.results3 = (TextView) convertView.findViewById(R.id.results3);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// All five fields are set on every call, so a recycled row keeps no text from the item it
		// showed before.
		holder.results_num.setText(rowItem.getNum()); 
		holder.results_name.setText(rowItem.getName());
		holder.results1.setText(rowItem.getText1());
		holder.results2.setText(rowItem.getText2());
		holder.results3.setText(rowItem.getText3());
		return convertView;
	}

    @Override
    public void unregisterDataSetObserver (DataSetObserver observer) {
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

    /**
     * Caches the five column views of one row so getView need not search the row again.
     */
    private class ViewHolder {
		TextView results_num;
		TextView results_name;
		TextView results1;
		TextView results2;
		TextView results3;
	}}
