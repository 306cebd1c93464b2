/*
 * Feeds a list widget with live-timing rows, one per driver, built from a RaceData snapshot. The
 * constructor takes the driver list from RaceData and sorts it in place with PilotData.compareTo,
 * so RaceData sees the same order. getView inflates a row layout only when no recycled view is
 * passed in. It caches the row's child views in a ViewHolder stored as the view's tag. getRow then
 * fills that holder from the driver at the given index, picking sector text colors through
 * getColor.
 */
package ru.f1n.ltnew;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import ru.f1n.R;

public class LTNewAdapter extends BaseAdapter {
    protected Context context;
    protected List<PilotData> driversData;
    protected RaceData rd;

    /**
     * Call after RaceData.parseData has filled the list; drivers added to the list later are not
     * re-sorted by this adapter.
     */
    public LTNewAdapter(Context c, RaceData rd) {
        this.rd = rd;
        context = c;
        driversData = rd.getPilotDataItems();
        Collections.sort(driversData);
    }

    @Override
    public int getCount() {
        return driversData != null ? driversData.size() : 0;
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }


    @Override
    public View getView(int pos, View view, ViewGroup viewGroup) {
        View v = view;
        ViewHolder holder;
        // A null view means there is no recycled row, so the layout is inflated and its children
        // are looked up once; later calls reuse the holder instead of calling findViewById for
        // every row.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.livetiming_row, null);
            holder = new ViewHolder();
            holder.posView = (TextView) v.findViewById(R.id.position_list_pos);
            holder.nameView = (TextView) v.findViewById(R.id.position_list_pilot);
            holder.LapTimeView = (TextView) v.findViewById(R.id.position_list_lap);
            holder.gapView = (TextView) v.findViewById(R.id.position_list_gap);
            // The gap column is hidden for any mode string containing "Practice". This is decided
            // only when a row is inflated, so a recycled row keeps the visibility it was created
            // with.
            if (rd.getMode().indexOf("Practice") >= 0) {
                holder.gapView.setVisibility(View.GONE);
            }

            holder.s1View = (TextView) v.findViewById(R.id.position_list_s1);
            holder.s2View = (TextView) v.findViewById(R.id.position_list_s2);
            holder.s3View = (TextView) v.findViewById(R.id.position_list_s3);

            holder.position_list_item = (LinearLayout) v.findViewById(R.id.position_list_item);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        getRow(v, holder, pos);
        return v;
    }


    public void getRow(View view, ViewHolder holder, int idx) {
        // Indexes past the end of the list blank the row instead of reading the list.
        if (idx >= driversData.size()) {
            holder.clear();
        } else {
            // Backgrounds alternate: even indexes (0, 2, ...) get the light shade and odd ones the
            // normal shade.
            if (idx % 2 == 0) {
                holder.position_list_item.setBackgroundColor(context.getResources().getColor(R.color.lt_background_light));
            } else {
                holder.position_list_item.setBackgroundColor(context.getResources().getColor(R.color.lt_background));
            }
            PilotData pd = driversData.get(idx);
            // Positions below 1, such as the default -1, show as an empty cell; position 3 shows
            // "3".
            holder.posView.setText("" + (pd.getPosition() < 1 ? "" : pd.getPosition()));
            // The value parsed by PilotData.setNumberColor is compared exactly: 0.1 and 0.3 give
            // red text, and every other value gives white.
            if (pd.getNumberColor() == 0.1 || pd.getNumberColor() == 0.3) {
                holder.posView.setTextColor(Color.RED);
            }else{
                holder.posView.setTextColor(Color.WHITE);
            }
            holder.nameView.setText(pd.getDriverName());
            holder.gapView.setText(pd.getGapString());
            holder.LapTimeView.setText(pd.getLapTime());
            holder.s1View.setText(pd.getS1Time());
            holder.s1View.setTextColor(getColor(pd.getS1Color()));
            holder.s2View.setText(pd.getS2Time());
            holder.s2View.setTextColor(getColor(pd.getS2Color()));
            holder.s3View.setText(pd.getS3Time());
            holder.s3View.setTextColor(getColor(pd.getS3Color()));
        }
    }

    /**
     * Maps a one-letter sector code to a color: W white, Y yellow, G green, P the app's purple
     * resource, R red. Any other string, including an empty one, falls through to black.
     */
    public int getColor(String color) {
        return color.equals("W") ? Color.WHITE :
                color.equals("Y") ? Color.YELLOW :
                        color.equals("G") ? Color.GREEN :
                                color.equals("P") ? context.getResources().getColor(R.color.lt_purple) :
                                        color.equals("R") ? Color.RED :
                                                Color.BLACK;
    }

    /**
     * Caches one inflated row's child views; each row keeps its own instance in its tag.
     */
    public static class ViewHolder {
        public TextView posView;
        public TextView nameView;
        public TextView LapTimeView;

        public TextView gapView;

        public TextView s1View;
        public TextView s2View;
        public TextView s3View;
        public ImageView statusView;
        public int id;
        public LinearLayout position_list_item;

        /**
         * A NullPointerException from an unset view is swallowed, so id is still set to -1.
         */
        void clear() {
            try {
                posView.setText("");
                nameView.setText("");
                statusView.setImageBitmap(null);
                LapTimeView.setText("");
                gapView.setText("");

                s1View.setText("");
                s2View.setText("");
                s3View.setText("");
            } catch (NullPointerException ne) {
            }
            id = -1;
        }
    }
}
