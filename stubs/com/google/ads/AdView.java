// Stand-in for the AdMob banner SDK's AdView: a plain band with the word "Ad" that shows the
// banner's place on screen. No network, no ads.
package com.google.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View
{
  private final Paint m_paint = new Paint();

  public AdView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    setBackgroundColor(Color.LTGRAY);
    m_paint.setColor(Color.BLACK);
    m_paint.setTextAlign(Paint.Align.CENTER);
    m_paint.setAntiAlias(true);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    // The old banner's size: the full width, 50 dp high.
    int height = Math.round(50 * getResources().getDisplayMetrics().density);
    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    m_paint.setTextSize(getHeight() / 2f);
    canvas.drawText("Ad", getWidth() / 2f, getHeight() * 0.7f, m_paint);
  }

  public void loadAd(AdRequest request)
  {
    // Nothing to fetch: the band stays as it is.
  }
}
