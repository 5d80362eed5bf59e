// Small replacement for the bar graph library's view, written for this project. It draws one bar per entry, its
// height by its value against the largest value, in the bar's colour, with the bar's name under it.
package com.echo.holographlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;

public class BarGraph extends View {

	private static final int NAME_COLOR = 0xFF333333;

	private final ArrayList<Bar> bars = new ArrayList<Bar>();
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint namePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public BarGraph(Context context) {
		this(context, null);
	}

	public BarGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		barPaint.setStyle(Paint.Style.FILL);
		namePaint.setColor(NAME_COLOR);
		namePaint.setTextAlign(Paint.Align.CENTER);
		namePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, context.getResources().getDisplayMetrics()));
	}

	public void setBars(ArrayList<Bar> points) {
		bars.clear();
		if (points != null) {
			bars.addAll(points);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = bars.size();
		if (count == 0) {
			return;
		}
		float max = 0;
		for (Bar bar : bars) {
			max = Math.max(max, bar.getValue());
		}

		float left = getPaddingLeft();
		float top = getPaddingTop();
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float textHeight = namePaint.descent() - namePaint.ascent();
		// The bottom strip holds the names; the bars stand on it.
		float base = getHeight() - getPaddingBottom() - textHeight * 1.5f;
		if (width <= 0 || base <= top) {
			return;
		}
		float slot = width / count;
		float gap = slot * 0.15f;

		for (int i = 0; i < count; i++) {
			Bar bar = bars.get(i);
			float x = left + slot * i;
			float barHeight = max > 0 ? Math.max(0, bar.getValue()) / max * (base - top) : 0;
			barPaint.setColor(bar.getColor());
			canvas.drawRect(x + gap, base - barHeight, x + slot - gap, base, barPaint);

			String name = bar.getName() == null ? "" : bar.getName();
			// Names longer than the slot are cut so neighbours do not overlap.
			int fit = namePaint.breakText(name, true, slot, null);
			if (fit < name.length()) {
				name = name.substring(0, fit);
			}
			canvas.drawText(name, x + slot / 2f, base + textHeight * 0.25f - namePaint.ascent(), namePaint);
		}
	}
}
