/*
 * Binds message items to rows of the feed list. Each row view keeps a view holder in its tag, so
 * recycled rows skip the findViewById lookups.
 */
package ru.f1n.trans;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ru.f1n.R;

public class TranslationListViewAdapter extends ArrayAdapter<TranslationItem> {

	  Context context;

	  public TranslationListViewAdapter(Context context, int resourceId,
	      List<TranslationItem> items) {
	    super(context, resourceId, items);
	    this.context = context;
	  }

	  /*private view holder class*/
	  private class ViewHolder {
	    TextView translation_list_time;
	    TextView translation_list_id;
	    TextView translation_list_text;
	  }
	  
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    ViewHolder holder = null;
	    // A new row is inflated only when the list offers no recycled view to reuse.
	    TranslationItem rowItem = getItem(position);

	    LayoutInflater mInflater = (LayoutInflater) context
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    if (convertView == null) {
	      convertView = mInflater.inflate(R.layout.translation_list, null);
	      holder = new ViewHolder();
	      holder.translation_list_time = (TextView) convertView.findViewById(R.id.translation_list_time);
		  holder.translation_list_id = (TextView) convertView.findViewById(R.id.translation_list_id);
		  holder.translation_list_text = (TextView) convertView.findViewById(R.id.translation_list_text);
	      convertView.setTag(holder);
	    } else
	      holder = (ViewHolder) convertView.getTag();

	    
	    holder.translation_list_time.setText(rowItem.getTime());
	    // The id is prefixed, so 42 shows as "#42".
	    holder.translation_list_id.setText("#" + String.valueOf(rowItem.getid()));
		// Message text is parsed as HTML, so markup in it is rendered, not shown as tags.
		holder.translation_list_text.setText(Html.fromHtml(rowItem.getText()));

	    return convertView;
	  }
	  @Override
	  public void unregisterDataSetObserver (DataSetObserver observer) {
		    // Null observers are dropped here and never reach the superclass.
		    if (observer != null) {
		        super.unregisterDataSetObserver(observer);
		    }
		}}
