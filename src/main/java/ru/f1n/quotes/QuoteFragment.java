/*
 * Each time the view is created, inflates the quotes layout, whose root must be a ListView, and
 * gives it a new QuoteListViewAdapter built on the hosting activity.
 */
package ru.f1n.quotes;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ru.f1n.R;

/**
 * Lists every quote through QuoteListViewAdapter.
 */
public class QuoteFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.quotes, container, false);
        list.setAdapter(new QuoteListViewAdapter(getActivity()));
        return list;
    }
}
