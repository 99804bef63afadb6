/*
 * Stand-in for Google Maps' GoogleMap (play-services-maps), which no registry serves and which
 * needs Google's map renderer: it keeps the markers and camera the app sets and draws nothing.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	private final List<Marker> markers = new ArrayList<>();
	private CameraUpdate camera;

	GoogleMap() {}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options.getPosition());
		markers.add(marker);
		return marker;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update;
	}
}
