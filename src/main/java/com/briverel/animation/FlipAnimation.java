/*
 * Animates a 180° flip about the Y axis between two views and swaps which one is visible at the
 * halfway point, where the plane is edge-on. Android calls initialize before any
 * applyTransformation, and initialize creates the Camera that every frame needs. Each frame turns
 * the interpolated time into an angle and pushes the view away along Z in proportion to the sine
 * of that angle. It then rotates the view and shifts the matrix so the turn happens about the
 * pivot. The swapped flag keeps the visibility change to one frame per instance.
 */
package com.briverel.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlipAnimation extends Animation {

  /**
   * 正向翻转时被隐藏、反向翻转时被显示的View。
   */
  private View fromView;

  /**
   * 正向翻转时被显示、反向翻转时被隐藏的View。
   */
  private View toView;

  /**
   * 旋转中心的X坐标。
   */
  private float pivotX;

  /**
   * 旋转中心的Y坐标。
   */
  private float pivotY;

  /**
   * 翻转方向标识。
   */
  private boolean reverse;

  /**
   * 是否已经切换了两个View的显示。
   */
  private boolean swapped;

  /**
   * Camera中提供的3D转换方法。
   */
  private Camera camera;

  /**
   * The int pivots are widened to float. The flip runs for 650 ms, eases in and out, and keeps its
   * last frame after it ends.
   */
  public FlipAnimation(View fromView, View toView, int pivotX, int pivotY,
      boolean reverse) {
    this.fromView = fromView;
    this.toView = toView;
    this.pivotX = pivotX;
    this.pivotY = pivotY;
    this.reverse = reverse;
    this.setDuration(650);
    this.setFillAfter(true);
    this.setInterpolator(new AccelerateDecelerateInterpolator());
  }

  @Override
  public void initialize(int width, int height, int parentWidth, int parentHeight) {
    super.initialize(width, height, parentWidth, parentHeight);
    camera = new Camera();
  }

  @Override
  protected void applyTransformation(float interpolatedTime, Transformation t) {
    /**
     * degree代表旋转角度，整个过程旋转180°。
     * 旋转到90°时物体是侧立面，看不见，此时（interpolatedTime>=0.5）切换两个View的显示。
     */
    final double radians = Math.PI * interpolatedTime;
    // Converts the half-turn in radians back to degrees, so the angle is 180 times the time; for
    // example, time 0.25 gives 45°.
    float degree = (float) (180 * radians / Math.PI);
    if (interpolatedTime >= 0.5f) {
      // Past the midpoint the angle is shifted by −180 so the second view comes in from edge-on
      // toward flat instead of showing its back; for example, time 0.75 gives 135 − 180 = −45°.
      degree -= 180.f;
      if (!swapped) {
        // With reverse set, fromView is hidden and toView is shown; without it, the two roles are
        // swapped.
        if (reverse) {
          fromView.setVisibility(View.GONE);
          toView.setVisibility(View.VISIBLE);
        } else {
          toView.setVisibility(View.GONE);
          fromView.setVisibility(View.VISIBLE);
        }
        // Nothing in this class clears the flag, so only the first frame at or past the midpoint
        // changes visibility.
        swapped = true;
      }
    }

    /**
     * 两个方向的翻转，degree取反。
     */
    if (!reverse) {
      // Negating the angle makes the non-reverse flip turn the other way round the Y axis.
      degree = -degree;
    }

    final Matrix matrix = t.getMatrix();
    // save and restore bracket this frame's translate and rotate, so the next frame starts from an
    // untransformed camera.
    camera.save();
    // 沿Z轴平移，翻转到一半时最远（310）
    camera.translate(0, 0, (float) (310.0 * Math.sin(radians)));
    camera.rotateY(degree);
    camera.getMatrix(matrix);
    camera.restore();

    // 以(pivotX, pivotY)为中心旋转
    matrix.preTranslate(-pivotX, -pivotY);
    // Together with preTranslate, this moves the pivot to the origin for the rotation and back
    // afterwards, so the view turns about (pivotX, pivotY) and not its top-left corner.
    matrix.postTranslate(pivotX, pivotY);
  }
}
