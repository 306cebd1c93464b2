/*
 * Shows news items from a process-wide RSSFeed singleton in a grid. It fetches through an
 * AsyncTaskLoader when that feed is empty or when the user swipes to refresh. UpdateFeed checks
 * connectivity, then packs feed URLs, encodings, the image preference and the first item's date
 * into a Bundle and starts or restarts the loader. Task parses every feed on a background thread
 * and merges the sorted result into the singleton. onLoadFinished has the adapter copy the
 * singleton, hides the progress views and notifies the host activity. Tapping an item records its
 * link in the urls table, which the adapter reads to grey out opened items.
 */
package ru.f1n;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import ru.f1n.db.DBAdapter;
import ru.f1n.quotes.QuoteDialog;

public class NewsFragment extends Fragment implements LoaderManager.LoaderCallbacks<ArrayList<RSSItem>> {

	private final String TAG = "NewsFragment";
	private View ItemsList;
	private NewsListViewAdapter adapter;
	/**
	 * Reassigned from RSSFeed.getFeed() at each refresh point; onItemClick indexes it by grid
	 * position, which lines up with the adapter's copy because sortFeed copies the same list.
	 */
	public List<RSSItem> currentitems;
	onTaskEndEventListener taskEndEventListener;
	/**
	 * Carries the first item's date through the loader Bundle as text: UpdateFeed formats it and
	 * Task parses it back, so both sides depend on this pattern. The English locale keeps day and
	 * month names parseable whatever the device language.
	 */
	public static final SimpleDateFormat sdf = new SimpleDateFormat(
			"EEE MMM dd HH:mm:ss yyyy", Locale.ENGLISH);
	private Task mTask;
	private Date ts;
	/**
	 * Read once in onCreate from the "img" preference (default true) and handed to both the
	 * adapter and the loader, so a changed setting applies only after the fragment is recreated.
	 */
	private boolean imgage_pref;
	private SharedPreferences prefs;
	private QuoteDialog mProgressDialog;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private RSSFeed feed = null;
	private TextView tv;
	private ProgressBar pb;
	private DBAdapter dbadapter;
	private SQLiteDatabase db;
	ConnectionDetector cd;

	/**
	 * The host activity must implement this; onAttach enforces it with a cast, and taskEnd is
	 * called after each finished load.
	 */
	public interface onTaskEndEventListener {
		public void taskEnd();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		ts = new Date();

		prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		imgage_pref = prefs.getBoolean("img", true);

	}

	

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d(TAG, "onDestroyView");
		db.close();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");

		// Handle used by onItemClick to record opened links; opened per view and closed in
		// onDestroyView.
		dbadapter = new DBAdapter(getActivity()).Open();
		db = dbadapter.GetDataBaseOpen();

		getActivity().setTitle("Новости");
		View v = inflater.inflate(R.layout.news_list_ptr, container, false);

		mSwipeRefreshLayout = (SwipeRefreshLayout) v
				.findViewById(R.id.activity_main_swipe_refresh_layout);
		ItemsList = v.findViewById(R.id.listViewNews);
		adapter = new NewsListViewAdapter(getActivity(),imgage_pref);
		((GridView) ItemsList).setAdapter(adapter);
		((GridView) ItemsList).setOnItemClickListener(new OnClickListener());

		tv = (TextView) v.findViewById(R.id.news_tv);
		pb = (ProgressBar) v.findViewById(R.id.news_pb);

		// The singleton outlives the fragment, so an already loaded feed is shown at once without
		// a network request; only an empty feed triggers UpdateFeed.
		feed = RSSFeed.getInstance();
		currentitems = feed.getFeed();
		if (!currentitems.isEmpty()) {
			adapter.sortFeed();
			adapter.notifyDataSetChanged();
			pb.setVisibility(View.GONE);
			tv.setVisibility(View.GONE);
		} else {
			UpdateFeed();
		}

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Log.d(TAG, "onActivityCreated");

		mSwipeRefreshLayout.setColorSchemeResources(R.color.red_text);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				UpdateFeed();
			}
		});

		// A random quote fills the text view shown while the first load runs; the array must not
		// be empty, since nextInt(0) throws.
		final String[] quotes = getActivity().getResources()
				.getStringArray(R.array.string_array_quote);
		int max = quotes.length;
		Random r = new Random();
		int i = r.nextInt(max);
		String quote = quotes[i];
		tv.setText(Html.fromHtml(quote));

	}
	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "OnPause");
	}
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");		

		feed = RSSFeed.getInstance();
		currentitems = feed.getFeed();
		if (!currentitems.isEmpty()) {
			adapter.sortFeed();
			adapter.notifyDataSetChanged();
		} else {			
			// With an empty feed and a loader already registered, initLoader reattaches these
			// callbacks so its result arrives here instead of starting a second fetch; otherwise a
			// fresh update starts.
			if (getLoaderManager().getLoader(LOADER_ID) != null) {
				getLoaderManager().initLoader(LOADER_ID, null, this);
			} else {			
				UpdateFeed();
			}
	    }
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(TAG, "onAttach");		
		try {
			taskEndEventListener = (onTaskEndEventListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement onSomeEventListener");
		}

	}

	/**
	 * Without connectivity it only shows the alert dialog. Otherwise it builds the loader
	 * arguments and forces a load; the first item's date goes to every RSSParser as
	 * lastdateinlist.
	 */
	private void UpdateFeed() {
		Log.d(TAG, "Update start");
		cd = new ConnectionDetector(getActivity());
		boolean isInternetPresent = cd.isConnectingToInternet();
		if (!isInternetPresent) {
			// Internet Connection is not present
			showAlertDialog(getActivity(), "Нет сети",
					"Нет подключения к интернет.", false);
		} else {
			if (currentitems.isEmpty()) {
			}

			// Falls back to a fixed early date when the feed is empty, so the Bundle always
			// carries a date string Task can parse.
			Date lastdateinlist = new Date();
			try {
				lastdateinlist = sdf.parse("Sat Jan 01 00:00:01 2000");
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			currentitems = feed.getFeed();
			if (currentitems != null) {
				if (currentitems.size() > 0) {
					lastdateinlist = currentitems.get(0).getPubdate();
				}
			}

			// list and list2 are parallel: Task pairs feed i with encoding i, so entries must be
			// appended together.
			ArrayList<String> list = new ArrayList<String>();
			ArrayList<String> list2 = new ArrayList<String>();
			list.add("http://www.f1news.ru/export/news.xml");
			list2.add("utf-8");
			list.add("http://f1life.ru/system/services/rss.php?service=News&site=1");
			list2.add("utf-8");
			Bundle bndl = new Bundle();
			bndl.putStringArrayList("feeds", list);
			bndl.putStringArrayList("encodings", list2);
			bndl.putBoolean("val", imgage_pref);
			bndl.putString("lastdateinlist", sdf.format(lastdateinlist));
			// restartLoader replaces an existing loader so the new Bundle takes effect, while
			// initLoader would reuse one and ignore new arguments. forceLoad is needed because
			// AsyncTaskLoader does not start loading by itself.
			if (getLoaderManager().getLoader(LOADER_ID) != null) {						
				getLoaderManager().restartLoader(LOADER_ID, bndl, this).forceLoad();
			} else {
				getLoaderManager().initLoader(LOADER_ID, bndl, this).forceLoad();
			}									
		}
	}

	/**
	 * Gallery links get a toast and nothing else. Other links are recorded, opened, and the tapped
	 * row is greyed at once to match what getRow draws for recorded links on the next bind.
	 */
	private class OnClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			final String selectedRssItem = currentitems.get(position).getLink();
			if (selectedRssItem.indexOf("gallery") >= 0) {
				final Toast toast = Toast.makeText(getActivity(),
						"Галерея не поддерживается!", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else {
				ContentValues cv = new ContentValues();			
				cv.put("url",selectedRssItem);						
				// getRow only checks that some row with this url exists, so one insert is enough
				// to mark the item as read.
				db.insert("urls", null, cv);
			
				Intent intent = new Intent(getActivity(),
						HTMLPagerActivity.class);
				intent.putExtra(HTMLPagerActivity.url_string, selectedRssItem);
				// id comes from the adapter's getItemId, which returns the position.
				intent.putExtra(HTMLPagerActivity.item_id, id);
				startActivity(intent);
				

				TextView news_list_title = (TextView) v
						.findViewById(R.id.news_list_title);
				TextView news_list_description = (TextView) v
						.findViewById(R.id.news_list_description);
				TextView news_list_date = (TextView) v
						.findViewById(R.id.news_list_date);

				news_list_title.setTextColor(getActivity().getResources()
						.getColor(R.color.devider_darkgray));
				news_list_description.setTextColor(getActivity()
						.getResources().getColor(R.color.devider_darkgray));
				news_list_date.setTextColor(getActivity().getResources()
						.getColor(R.color.devider_darkgray));

			}
		}
	}

	@Override
	public Loader<ArrayList<RSSItem>> onCreateLoader(int id, Bundle bundle) {
		Log.d(TAG, "onCreateLoader");
		Loader<ArrayList<RSSItem>> loader = null;		
		switch (id) { // определяем id лоадера
		case LOADER_ID: // id моего лоадера
			// Only LOADER_ID is handled; any other id yields a null loader.
			loader = new Task(getActivity(), bundle);
			break;
		}
		return loader;
	}
	@Override
	public void onLoaderReset(Loader<ArrayList<RSSItem>> loader) {
		Log.d(TAG, "onLoaderReset");
		
	}

	/**
	 * The items argument is not read: Task has already merged into the singleton, so the adapter
	 * copies from there. A null result from a failed load still ends the spinner and calls
	 * taskEnd.
	 */
	@Override
	public void onLoadFinished(Loader<ArrayList<RSSItem>> loader,
			ArrayList<RSSItem> items) {
		Log.d(TAG, "onLoadFinished");
		
		currentitems = feed.getFeed();
		adapter.sortFeed();		
		adapter.notifyDataSetChanged();
		mSwipeRefreshLayout.setRefreshing(false);
		taskEndEventListener.taskEnd();
		pb.setVisibility(View.GONE);
		tv.setVisibility(View.GONE);
	}

	static final int LOADER_ID = 1;
	/**
	 * The Bundle is unpacked in the constructor on the calling thread and the fetch runs in
	 * loadInBackground. With a null Bundle, urls stays null, so loadInBackground lands in its
	 * catch and returns null.
	 */
	private static final class Task extends
			AsyncTaskLoader<ArrayList<RSSItem>> {

		private Context mContext;
		private ArrayList<String> urls;
		private ArrayList<String> encodings;
		private Date lastdate;
		private boolean val;

		public Task(Context context, Bundle bundle) {
			super(context);
			mContext = context;
			if (bundle != null) {
				urls = bundle.getStringArrayList("feeds");

				encodings = bundle.getStringArrayList("encodings");

				try {
					lastdate = sdf.parse(bundle.getString("lastdateinlist"));
				} catch (ParseException e) {
					e.printStackTrace();
				}

				val = bundle.getBoolean("val");			
			}
				
		}

		/**
		 * Parses each feed in turn, collects all items and sorts them by RSSItem's natural order.
		 * If the singleton already holds items, new item i is inserted at index i, so the sorted
		 * batch goes in front of the old items: new [a,b] and old [x,y] give [a,b,x,y]. Otherwise
		 * the batch list becomes the feed itself. Any exception returns null, and items inserted
		 * before it stay.
		 */
		@Override
		public ArrayList<RSSItem> loadInBackground() {

			ArrayList<RSSItem> feedsitems = null;
			try {
				Log.d("loadInBackground",String.valueOf(lastdate));
				feedsitems = new ArrayList<RSSItem>();
				// cycle with feeds
				for (int i = 0; i < urls.size(); i++) {
					Log.d("F1NRssReader", urls.get(i));
					RSSParser rssReader = new RSSParser(urls.get(i), lastdate,
							mContext, val, encodings.get(i));

					List<RSSItem> items = rssReader.getItems();
					// cycle with item

					for (int j = 0; j < items.size(); j++) {
						// For URLs matched by this check and with images enabled, the enclosure's
						// "&w=100" is replaced by "&w=644"; a null enclosure throws here and fails
						// the whole load.
						if (urls.get(i).indexOf("f1life") > 0) {
							if (val == true) {
								items.get(j).setEnclosure(
										items.get(j).getEnclosure()
												.replace("&w=100", "&w=644"));
							}
							feedsitems.add(items.get(j));

						} else
							feedsitems.add(items.get(j));
					}
				}
				Collections.sort(feedsitems);
				RSSFeed feed = RSSFeed.getInstance();
				
				// merge old/new items
				if (!feed.getFeed().isEmpty()) {
					int size2 = feedsitems.size();
					if (size2 > 0) {
						for (int i = 0; i < size2; i++) {
							RSSItem object = feedsitems.get(i);
							feed.addItem(i, object);
						}
					}
				} else feed.feed=feedsitems;
				Log.d("NewsFragment", "loadInBackground");
			} catch (Exception e) {
				feedsitems = null;
			}
			return feedsitems;
		}

	}

	/**
	 * The dialog cannot be cancelled, so the button decides: with no items the activity finishes
	 * because there is nothing to show, otherwise only the refresh spinner stops. status is not
	 * read.
	 */
	public void showAlertDialog(Context context, String title, String message,
			Boolean status) {
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton("ОК",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (currentitems.isEmpty()) {
									getActivity().finish();
								} else
									mSwipeRefreshLayout.setRefreshing(false);
							}
						});

		AlertDialog alert = alertDialog.create();
		alert.show();
	}

}
