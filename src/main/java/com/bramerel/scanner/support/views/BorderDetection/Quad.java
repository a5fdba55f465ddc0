package com.bramerel.scanner.support.views.BorderDetection;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Data class: corner-points of a quadrilateral.
 */
public class Quad implements Parcelable, Serializable {

	/**
	 * Four x,y pairs in NW, NE, SW, SE order, as reset lays them out.
	 */
	private final float[] coords = new float[8];

	public Quad(float x1, float y1, float x2, float y2, float x3, float y3,
			float x4, float y4) {
		coords[0] = x1;
		coords[1] = y1;
		coords[2] = x2;
		coords[3] = y2;
		coords[4] = x3;
		coords[5] = y3;
		coords[6] = x4;
		coords[7] = y4;
	}

	/**
	 * Must mirror writeToParcel, which writes exactly these eight floats.
	 */
	private Quad(Parcel src) {
		src.readFloatArray(coords);
	}

	/**
	 * Returns a corner index 0..3 by squared distance; on a tie the lower index wins.
	 */
	public int nearestCorner(float x, float y) {
		float minD = Integer.MAX_VALUE;
		int current = 0;
		for (int i = 0; i < coords.length; i += 2) {
			float d = (float) (Math.pow((coords[i] - x), 2) + Math
					.pow(coords[i + 1] - y, 2));
			if (d < minD) {
				minD = d;
				current = i / 2;
			}
		}
		return current;
	}

	/**
	 * Returns the live array, so writes to it change this quad.
	 */
	public float[] getCoords() {
		return coords;
	}

	/**
	 * Index is a corner 0..3; anything else throws ArrayIndexOutOfBoundsException.
	 */
	public void translateCorner(int index, float dx, float dy) {
		coords[2 * index] += dx;
		coords[2 * index + 1] += dy;
	}

	/**
	 * Reset this quadrilateral. In order to match the input image 0/0 is top
	 * left. x varies left-to-right y varies top-to-bottom 1st point is the NW
	 * point, 2nd is NE, 3rd is SW and 4th is SE point.
	 */
	public void reset() {
		// The unit square, so coordinates are fractions of the image size.
		coords[0] = 0;
		coords[1] = 0;
		coords[2] = 1;
		coords[3] = 0;
		coords[4] = 0;
		coords[5] = 1;
		coords[6] = 1;
		coords[7] = 1;
	}

	@Override
	public String toString() {
		return "((" + coords[0] + "," + coords[1] + ") (" + coords[2] + ","
				+ coords[3] + ") (" + coords[4] + "," + coords[5] + ") ("
				+ coords[6] + "," + coords[7] + "))";
	}

	public static final Creator<Quad> CREATOR = new Creator<Quad>() {
		@Override
		public Quad createFromParcel(Parcel in) {
			return new Quad(in);
		}

		@Override
		public Quad[] newArray(int size) {
			return new Quad[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeFloatArray(coords);
	}
}
