/*
 * Fragment subclass with no overrides, so it builds no view of its own and keeps every default
 * behaviour of Fragment.
 */
package ru.f1n.twitter;

import android.app.Fragment;

public class TwitterFragment extends Fragment {
}
