/*
 * Draws the framing guide laid over the receipt scanner. Two thin vertical bars sit at 20% and 80%
 * of the width, with shaded fill outside them and inward-pointing arrows near the bottom. In
 * STEP_TOP the view also shades a top band, draws a horizontal bar with 100-pixel corner ticks and
 * adds a downward arrow. updateState switches mode and invalidates so onDraw repaints; all
 * geometry is recomputed from the canvas size on each draw.
 */
package com.evvorix.couponclub.receipt;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.evvorix.couponclub.R;

public class ReceiptScanOverlay extends View {

  public enum State {
    STEP_TOP,
    STEP_BODY
  }

  /**
   * The view starts in the top-edge step until updateState changes it.
   */
  private State mState = State.STEP_TOP;
  private final Paint mPaintFrame = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint mPaintArrow;
  private final Paint mPaintCorner;
  private final Paint mPaintFill;

  public ReceiptScanOverlay(Context ctx, AttributeSet attrs) {
    super(ctx, attrs);
    mPaintFrame.setStyle(Paint.Style.FILL);
    mPaintFrame.setColor(getResources().getColor(R.color.cc_receipt_scan_overlay_frame));
    mPaintArrow = new Paint(Paint.ANTI_ALIAS_FLAG);
    mPaintArrow.setStyle(Paint.Style.FILL);
    mPaintArrow.setColor(getResources().getColor(R.color.cc_receipt_scan_overlay_frame));
    mPaintCorner = new Paint(Paint.ANTI_ALIAS_FLAG);
    mPaintCorner.setStyle(Paint.Style.FILL);
    mPaintCorner.setColor(getResources().getColor(R.color.cc_receipt_scan_overlay_frame));
    // drawLine uses this width, so the corner ticks are 6 pixels thick.
    mPaintCorner.setStrokeWidth(6);
    mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    mPaintFill.setStyle(Paint.Style.FILL);
    // Only the shaded area outside the frame uses the background colour; frame, arrows and ticks
    // share the frame colour.
    mPaintFill.setColor(getResources().getColor(R.color.cc_receipt_scan_overlay_background));
  }

  public void updateState(State state) {
    mState = state;
    invalidate();
  }

  @Override
  public void onDraw(Canvas canvas) {
    drawFrame(canvas);
  }

  private void drawFrame(Canvas canvas) {

    float lineWidth = 2.0f;
    float w = canvas.getWidth();
    float h = canvas.getHeight();
    float topHeight = 0f;

    // Example: a 1000 by 1000 canvas gives l = 200 and r = 800, and in STEP_TOP topHeight = 120;
    // in STEP_BODY topHeight stays 0, so the bars and side fills start at the very top.
    float l = 0.2f * w;
    float r = 0.8f * w;

    if (mState == State.STEP_TOP) {
      topHeight = 0.12f * h;
    }

    // Fills are drawn before each bar so the bar lands on top: left bar x 200 to 202, right bar
    // 798 to 800, both from topHeight to the bottom.
    drawLeft(l, topHeight, l + lineWidth, h, canvas);
    drawRight(r - lineWidth, topHeight, r, h, canvas);
    // At 80% of the height, with each tip 15 pixels outside its bar and pointing toward it, drawn
    // after the side fills so they are not covered.
    drawArrowLeft(l - 15f, 0.8f * h, canvas);
    drawArrowRight(r + 15f, 0.8f * h, canvas);

    if (mState == State.STEP_TOP) {

      drawTop(l, topHeight, r, topHeight + lineWidth, canvas);

      // Tip 15 pixels above the top bar (105 in the example) and base at 92; drawn after drawTop
      // because it lies inside the shaded top band.
      drawArrowDown(0.5f * w, topHeight - 15f, canvas);
    }
  }

  private void drawArrowDown(float x, float y, Canvas canvas) {

    // triangle pointing down with its tip at (x, y)

    float a = 13.5f;
    // Half-width 13.5 and height 13 of the down arrow.
    float b = 13f;

    Path path = new Path();
    path.setFillType(Path.FillType.EVEN_ODD);
    path.moveTo(x, y);
    path.lineTo(x - a, y - b);
    path.lineTo(x + a, y - b);
    path.lineTo(x, y);
    path.close();
    canvas.drawPath(path, mPaintArrow);
  }

  private void drawTop(float x1, float y1, float x2, float y2, Canvas canvas) {

    // Shades the full width from 0 down to y2 - 2, which equals topHeight (120 in the example).
    canvas.drawRect(0, 0, canvas.getWidth(), y2 - 2, mPaintFill);
    canvas.drawRect(x1, y1, x2, y2, mPaintFrame);

    // Left corner: one tick runs 100 pixels down and one 100 pixels right, both starting 2 pixels
    // beyond the corner so they overlap it.
    canvas.drawLine(x1, y1 - 2, x1, y1 - 2 + 100, mPaintCorner);
    canvas.drawLine(x1 - 2, y1, x1 - 2 + 100, y1, mPaintCorner);

    // Right corner: one tick runs down from topHeight and one runs 100 pixels left along the bar.
    canvas.drawLine(x2, y2 - 2, x2, y2 - 2 + 100, mPaintCorner);
    canvas.drawLine(x2 + 2, y2, x2 + 2 - 100, y2, mPaintCorner);

  }

  private void drawLeft(float x1, float y1, float x2, float y2, Canvas canvas) {
    // Shades from the left edge up to the bar's right side, and the bar is then painted over its
    // own strip.
    canvas.drawRect(0, y1, x2, y2, mPaintFill);
    canvas.drawRect(x1, y1, x2, y2, mPaintFrame);
  }

  private void drawRight(float x1, float y1, float x2, float y2, Canvas canvas) {
    // Shades from the bar's left side to the right and bottom edges of the canvas.
    canvas.drawRect(x1, y1, canvas.getWidth(), canvas.getHeight(), mPaintFill);
    canvas.drawRect(x1, y1, x2, y2, mPaintFrame);
  }

  protected void drawArrowLeft(float x, float y, Canvas canvas) {

    // triangle pointing right with its tip at (x, y)

    float a = 13;
    // Depth 13 and half-height 13.5 of each side arrow.
    float b = 13.5f;

    Path path = new Path();
    path.setFillType(Path.FillType.EVEN_ODD);
    path.moveTo(x, y);
    path.lineTo(x - a, y - b);
    path.lineTo(x - a, y + b);
    path.lineTo(x, y);
    path.close();

    canvas.drawPath(path, mPaintArrow);
  }

  protected void drawArrowRight(float x, float y, Canvas canvas) {

    // triangle pointing left with its tip at (x, y)

    float a = 13;
    float b = 13.5f;

    Path path = new Path();
    path.setFillType(Path.FillType.EVEN_ODD);
    path.moveTo(x, y);
    path.lineTo(x + a, y - b);
    path.lineTo(x + a, y + b);
    path.lineTo(x, y);
    path.close();

    canvas.drawPath(path, mPaintArrow);
  }
}
