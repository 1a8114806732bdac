/*
 * Plots a scrollable series of blood-pressure readings. Each reading gets a high and a low dot,
 * lines linking them to the previous reading, and a date or time label under its column. SetInfo
 * must come before measuring or drawing; it fixes six columns per screen and creates the paints.
 * onDraw also stores a hit rectangle on each reading, which onTouchEvent uses to broadcast the
 * touched reading's values, and after each pass it posts the DrawFinish callback. Values map to
 * pixels through xy2Point for x and getYLocation for y, with y_list giving the value range.
 */
package solrorix.com.wifi.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import solrorix.com.wifi.bean.DataJavaBean;
import solrorix.com.wifi.util.TimeUntil;
import solrorix.com.wifi.util.Tools;

public class ChartView_wai  extends View{


	private Paint highCirclePaint;
	private Paint lowCirclePaint;
	private Paint highLinePaint;
	private Paint lowLinePaint;
	private Paint textPaint;

	public int screenWidth;
	public int screenHeight;

	public float xLength;
	public float YLength;

	public float xScale;
	private float YScale;

	public float xPoint = 0;
	private float YPoint = 0;
	/**
	 * Dot radius in raw pixels, not dp; line ends are pulled in by half of it.
	 */
	private int circleWidth = 11;

	public List<DataJavaBean.Data> points;
	private List<String> y_list;

	private float textSize;
	private Context context;
	private DrawFinish listener;
	public ChartView_wai(Context context)
	{
		super(context);
		this.context = context;
	}

	public void SetInfo(List<DataJavaBean.Data> point, int screenWidth, int screenHeight, List<String> y_list ) {
		this.points = point;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.y_list = y_list;
		xScale = (float) (this.screenWidth / 6.0);

		// Half a column, so reading i is centred in column i at xPoint + i*xScale.
		xPoint = (float) (xScale / 2.0);
		YPoint = Tools.dip2px(context, 10);
		// Total width of all columns, e.g. a 1080px screen gives xScale 180, so 10 readings need
		// 1800px.
		xLength =  xScale * point.size();
		// 45dp of the height is kept for the top margin and the date labels under the plot.
		YLength = this.screenHeight - Tools.dip2px(context, 45);

		YScale = YLength / (y_list.size() - 1);
		textSize = Tools.dip2px(context, 11);

		highCirclePaint = new Paint();
		highCirclePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		highCirclePaint.setAntiAlias(true);

        highCirclePaint.setColor(Color.parseColor("#ff49ce"));//粉色

		lowCirclePaint = new Paint();
		lowCirclePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		lowCirclePaint.setAntiAlias(true);
		lowCirclePaint.setColor(Color.parseColor("#00c6d0")); // 蓝色

		highLinePaint = new Paint();
		highLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		highLinePaint.setAntiAlias(true);
		highLinePaint.setColor(Color.parseColor("#ff49ce"));//粉色
 		highLinePaint.setStrokeWidth(Tools.dip2px(context, 3));
		lowLinePaint = new Paint();
		lowLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		lowLinePaint.setAntiAlias(true);
		lowLinePaint.setColor(Color.parseColor("#00c6d0"));//蓝色
		lowLinePaint.setStrokeWidth(Tools.dip2px(context, 3));

		textPaint = new Paint();
		textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.parseColor("#8b8b91"));//灰色字体
		textPaint.setTextSize( textSize);
	}


	@SuppressLint({ "ResourceAsColor", "DrawAllocation" })
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for(int i = 0 ;i < points.size();i++){
			// A reading with no high value gets no dot, label or hit rect, and no line to or from
			// it. Here both high and low must parse as plain integers.
			if (points.get(i).getBloodpressure_high() != null) {
				String high = points.get(i).getBloodpressure_high();
				String low = points.get(i).getBloodpressure_low();
				// xy2Point gives the pixel x but keeps the raw reading as y; getYLocation turns
				// that into a pixel.
				Point point_high = xy2Point(i, Integer.parseInt(high));
				Point point_low = xy2Point(i, Integer.parseInt(low));

				// Hit rect 40px wide around the dots, from the high dot down to the low dot, both
				// shifted down 15px; it is kept on the bean for onTouchEvent.
				RectF re = new RectF(point_high.x - 20, getYLocation(point_high.y) + 15, point_high.x + 20, getYLocation(point_low.y) + 15);
				points.get(i).setRectF(re);
				// Appending three zeros multiplies the timestamp by 1000 before formatting. The
				// result is cut at the 年, 月, 日, 时 and 分 markers, so the format must hold all of
				// them in that order.
				String nowtime = TimeUntil.long2StrTime(points.get(i).getDatetime() + "000");
				String one_year = nowtime.substring(0, nowtime.indexOf("年"));
				String onemonth = nowtime.substring(nowtime.indexOf("年") + 1,
						nowtime.indexOf("月"));

				String oneday = nowtime.substring(nowtime.indexOf("月") + 1,
						nowtime.indexOf("日"));

				String onehours = nowtime.substring(nowtime.indexOf("日") + 1,
						nowtime.indexOf("时"));

				String oneminutes = nowtime.substring(
						nowtime.indexOf("时") + 1, nowtime.indexOf("分"));

				// Day of the previous reading, read even when that reading has no values; it stays
				// empty for the first reading.
				String twoday = "";
				if (i > 0) {
					String twotime = TimeUntil.long2StrTime(points.get(
							i - 1).getDatetime()
							+ "000");
					String two_year = twotime.substring(0, twotime
							.indexOf("年"));
					String twomonth = twotime.substring(
							twotime.indexOf("年") + 1, twotime.indexOf("月"));

					twoday = twotime.substring(twotime.indexOf("月") + 1, twotime
							.indexOf("日"));

					String twohours = twotime.substring(twotime.indexOf("日") + 1, twotime
							.indexOf("时"));

					String twominutes = twotime.substring(twotime
							.indexOf("时") + 1, twotime.indexOf("分"));
				}

				// The first label and each change of day show month/day; a reading on the same day
				// number as the one before shows hour:minute. Labels start a third of a column
				// left of the dot and sit 20dp below the plot.
				if (i == 0) {
					canvas.drawText(onemonth + "/" + oneday, i * xScale + xPoint - (xScale / 3), YPoint + YLength + Tools.dip2px(context, 20), textPaint);
				}else {
					if (oneday.equals(twoday)) {
						canvas.drawText(onehours + ":" + oneminutes, i * xScale
								+ xPoint - (xScale / 3), YPoint + YLength + Tools.dip2px(context, 20), textPaint);//x轴上显示的时分

					}else {
						canvas.drawText(onemonth + "/" + oneday, i * xScale
								+ xPoint - (xScale / 3), YPoint + YLength + Tools.dip2px(context, 20), textPaint);//x轴上显示的日期

					}

				}

					canvas.drawCircle(point_high.x, getYLocation(point_high.y), circleWidth, highCirclePaint);
					canvas.drawCircle(point_low.x, getYLocation(point_low.y), circleWidth, lowCirclePaint);

				// Lines join only consecutive readings that both have values. Earlier values are
				// cut at the first '.', so "118.6" plots as 118.
				if (i > 0 && points.get(i-1).getBloodpressure_high() != null) {
					String[] high_1 = (points.get(i-1).getBloodpressure_high()).split("\\." );
					String[] low_1 = (points.get(i-1).getBloodpressure_low()).split("\\." );
					// Each segment starts circleWidth/2 (5px with integer division) right of the
					// previous dot and ends 5px left of the current one.
					canvas.drawLine(xy2Point(i - 1, Integer.parseInt(high_1[0])).x + circleWidth / 2, getYLocation(xy2Point(i - 1, Integer.parseInt(high_1[0])).y), xy2Point(i, Integer.parseInt(high)).x - circleWidth / 2, getYLocation(xy2Point(i, Integer.parseInt(high)).y), highLinePaint);
					canvas.drawLine(xy2Point(i - 1, Integer.parseInt(low_1[0])).x + circleWidth / 2, getYLocation(xy2Point(i - 1, Integer.parseInt(low_1[0])).y), xy2Point(i, Integer.parseInt(low)).x - circleWidth / 2, getYLocation(xy2Point(i, Integer.parseInt(low)).y), lowLinePaint);
				}
			}
			// Runs on the last index even if that reading had no values. Posting defers the
			// callback until this draw pass is done, and it fires again on every redraw. A
			// listener must be set before the first draw; with no readings it never fires.
			if( i == points.size()-1){
				post(new Runnable()
				{
					@Override
					public void run() {
						listener.finish();
					}

				});
			}
		}
	}

	/**
	 * Packs the pixel x with the raw value, e.g. index 2 with xScale 180 gives x = 90 + 360 = 450.
	 */
	public Point xy2Point(float index, int value) {
		Point point = new Point();
		point.set((int) (xPoint + xScale * index), value);
		return point;
	}

	private float getYLocation(int heigh) {
		float yValue = heigh ;

		// The first label is the top of the range and the last label the bottom.
		float Max = Float.parseFloat(y_list.get(0));
		float Min = Float.parseFloat(y_list.get(y_list.size()-1));
		// Above Max the result is 5dp and below Min it is YLength+10dp. Between them the value
		// maps linearly, e.g. Max 200, Min 40, YLength 600 and value 120 give (200-120)/160*600 =
		// 300, plus YPoint and 10px.
		return  (yValue > Max) ? Tools.dip2px(context, 5) : (yValue < Min ) ? (YLength + Tools.dip2px(context, 10)):
				(Max - heigh) / (Max -  Min) * YLength + YPoint + 10;
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasure();
    }

	private void setMeasure() {
        // Width grows with the readings, e.g. 12 readings at 180px give 2160px, while fewer than
        // six still fill the screen. Parent specs are ignored.
        int width = (int)(points.size() * xScale);
        if (width < screenWidth) {
            width = screenWidth;
        }
        setMeasuredDimension(width, screenHeight);
    }
	//单指按下时，广播所点位置的血压和心率数据
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int pointerCount = event.getPointerCount();
		boolean flag = true;
		// Multi-touch returns false, so the gesture is not consumed; single-pointer events return
		// true, so the rest of the gesture keeps arriving.
		if (pointerCount == 1) {
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				// Rects exist only after onDraw has run, so a touch before the first draw finds
				// nothing; the first matching reading wins.
				if(points != null) {
					for (int i = 0; i < points.size(); i++) {
						// A point is hit by a touch in its column: xScale wide, centred on the
						// stored rect. Points with no high value have no rect.
						if (points.get(i).getRectF() != null && Math.abs(points.get(i).getRectF().centerX() - event.getX()) <= xScale / 2) {
							// Receivers of the show_data action read the high, low and heart
							// values under these three keys.
							sendBroadCast("show_data", "high_press", points.get(i).getBloodpressure_high(), "low_press", points.get(i).getBloodpressure_low(), "heart", points.get(i).getHeart_rate());
							break;
						}
					}
				}
				break;

			default:
				break;
			}
		} else {
			flag = false;
		}
		return flag;
	}

	public interface DrawFinish{
		void finish();
	}
	public void setDrawFinishListener(DrawFinish listener){
		this.listener  = listener;
	}

	/**
	 * Puts three key/value pairs into one Bundle as the intent extras and sends it as an implicit
	 * broadcast through the view's context.
	 */
	private void sendBroadCast(String action, String key, String value, String key1, String value1, String key2, String value2){
		Intent intent = new Intent(action);
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		bundle.putString(key1, value1);
		bundle.putString(key2, value2);
		intent.putExtras(bundle);
		context.sendBroadcast(intent);
	}

}
