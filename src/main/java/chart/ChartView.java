/*
 * Draws the chart's base layer: background, grid lines, axis titles and axes, all inside fixed
 * margins. onDraw spaces the latitude lines evenly from the plot's bottom up and the longitude
 * lines from its right edge leftwards, one line per title. Styles and titles come through setters
 * and are read on every draw. drawAxisLabel lets subclasses put boxed labels over the finished
 * base.
 */
package chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 图表底图: the background, the grid and the axis titles of a chart. The plot lies inside the
 * margins; the Y titles (prices, on the latitude lines) sit in the right margin from the bottom
 * up, the X titles (dates, on the longitude lines) in the bottom margin from the right edge to the
 * left, as the candles are drawn from the right. Subclasses call super.onDraw first and draw the
 * data over it.
 */
public class ChartView extends View {

	/**
	 * Pixel gaps between the view's edges and the plot; the right and bottom ones hold the Y and X
	 * titles.
	 */
	private int axisMarginLeft = 2;
	private int axisMarginTop = 20;
	private int axisMarginRight = 70;
	private int axisMarginBottom = 45;

	private int backgroundColor = Color.BLACK;
	private int axisXColor = Color.GRAY;
	private int axisYColor = Color.GRAY;
	private int latitudeColor = Color.DKGRAY;
	private int longitudeColor = Color.DKGRAY;
	private int latitudeFontColor = Color.LTGRAY;
	private int longitudeFontColor = Color.LTGRAY;
	private int latitudeFontSize = 13;
	private int longitudeFontSize = 13;

	private boolean displayLatitude = true;
	private boolean displayLongitude = true;
	private boolean displayAxisXTitle = true;
	private boolean displayAxisYTitle = true;
	private boolean showXLine = true;
	private boolean showYLine = true;

	private List<String> axisXTitles = new ArrayList<String>();
	private List<String> axisYTitles = new ArrayList<String>();

	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(backgroundColor);
		float left = axisMarginLeft;
		float top = axisMarginTop;
		float right = getWidth() - axisMarginRight;
		float bottom = getHeight() - axisMarginBottom;
		Paint line = new Paint();
		Paint text = new Paint();
		text.setAntiAlias(true);

		// 纬线与Y轴标题
		int n = axisYTitles.size();
		text.setTextSize(latitudeFontSize);
		text.setColor(latitudeFontColor);
		line.setColor(latitudeColor);
		for (int i = 0; i < n; i++) {
			// Title 0 goes on the bottom line and the last title on the top line; a single title
			// goes on the bottom. For example, top 20, bottom 455 and four titles give y = 455,
			// 310, 165, 20.
			float y = n == 1 ? bottom : bottom - i * (bottom - top) / (n - 1);
			if (displayLatitude) {
				canvas.drawLine(left, y, right, y, line);
			}
			if (displayAxisYTitle) {
				// The baseline is lowered by half a font size to centre the text on its line. It
				// is kept at least one font size down so the top title is not cut off.
				canvas.drawText(axisYTitles.get(i), right + 4, Math.max(y + latitudeFontSize / 2f, latitudeFontSize), text);
			}
		}

		// 经线与X轴标题; a title that would overlap the one to its right is left out
		n = axisXTitles.size();
		// Left edge of the last X title drawn. Starting at the view's width lets the first title
		// use the whole width.
		float lastLeft = getWidth();
		text.setTextSize(longitudeFontSize);
		text.setColor(longitudeFontColor);
		line.setColor(longitudeColor);
		for (int i = 0; i < n; i++) {
			// With width 500, right is 430, so three titles are placed at x = 430, 216 and 2.
			float x = n == 1 ? right : right - i * (right - left) / (n - 1);
			if (displayLongitude) {
				canvas.drawLine(x, top, x, bottom, line);
			}
			if (displayAxisXTitle) {
				float width = text.measureText(axisXTitles.get(i));
				// Centres the title on its line, then clamps it to lie within the view's width.
				float textX = Math.max(0, Math.min(x - width / 2, getWidth() - width));
				// A title is drawn only if it ends at or left of the last one drawn. A skipped
				// title leaves lastLeft unchanged, so the next one is tested against the same
				// edge.
				if (textX + width <= lastLeft) {
					canvas.drawText(axisXTitles.get(i), textX, bottom + longitudeFontSize + 4, text);
					lastLeft = textX;
				}
			}
		}

		// 坐标轴
		if (showXLine) {
			line.setColor(axisXColor);
			canvas.drawLine(left, bottom, right, bottom, line);
		}
		if (showYLine) {
			line.setColor(axisYColor);
			canvas.drawLine(right, top, right, bottom, line);
		}
	}

	/**
	 * Draws text in a box from start to end (top left to bottom right), e.g. a price mark in the
	 * right margin.
	 */
	protected void drawAxisLabel(PointF start, PointF end, String label, int fontSize, Canvas canvas) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(axisYColor);
		canvas.drawRect(start.x, start.y, end.x, end.y, paint);
		paint.setColor(backgroundColor);
		paint.setTextSize(fontSize);
		// Centres the text vertically in the box and then lifts it 2 px. A box from y 100 to 120
		// at size 13 gives a baseline of 120 - 3.5 - 2 = 114.5.
		canvas.drawText(label, start.x + 2, end.y - (end.y - start.y - fontSize) / 2 - 2, paint);
	}

	/**
	 * The caller's list itself is kept. Setters do not redraw, so a change shows only after the
	 * next invalidate().
	 */
	public void setAxisXTitles(List<String> titles) {
		axisXTitles = titles;
	}

	public void setAxisYTitles(List<String> titles) {
		axisYTitles = titles;
	}

	public int getAxisMarginLeft() {
		return axisMarginLeft;
	}

	public int getAxisMarginTop() {
		return axisMarginTop;
	}

	public void setAxisMarginTop(int axisMarginTop) {
		this.axisMarginTop = axisMarginTop;
	}

	public int getAxisMarginRight() {
		return axisMarginRight;
	}

	public void setAxisMarginRight(int axisMarginRight) {
		this.axisMarginRight = axisMarginRight;
	}

	public int getAxisMarginBottom() {
		return axisMarginBottom;
	}

	public void setAxisMarginBottom(int axisMarginBottom) {
		this.axisMarginBottom = axisMarginBottom;
	}

	public int getLatitudeFontSize() {
		return latitudeFontSize;
	}

	public void setLatitudeFontSize(int latitudeFontSize) {
		this.latitudeFontSize = latitudeFontSize;
	}

	public void setLongtitudeFontSize(int longitudeFontSize) {
		this.longitudeFontSize = longitudeFontSize;
	}

	public void setBackgroudColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public void setAxisXColor(int axisXColor) {
		this.axisXColor = axisXColor;
	}

	public void setAxisYColor(int axisYColor) {
		this.axisYColor = axisYColor;
	}

	public void setLatitudeColor(int latitudeColor) {
		this.latitudeColor = latitudeColor;
	}

	public void setLongitudeColor(int longitudeColor) {
		this.longitudeColor = longitudeColor;
	}

	public void setLatitudeFontColor(int latitudeFontColor) {
		this.latitudeFontColor = latitudeFontColor;
	}

	public void setLongtitudeFontColor(int longitudeFontColor) {
		this.longitudeFontColor = longitudeFontColor;
	}

	public void setDisplayLatitude(boolean displayLatitude) {
		this.displayLatitude = displayLatitude;
	}

	public void setDisplayLongitude(boolean displayLongitude) {
		this.displayLongitude = displayLongitude;
	}

	public void setDisplayAxisXTitle(boolean displayAxisXTitle) {
		this.displayAxisXTitle = displayAxisXTitle;
	}

	public void setDisplayAxisYTitle(boolean displayAxisYTitle) {
		this.displayAxisYTitle = displayAxisYTitle;
	}

	/** Whether the X axis (the bottom edge of the plot) is drawn. */
	public void setShowXLine(boolean showXLine) {
		this.showXLine = showXLine;
	}

	/** Whether the Y axis (the right edge of the plot) is drawn. */
	public void setShowYLine(boolean showYLine) {
		this.showYLine = showYLine;
	}
}
