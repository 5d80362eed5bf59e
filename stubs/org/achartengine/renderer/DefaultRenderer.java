// Small replacement for the chart library's chart renderer, written for this project. It holds the series
// renderers and the label settings the pie view uses. Legend, zoom, pan, scroll and margin settings are
// only stored: this pie view draws no legend or zoom buttons and does not pan or zoom.
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

public class DefaultRenderer {

	private final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();
	private boolean showLabels = true;
	private float labelsTextSize = 10;
	private int labelsColor = 0xFFCCCCCC;
	private boolean showLegend = true;
	private boolean fitLegend;
	private int legendHeight;
	private boolean inScroll;
	private boolean zoomButtonsVisible;
	private boolean zoomEnabled = true;
	private boolean panEnabled = true;
	private int[] margins = new int[] { 0, 0, 0, 0 };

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
		this.showLegend = showLegend;
	}

	public void setFitLegend(boolean fitLegend) {
		this.fitLegend = fitLegend;
	}

	public void setLegendHeight(int legendHeight) {
		this.legendHeight = legendHeight;
	}

	public void setInScroll(boolean inScroll) {
		this.inScroll = inScroll;
	}

	public void setZoomButtonsVisible(boolean zoomButtonsVisible) {
		this.zoomButtonsVisible = zoomButtonsVisible;
	}

	public void setZoomEnabled(boolean zoomEnabled) {
		this.zoomEnabled = zoomEnabled;
	}

	public void setPanEnabled(boolean panEnabled) {
		this.panEnabled = panEnabled;
	}

	public void setMargins(int[] margins) {
		this.margins = margins;
	}
}
