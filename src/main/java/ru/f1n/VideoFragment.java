/*
 * Shows a list of this week's videos gathered from several channels and opens a chosen one in
 * another app. onActivityCreated either redraws a list saved in the bundle or calls UpdateVideos,
 * which shows a progress dialog and starts the Task loader. Task reads the channel records from
 * Parse, fetches each channel's feed over HTTP, turns the JSON entries into VideoItem objects and
 * sorts them. onLoadFinished closes the dialog, merges the items into currentitems and hands the
 * list to show_video, which rebinds the list view. currentitems and mcurrentitems end up pointing
 * at the same list, and both row clicks and state saving depend on it.
 */
package ru.f1n;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.f1n.quotes.QuoteDialog;

public class VideoFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<ArrayList<VideoItem>> {

	/**
	 * Checked by onCreateLoader, which builds a Task only for this id.
	 */
	final static int LOADER_ID = 1;
	ConnectionDetector cd;
	private View ItemsList;
	private VideoListViewAdapter adapter;
	private ArrayList<VideoItem> result;
	private QuoteDialog mProgressDialog;
	private final String TAG = "VideoFragment";
	private Task mTask;
	/**
	 * Created empty in onCreate, then replaced or prepended to by onLoadFinished. The adapter and
	 * the row click handler read rows from it by position.
	 */
	public ArrayList<VideoItem> currentitems;
	/**
	 * Stays null until show_video runs. If state is saved before any load finishes, null is
	 * stored, and the restore path then loads again.
	 */
	public ArrayList<VideoItem> mcurrentitems;

	public static final SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
	static {
		// Without this, the timestamps would be read in the device's default zone.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here and not in onCreateView, so the list outlives a recreated view as long as
		// the fragment instance lives.
		currentitems = new ArrayList<VideoItem>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		(getActivity()).setTitle("Видео");

		View layoutView = inflater.inflate(R.layout.video_list, container,
				false);

		ItemsList = layoutView.findViewById(R.id.listViewVideo);

		// The list may still be empty here; show_video later binds a new adapter to the loaded
		// list.
		adapter = new VideoListViewAdapter(getActivity(), currentitems);
		((ListView) ItemsList).setAdapter(adapter);
		((ListView) ItemsList).setOnItemClickListener(new OnClickListener());
		return layoutView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Сохраняем список загруженных видео
		outState.putParcelableArrayList("result", mcurrentitems);
	}

	// Восстанавливаем видео из сохраненных данных
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated - " + this + "savedInstanceState - "
				+ savedInstanceState);
		// Если есть аргумент savedInstanceState - значит
		// активити уже создавалась ранее (отрабатывала механизм onSaveInstanceState)
		if (savedInstanceState != null) {
			// Получаем список видео
			mcurrentitems = savedInstanceState
					.getParcelableArrayList("result");
			// If the bundle lacks the key or holds null, the list is loaded again.
			if (mcurrentitems != null)
				show_video(mcurrentitems);
			else
				UpdateVideos();
		} else
			UpdateVideos();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "OnPause");
		// The dialog is closed when the fragment pauses, and any error from dismissing is ignored.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			try {
				mProgressDialog.dismiss();
			} catch (Exception e) {
			}
		}
	}

	private void UpdateVideos() {
		Log.d(TAG, "Update start");
		// Обновляем видео
		cd = new ConnectionDetector(getActivity());

		// Проверка наличия доступа к интернет
		Boolean isInternetPresent = cd.isConnectingToInternet();
		// Only the progress dialog depends on connectivity; the loader is started in both
		// branches.
		if (isInternetPresent == false) {
			showAlertDialog(getActivity(), "Нет сети",
					"Нет подключения к интернет.", false);
		} else {
			mProgressDialog = new QuoteDialog(getActivity());
			mProgressDialog.show();
		}

		Bundle bndl = new Bundle();
		// initLoader reuses an existing loader with this id. If that loader already has data, the
		// data is delivered to onLoadFinished again instead of being reloaded.
		getLoaderManager().initLoader(LOADER_ID, bndl, this);
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<VideoItem>> loader) {
		Log.d(TAG, "onLoaderReset");

	}

	@Override
	public Loader<ArrayList<VideoItem>> onCreateLoader(int id, Bundle args) {
		Log.d(TAG, "onCreateLoader");
		Loader<ArrayList<VideoItem>> loader = null;
		if (id == LOADER_ID) {
			loader = new Task(getActivity(), args);
		}
		// AsyncTaskLoader does not load on its own when started, so forceLoad begins the
		// background work right away.
		loader.forceLoad();
		return loader;
	}

	/**
	 * Static, so it keeps no reference to the fragment. It uses only its context and the shared
	 * sdf.
	 */
	private static final class Task extends
			AsyncTaskLoader<ArrayList<VideoItem>> {

		public Task(Context context, Bundle args) {
			super(context);
		}

		@Override
		public ArrayList<VideoItem> loadInBackground() {
			ArrayList<VideoItem> result = new ArrayList<VideoItem>();
			try {
				// find() blocks, which is acceptable only because this runs on the loader's
				// background thread.
				ParseQuery<ParseObject> query = ParseQuery.getQuery("Channels");
				List<ParseObject> ChannelsList = query.find();
				for (ParseObject parseChannel : ChannelsList) {
					// Each channel's "link" field is sent as the author parameter of the feed
					// request.
					String channelName = parseChannel.getString("link");
					// A new client is made for each channel and shut down after that channel's
					// request.
					HttpClient httpclient = new DefaultHttpClient();
					httpclient.getParams().setParameter(
							CoreProtocolPNames.PROTOCOL_VERSION,
							HttpVersion.HTTP_1_1);
					HttpGet request = new HttpGet(
							"https://gdata.youtube.com/feeds/api/videos?alt=jsonc&v=2&orderby=published&time=this_week&author="
									+ channelName);
					// A failure here (network, JSON or date parsing) stops only this channel.
					// Items already added from it stay, so if a channel's third entry lacks
					// "uploaded", its first two are kept and the next channel is still fetched.
					try {

						// Perform the request
						HttpResponse response = httpclient.execute(request);
						HttpEntity resEntity = response.getEntity();

						String _response = EntityUtils.toString(resEntity);
						JSONObject json = new JSONObject(_response);
						JSONArray jsonArray = json.getJSONObject("data")
								.getJSONArray("items");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							VideoItem item = new VideoItem();
							item.setTitle(jsonObject.getString("title"));
							item.setEnclosure(jsonObject.getJSONObject(
									"thumbnail").getString("hqDefault"));
							item.setLink(jsonObject.getJSONObject("player")
									.getString("default"));
							// The trailing Z is matched as literal text; the formatter reads the
							// time in UTC.
							item.setPublished(sdf.parse(jsonObject
									.getString("uploaded")));
							result.add(item);
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					httpclient.getConnectionManager().shutdown();
				}

				// Сортируем видео
				if (result != null)
					Collections.sort(result);

			} catch (Exception e) {
				// This is reached only when something outside the per-channel try fails, such as
				// the Parse query. The loader then delivers null.
				Log.e("VideoFragment", e.getMessage());
				result = null;
			}

			return result;
		}
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<VideoItem>> loader,
			ArrayList<VideoItem> result) {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			try {
				mProgressDialog.dismiss();

			} catch (Exception e) {
			}
		}

		Log.d(TAG, "onLoadFinished");
		// A null result (Parse query failed) leaves the shown list untouched, and so does the list
		// already shown, which initLoader hands back when the view is created again.
		if (result != null && result != currentitems) {
			// New items go in front, in their sorted order. For example, [A,B] plus a result of
			// [X,Y] becomes [X,Y,A,B]. Items already in the list are not looked for, so a repeated
			// video appears twice.
			if (!currentitems.isEmpty()) {
				int size = result.size();
				if (size > 0) {
					for (int i = 0; i < size; i++) {
						VideoItem object = (VideoItem) result.get(i);
						currentitems.add(i, object);
					}
				}
			} else
				currentitems = result;

			show_video(currentitems);
		}
	}

	/**
	 * Makes the given list the one that clicks and saving use, then builds a new adapter on it
	 * rather than updating the old one.
	 */
	public void show_video(ArrayList<VideoItem> result) {
		Log.d(TAG, "show_video");
		// This list is what the rows' clicks read and what onSaveInstanceState stores.
		mcurrentitems = currentitems = result;
		adapter = new VideoListViewAdapter(getActivity(), result);
		((ListView) ItemsList).setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	public void showAlertDialog(Context context, String title, String message,
			Boolean status) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		// The dialog cannot be dismissed by back or an outside touch; its single button only
		// closes it.
		builder.setTitle(title).setMessage(message)
				.setCancelable(false)
				.setPositiveButton("ОК", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	private class OnClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {

			try {
				// Position indexes currentitems, the same list the adapter shows after show_video.
				// Any failure, such as a bad index, a null link or no app able to view the URI,
				// ends in the toast below.
				VideoItem item = currentitems.get(position);
				String selectedVideoItem = item.getLink();
				Log.d(TAG, selectedVideoItem);

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(selectedVideoItem));
				startActivity(i);
			} catch (Exception e) {
				Toast toast = Toast.makeText(getActivity(),
						"Не могу отрыть видео!", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	}
}
