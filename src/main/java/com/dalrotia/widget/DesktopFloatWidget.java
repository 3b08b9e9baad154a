/*
 * Shows an inflated layout as a floating overlay window above other apps, placed at the left edge
 * and 305 dp from the top. The constructor builds the window parameters, adds the view, and wires
 * the given child so that a long press arms dragging. After that, move events reposition the
 * window until the finger lifts. The isMoved and isMoving flags expose the gesture state to
 * callers.
 */
package com.dalrotia.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.dalrotia.netfilter.R;

public class DesktopFloatWidget {

	private Context context;
	/**
	 * Being static, this field is shared by every instance and holds whichever window manager the
	 * latest constructor assigned.
	 */
	private static WindowManager wm;
	private WindowManager.LayoutParams wmParams;
	private View flagView; // 自定义图片
	private DisplayMetrics metrics;
	private LayoutInflater inflater;
	private boolean isMoved = false;
	private boolean isMoving = false;
	
	
	long timer = 0;
	public DesktopFloatWidget(Context context, int layout, int floatId) {
		this.context = context;
		wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
		metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		// 设置LayoutParams(全局变量）相关参数
		wmParams = new WindowManager.LayoutParams();

		wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT; // 系统提示类型,重要

		wmParams.format = PixelFormat.RGBA_8888;

		// Touches outside the overlay pass to the windows below, and the overlay never takes input
		// focus away from the app underneath.
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE; // 不能抢占聚焦点

		wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

		wmParams.x = 0;
		// The start height scales with density, for example 305 times 2.0 gives 610 px.
		wmParams.y = (int) (305 * metrics.density);


		// 调整悬浮窗口至左上角

		wmParams.gravity = Gravity.LEFT | Gravity.TOP;

		inflater = LayoutInflater.from(context);
		flagView = inflater.inflate(layout, null);
		final LinearLayout floatBoard = (LinearLayout) flagView.findViewById(R.id.float_board);

		// 直接通过WindowManager将上述的View显示出来
		addView();
		final LinearLayout floatLL = (LinearLayout) flagView.findViewById(floatId);
		floatLL.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Setting isMoved arms dragging for the following move events; returning false
				// leaves the long click unconsumed.
				isMoved = true;
				floatBoard.setBackgroundResource(R.drawable.nf_bordar_green);		
				return false;
			}
		});
		floatLL.setOnTouchListener(new View.OnTouchListener() {
			int[] temp = new int[2];
			public boolean onTouch(View v, MotionEvent event) {
				int eventaction = event.getAction();

				int x = (int) event.getRawX();
				int y = (int) event.getRawY();
				switch (eventaction) {
				case MotionEvent.ACTION_DOWN: // 按下事件，记录按下时手指在悬浮窗的XY坐标值
					timer = SystemClock.elapsedRealtime();
					isMoved = false;
					isMoving = false;
					// Stores the touch offset inside the view, with y raised by 18 dp; at density
					// 2, a touch at view y 10 gives 46, so raw y 500 places the window top at 454.
					temp[0] = (int) (event.getX() - 0 * metrics.density);
					temp[1] = (int) (event.getY() + 18 * metrics.density);
					break;
				case MotionEvent.ACTION_MOVE:
					isMoving = true;
					if (isMoved) {
						wmParams.x = x - temp[0];
						wmParams.y = y - temp[1];
						// 刷新
						wm.updateViewLayout(flagView, wmParams);
					}
					break;
				case MotionEvent.ACTION_UP:
					isMoving = false;
					floatBoard.setBackgroundResource(R.drawable.nf_bordar_greey);
					break;

				default:
					break;
				}
				// Returning false keeps the event flowing to the long-click detection.
				return false;
			}
		});
	}

	public View getView() {
		return flagView;
	}

	
	public boolean isMoved() {
		return isMoved;
	}
	
	public WindowManager getWindowManager() {
		return wm;
	}
	
	public LayoutInflater getInflater() {		
		return inflater;		
	}
	
	public DisplayMetrics getMetrics() {		
		return metrics;		
	}
	
	/**
	 * Each add resets the position to the start point, and any exception from the window manager
	 * is dropped.
	 */
	public void addView() {
		try {
			wmParams.x = 0;
			wmParams.y = (int) (305 * metrics.density);
			wm.addView(flagView, wmParams);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Because exceptions are swallowed, removing a view that is not attached has no visible
	 * effect.
	 */
	public void removeView() {
		try {
			wm.removeView(flagView);
		} catch (Exception e) {
		}
	}
	

	public boolean isMoving() {
		return isMoving;
	}

}
