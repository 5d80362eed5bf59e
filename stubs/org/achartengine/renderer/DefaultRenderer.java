// Small replacement for the chart library's chart renderer, written for this project. It holds the series
// renderers and the label settings the pie view uses. Legend, zoom, pan, scroll and margin settings are
// accepted and ignored: this pie view draws no legend or zoom buttons and does not pan or zoom.
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

public class DefaultRenderer {

	private final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();
	private boolean showLabels = true;
	private float labelsTextSize = 10;
	private int labelsColor = 0xFFCCCCCC;

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		renderers.add(renderer);
	}

	public SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return renderers.get(index);
	}

	public int getSeriesRendererCount() {
		return renderers.size();
	}

	public void setShowLabels(boolean showLabels) {
		this.showLabels = showLabels;
	}

	public boolean isShowLabels() {
		return showLabels;
	}

	// Size in pixels.
	public void setLabelsTextSize(float labelsTextSize) {
		this.labelsTextSize = labelsTextSize;
	}

	public float getLabelsTextSize() {
		return labelsTextSize;
	}

	public void setLabelsColor(int labelsColor) {
		this.labelsColor = labelsColor;
	}

	public int getLabelsColor() {
		return labelsColor;
	}

	public void setShowLegend(boolean showLegend) {
	}

	public void setFitLegend(boolean fitLegend) {
	}

	public void setLegendHeight(int legendHeight) {
	}

	public void setInScroll(boolean inScroll) {
	}

	public void setZoomButtonsVisible(boolean zoomButtonsVisible) {
	}

	public void setZoomEnabled(boolean zoomEnabled) {
	}

	public void setPanEnabled(boolean panEnabled) {
	}

	public void setMargins(int[] margins) {
	}
}
