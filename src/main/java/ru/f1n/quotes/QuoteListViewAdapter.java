/*
 * Feeds a ListView with every entry of the string_array_quote resource, one row per quote,
 * rendered from HTML into the quote_text view of the quote_item layout. getView reuses recycled
 * rows by keeping a ViewHolder in each row's tag, and getRow then fills that holder. Item ids are
 * plain positions, and getItem supplies no data object.
 */
package ru.f1n.quotes;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ru.f1n.R;

public class QuoteListViewAdapter extends BaseAdapter {

    String[] qoutes;
    Context context;
    
    public QuoteListViewAdapter(Context context) {
        super(); 
        this.context = context;
        qoutes = context.getResources().getStringArray(R.array.string_array_quote);
    }
 
    @Override
    public int getCount() {
        return qoutes != null?qoutes.length:0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView; 

        // reuse views
        ViewHolder holder;
        // A null convertView means no recycled row is available, so a new row is inflated and its
        // holder is stored as the tag. Otherwise the holder in the tag is reused, which avoids
        // calling findViewById again.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.quote_item, null);
            holder = new ViewHolder();
            holder.quote_text = (TextView) v.findViewById(R.id.quote_text);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        getRow(v, holder, position);
        return v;
    }

    public void getRow (View view, ViewHolder holder, int idx) {
        // A position past the end of the array blanks the row instead of indexing out of bounds;
        // with 3 quotes, idx 3 clears the text.
        if (idx >= qoutes.length) {
            holder.clear();
        }
        else {
            holder.quote_text.setText(Html.fromHtml(qoutes[idx]));
        }
    }

    private class ViewHolder {
        TextView quote_text;

        /**
         * Empties the row's text; getRow uses it for out-of-range positions.
         */
        void clear() {
            try { 
                quote_text.setText("");
            } catch (NullPointerException e) {}
        }
    }
}
