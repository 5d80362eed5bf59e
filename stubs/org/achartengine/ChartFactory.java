// Small replacement for the chart library's factory, written for this project. Only the pie chart is provided.
package org.achartengine;

import android.content.Context;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

public class ChartFactory {

	private ChartFactory() {
	}

	public static GraphicalView getPieChartView(Context context, CategorySeries dataset, DefaultRenderer renderer) {
		return new GraphicalView(context, dataset, renderer);
	}
}
