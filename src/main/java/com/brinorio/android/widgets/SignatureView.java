/*
 * Records finger strokes as lists of points and renders them two ways. onDraw joins each stroke's
 * points with straight segments on the canvas, and toSvg writes the same points as one SVG path
 * per stroke. onTouchEvent starts a stroke on down and appends points on move and up, and addPoint
 * always writes to the last stroke. isEmpty counts strokes, so a single tap already counts as a
 * signature.
 */
package com.brinorio.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A pad to sign on with a finger. The strokes are kept as points, drawn as lines, and written out
 * as an SVG image of the pad's size.
 */
public class SignatureView extends View {
	/**
	 * One list per touch-down, holding {x, y} pairs in view coordinates in the order they were
	 * reported.
	 */
	private final List<List<float[]>> strokes = new ArrayList<List<float[]>>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SignatureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3f);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Keeps a scrolling parent from taking the stroke for a scroll.
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			strokes.add(new ArrayList<float[]>());
			addPoint(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			// Move events batch their intermediate samples; adding the historical points first
			// keeps a fast stroke from turning into long straight jumps.
			for (int i = 0; i < event.getHistorySize(); i++) {
				addPoint(event.getHistoricalX(i), event.getHistoricalY(i));
			}
			addPoint(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_UP:
			addPoint(event.getX(), event.getY());
			break;
		// Other actions, such as cancel, are not consumed and leave the strokes unchanged.
		default:
			return false;
		}
		invalidate();
		return true;
	}

	private void addPoint(float x, float y) {
		// Guards against a move or up that arrives with no down before it, which would otherwise
		// index -1.
		if (!strokes.isEmpty()) {
			strokes.get(strokes.size() - 1).add(new float[] { x, y });
		}
	}

	public boolean isEmpty() {
		return strokes.isEmpty();
	}

	public void clear() {
		strokes.clear();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (List<float[]> stroke : strokes) {
			// Paths are rebuilt from the stored points on every draw; nothing is cached between
			// frames.
			Path path = new Path();
			for (int i = 0; i < stroke.size(); i++) {
				float[] p = stroke.get(i);
				if (i == 0) {
					path.moveTo(p[0], p[1]);
				} else {
					path.lineTo(p[0], p[1]);
				}
			}
			canvas.drawPath(path, paint);
		}
	}

	/**
	 * The strokes as an SVG document, one path per stroke.
	 */
	public String toSvg() {
		StringBuilder svg = new StringBuilder();
		// Locale.US keeps %d here and %.1f below from using locale digits or a decimal comma,
		// which SVG would not parse. The size is the view's current one, so a view that has not
		// been laid out yet gives 0 by 0.
		svg.append(String.format(Locale.US,
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
						+ "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"%d\" height=\"%d\" viewBox=\"0 0 %d %d\">\n",
				getWidth(), getHeight(), getWidth(), getHeight()));
		for (List<float[]> stroke : strokes) {
			svg.append("<path fill=\"none\" stroke=\"black\" stroke-width=\"3\" stroke-linecap=\"round\" "
					+ "stroke-linejoin=\"round\" d=\"");
			for (int i = 0; i < stroke.size(); i++) {
				float[] p = stroke.get(i);
				// For example, the points (10.24, 20) and (30, 40) give d="M10.2 20.0 L30.0 40.0".
				svg.append(String.format(Locale.US, "%s%.1f %.1f", i == 0 ? "M" : " L", p[0], p[1]));
			}
			svg.append("\"/>\n");
		}
		svg.append("</svg>\n");
		return svg.toString();
	}
}
