// Small replacement for the chart library's chart view, written for this project. It draws a pie: one slice per
// series value, sized by its share of the total, in the colour of the series renderer at the same index.
// A highlighted slice is moved outward; category labels are drawn outside the slices when labels are on.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class GraphicalView extends View {

	private final CategorySeries dataset;
	private final DefaultRenderer renderer;
	private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	GraphicalView(Context context, CategorySeries dataset, DefaultRenderer renderer) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
		slicePaint.setStyle(Paint.Style.FILL);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = dataset.getItemCount();
		double total = 0;
		for (int i = 0; i < count; i++) {
			total += Math.max(0, dataset.getValue(i));
		}
		if (count == 0 || total <= 0) {
			return;
		}

		boolean labels = renderer.isShowLabels();
		labelPaint.setColor(renderer.getLabelsColor());
		labelPaint.setTextSize(renderer.getLabelsTextSize());

		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		float cx = getPaddingLeft() + w / 2f;
		float cy = getPaddingTop() + h / 2f;
		// Room around the pie for the highlight offset and, when shown, the labels.
		float radius = Math.min(w, h) / 2f * (labels ? 0.6f : 0.9f);
		if (radius <= 0) {
			return;
		}
		float offset = radius * 0.1f;

		float start = -90;
		for (int i = 0; i < count; i++) {
			float sweep = (float) (Math.max(0, dataset.getValue(i)) / total * 360);
			double mid = Math.toRadians(start + sweep / 2);
			float dx = (float) Math.cos(mid);
			float dy = (float) Math.sin(mid);

			SimpleSeriesRenderer r = i < renderer.getSeriesRendererCount() ? renderer.getSeriesRendererAt(i) : null;
			float shift = r != null && r.isHighlighted() ? offset : 0;
			slicePaint.setColor(r != null ? r.getColor() : 0xFF888888);
			oval.set(cx + dx * shift - radius, cy + dy * shift - radius, cx + dx * shift + radius, cy + dy * shift + radius);
			canvas.drawArc(oval, start, sweep, true, slicePaint);

			if (labels) {
				String name = dataset.getCategory(i);
				float lx = cx + dx * (radius + shift + offset);
				float ly = cy + dy * (radius + shift + offset);
				labelPaint.setTextAlign(dx >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
				canvas.drawText(name == null ? "" : name, lx, ly - (labelPaint.ascent() + labelPaint.descent()) / 2f, labelPaint);
			}
			start += sweep;
		}
	}
}
