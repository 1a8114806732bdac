/*
 * Draws the fixed background layer of a chart: evenly spaced horizontal grid lines, each labelled
 * with a value from y_list, plus an optional vertical marker with a dot at benchmarkingY. SetInfo
 * must run before the view is measured or drawn, since it computes the layout and creates every
 * Paint. reDraw later swaps in new labels and requests a redraw. Callers toggle isShowBenchmarking
 * and move benchmarkingY directly through the public fields.
 */
package solrorix.com.wifi.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.List;

import solrorix.com.wifi.util.Tools;

@SuppressLint("ResourceAsColor")
public class ChartView_lei extends View{
	private Paint recf_Paint;

		private Paint textPaint;
		private Paint lineYPaint;

		public Paint ciclePaint;

		public Paint benchmarkingPaint;
		public boolean isShowBenchmarking = false; // 判断是否显示外区域选定比对

		private int screenWidth;
		private int screenHeight;

		/**
		 * SetInfo starts it on the fifth grid line (index 4); it is public so callers can move the
		 * marker dot.
		 */
		public float benchmarkingY; // 基准线Y轴的位置

		private float xPoint = 0;
		private float YPoint = 0;

		private float xLength;
		private float YLength;

		private float xScale;
		private float YScale;

		public List<String> x_list;
		public List<String> y_list;

		private float textSize;
		private float circleSize;
		private Context context;

		public ChartView_lei(Context context) {
			super(context);
			this.context = context;
		}

		public void SetInfo(List<String> x_list, List<String> y_list,
				int screenWidth, int screenHeight ) {
			this.x_list = x_list;
			this.y_list = y_list;
			this.screenWidth = screenWidth;
			this.screenHeight = screenHeight;
			// Grid lines run from xPoint, a 40dp left margin holding the labels, to this x, the
			// full width.
			xLength = screenWidth;
			xPoint = Tools.dip2px(context, 40);
			YPoint = Tools.dip2px(context, 10);
			// Leaves 40dp of the height outside the grid: 10dp above it (YPoint) and the rest
			// below the last line.
			YLength = this.screenHeight - Tools.dip2px(context, 40);
			// One sixth of the screen per column; here it only feeds the width in onMeasure.
			xScale = (float) (this.screenWidth / 6.0);
			// n labels need n-1 gaps over YLength, e.g. YLength 600 with five labels gives 150. At
			// least two labels are needed; with one, the float division by zero gives an infinite
			// spacing.
			YScale = YLength / (y_list.size() - 1);
			textSize = Tools.dip2px(context, 12);
			lineYPaint = new Paint();
			lineYPaint.setStyle(Paint.Style.STROKE);
			lineYPaint.setAntiAlias(true);
			lineYPaint.setStrokeWidth(2);
			lineYPaint.setColor(Color.parseColor("#d4d4d4"));//灰色横线
			lineYPaint.setTextSize( textSize);

			textPaint = new Paint();
			textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			textPaint.setStrokeWidth(1);
			textPaint.setAntiAlias(true);

			textPaint.setColor(Color.parseColor("#989898"));//灰色字体

			textPaint.setTextSize( textSize);

			recf_Paint = new Paint();
			recf_Paint.setStyle(Paint.Style.FILL_AND_STROKE);
			recf_Paint.setStrokeWidth(1);
			recf_Paint.setAntiAlias(true);
			recf_Paint.setColor(Color.parseColor("#efffe0"));

			benchmarkingPaint = new Paint();
			benchmarkingPaint.setStyle(Paint.Style.STROKE);
			benchmarkingPaint.setStrokeWidth(5);
			benchmarkingPaint.setAntiAlias(true);

			benchmarkingPaint.setColor(Color.parseColor("#80ad3b"));

			ciclePaint = new Paint();
			ciclePaint.setStyle(Paint.Style.FILL_AND_STROKE);
			ciclePaint.setStrokeWidth(2);
			ciclePaint.setAntiAlias(true);

			ciclePaint.setColor(Color.parseColor("#a0cd5b"));//小圆点颜色
			circleSize = Tools.dip2px(context, 5);
			// Index 4 is the fifth line, e.g. YPoint+600 when YScale is 150; with fewer than five
			// labels the marker lies below the last line.
			benchmarkingY = YPoint + 4 * YScale;
		}
		public void reDraw(List<String> y_list ) {
			this.y_list = y_list;
			// postInvalidate may be called off the UI thread. The spacing from SetInfo is kept, so
			// the new list should have the same size for the lines to stay inside the grid.
			postInvalidate();
		}
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			for( int i = 0 ;i < y_list.size() ;i++){
				// Each label sits 10dp from the left edge and 4dp below its line, which is at
				// YPoint+i*YScale.
				canvas.drawText(y_list.get(i), Tools.dip2px(context, 10), YPoint+i*YScale+Tools.dip2px(context, 4), textPaint);
				canvas.drawLine(xPoint, YPoint+i*YScale, xLength, YPoint+i*YScale, lineYPaint);
			}
			if (isShowBenchmarking){
				// Vertical stem at the horizontal middle of the plot, from the bottom grid line up
				// to the lower edge of the dot.
				canvas.drawLine((float) (xPoint+(xLength-xPoint)/2.0), YPoint + (y_list.size()-1)*YScale,
						(float)(xPoint+(xLength-xPoint)/2.0),benchmarkingY + circleSize, benchmarkingPaint);
				// The filled dot is drawn first, then the same circle is stroked with the 5px
				// marker paint to outline it.
				canvas.drawCircle((float)(xPoint+(xLength-xPoint)/2.0),benchmarkingY, circleSize, ciclePaint);
				canvas.drawCircle((float)(xPoint+(xLength-xPoint)/2.0),benchmarkingY, circleSize, benchmarkingPaint);
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Measure specs from the parent are ignored; the view asks for the screen size given
			// in SetInfo unless xLength exceeds it.
			if (xLength > screenWidth) {
				int width = (int) (this.x_list.size() * xScale + xPoint + 50);
				setMeasuredDimension(width, screenHeight);
			} else {
				setMeasuredDimension(screenWidth, screenHeight);
			}
		}
}
