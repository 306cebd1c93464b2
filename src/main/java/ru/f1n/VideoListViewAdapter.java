/*
 * Binds a list of VideoItem objects to list rows that show a title and a thumbnail. getView reuses
 * recycled rows through a ViewHolder kept in the row's tag, then getRow fills the row. getRow uses
 * an item's in-memory bitmap when it has one and otherwise asks ImageLoader to show the enclosure
 * URL. The two fonts are loaded from assets once per adapter.
 */
package ru.f1n;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import ru.f1n.imageLoader.ImageLoader;

public class VideoListViewAdapter extends BaseAdapter {

	Context context;
	ImageLoader imageLoader;
	public List<VideoItem> videos;
	private RSSFeed feed = null;
	private Typeface sectionFont;
	private Typeface itemFont;
	public static final SimpleDateFormat sdf = new SimpleDateFormat(
			"dd/MM/yyyy HH:mm:ss", Locale.getDefault());

	public VideoListViewAdapter(Context context, List<VideoItem> videos) {
		this.context = context;
		imageLoader = new ImageLoader(context);
		this.videos = videos;

		// Only a NullPointerException falls back to the default face.
		try {
			sectionFont = Typeface.createFromAsset(context.getAssets(),
					"Roboto-Regular.ttf");
		} catch (NullPointerException e) {
			sectionFont = Typeface.DEFAULT;
		}

		try {
			itemFont = Typeface.createFromAsset(context.getAssets(),
					"RobotoCondensed-Light.ttf");
		} catch (NullPointerException e) {
			itemFont = Typeface.DEFAULT;
		}

	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return (videos != null) ? videos.size() : 0;

	}

	@Override
	public Object getItem(int position) {
		// Always returns null; the fragment's click handler takes items from its own list instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Kept in the row's tag so that findViewById runs once per inflated row, not on every bind.
	 */
	private class ViewHolder {
		TextView video_list_title;
		ImageView video_list_img;

		void clear() {
			try {
				video_list_title.setText("");
			} catch (NullPointerException e) {
			}

		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;

		ViewHolder holder;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.video_item, null);
			holder = new ViewHolder();

			holder.video_list_title = (TextView) v
					.findViewById(R.id.video_list_title);
			holder.video_list_img = (ImageView) v
					.findViewById(R.id.video_list_img);

			v.setTag(holder);
		} else
			holder = (ViewHolder) v.getTag();

		getRow(v, holder, position);

		return v;
	}

	public void getRow(View view, ViewHolder holder, int idx) {
		Bitmap bitmap = null;
		// Past the end of the list, only the title is cleared; the image keeps whatever the
		// recycled row last showed.
		if (idx >= videos.size()) {
			holder.clear();
		} else {
			VideoItem rowItem = videos.get(idx);
			holder.video_list_title.setText(rowItem.getTitle());

			holder.video_list_title.setTypeface(sectionFont);

			// A layout without the image view still gets its title filled.
			if (!(holder.video_list_img == null)) {
				if (rowItem.getImage() != null) {
					bitmap = rowItem.getImage();
					holder.video_list_img.setImageBitmap(bitmap);
				} else {

					imageLoader.DisplayImage(rowItem.getEnclosure(),
							holder.video_list_img);
				}
			}
		}
	}
}
