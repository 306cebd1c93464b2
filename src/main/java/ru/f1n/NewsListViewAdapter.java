/*
 * Binds the news grid rows from its own copy of the RSSFeed singleton list, which sortFeed
 * refreshes before the fragment calls notifyDataSetChanged. getView reuses rows through
 * ViewHolder, and getRow fills title, HTML description, a relative or absolute date and an
 * optional image. It also greys rows whose link appears in the urls table. Images come from the
 * item's bitmap or from ImageLoader by enclosure URL, and only when the image preference is on.
 */
package ru.f1n;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import ru.f1n.db.DBAdapter;
import ru.f1n.imageLoader.ImageLoader;

public class NewsListViewAdapter extends BaseAdapter {
	Context context;
	/**
	 * Null until sortFeed runs, in which case getCount reports 0.
	 */
	public List<RSSItem> currentitems;
	private RSSFeed feed = null;
	private Typeface sectionFont;
	private Typeface itemFont;
	/**
	 * Used only for items at least seven days old, in the device locale.
	 */
	public static final SimpleDateFormat sdf = new SimpleDateFormat(
			"dd/MM/yyyy HH:mm:ss", Locale.getDefault());
	ImageLoader imageLoader;
	boolean imgage_pref;
	private DBAdapter dbadapter;
	private SQLiteDatabase db;

	/**
	 * Leaves imgage_pref false, so rows built by this adapter never show images.
	 */
	public NewsListViewAdapter(Context context) {
		this.context = context;
		imageLoader = new ImageLoader(context);
		sectionFont = Typeface.createFromAsset(context.getAssets(),
				"Roboto-Regular.ttf");
		itemFont = Typeface.createFromAsset(context.getAssets(),
				"RobotoCondensed-Light.ttf");
	}
	public NewsListViewAdapter(Context context, boolean imgage_pref) {
		this.context = context;
		this.imgage_pref = imgage_pref;
		imageLoader = new ImageLoader(context);
		sectionFont = Typeface.createFromAsset(context.getAssets(),
				"Roboto-Regular.ttf");
		itemFont = Typeface.createFromAsset(context.getAssets(),
				"RobotoCondensed-Light.ttf");
	}
	public void sortFeed() {
		// A copy, so loader inserts into the singleton do not change what the grid shows until the
		// next sortFeed call.
		currentitems = new ArrayList<RSSItem>(RSSFeed.getInstance().getFeed());
	}

	@Override
	public int getCount() {
		return currentitems != null ? currentitems.size() : 0;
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
		ViewHolder holder;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.news_item_2, null);
			holder = new ViewHolder();
			holder.news_list_img = (ImageView) v
					.findViewById(R.id.news_list_img);
			holder.news_list_title = (TextView) v
					.findViewById(R.id.news_list_title);
			holder.news_list_description = (TextView) v
					.findViewById(R.id.news_list_description);
			holder.news_list_date = (TextView) v
					.findViewById(R.id.news_list_date);
			v.setTag(holder);
		} else
			holder = (ViewHolder) v.getTag();

		getRow(v, holder, position);

		return v;
	}

	public void getRow(View view, ViewHolder holder, int idx) {

		// Positions past the copy's end get blank text rather than throwing.
		if (idx >= currentitems.size()) {
			holder.clear();
		} else {
			RSSItem rowItem = currentitems.get(idx);

			holder.news_list_title.setText(rowItem.getTitle());
			holder.news_list_title.setTypeface(sectionFont);

			holder.news_list_description.setText(Html.fromHtml(rowItem
					.getDescription()));
			holder.news_list_description.setTypeface(itemFont);

			// Ages use integer division of elapsed milliseconds, so they truncate: 25 hours gives
			// days 1 and a weekday name; 90 minutes gives days 0 and hours 1; 59 minutes shows
			// "59" minutes.
			long days = ((new Date()).getTime() - rowItem.getPubdate()
					.getTime()) / (24L * 3600L * 1000L);
			if (days == 0) {

				long hours = ((new Date()).getTime() - rowItem.getPubdate()
						.getTime()) / (3600L * 1000L);

				if (hours == 0) {
					long minutes = ((new Date()).getTime() - rowItem
							.getPubdate().getTime()) / (60L * 1000L);
					holder.news_list_date.setText(String.valueOf(minutes)
							+ " мин. назад");
				} else {
					holder.news_list_date.setText(String.valueOf(hours)
							+ " ч. назад");
				}

			} else if (days < 7) {
				// Within a week the weekday name is shown, computed in the default time zone and
				// locale.
				TimeZone MyTimezone = TimeZone.getDefault();
				Calendar c = new GregorianCalendar(MyTimezone);
				c.setTime(rowItem.getPubdate());
				String dow = c.getDisplayName(Calendar.DAY_OF_WEEK,
						Calendar.LONG, Locale.getDefault());
				holder.news_list_date.setText(dow);
			} else {

				holder.news_list_date.setText(sdf.format(rowItem.getPubdate()));
			}

			// Every branch sets visibility, title background and title colour, because a recycled
			// row keeps the previous row's styling: no image means a black title on no background,
			// an image means white text on a translucent black strip.
			if ((rowItem.getEnclosure() == null) && (rowItem.getImage() == null)) {
				holder.news_list_img.setVisibility(View.GONE);
				holder.news_list_title.setBackgroundDrawable(null);
				holder.news_list_title.setTextColor(context.getResources()
						.getColor(R.color.black));
			} else {
				if (imgage_pref) {
					holder.news_list_img.setVisibility(View.VISIBLE);
					holder.news_list_title.setBackgroundColor(Color.parseColor("#AA000000"));
					holder.news_list_title.setTextColor(Color.parseColor("#ffffffff"));
					
					// An item's own bitmap wins over downloading its enclosure.
					if (rowItem.getImage() != null) {
						Bitmap bitmap = rowItem.getImage();
						holder.news_list_img.setImageBitmap(bitmap);
					} else
						imageLoader.DisplayImage(rowItem.getEnclosure(),
								holder.news_list_img);
				} else {
					holder.news_list_img.setVisibility(View.GONE);
					holder.news_list_title.setBackgroundDrawable(null);
					holder.news_list_title.setTextColor(context.getResources()
							.getColor(R.color.black));
				}
			}

			// Each bound row opens the database and looks up its link in urls; a hit means the
			// item was opened before, so its texts turn grey. Description and date are reset to
			// black first, since a recycled view may still be grey.
			dbadapter = new DBAdapter(context).OpenForRead();
			db = dbadapter.GetDataBaseOpen();
			String link = rowItem.getLink();
			Cursor c0 = db.query("urls", new String[] { "id", "url" },
					"url=?", new String[] { String.valueOf(link) }, null, null,
					null, null);
			holder.news_list_description.setTextColor(context.getResources()
					.getColor(R.color.black));
			holder.news_list_date.setTextColor(context.getResources()
					.getColor(R.color.black));

			if (c0 != null && c0.moveToFirst()) {
				holder.news_list_title.setTextColor(context.getResources()
						.getColor(R.color.devider_darkgray));
				holder.news_list_description.setTextColor(context.getResources()
						.getColor(R.color.devider_darkgray));
				holder.news_list_date.setTextColor(context.getResources()
						.getColor(R.color.devider_darkgray));
			}
			c0.close();
			db.close();
		}
	}

	private class ViewHolder {

		ImageView news_list_img;
		TextView news_list_title;
		TextView news_list_description;
		TextView news_list_date;

		/**
		 * Missing views are tolerated by swallowing the NullPointerException, leaving any
		 * remaining fields untouched.
		 */
		void clear() {
			try {
				news_list_title.setText("");
				news_list_description.setText("");

				news_list_date.setText("");
			} catch (NullPointerException e) {
			}
		}
	}
	
}
