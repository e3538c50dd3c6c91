/*
 * Paints a field of drifting tiles behind the layout's children. onSizeChanged fills the shared
 * particles array with a grid of square tiles that covers the view plus margins. dispatchDraw then
 * moves each tile upward by elapsed time, fades it in, and wraps it back below the bottom. Each
 * tile is drawn as a coloured square with the launcher icon on top, under a canvas that slowly
 * rotates and scales with phase. Because dispatchDraw always calls invalidate, frames keep coming.
 */
package com.meltara.gallerywidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.widget.WidgetUtil;

import common.Config;
import common.Particle;

public class EffectsLinearLayout extends LinearLayout {
    public int phase = 0;
    public int columnCount;
    public int overflowOffset;
    public final Bitmap icon;
    public final Rect srcRect;
    public final Rect destRect = new Rect();
    public final Paint paint;
    public Particle[] particles;
    public long lastFrameTime;
    public int viewWidth;
    public int viewHeight;
    public boolean useSecondaryColor;

    public EffectsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        WidgetUtil.dpToPx(context, 1.0F);
        paint = new Paint();
        useSecondaryColor = Config.useSecondaryColor;
        icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        srcRect = new Rect(0, 0, icon.getWidth(), icon.getHeight());
    }

    /**
     * Alpha falls in 30..100. A non-primary colour uses one value for all three channels.
     */
    public static int randomColor(boolean isPrimary) {
        int alpha = randomInt(70) + 30;
        if (!isPrimary) {
            // grey shade
            int gray = randomInt(255);
            return Color.argb(alpha, gray, gray, gray);
        }
        return Color.argb(alpha, randomInt(255), randomInt(255), randomInt(255));
    }

    /**
     * Rounding gives 0..bound inclusive, with both end values half as likely as the others.
     */
    public static int randomInt(int bound) {
        return Math.round((float) Math.random() * bound);
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        if (particles != null) {
            useSecondaryColor = Config.useSecondaryColor;
            long timeIncrement;
            long now = System.currentTimeMillis();
            // On the first frame, or after a gap of more than a second, elapsed time is treated as
            // 20 ms so tiles don't jump.
            if (lastFrameTime == 0 || now - lastFrameTime > 1000) {
                lastFrameTime = now - 20;
            }

            canvas.save();
            // Over 720 frames, phase sweeps the sine through one full period, so the canvas
            // rotates up to ±10 degrees.
            float phaseRotationSin = (float) Math.sin(((float) phase / 720 * 6.28f - 3.14f));
            canvas.rotate(phaseRotationSin * 10, viewWidth / 2, viewHeight / 2);
            phaseRotationSin = (float) (Math.sin(((float) phase / 720 * 6.28f - 3.14f)) + 3.14f);
            // The sine plus 3.14 lies in 2.14..4.14, so the scale about the origin runs from 1.5
            // to about 1.97.
            canvas.scale(1f + phaseRotationSin / 4.28f, 1f + phaseRotationSin / 4.28f);

            // This is 0.5 px per ms; for example, 20 ms gives 10 and 40 ms gives 20.
            timeIncrement = Math.round(((now - lastFrameTime) / (float) 20) * 10);
            for (int i = 0; i < particles.length; i++) {
                Particle p = particles[i];
                if (p == null) {
                    // A null entry marks the end of the grid, so stale entries after it from an
                    // earlier sizing are never drawn.
                    break;
                }

                int color = useSecondaryColor ? p.colorfulColor : p.grayColor;
                int size = p.size;

                if (p.y < viewHeight) {

                    // scale the color's alpha by the particle's fade-in progress
                    if (p.alpha < 255) {
                        // This reduces to round(alpha)/255; for example, alpha 127.5 gives ratio
                        // 128/255, so a colour alpha of 100 becomes 50.
                        float ratio = 1f - ((255f - Math.round(p.alpha)) / 255f);
                        int alpha = Math.round((Color.alpha(color)) * ratio);
                        color = (alpha << 24) | (color & 0x00ffffff);
                    }

                    paint.setColor(color);

                    int sz = size;
                    int xpos = p.x + ((p.size - sz) / 2);
                    int ypos = p.y + ((p.size - sz) / 2);
                    int xpos2 = xpos + sz;
                    int ypos2 = ypos + sz;

                    canvas.drawRect(xpos, ypos, xpos2, ypos2, paint);

                    destRect.set(xpos, ypos, xpos2, ypos2);
                    canvas.drawBitmap(icon, srcRect, destRect, paint);

                }

                // wrap particles that scrolled off the top back to the bottom
                if (p.y + p.size < 0) {
                    // Because p.y < -size here, the tile reappears at overflowOffset + (p.y +
                    // size), just below the last grid row.
                    p.y = size + overflowOffset + p.y;
                }

                if (p.alpha < 255) {
                    // Alpha gains 0.5 per 20 ms, so a tile reaches full opacity after about 10.2
                    // seconds.
                    p.alpha += ((now - lastFrameTime) / 20f * .5f);
                    if (p.alpha > 255) {
                        p.alpha = 255;
                    }
                }

                p.y -= timeIncrement;
            }

            canvas.restore();
            if (++phase > 720) {
                phase = 0;
            }
            lastFrameTime = now;
        }
        invalidate();
        super.dispatchDraw(canvas);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewHeight = h;
        viewWidth = w;

        int blockSize;

        if (particles == null) {
            particles = new Particle[150];
        }
        // Portrait uses 4 columns; landscape or square uses 8.
        columnCount = (h > w) ? 4 : 8;
        blockSize = (w / columnCount);
        // Each row runs from -blockSize through (columnCount+1)*blockSize, giving columnCount+3
        // tiles. For example, w=400 with 4 columns gives tiles at x = -100..500.
        int xpos = -blockSize;
        overflowOffset = 0;
        int ypos = 0;
        for (int i = 0; i < particles.length; i++) {
            Particle p = new Particle();
            p.x = xpos;
            p.y = ypos;
            randomInt(360);
            p.size = blockSize;
            p.alpha = 0;
            p.colorfulColor = randomColor(true);
            p.grayColor = randomColor(false);
            xpos += blockSize;

            if (xpos > ((columnCount + 1) * blockSize)) {
                ypos += blockSize;
                xpos = -blockSize;
            }

            // grid is filled past the bottom edge; mark the end of the list
            if (ypos > ((blockSize * 2) + h)) {
                overflowOffset = ypos - blockSize;
                particles[i] = null;
                break;
            }
            particles[i] = p;
        }

        // Zero makes the next frame treat elapsed time as 20 ms.
        lastFrameTime = 0;
    }
}
