/*
 * Takes over ListView's fast-scroll switch to drive its own index bar. When the switch is on and
 * the adapter is a SectionIndexer, draw paints each section label in a strip at the right edge,
 * spread evenly down the height. onTouchEvent maps a touch in that strip to a section and jumps
 * the list to it. Both go through sections() and barWidth(), so the painted strip and the touch
 * strip always have the same width. Touches outside the strip, or made while there are no
 * sections, get the normal ListView handling.
 */
package com.drabenix.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * A ListView that, with fast scroll on, draws its adapter's sections as an index bar down its
 * right edge. Touching a section selects the adapter's first position for it.
 */
public class IndexableListView extends ListView {

	/**
	 * Strip width in dp. barWidth converts it to pixels, so at density 2 the strip is 48 px wide.
	 */
	private static final float BAR_WIDTH_DP = 24;

	private boolean mIndexBarEnabled = false;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public IndexableListView(Context context) {
		super(context);
		mPaint.setColor(Color.DKGRAY);
		mPaint.setTextAlign(Paint.Align.CENTER);
		// Uses scaledDensity rather than density, so the 12 sp labels follow the user's font-size
		// setting.
		mPaint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
	}

	@Override
	public void setFastScrollEnabled(boolean enabled) {
		// Super is not called, so this switch never turns on the platform's fast-scroll thumb. It
		// only shows or hides the index bar, and invalidate repaints the list right away.
		mIndexBarEnabled = enabled;
		invalidate();
	}

	@Override
	public boolean isFastScrollEnabled() {
		return mIndexBarEnabled;
	}

	private Object[] sections() {
		ListAdapter adapter = getAdapter();
		// Returns null when the bar is off or the adapter has no sections. Both callers treat null
		// the same as an empty array.
		return (mIndexBarEnabled && adapter instanceof SectionIndexer) ? ((SectionIndexer) adapter).getSections() : null;
	}

	private float barWidth() {
		return BAR_WIDTH_DP * getResources().getDisplayMetrics().density;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		Object[] sections = sections();
		if (sections != null && sections.length > 0) {
			// Each section gets an equal band. A list 400 px high with 4 sections gives a step of
			// 100.
			float step = (float) getHeight() / sections.length;
			float x = getWidth() - barWidth() / 2;
			for (int i = 0; i < sections.length; i++) {
				// Each label's baseline sits a quarter step above the bottom of its band. In the
				// 400 px example, section 0 is at 75 and section 3 at 375.
				canvas.drawText(String.valueOf(sections[i]), x, step * (i + 1) - step / 4, mPaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Object[] sections = sections();
		// The height check keeps the division below from dividing by zero before layout.
		if (sections != null && sections.length > 0 && getHeight() > 0 && event.getX() >= getWidth() - barWidth()) {
			if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
				// Scales y into a section index: y 250 on 400 px with 4 sections gives 2. The
				// clamp turns y 400 or beyond into the last section and negative y into section 0.
				int section = (int) (event.getY() * sections.length / getHeight());
				section = Math.max(0, Math.min(sections.length - 1, section));
				setSelection(((SectionIndexer) getAdapter()).getPositionForSection(section));
			}
			// Every touch in the strip is consumed, including ACTION_UP, so the list neither
			// scrolls nor clicks a row under the bar.
			return true;
		}
		return super.onTouchEvent(event);
	}
}
