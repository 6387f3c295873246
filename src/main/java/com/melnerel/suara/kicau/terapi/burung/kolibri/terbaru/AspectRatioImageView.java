package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that properly resizes while maintaining its aspect ratio.
 */
public class AspectRatioImageView extends ImageView {
  private final boolean heightFromWidth;
  private final boolean widthFromHeight;

  private final int parentId;
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs,
      int defStyle) {
    super(context, attrs, defStyle);

    final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
        defStyle, 0);

    // Compute flags from the resize mode bits (1: height from width, 2: width from height)
    this.heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_resizeMode, 0) & 1) == 1;
    // A mode value of 3 sets both flags, and onMeasure then fits the drawable inside both the
    // width and height limits.
    this.widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_resizeMode, 0) & 2) == 2;

    // A value of -1 means no ancestor is referenced, and onMeasure then skips the ancestor search.
    this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_ancestorId, -1);
    this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

    // The attribute values are copied into final fields first, because the TypedArray must not be
    // read after recycle.
    a.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Get measure modes for width and height
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);

    // Get dimensions passed in for each of the axes
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    int heightDiff = getPaddingTop() + getPaddingBottom();
    int widthDiff = getPaddingLeft() + getPaddingRight();
    // The limits are the content box, i.e. the spec size minus padding. For example, 300 with 16 +
    // 16 padding gives 268.
    double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - widthDiff;
    double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - heightDiff;
    // The ancestor limit is applied only when an id is set and at least one ratio differs from
    // 1.0.
    if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
      // Limit the available size to a ratio of the referenced ancestor's size.
      View v = (getParent() instanceof View) ? (View) getParent() : null;
      while (v != null) {
        if (v.getId() == parentId) {
          ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
          if (layoutParams != null) {
            double h;
            double w = 0;
            // A fixed layout size takes precedence. MATCH_PARENT and WRAP_CONTENT are negative, so
            // they fall back to the ancestor's last measured size. For example, width 400 with
            // ratio 0.5 and padding 32 gives 168.
            if (layoutParams.width > 0) {
              w = layoutParams.width;
              w *= widthRatio;
              w -= widthDiff;
            }
            else {
              w = v.getMeasuredWidth();
              w *= widthRatio;
              w -= widthDiff;
            }
            if (layoutParams.height > 0) {
              h = layoutParams.height;
              h *= heightRatio;
              h -= heightDiff;
            }
            else {
              h = v.getMeasuredHeight();
              h *= heightRatio;
              h -= heightDiff;
            }
            // The ancestor can only shrink a limit, never enlarge it, and non-positive results are
            // ignored.
            if (h > 0 && maxHeight > h) {
              maxHeight = h;
            }
            if (w > 0 && maxWidth > w) {
              maxWidth = w;
            }
          }
          // The search stops at the nearest ancestor with the matching id. If no ancestor matches,
          // the spec limits stand.
          break;
        }
        else {
          v = (v.getParent() instanceof View) ? (View) v.getParent() : null;
        }
      }
    }

    Drawable d = getDrawable();
    if (d != null) {
      if (heightFromWidth && widthFromHeight) {
        // Compute optimal dimensions
        double w = d.getIntrinsicWidth();
        double h = d.getIntrinsicHeight();

        // For example, a 200x100 drawable with a 300x300 limit gives wr 1.5, hr 3 and r 1.5, so
        // the result is 300x150 plus padding.
        if (w > 0.0 && h > 0.0) {
          // Choose smaller dimension if both sides are specified - this prevents oversized images
          double wr = maxWidth / w;
          wr = Math.abs(wr);

          double hr = maxHeight / h;
          hr = Math.abs(hr);

          double r = Math.min(wr, hr);
          w = r * w;
          h = r * h;

          // Adding 0.5 before the cast rounds to the nearest pixel, and the padding is added back
          // because the spec covers the whole view.
          super.onMeasure(
              MeasureSpec.makeMeasureSpec((int) (w + 0.5) + widthDiff, MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec((int) (h + 0.5) + heightDiff, MeasureSpec.EXACTLY));
        }
        else {
          // No intrinsic size, just use traditional measurements
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else if (heightFromWidth) {
        // Compute optimal height based on width
        double w = d.getIntrinsicWidth();
        if (w > 0.0) {
          // For example, maxWidth 300 with a 200x100 drawable gives h 150. The width spec is
          // passed through unchanged.
          double h = maxWidth * d.getIntrinsicHeight() / w;

          super.onMeasure(widthMeasureSpec, MeasureSpec
              .makeMeasureSpec((int) (h + 0.5) + heightDiff, MeasureSpec.EXACTLY));
        }
        else {
          // No intrinsic width, just use traditional measurements
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else if (widthFromHeight) {
        // Compute optimal width based on height
        double h = d.getIntrinsicHeight();
        if (h > 0.0) {
          // For example, maxHeight 150 with a 200x100 drawable gives w 300. The height spec is
          // passed through unchanged.
          double w = maxHeight * d.getIntrinsicWidth() / h;

          super.onMeasure(MeasureSpec.makeMeasureSpec((int) (w + 0.5) + widthDiff,
              MeasureSpec.EXACTLY), heightMeasureSpec);
        }
        else {
          // No intrinsic height, just use traditional measurements
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else {
        // Nothing fancy here, carry on.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    }
    else {
      // No drawable, just use traditional measurements
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
