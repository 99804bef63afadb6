/*
 * Stand-in for Google Maps' Marker (play-services-maps), which no registry serves: a marker the
 * map keeps, not drawn.
 */
package com.google.android.gms.maps.model;

public final class Marker {
	private final LatLng position;

	public Marker(LatLng position) {
		this.position = position;
	}

	public LatLng getPosition() {
		return position;
	}
}
