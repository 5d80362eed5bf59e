// Small replacement for the chart library's per-series renderer, written for this project: the colour of one
// pie slice and whether it is highlighted.
package org.achartengine.renderer;

import android.graphics.Color;

public class SimpleSeriesRenderer {

	private int color = Color.BLUE;
	private boolean highlighted;

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	public boolean isHighlighted() {
		return highlighted;
	}
}
