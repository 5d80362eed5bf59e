// Stand-in for the ad library's banner view, written for this project. It loads no ads and reaches no network:
// it takes the banner's size and draws a grey box with the word "Ad" in the middle.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class AdView extends View {

	private static final int BOX_COLOR = 0xFFCCCCCC;
	private static final int TEXT_COLOR = 0xFF333333;

	private final Paint boxPaint = new Paint();
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private AdSize adSize;
	private String adUnitId;
	private AdRequest lastRequest;

	public AdView(Context context) {
		super(context);
		boxPaint.setColor(BOX_COLOR);
		boxPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(TEXT_COLOR);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(16 * context.getResources().getDisplayMetrics().density);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
		requestLayout();
		invalidate();
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	// Keeps the request and redraws the placeholder; no ad is fetched.
	public void loadAd(AdRequest request) {
		lastRequest = request;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		int w = 0;
		int h = 0;
		if (adSize != null) {
			w = Math.round(adSize.width * density);
			h = Math.round(adSize.height * density);
		}
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		if (w == 0 || h == 0) {
			return;
		}
		canvas.drawRect(0, 0, w, h, boxPaint);
		float y = h / 2f - (textPaint.ascent() + textPaint.descent()) / 2f;
		canvas.drawText("Ad", w / 2f, y, textPaint);
	}
}
