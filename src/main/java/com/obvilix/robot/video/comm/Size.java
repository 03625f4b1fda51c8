/*
 * A mutable pair of dimensions whose natural order is by area, so sorting puts smaller sizes
 * first.
 */
package com.obvilix.robot.video.comm;

/**
 * A width and height, ordered by area.
 */
public class Size implements Comparable<Size> {
	public int width;
	public int height;

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public int compareTo(Size another) {
		// The areas are computed in long so that large dimensions cannot overflow int; 50000x50000
		// is 2.5e9, past Integer.MAX_VALUE.
		long area = (long) width * height;
		long anotherArea = (long) another.width * another.height;
		// Only the area counts, so 640x480 and 480x640 compare as 0 even though their shapes
		// differ.
		return area < anotherArea ? -1 : (area == anotherArea ? 0 : 1);
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}
}
