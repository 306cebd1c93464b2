/*
 * Backs a swipeable pager with one page per item of the shared RSSFeed list, read once when the
 * adapter is built. Each page is a fresh HTMLTaskFragment given that item's link and its position
 * as arguments.
 */
package ru.f1n;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;

import java.util.List;

public class HTMLPagerAdapter extends FragmentPagerAdapter {

	private RSSFeed feed = null;
	public List<RSSItem> currentitems;

	private HTMLTaskFragment fr;

	public HTMLPagerAdapter(FragmentManager fm) {
		super(fm);

		feed = RSSFeed.getInstance();
		currentitems = feed.getFeed();


	}

	@Override
	public Fragment getItem(int position) {
		// The base adapter calls this only when no fragment exists yet for a position, so every
		// call builds a new fragment.
		fr = new HTMLTaskFragment();
		Bundle bundle = new Bundle();
		bundle.putString("url", currentitems.get(position).getLink());
		bundle.putInt("id", position);
		fr.setArguments(bundle);

		return fr;
	}

	@Override
	public int getCount() {

		return currentitems.size();
	}

}
