/*
 * Shows one resource bitmap through a transformation matrix and lets the user drag it with one
 * finger or scale and rotate it with two. Each touch-down copies the current matrix into
 * savedMatrix, and every move rebuilds a candidate in tempMatrix from that copy, so offsets
 * measured from the gesture start never compound. checkLimit vets each candidate against the
 * screen size, and only an accepted candidate is copied into matrix, which onDraw and
 * captureBitmap both paint.
 */
package com.briverel.ui.widgets;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.ImageView;

public class TouchImageView extends ImageView {
	private static final int MODE_NONE = 0;
	private static final int MODE_DRAG = 1;
	private static final int MODE_ZOOM = 2;
	float startX = 0.0F;
	float startY = 0.0F;

	PointF startPoint = new PointF();
	PointF midPoint = new PointF();
	float oldDist = 1.0F;//两个手指间的距离
	float oldDegree = 0.0F;//连线和水平方向起始角度
	/**
	 * The matrix actually drawn; tempMatrix holds the candidate under test and savedMatrix the
	 * state when the current gesture began.
	 */
	Matrix matrix = new Matrix();
	Matrix tempMatrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	int mode = 0;
	boolean limitReached = false;
	Bitmap bitmap;
	int screenWidth;
	int screenHeight;

	public TouchImageView(Activity activity, int bitmapId) {
		super(activity);
		bitmap = BitmapFactory.decodeResource(getResources(), bitmapId);
		//将显示器信息存入dm中
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		// A fresh identity matrix, so the bitmap first appears unscaled at the view's top-left
		// corner.
		matrix = new Matrix();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		// Only the decoded bitmap is painted; super.onDraw is not called, so a drawable set on the
		// ImageView itself does not show.
		canvas.drawBitmap(bitmap, matrix, null);
		canvas.restore();
	}

	//处理图片拖动控制
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Masking drops the pointer index bits, so a second finger going down matches
		// ACTION_POINTER_DOWN whichever pointer it is.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mode = MODE_DRAG;
			startX = event.getX();
			startY = event.getY();
			savedMatrix.set(matrix);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mode = MODE_ZOOM;
			// Distance, angle and midpoint are fixed here for the whole pinch, and the midpoint
			// stays the pivot even if both fingers slide.
			oldDist = spacing(event);
			oldDegree = calculateDegree(event);
			savedMatrix.set(matrix);
			calculateMidPoint(midPoint, event);
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == MODE_ZOOM) {
				tempMatrix.set(savedMatrix);
				//计算旋转角度
				float newDegree = calculateDegree(event);
				float degree = newDegree - oldDegree;
				//计算缩放倍数
				float newDist = spacing(event);
				// Worked example: fingers 200 px apart at the start and 300 px now give scale 1.5,
				// and an angle going from 10 to 40 degrees rotates by 30, both about the start
				// midpoint.
				float scale = newDist / oldDist;
				tempMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
				tempMatrix.postRotate(degree, midPoint.x, midPoint.y);
				limitReached = checkLimit();
				// A rejected candidate leaves matrix at the last accepted state, so the image
				// stops at the limit instead of jumping.
				if (!limitReached) {
					matrix.set(tempMatrix);
					invalidate();
				}
			} else if (mode == MODE_DRAG) {
				tempMatrix.set(savedMatrix);
				float moveX = event.getX() - startX;
				float moveY = event.getY() - startY;
				tempMatrix.postTranslate(moveX, moveY);
				limitReached = checkLimit();
				limitReached = checkLimit();
				if (!limitReached) {
					matrix.set(tempMatrix);
					invalidate();
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			// Lifting either finger ends the gesture; the finger still down does not drag until a
			// new ACTION_DOWN.
			mode = MODE_NONE;
			break;
		}
		return true;
	}

	/**
	 * Maps the bitmap's four corners through tempMatrix as x' = v[0]x + v[1]y + v[2] and y' =
	 * v[3]x + v[4]y + v[5], then flags the candidate if the top edge is too short or too long, or
	 * if all four corners lie beyond the outer third of the screen on any one side.
	 */
	private boolean checkLimit() {//限制模块
		boolean reached = false;
		float[] arrayOfFloat = new float[9];
		tempMatrix.getValues(arrayOfFloat);
		float f1 = 0.0F * arrayOfFloat[0] + 0.0F * arrayOfFloat[1]
				+ arrayOfFloat[2];//f1：左上角坐标的x值
		float f2 = 0.0F * arrayOfFloat[3] + 0.0F * arrayOfFloat[4]
				+ arrayOfFloat[5];//f2：左上角坐标的y值
		float f3 = bitmap.getWidth() * arrayOfFloat[0] + 0.0F
				* arrayOfFloat[1] + arrayOfFloat[2];//f3：右上角坐标的x值
		float f4 = bitmap.getWidth() * arrayOfFloat[3] + 0.0F
				* arrayOfFloat[4] + arrayOfFloat[5];//f4：右上角坐标的y值
		float f5 = 0.0F * arrayOfFloat[0] + bitmap.getHeight()
				* arrayOfFloat[1] + arrayOfFloat[2];//f5：左下角坐标的x值
		float f6 = 0.0F * arrayOfFloat[3] + bitmap.getHeight()
				* arrayOfFloat[4] + arrayOfFloat[5];//f6：左下角坐标的y值
		float f7 = bitmap.getWidth() * arrayOfFloat[0]
				+ bitmap.getHeight() * arrayOfFloat[1] + arrayOfFloat[2];//f7：右下角坐标的x值
		float f8 = bitmap.getWidth() * arrayOfFloat[3]
				+ bitmap.getHeight() * arrayOfFloat[4] + arrayOfFloat[5];//f8：右下角坐标的y值
		double length = Math.sqrt((f1 - f3) * (f1 - f3)
				+ (f2 - f4) * (f2 - f4));
		// Example with screenWidth 1080: the top edge must stay between 360 and 3240 px, so a 1000
		// px wide bitmap may shrink to scale 0.36 but not 0.3; rotation does not change this
		// length.
		if ((length < screenWidth / 3) || (length > screenWidth * 3)) {
			reached = true;
		} else if ((f1 < screenWidth / 3) && (f3 < screenWidth / 3)
				&& (f5 < screenWidth / 3) && (f7 < screenWidth / 3)) {
			reached = true;
		} else if ((f1 > screenWidth * 2 / 3) && (f3 > screenWidth * 2 / 3)
				&& (f5 > screenWidth * 2 / 3) && (f7 > screenWidth * 2 / 3)) {
			reached = true;
		} else if ((f2 < screenHeight / 3) && (f4 < screenHeight / 3)
				&& (f6 < screenHeight / 3) && (f8 < screenHeight / 3)) {
			reached = true;
		} else if ((f2 > screenHeight * 2 / 3) && (f4 > screenHeight * 2 / 3)
				&& (f6 > screenHeight * 2 / 3) && (f8 > screenHeight * 2 / 3)) {
			reached = true;
		}//如果超过屏幕三分之二以外，则不再移动
		return reached;
	}

	/* 动态计算两指间的距离 */
	private float spacing(MotionEvent event) {
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/* 计算两点之间的中点 */
	private void calculateMidPoint(PointF point, MotionEvent event) {//中点的x、y坐标，是两次触碰点的x、y坐标的简单平均值
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/* 计算两点之间的角度，即两点连线和水平方向形成的角度*/
	private float calculateDegree(MotionEvent event) {
		double dx = event.getX(0) - event.getX(1);
		double dy = event.getY(0) - event.getY(1);
		return (float) Math.toDegrees(Math.atan2(dy, dx));
	}
	
	public Bitmap captureBitmap() {
		// Renders with the current matrix into a new screen-sized ARGB_8888 bitmap; parts moved
		// outside that area are cut off and uncovered pixels stay transparent.
		Bitmap output = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		canvas.drawBitmap(bitmap, matrix, null);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return output;
	}
}
