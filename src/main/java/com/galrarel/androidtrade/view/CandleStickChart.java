/*
 * Draws a candlestick chart of a list of OHLC entries with 10- and 20-entry moving-average lines,
 * price labels, date labels, a tap-activated info box and a horizontal line at a chosen price.
 * Entry dataStartIndex sits in the rightmost column and higher indices run leftward across
 * showCandleCount columns. setOHLCData builds the average lines first, then calculateRange fixes
 * the visible window and price range that every drawing step reads. onDraw calls drawCandles
 * before drawCrossHair because drawCandles sets candleWidth and the size statics the info box
 * uses. Touches pan the window, change the column count or show the info box, and then recompute
 * the range and redraw. Several fields are static, so gesture mode, crosshair visibility, bar mode
 * and text sizes are shared by every instance.
 */
package com.galrarel.androidtrade.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.activity.BaseActivity;
import com.galrarel.androidtrade.util.MALineEntity;
import com.galrarel.androidtrade.util.OHLCEntity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import chart.ChartView;

/**
 * 
 * 自定义view 绘制蜡烛图表
 * 
 */
public class CandleStickChart extends ChartView {

	/**
	 * Text size of the info-box rows; drawCandles overwrites it on each draw from the view width
	 * (13, 23 or 28).
	 */
	public static int textSize = 15;

	/**
	 * Base unit of the info box: the box is seven units wide and tall, offset one unit from the
	 * top. drawCandles resets it per width.
	 */
	public static int infoBoxSize = 22;

	private int latitudeColor = Color.RED;
	private int riseColor = Color.rgb(23, 159, 22);
	private int secondaryColor = Color.GREEN;
	private int fallColor = Color.rgb(213, 0, 0);
	private int neutralColor = Color.WHITE;

	/**
	 * Last average line drawn by drawCandles; it only holds the loop's current line.
	 */
	MALineEntity currentMALine;

	/**
	 * Number of candle columns the plot width is divided into. It defaults to 50, and
	 * calculateRange caps it at the data size.
	 */
	private int showCandleCount;
	private int latitudeNum = 6;
	private int longtitudeNum = 4;

	/**
	 * Price range of the visible window, candles and average values together, recomputed by
	 * calculateRange; the vertical mapping divides by the difference.
	 */
	private double maxPrice = 0D;
	private double minPrice = 0D;
	/**
	 * Index of the entry drawn in the rightmost column. Panning moves it by one, and
	 * calculateRange keeps it at most size minus showCandleCount.
	 */
	private int dataStartIndex = 0;
	private List ohlcData;
	private List maLines;
	/**
	 * Inset of the open and close ticks from a column's edges in bar mode; set per width by
	 * drawCandles.
	 */
	private int candleOffset = 3;
	/**
	 * When true, rising and falling entries are drawn as open/close ticks instead of filled
	 * bodies, for all instances.
	 */
	public static boolean disLineChart = false;

	/**
	 * Stroke width of the dots marking close and average values under the crosshair.
	 */
	private static int lineWidth = 8;

	private double candleWidth;

	/**
	 * True only in the widest layout branch of drawCandles, where wicks and ticks get a 2-pixel
	 * stroke; onDraw clears it before each draw.
	 */
	private static boolean isLargeScreen = false;
	/**
	 * Gesture state shared by all instances: 0 idle, 1 finger down and not yet classified, 2
	 * horizontal pan, 3 vertical zoom.
	 */
	private static int touchMode;
	/**
	 * Raw screen position where the current gesture step started; it is reset each time a step is
	 * applied.
	 */
	private float touchX;
	private float touchY;
	private static int lineSpacing = 2;
	private static boolean showCrossHair = false;
	private static int paddingX = 2;

	/**
	 * Finger spread at the last applied pinch step, compared against the current spread to decide
	 * zoom direction.
	 */
	private double lastPinchDistance;

	/**
	 * Price drawn as the red horizontal line with its label in the right margin.
	 */
	private double refreshPrice = 0D;

	/**
	 * When false, horizontal drags hide the info box but leave the window in place.
	 */
	private boolean disMove = true;

	/**
	 * Number of decimals in the price-axis labels.
	 */
	private int mpriceMantissa = 2;
	
	/**
	 * The price range fills priceSegments - 2 of priceSegments equal bands of the plot height,
	 * leaving one band empty above and below.
	 */
	private int priceSegments = 10;

	/**
	 * 显示刷新价格
	 */
	private void drawRefreshLine(Canvas canvas) {
		// Widening the range by one band each side gives the same mapping drawCandles uses.
		// Example: min 100, max 108, 10 segments makes 99..109, so ratio is height / 10 per price
		// unit and price 108 lands one band below the top margin.
		double maxPriceTmp = maxPrice + (maxPrice - minPrice) / (priceSegments - 2);
		double minPriceTmp = minPrice - (maxPrice - minPrice) / (priceSegments - 2);

		double ratio = (this.getHeight() - super.getAxisMarginBottom() - super
				.getAxisMarginTop()) / (maxPriceTmp - minPriceTmp);

		float refreshPricePos = (float) ((maxPriceTmp - refreshPrice) * ratio)
				+ getAxisMarginTop();

		// The label box spans the right margin, centred vertically on the line and one latitude
		// font size tall.
		PointF start = new PointF(this.getWidth() - getAxisMarginRight(),
				refreshPricePos - (float) (getLatitudeFontSize() / 2));
		PointF end = new PointF(this.getWidth(), refreshPricePos
				+ (float) (getLatitudeFontSize() / 2));

		Paint paint = new Paint();
		paint.setColor(Color.RED);
		canvas.drawLine(getAxisMarginLeft(), refreshPricePos,
				this.getWidth() - this.getAxisMarginRight() + 5,
				refreshPricePos, paint);

		super.drawAxisLabel(start, end,
				String.valueOf(this.refreshPrice), getLatitudeFontSize(),
				canvas);
	}

	/**
	 * 
	 * 获取两个触点之间的距离
	 * 
	 */
	private double getTouchDistance(MotionEvent event) {
		// Pointers 0 and 1 must both exist; callers only use this with two pointers down.
		float x1 = event.getX(0);
		float y1 = event.getY(0);
		float x2 = event.getX(1);
		float y2 = event.getY(1);

		float dX = Math.abs(x1 - x2);
		float dY = Math.abs(y1 - y2);

		return Math.sqrt(dX * dX + dY * dY);
	}

	/**
	 * 
	 * 绘制屏幕显示内容
	 * 
	 */
	private void drawCrossHair(Canvas canvas) {
		// showCrossHair is set by a tap in onTouchEvent and cleared by a horizontal pan.
		if (!CandleStickChart.showCrossHair) {
			return;
		}

		float width = this.getWidth();

		float fromX = 3;
		float fromY = 5;
		float toX = 0;
		float toY = 0;
		// The box sits on the side away from the finger. Example: infoBoxSize 38 gives a box 266
		// wide from y 43 to 274, placed 4 pixels from the right edge when the touch is in the left
		// half.
		float tmpW = infoBoxSize * 7;
		float tmpH = infoBoxSize * 7;
		if (touchX < width / 2) {
			toX = width - 4;
			fromX = toX - tmpW;
			fromY = fromY + (float) infoBoxSize;
			toY = tmpH + 8;
		} else {
			toX = fromX + tmpW;
			fromY = fromY + (float) infoBoxSize;
			toY = tmpH + 8;
		}

		int tmpPos;
		// Columns are counted from the right edge of the plot, matching drawCandles. Example:
		// width 720, right margin 60, touch at 600 and candleWidth 12 give column 5, plus
		// dataStartIndex. A touch left of the last visible column uses that column. A touch to the
		// right of the plot uses entry 0.
		if (touchX <= this.getWidth() - this.getAxisMarginRight()) {
			tmpPos = Math.min((int) ((this.getWidth() - this.getAxisMarginRight() - this.touchX) / candleWidth),
					showCandleCount - 1) + dataStartIndex;
		} else {
			tmpPos = 0;
		}

		// A dim vertical line at the touch and a translucent fill behind the box are drawn before
		// any text.
		Paint p = new Paint();
		p.setColor(Color.BLACK);
		p.setAlpha(80);
		canvas.drawLine(this.touchX, infoBoxSize + 2f, this.touchX,
				super.getAxisMarginBottom(), p);
		canvas.drawRect(fromX, fromY, toX, toY, p);
		p = new Paint();
		p.setColor(Color.WHITE);

		// Snaps the touch to a multiple of candleWidth counted from the view's left edge. Example:
		// touch 100 with width 12 gives x 96, and the marker line goes at 102.
		float x = (float) ((int) (this.touchX / candleWidth) * candleWidth);
		if (touchX > x && touchX < (x + candleWidth)
				&& touchX < this.getWidth() - this.getAxisMarginRight()) {
			canvas.drawLine((float) (x + candleWidth / 2), this.getHeight()
					- super.getAxisMarginBottom(), (float) (x + candleWidth / 2),
					super.getAxisMarginTop(), p);
			// The close price is mapped exactly as in drawCandles, so the dot lands on the
			// candle's close. ohlcData must be non-empty here, which onDraw guarantees.
			float y = (float) ((maxPrice - ((OHLCEntity) ohlcData.get(tmpPos))
					.getClose()) * ((this.getHeight() - super
					.getAxisMarginBottom() - super.getAxisMarginTop())
					* (priceSegments - 2) / priceSegments / (maxPrice - minPrice)))
					+ getAxisMarginTop()
					+ (this.getHeight() - super
							.getAxisMarginBottom() - super.getAxisMarginTop()) / priceSegments;
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(true);
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(CandleStickChart.lineWidth);// 画笔宽度
			canvas.drawPoint((float) (x + candleWidth / 2), y, paint);

			paint.setColor(Color.RED);
			// maLines.get(0) is the 10-entry line and get(1) the 20-entry line, the order set by
			// initMALines. Either one's data is null when there are too few entries.
			if (((MALineEntity) maLines.get(0)).getLineData() != null
					&& tmpPos < ((MALineEntity) maLines.get(0)).getLineData().size()) {
				canvas.drawPoint(
						(float) (x + candleWidth / 2),
						(float) ((maxPrice - ((Float) ((MALineEntity) maLines
								.get(0)).getLineData().get(tmpPos))
								.floatValue())
								* ((this.getHeight() - super
										.getAxisMarginBottom() - super
										.getAxisMarginTop())
										* (priceSegments - 2)
										/ priceSegments / (maxPrice - minPrice)))
								+ getAxisMarginTop()
								+ (this.getHeight() - super
										.getAxisMarginBottom() - super
										.getAxisMarginTop()) / priceSegments,
						paint);
			}

			// The MA20 text starts at a fixed x that grows with view width, so it sits to the
			// right of the MA10 text.
			int columnToLeft = 0;
			int size;
			if (this.getWidth() <= 480) {
				size = 14;
				columnToLeft = 140;
			} else if (this.getWidth() > 480 && this.getWidth() < 721) {
				size = 23;
				columnToLeft = 230;
			} else {
				size = 30;
				columnToLeft = 300;
			}

			p = new Paint();
			p.setColor(Color.WHITE);
			p.setTextSize(size);
			if (((MALineEntity) maLines.get(0)).getLineData() != null
					&& tmpPos < ((MALineEntity) maLines.get(0)).getLineData().size()) {
				canvas.drawText(
						"MA10"
								+ " = "
								+ String.valueOf(((MALineEntity) maLines.get(0))
										.getLineData().get(tmpPos)), 0, p
								.getFontSpacing(), p);
			}

			paint.setColor(Color.GREEN);
			if (((MALineEntity) maLines.get(1)).getLineData() != null
					&& tmpPos < ((MALineEntity) maLines.get(1)).getLineData().size()) {
				canvas.drawPoint(
						(float) (x + candleWidth / 2),
						(float) ((maxPrice - ((Float) ((MALineEntity) maLines
								.get(1)).getLineData().get(tmpPos))
								.floatValue())
								* ((this.getHeight() - super
										.getAxisMarginBottom() - super
										.getAxisMarginTop())
										* (priceSegments - 2)
										/ priceSegments / (maxPrice - minPrice)))
								+ getAxisMarginTop()
								+ (this.getHeight() - super
										.getAxisMarginBottom() - super
										.getAxisMarginTop()) / priceSegments,
						paint);

				p.setColor(Color.GREEN);
				canvas.drawText(
						"MA20"
								+ " = "
								+ String.valueOf(((MALineEntity) maLines.get(1))
										.getLineData().get(tmpPos)),
						columnToLeft, p.getFontSpacing(), p);
			}
		}

		// The box outline is drawn with four separate lines in translucent white.
		p = new Paint();
		p.setColor(0x90FFFFFF);
		p.setStrokeWidth(2);
		canvas.drawLine(fromX, fromY, fromX, toY, p);
		canvas.drawLine(fromX, fromY, toX, fromY, p);
		canvas.drawLine(toX, toY, toX, fromY, p);
		canvas.drawLine(toX, toY, fromX, toY, p);

		// Each row k sits at fromY + k * (textSize + lineSpacing). Row 2 is kept for the product
		// name even when that row is skipped.
		p = new Paint();
		p.setTextSize(textSize);
		p.setColor(0xFFD3D3D2);
		p.setFakeBoldText(true);
		canvas.drawText(getResources().getString(R.string.chart_date), fromX + paddingX, fromY
				+ (float) textSize + lineSpacing, p);

		p.setColor(Color.WHITE);
		canvas.drawText(((OHLCEntity) ohlcData.get(tmpPos)).getDate(), fromX + paddingX
				+ (float) textSize * 3, fromY + (float) textSize + lineSpacing, p);

		if (!TextUtils.isEmpty(((OHLCEntity) ohlcData.get(tmpPos)).getProductName())) {
			p.setColor(0xFFD3D3D2);
			p.setFakeBoldText(true);
			canvas.drawText(getResources().getString(R.string.products), fromX + paddingX, fromY
					+ (float) textSize * 2 + lineSpacing * 2, p);
			p.setColor(Color.WHITE);
			// For these system country codes the product name starts at three text sizes in; other
			// locales use 4.5.
			if (BaseActivity.systemCountry.equals("CN") || BaseActivity.systemCountry.equals("HK") || BaseActivity.systemCountry.equals("TW")) {
				canvas.drawText(((OHLCEntity) ohlcData.get(tmpPos)).getProductName(), fromX + (float) textSize * 3, fromY
						+ (float) textSize * 2 + lineSpacing * 2, p);
			} else {
				canvas.drawText(((OHLCEntity) ohlcData.get(tmpPos)).getProductName(), fromX + (float) textSize * 4.5f, fromY
						+ (float) textSize * 2 + lineSpacing * 2, p);
			}
		}

		p.setColor(0xFFD3D3D2);
		canvas.drawText(getResources().getString(R.string.chart_open), fromX + paddingX, fromY
				+ (float) textSize * 3 + lineSpacing * 3, p);

		// The open price is green when at least the close of entry tmpPos + 1, the column to its
		// left. When that entry does not exist, the exception skips setColor and the value is
		// drawn in the grey label colour.
		double price = ((OHLCEntity) ohlcData.get(tmpPos)).getOpen();
		DecimalFormat df;
		try {
			if (price >= ((OHLCEntity) ohlcData.get(tmpPos + 1)).getClose()) {
				p.setColor(Color.rgb(23, 159, 22));
			} else {
				p.setColor(Color.rgb(213, 0, 0));
			}

			// "#.#####" prints up to five decimals with no trailing zeros, so 1.2300 prints as
			// 1.23.
			df = new DecimalFormat("#.#####");
			canvas.drawText(df.format(price), fromX + 1 + (float) textSize * 3, fromY
					+ (float) textSize * 3 + lineSpacing * 3, p);
		} catch (Exception e) {
			df = new DecimalFormat("#.#####");
			canvas.drawText(df.format(price), fromX + 1 + (float) textSize * 3, fromY
					+ (float) textSize * 3 + lineSpacing * 3, p);
		}

		p.setColor(0xFFD3D3D2);
		canvas.drawText(getResources().getString(R.string.chart_high), fromX + paddingX, fromY
				+ (float) textSize * 4 + lineSpacing * 4, p);

		// The high is green when it is above the same entry's open.
		price = ((OHLCEntity) ohlcData.get(tmpPos)).getHigh();
		if (((OHLCEntity) ohlcData.get(tmpPos)).getOpen() < price) {
			p.setColor(Color.rgb(23, 159, 22));
		} else {
			p.setColor(Color.rgb(213, 0, 0));
		}
		df = new DecimalFormat("#.#####");
		canvas.drawText(df.format(price), fromX + 1 + (float) textSize * 3, fromY
				+ (float) textSize * 4 + lineSpacing * 4, p);

		p.setColor(0xFFD3D3D2);
		canvas.drawText(getResources().getString(R.string.chart_low), fromX + paddingX, fromY
				+ (float) textSize * 5 + lineSpacing * 5, p);

		price = ((OHLCEntity) ohlcData.get(tmpPos)).getLow();
		try {
			// The low is green when twice the low is at least the high plus low of entry tmpPos +
			// 1, meaning it is at or above that entry's midpoint. Without that entry, the grey
			// label colour is kept.
			if (((OHLCEntity) ohlcData.get(tmpPos + 1)).getHigh()
					+ ((OHLCEntity) ohlcData.get(tmpPos + 1)).getLow() <= price
					* 2) {
				p.setColor(Color.rgb(23, 159, 22));
			} else {
				p.setColor(Color.rgb(213, 0, 0));
			}
		} catch (Exception e) {
		}

		df = new DecimalFormat("#.#####");
		canvas.drawText(df.format(price), fromX + 1 + (float) textSize * 3, fromY
				+ (float) textSize * 5 + lineSpacing * 5, p);

		p.setColor(0xFFD3D3D2);
		canvas.drawText(getResources().getString(R.string.chart_close), fromX + paddingX, fromY
				+ (float) textSize * 6 + lineSpacing * 6, p);

		// The close uses the same midpoint test as the low.
		price = ((OHLCEntity) ohlcData.get(tmpPos)).getClose();
		try {
			if (((OHLCEntity) ohlcData.get(tmpPos + 1)).getHigh()
					+ ((OHLCEntity) ohlcData.get(tmpPos + 1)).getLow() <= price
					* 2) {
				p.setColor(Color.rgb(23, 159, 22));
			} else {
				p.setColor(Color.rgb(213, 0, 0));
			}
		} catch (Exception e) {
		}

		df = new DecimalFormat("#.#####");
		canvas.drawText(df.format(price), fromX + 1 + (float) textSize * 3, fromY
				+ (float) textSize * 6 + lineSpacing * 6, p);

		p.setColor(0xFFD3D3D2);
		canvas.drawText(getResources().getString(R.string.chart_price), fromX + paddingX, fromY
				+ (float) textSize * 7 + lineSpacing * 7, p);

		try {
			double previousClose = ((OHLCEntity) ohlcData.get(tmpPos + 1)).getClose();
			// Change versus the close of entry tmpPos + 1. Example: close 105 over 100 gives 0.05,
			// printed as 5%.
			price = (price - previousClose) / previousClose;

			if (price >= 0) {
				p.setColor(Color.rgb(23, 159, 22));
			} else {
				p.setColor(Color.rgb(213, 0, 0));
			}

			if (BaseActivity.systemCountry.equals("CN") || BaseActivity.systemCountry.equals("HK") || BaseActivity.systemCountry.equals("TW")) {
				df = new DecimalFormat("#.#####%");
				canvas.drawText(df.format(price), fromX + 1 + (float) textSize * 4, fromY
						+ (float) textSize * 7 + lineSpacing * 7, p);
			} else {
				df = new DecimalFormat("#.#####%");
				canvas.drawText(df.format(price), fromX + 1 + (float) textSize * 3, fromY
						+ (float) textSize * 7 + lineSpacing * 7, p);
			}

		} catch (Exception e) {
			// Reached when entry tmpPos + 1 does not exist, that is, the touched entry is the last
			// in the list.
			canvas.drawText("--", fromX + 1 + (float) textSize * 3.5f, fromY
					+ (float) textSize * 7 + lineSpacing * 7, p);
		}
	}

	private void initDefaults() {
		// Only the column count needs a default; the data and the average lines arrive through
		// setOHLCData.
		showCandleCount = 50;
	}

	/**
	 * 计算移动平均值
	 */
	private List calculateMA(List datas, int dayCount) {
		// Returns null for periods below 2 and for lists shorter than the period; callers treat
		// null as an absent line.
		if (dayCount < 2 || datas == null || datas.size() < dayCount) {
			return null;
		}

		List retList = new ArrayList();

		// Produces size - dayCount + 1 values. Value pos averages the closes of entries pos to pos
		// + dayCount - 1, so it shares the index of the entry it is drawn at.
		for (int pos = 0, size = datas.size(); pos <= size - dayCount; ++pos) {
			float total = 0F;
			for (int i = 0; i < dayCount; i++) {
				total += (float) ((OHLCEntity) datas.get(pos + i)).getClose();
			}

			// Example: closes 1 through 10 with dayCount 10 give a single value, 5.5.
			retList.add(Float.valueOf(total / dayCount));
		}

		return retList;
	}

	/**初始化，计算ma值*/
	private void initMALines() {
		// Recomputed from the whole list on every setOHLCData, so the lines always match the
		// current data.
		MALineEntity ma = new MALineEntity();
		ma.setTitle("MA10");
		ma.setLineColor(Color.WHITE);
		ma.setLineData(calculateMA(ohlcData, 10));

		MALineEntity ma2 = new MALineEntity();
		ma2.setTitle("MA20");
		ma2.setLineColor(Color.GREEN);
		ma2.setLineData(calculateMA(ohlcData, 20));

		// Replaces the previous list. Index 0 must stay MA10 and index 1 MA20, because
		// drawCrossHair reads them by position.
		maLines = new ArrayList();
		maLines.add(ma);
		maLines.add(ma2);
	}

	/**
	 * 计算最高、最低价格值以及日期
	 */
	private void calculateRange() {
		// With fewer than 20 entries the count is first set to 20, then the next check lowers it
		// to the size. Example: 15 entries give 15 columns.
		if (20 > ohlcData.size()) {
			showCandleCount = 20;
		}

		if (showCandleCount > (ohlcData.size())) {
			showCandleCount = (ohlcData.size());
		}
		// Pulls the window back so it ends at the last entry. Example: 100 entries, 50 columns and
		// start 60 give start 50.
		if (showCandleCount + dataStartIndex > (ohlcData.size())) {
			dataStartIndex = ohlcData.size() - showCandleCount;
		}

		// Seeds the range from the first visible entry so the loop only widens it.
		minPrice = ((OHLCEntity) ohlcData.get(dataStartIndex)).getLow();
		maxPrice = ((OHLCEntity) ohlcData.get(dataStartIndex)).getHigh();

		for (int pos = dataStartIndex; pos < ohlcData.size()
				&& pos < showCandleCount + dataStartIndex; pos++) {
			OHLCEntity entity = (OHLCEntity) ohlcData.get(pos);
			minPrice = minPrice < entity.getLow() ? minPrice : entity.getLow();
			maxPrice = maxPrice > entity.getHigh() ? maxPrice : entity
					.getHigh();
		}

		// Average values in the window also widen the range, so the lines stay inside the plot.
		// maLines must already be built, which setOHLCData ensures.
		for (Object obj : maLines) {
			MALineEntity ma = (MALineEntity) obj;
			if (ma.getLineData() == null) {
				continue;
			}

			for (int pos = dataStartIndex; pos < ma.getLineData().size()
					&& pos < showCandleCount + dataStartIndex; pos++) {
				minPrice = (minPrice < ((Float) ma.getLineData().get(pos))
						.floatValue() ? minPrice : ((Float) ma.getLineData()
						.get(pos)).floatValue());
				maxPrice = (maxPrice > ((Float) ma.getLineData().get(pos))
						.floatValue() ? maxPrice : ((Float) ma.getLineData()
						.get(pos)).floatValue());
			}
		}

		// 更新标题
		updateYAxisTitles();
		// Labels are rebuilt here so they match the new range and window before the next draw.
		updateXAxisTitles();
	}

	/**绘制蜡烛图*/
	protected void drawCandles(Canvas canvas) {
		// Three layout presets by view width (up to 480, 481 to 720, wider) set the static sizes
		// that drawCrossHair also reads.
		if (getWidth() <= 480) {
			candleOffset = 2;
			infoBoxSize = 20;
			textSize = 13;
			paddingX = 4;
			lineSpacing = 5;
			lineWidth = 7;
			isLargeScreen = false;
		} else if (getWidth() > 480 && getWidth() < 721) {
			candleOffset = 3;
			infoBoxSize = 38;
			textSize = 23;
			paddingX = 5;
			lineSpacing = 8;
			lineWidth = 9;
			isLargeScreen = false;
		} else {
			candleOffset = 4;
			infoBoxSize = 47;
			textSize = 28;
			paddingX = 8;
			lineSpacing = 12;
			lineWidth = 14;
			isLargeScreen = true;
		}

		// 抗锯齿
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

		// 计算宽度
		candleWidth = (this.getWidth() - super.getAxisMarginLeft() - super
				.getAxisMarginRight()) / showCandleCount;

		Paint risePaint = new Paint();
		risePaint.setColor(riseColor);
		Paint fallPaint = new Paint();
		fallPaint.setColor(fallColor);
		Paint neutralPaint = new Paint();
		neutralPaint.setColor(neutralColor);
		neutralPaint.setStrokeWidth(2F);

		// Pixels per price unit over the middle priceSegments - 2 bands. Each position below adds
		// one band so the maximum lands one band under the top margin.
		double ratio = (this.getHeight() - super.getAxisMarginBottom() - super
				.getAxisMarginTop()) * (priceSegments - 2) / priceSegments / (maxPrice - minPrice);
		if (this.ohlcData != null || this.maLines != null) {
			for (int i = 0; i < showCandleCount
					&& dataStartIndex + i < ohlcData.size(); ++i) {
				OHLCEntity ohlcEntity = (OHLCEntity) ohlcData.get(dataStartIndex
						+ i);
				float openPos = (float) ((maxPrice - ohlcEntity.getOpen()) * ratio)
						+ getAxisMarginTop()
						+ (this.getHeight() - super.getAxisMarginBottom() - super
										.getAxisMarginTop()) / priceSegments;
				float highPos = (float) ((maxPrice - ohlcEntity.getHigh()) * ratio)
						+ getAxisMarginTop()
						+ (this.getHeight() - super.getAxisMarginBottom() - super
										.getAxisMarginTop()) / priceSegments;
				float lowPos = (float) ((maxPrice - ohlcEntity.getLow()) * ratio)
						+ getAxisMarginTop()
						+ (this.getHeight() - super.getAxisMarginBottom() - super
										.getAxisMarginTop()) / priceSegments;
				float closePos = (float) ((maxPrice - ohlcEntity.getClose()) * ratio)
						+ getAxisMarginTop()
						+ (this.getHeight() - super.getAxisMarginBottom() - super
										.getAxisMarginTop()) / priceSegments;

				// Column i spans from its right edge, candleWidth * i left of the plot's right
				// end, to one candleWidth further left. Example: width 720, right margin 60,
				// candleWidth 12 and i 0 give a fill of 648..660 and a wick at 654.5.
				float tmpStartPos = (float) (super.getWidth()
						- super.getAxisMarginRight() - (candleWidth * i)
						- (candleWidth - 1) / 2);
				float tmpFillStartPos = (float) (super.getWidth()
						- super.getAxisMarginRight() - candleWidth * i);
				float tmpFillEndPos = (float) (super.getWidth()
						- super.getAxisMarginRight() - candleWidth * (i + 1));

				// Rising entries are drawn in riseColor, falling ones in fallColor, and equal open
				// and close as a neutral horizontal stroke. Bodies are skipped when columns are
				// narrower than 2 pixels.
				if (ohlcEntity.getOpen() < ohlcEntity.getClose()) {
					if (candleWidth >= 2.0) // 蜡烛宽度至少为2时才填充实体
					{
						if (!disLineChart) {
							canvas.drawRect(tmpFillEndPos, closePos,
									tmpFillStartPos, openPos, risePaint);
						} else {
							if (isLargeScreen) {
								risePaint.setStrokeWidth(2F);
							}
							// Bar mode: the open tick runs from the column's left inset to its
							// middle, and the close tick from the middle to its right inset.
							canvas.drawLine(tmpFillEndPos + candleOffset,
									openPos,
									(float) (tmpFillStartPos - (candleWidth - 2.0) / 2),
									openPos, risePaint);
							canvas.drawLine(
									(float) (tmpFillStartPos - (candleWidth - 2.0) / 2),
									closePos, tmpFillStartPos - candleOffset,
									closePos, risePaint);
						}
					}
					if (isLargeScreen) {
						risePaint.setStrokeWidth(2F);
					}
					canvas.drawLine(tmpStartPos, highPos, tmpStartPos, lowPos,
							risePaint);
				} else if (ohlcEntity.getOpen() > ohlcEntity.getClose()) {
					if (candleWidth >= 2.0) {
						if (!disLineChart) {
							canvas.drawRect(tmpFillEndPos, openPos,
									tmpFillStartPos, closePos, fallPaint);
						} else {
							if (isLargeScreen) {
								fallPaint.setStrokeWidth(2F);
							}
							canvas.drawLine(tmpFillEndPos + candleOffset,
									openPos,
									(float) (tmpFillStartPos - (candleWidth - 2.0) / 2),
									openPos, fallPaint);
							canvas.drawLine(
									(float) (tmpFillStartPos - (candleWidth - 2.0) / 2),
									closePos, tmpFillStartPos - candleOffset,
									closePos, fallPaint);
						}
					}
					if (isLargeScreen) {
						fallPaint.setStrokeWidth(2F);
					}
					canvas.drawLine(tmpStartPos, highPos, tmpStartPos, lowPos,
							fallPaint);
				} else {
					if (candleWidth >= 2.0) {
						canvas.drawLine(tmpFillEndPos, closePos,
								tmpFillStartPos, openPos, neutralPaint);
					}
					canvas.drawLine(tmpStartPos, highPos, tmpStartPos, lowPos,
							neutralPaint);
				}
			}

			// Each average line joins the centres of adjacent columns. Lines with null data are
			// skipped.
			for (int n = 0; n < maLines.size(); ++n) {
				currentMALine = (MALineEntity) maLines.get(n);
				Paint paint = new Paint();
				paint.setColor(currentMALine.getLineColor());
				paint.setAntiAlias(true);

				// 数据不足时均线没有数据
				if (currentMALine.getLineData() == null) {
					continue;
				}

				// Starting at 1 and bounding by dataStartIndex + m keeps both segment endpoints,
				// indices dataStartIndex + m - 1 and dataStartIndex + m, inside the line's data.
				for (int m = 1; m < showCandleCount
						&& dataStartIndex + m < currentMALine.getLineData()
								.size(); ++m) {
					int pos = m - 1;
					float tmpStartPos = (float) (super.getWidth()
							- super.getAxisMarginRight() - (candleWidth * pos)
							- (candleWidth - 1) / 2);

					float ratio2 = (this.getHeight() - super.getAxisMarginBottom() - super
							.getAxisMarginTop())
							* (priceSegments - 2)
							/ priceSegments
							/ (float) (maxPrice - minPrice);

					float posPrice = (float) ((maxPrice - ((Float) currentMALine
							.getLineData().get(dataStartIndex + pos))
							.floatValue()) * ratio2)
							+ getAxisMarginTop()
							+ (this.getHeight() - super.getAxisMarginBottom() - super
											.getAxisMarginTop())
							/ priceSegments;

					if (m != 0) {
						canvas.drawLine(
								tmpStartPos,
								posPrice,
								(float) (this.getWidth()
										- super.getAxisMarginRight()
										- m * candleWidth - candleWidth * 0.5),
								(float) ((maxPrice - ((Float) currentMALine
										.getLineData().get(dataStartIndex + m))
										.floatValue()) * ratio)
										+ getAxisMarginTop()
										+ (this.getHeight() - super
												.getAxisMarginBottom() - super
												.getAxisMarginTop())
										/ priceSegments, paint);
					}
				}
			}
		}
	}

	/**更新X轴日期标题*/
	protected void updateXAxisTitles() {
		List tmpXLabels = new ArrayList();
		if (ohlcData != null) {
			// Integer division sets the label step. Example: 50 columns and 4 divisions give a
			// step of 12, so labels sit at offsets 0, 12, 24, 36 and 48 from dataStartIndex.
			float fold = showCandleCount / longtitudeNum;
			for (int i = 0; i < longtitudeNum + 1; i++) {
				int index;
				if (i == 0) {
					index = dataStartIndex;
				} else {
					index = (int) (Math.floor(i * fold) + dataStartIndex);
				}

				// Indices past the end use the last entry, so short lists repeat it.
				if (index > ohlcData.size() - 1) {
					index = ohlcData.size() - 1;
				}
				// Drops the first five characters of each date; every date must be at least five
				// characters long.
				tmpXLabels.add(((OHLCEntity) ohlcData.get(index)).getDate()
						.substring(5, ((OHLCEntity) ohlcData.get(index))
								.getDate().length()));
			}
		}

		super.setAxisXTitles(tmpXLabels);
	}

	/**
	 * 按价格小数位数生成Y轴刻度标题，位数不足时补0
	 */
	protected void updateYAxisTitles() {
		List tmpYLabels = new ArrayList();
		String tmpPrice = null;
		// Labels span the range widened by one band each side, matching the plot mapping. Example:
		// min 100, max 108 and 6 labels give 99, 101, ..., 109.
		double tmpInterval = (maxPrice - minPrice) / (priceSegments - 2);
		double tmpMaxPrice = maxPrice + tmpInterval;
		double tmpMinPrice = minPrice - tmpInterval;
		double tmpStep = (tmpMaxPrice - tmpMinPrice) / (latitudeNum - 1);
		for (int i = 0; i < latitudeNum; i++) {
			// Truncates rather than rounds to mpriceMantissa decimals.
			double truncatedPrice = Math.floor(
					(tmpMinPrice + tmpStep * i) * Math.pow(10, mpriceMantissa))
					/ Math.pow(10, mpriceMantissa);

			tmpPrice = String.valueOf(truncatedPrice);
			// Pads the fractional part with zeros. Example: 99.0 with two decimals becomes 99.00.
			if (tmpPrice.substring(tmpPrice.indexOf(".") + 1, tmpPrice.length()).length() < mpriceMantissa) {
				while (mpriceMantissa > tmpPrice.substring(tmpPrice.indexOf(".") + 1, tmpPrice.length()).length()) {
					tmpPrice += "0";
				}
			}

			tmpYLabels.add(tmpPrice.substring(0, tmpPrice.indexOf(".") + 1) + tmpPrice.substring(tmpPrice.indexOf(".") + 1, tmpPrice.length()));
		}

		super.setAxisYTitles(tmpYLabels);
	}

	protected void zoomIn() {
		// Adds one column, capped at the data size. calculateRange then clamps again and refreshes
		// the range and labels.
		showCandleCount += 1;
		if (showCandleCount > ohlcData.size()) {
			if (20 > ohlcData.size()) {
				showCandleCount = 20;
			} else {
				showCandleCount = ohlcData.size();
			}
		}
		calculateRange();
		postInvalidate();
	}

	protected void zoomOut() {
		// Removes one column, with a floor of 20.
		showCandleCount -= 1;
		if (showCandleCount < 20) {
			showCandleCount = 20;
		}

		calculateRange();
		postInvalidate();
	}

	public CandleStickChart(Context context, AttributeSet attrs) {
		super(context, attrs);

		// No data is set yet; onDraw draws nothing until setOHLCData receives a non-empty list.
		initDefaults();
	}

	public static void setDisLineChart(boolean disLineChart) {
		// Static, so the drawing style changes for every chart instance.
		CandleStickChart.disLineChart = disLineChart;
	}

	private void setTouchMode(MotionEvent event) {
		// Measures the distance from the down point in raw screen coordinates.
		float dX = Math.abs(event.getRawX() - touchX);
		float dY = Math.abs(event.getRawY() - touchY);

		double dLen = Math.sqrt(dX * dX + dY * dY);

		// Only after more than 15 pixels of travel is the gesture classified: mostly vertical
		// becomes zoom (3), otherwise pan (2). Example: dx 20 and dy 5 give pan. The anchor then
		// moves to the current point.
		if (dLen > 15.0) {
			if (dX < dY) {
				CandleStickChart.touchMode = 3;
			} else {
				CandleStickChart.touchMode = 2;
			}

			touchX = event.getRawX();
			touchY = event.getRawY();
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}

	public int getLatitudeNum() {
		return this.latitudeNum;
	}

	public int getLongtitudeNum() {
		return this.longtitudeNum;
	}

	public double getMaxPrice() {
		return this.maxPrice;
	}

	public double getMinPrice() {
		return this.minPrice;
	}

	public int getMpriceMantissa() {
		return this.mpriceMantissa;
	}

	public List<OHLCEntity> getOHLCData() {
		// Returns the held list itself.
		return this.ohlcData;
	}

	public double getRefreshPrice() {
		return this.refreshPrice;
	}

	public int getmDataStartIndext() {
		return dataStartIndex;
	}

	public int getmShowCandleSticksNum() {
		return this.showCandleCount;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// With no entries nothing is drawn beyond what ChartView.onDraw draws, and no price range
		// exists.
		if (ohlcData == null || (ohlcData.size() <= 0)) {
			return;
		}

		// Cleared before drawCandles, which sets it again from the width.
		isLargeScreen = false;
		// Must run first: it sets candleWidth and the size statics that drawCrossHair reads.
		drawCandles(canvas);
		updateYAxisTitles();
		updateXAxisTitles();
		drawCrossHair(canvas);
		drawRefreshLine(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// A new touch starts as an unclassified tap candidate at its raw position.
			CandleStickChart.touchMode = 1;
			touchX = event.getRawX();
			touchY = event.getRawY();

			break;

		case MotionEvent.ACTION_POINTER_UP:
			int tmpMode = CandleStickChart.touchMode;
			// Ending one finger of a multi-touch resets the mode, so the following up handling
			// does not count it as a tap.
			CandleStickChart.touchMode = 0;

			if (tmpMode == 1) {
				touchX = event.getRawX();
				touchY = event.getRawY();
			}
			// 继续执行抬起的处理

		case MotionEvent.ACTION_UP:
			// A touch never classified as pan or zoom is a tap; it shows the info box unless it
			// lands within 2 pixels of either edge.
			if (CandleStickChart.touchMode == 1) {
				CandleStickChart.touchMode = 0;
				if (touchX > 2f && touchX < (this.getWidth() - 2f)) {
					CandleStickChart.showCrossHair = true;
				}

				postInvalidate();
			}
			// 继续执行取消的处理

		case MotionEvent.ACTION_CANCEL:
			// Up and pointer-up fall through here and to the pointer-down check, so the pinch
			// baseline is re-taken whenever exactly two pointers remain.
			CandleStickChart.touchMode = 0;
			// 继续检查双指

		case MotionEvent.ACTION_POINTER_DOWN:
			if (event.getPointerCount() == 2) {
				CandleStickChart.touchMode = 0;
				lastPinchDistance = getTouchDistance(event);
			}

			break;

		case MotionEvent.ACTION_MOVE:
			// A chart without candles has nothing to zoom: the check below returns.
			if (event.getPointerCount() == 2 && ohlcData != null && ohlcData.size() > 0) {
				// A pinch clears the single-finger mode, so the branches below return without a
				// pan or zoom.
				CandleStickChart.touchMode = 0;

				double len = getTouchDistance(event);

				if (len > 15.0) {
					if (Math.abs(len - lastPinchDistance) > 15.0) {
						// Fingers moving apart by more than 15 pixels remove a column through
						// zoomOut; closing them adds one through zoomIn.
						if (len > lastPinchDistance) {
							zoomOut();
						} else {
							zoomIn();
						}

						// Resets the baseline to the current spread, so the next step needs
						// another 15 pixels of change.
						lastPinchDistance = len + 1.0;
					}

				}

			}

			if (ohlcData == null || (ohlcData.size() <= 0)) {
				return true;
			}

			// Whenever the window is off its start, the line price follows the close of the
			// rightmost visible entry.
			if (dataStartIndex != 0) {
				refreshPrice = ((OHLCEntity) ohlcData.get(dataStartIndex))
						.getClose();
			}

			// Pan moves the window one entry per step of at least 15 pixels; calculateRange below
			// enforces the upper bound.
			if (CandleStickChart.touchMode == 2) // 平移
			{
				showCrossHair = false;

				float xOffset = event.getRawX() - touchX;
				if (Math.abs(xOffset) < 15.0) {
					return true;
				}

				if(disMove) {
				    touchX = event.getRawX();
				    touchY = event.getRawY();

				    // Dragging left lowers dataStartIndex, stopping at 0; dragging right raises
				    // it.
				    if (xOffset < 0f) {
					    dataStartIndex -= 1;
					    if (dataStartIndex < 0)
						    dataStartIndex = 0;
				    } else if (xOffset > 0f) {
					    dataStartIndex += 1;
				    }
				}

			} else if (CandleStickChart.touchMode == 3) // 缩放
			{
				float yOffset = event.getRawY() - touchY;
				if (Math.abs(yOffset) < 15.0) {
					return true;
				}

				touchX = event.getRawX();
				touchY = event.getRawY();

				// Dragging up removes a column and dragging down adds one. zoomIn and zoomOut
				// recompute and redraw, then the shared code below does it again.
				if (yOffset < 0) {
					zoomOut();
				} else {
					zoomIn();
				}

			} else {
				// Moves before classification, and modes other than pan and zoom, only try to
				// classify and return without redrawing.
				if (CandleStickChart.touchMode == 1) {
					setTouchMode(event);
				}
				return true;
			}

			calculateRange();
			postInvalidate();
		}

		return true;
	}

	/**
	 * 能否移动切换到截止当前点所有数据
	 */
	public void setDisMove(boolean disMove) {
		// Only affects the window shift; the info box is still hidden while panning.
		this.disMove = disMove;
	}

	public void setLatitudeNum(int latitudeNum) {
		this.latitudeNum = latitudeNum;
	}

	public void setLongtitudeNum(int longtitudeNum) {
		this.longtitudeNum = longtitudeNum;
	}

	public void setMaxPrice(double maxPrice) {
		// Overwritten by the next calculateRange, which runs on new data, zoom or pan.
		this.maxPrice = maxPrice;
	}

	public void setMinPrice(double minPrice) {
		this.minPrice = minPrice;
	}

	public void setMpriceMantissa(int mpriceMantissa) {
		this.mpriceMantissa = mpriceMantissa;
	}

	public void setOHLCData(List<OHLCEntity> ohlcData) {
		// Lets go of the previously held list without clearing it, so a list the caller passed
		// earlier, or passes again, keeps its entries.
		if (this.ohlcData != null) {
			this.ohlcData = new ArrayList();
		}

		// Null or empty input leaves the field pointing at an empty list, so onDraw returns
		// early.
		if (ohlcData != null && ohlcData.size() > 0) {
			this.ohlcData = ohlcData;
			// Must come before calculateRange, which iterates maLines to widen the price range.
			initMALines();
			calculateRange();
		}
	}

	public void setRefreshPrice(double refreshPrice) {
		// Overwritten during moves whenever dataStartIndex is not 0.
		this.refreshPrice = refreshPrice;
	}

	public void setmDataStartIndext(int indext) {
		// Not clamped here; calculateRange clamps it the next time it runs.
		this.dataStartIndex = indext;
	}

	public void setmShowCandleSticksNum(int showCandleSticksNum) {
		// Not clamped here either; drawCandles divides the plot width by this value.
		this.showCandleCount = showCandleSticksNum;
	}
}
