/*
 * Stand-in for the Places API's SupportPlaceAutocompleteFragment (play-services-places), which no
 * registry serves and whose search needs Google's servers. It shows its text in an EditText; a
 * pick is reported through selectPlace(Place), which does what the real fragment does when its
 * search screen returns a place: the name goes into the box and the listener gets the place.
 */
package com.google.android.gms.location.places.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.gms.location.places.Place;

public class SupportPlaceAutocompleteFragment extends Fragment {
	private EditText input;
	private CharSequence text;
	private PlaceSelectionListener listener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		input = new EditText(inflater.getContext());
		input.setHint("Search");
		input.setText(text);
		return input;
	}

	public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
		this.listener = listener;
	}

	public void setText(CharSequence text) {
		this.text = text;
		if (input != null) input.setText(text);
	}

	public void selectPlace(Place place) {
		setText(place.getName());
		if (listener != null) listener.onPlaceSelected(place);
	}
}
