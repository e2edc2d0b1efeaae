/*
 * Draws a scanner overlay: it dims everything outside a centred square, outlines the square, and
 * draws a gradient bar inside it. The bar's position comes from the system clock on each draw, so
 * repeated redraws, such as ScannerActivity's 20 ms timer, animate it sweeping down and then back
 * up on a 5-second cycle.
 */
package com.branerix.xm.android.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class ScanningView extends View {

	public ScanningView(Context context) {
		super(context);
	}

	public ScanningView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScanningView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint grey = new Paint();

		grey.setStyle(Paint.Style.FILL);
		grey.setColor(Color.argb(155, 0, 0, 0));

		// The square's side is 90% of the shorter canvas side and the bar is 7.5% of that. For a
		// 1080x1920 canvas, size=972 and lineLenght=72.
		int size = (int) (((canvas.getWidth() > canvas.getHeight()) ? canvas.getHeight() : canvas.getWidth())*0.9);
		int lineLenght = (int)(0.075*size);
		// The square is centred; with the example above, left=54 and top=474.
		Rect scanningRect = new Rect((canvas.getWidth() - size) / 2, (canvas.getHeight() - size) / 2,
		                             (canvas.getWidth() - size) / 2 + size, (canvas.getHeight() - size) / 2 + size);

		// These four rectangles cover the top band, the bottom band and the two sides, leaving the
		// square undimmed.
		canvas.drawRect(0, 0, canvas.getWidth(), scanningRect.top, grey);
		canvas.drawRect(0, scanningRect.bottom, canvas.getWidth(), canvas.getHeight(), grey);
		canvas.drawRect(0, scanningRect.top, scanningRect.left, scanningRect.bottom, grey);
		canvas.drawRect(scanningRect.right, scanningRect.top, canvas.getWidth(), scanningRect.bottom, grey);

		int derection = 0;
		// In the first 2500 ms of each 5000 ms cycle the bar moves down, then it moves back up.
		// With size 972: lap 0 gives lineY=top+72; lap 2500 gives top+72+900=bottom; lap 3750
		// gives top+522.
		int lap = (int)(System.currentTimeMillis() % 5000);
		int lineY;

		if(lap < 2500) {
			derection = 0;
			lineY = scanningRect.top + lineLenght + (size-lineLenght)*lap/2500;
		} else {
			derection = 1;
			lineY = scanningRect.top +lineLenght + (size-lineLenght) + (size-lineLenght)*(2500-lap)/2500;
		}

		grey.setColor(Color.argb(150, 0, 150, 255));
		grey.setStrokeWidth(3.0f);
		grey.setStyle(Paint.Style.STROKE);

		canvas.drawRect(scanningRect, grey);

		// Gradient 1 fades from clear above to opaque at lineY, a trailing glow for the downward
		// sweep; gradient 2 is the reverse, for the upward sweep.
		LinearGradient linearGradient1 = new LinearGradient(0, lineY - lineLenght, 0, lineY,
		                                                    Color.argb(0, 0, 150, 255),
		                                                    Color.argb(200, 0, 150, 255), Shader.TileMode.CLAMP);
		LinearGradient linearGradient2 = new LinearGradient(0, lineY - lineLenght, 0, lineY,
		                                                    Color.argb(200, 0, 150, 255),
		                                                    Color.argb(0, 0, 150, 255), Shader.TileMode.CLAMP);

		Paint paint = new Paint();
		paint.setShader(derection==0?linearGradient1:linearGradient2);
		// The bar spans the full width of the square, is lineLenght tall and ends at lineY.
		canvas.drawRect(new RectF(scanningRect.left, lineY - lineLenght, scanningRect.right, lineY), paint);
	}
}
