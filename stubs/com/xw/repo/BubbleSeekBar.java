/*
 * Stand-in for the BubbleSeekBar widget (com.xw.repo.BubbleSeekBar); not the real library.
 * A plain android.widget.SeekBar working on a float range min..max set through
 * getConfigBuilder()...build(): with floatType() it moves in steps of 0.1, otherwise in whole
 * units. setProgress(float) moves the thumb and notifies the listener (fromUser false); a drag by
 * the user notifies it too (fromUser true), each time with the float progress mapped from min..max
 * and that value rounded as the int progress. Texts from a CustomSectionTextArray (the range split
 * into 8 sections, text k under position k/8) are written under the track. setSecondTrackColor
 * tints the progress part of the track and setThumbColor the thumb; no bubble is ever drawn, so
 * hideBubble() and setBubbleColor only store their value.
 */
package com.xw.repo;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.widget.SeekBar;

/**
 * Unlike the library's BubbleSeekBar, which extends View and draws its own track and bubble, this
 * class extends the platform SeekBar, so SeekBar's own int methods such as setMax,
 * setProgress(int) and getProgress stay public and work in steps, not in min..max values.
 */
public class BubbleSeekBar extends SeekBar {

    /**
     * This is fixed here, so onCustomize always receives 8; the library takes the section count
     * from ConfigBuilder.sectionCount(int).
     */
    private static final int SECTION_COUNT = 8;

    private float min = 0;
    private float max = 100;
    private boolean floatType;
    private boolean hideBubble;
    private int bubbleColor;
    private OnProgressChangedListener onProgressChangedListener;
    private boolean settingProgress;
    private SparseArray<String> sectionTexts = new SparseArray<String>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int textRoom;

    public BubbleSeekBar(Context context) {
        this(context, null);
    }

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                context.getResources().getDisplayMetrics()));
        applyRange();
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!settingProgress) {
                    notifyProgress(fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public ConfigBuilder getConfigBuilder() {
        return new ConfigBuilder(this);
    }

    public void setProgress(float progress) {
        float clamped = Math.max(min, Math.min(max, progress));
        settingProgress = true;
        super.setProgress(Math.round((clamped - min) / (max - min) * getMax()));
        settingProgress = false;
        notifyProgress(false);
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.onProgressChangedListener = listener;
    }

    public void setCustomSectionTextArray(CustomSectionTextArray customSectionTextArray) {
        sectionTexts = customSectionTextArray.onCustomize(SECTION_COUNT, new SparseArray<String>());
        // The texts go in extra bottom padding, under the track.
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        int room = sectionTexts.size() > 0 ? (int) Math.ceil(metrics.descent - metrics.ascent) + 4 : 0;
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() - textRoom + room);
        textRoom = room;
        invalidate();
    }

    public void setSecondTrackColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setProgressTintList(ColorStateList.valueOf(color));
        } else {
            Drawable drawable = getProgressDrawable();
            if (drawable instanceof LayerDrawable) {
                Drawable progress = ((LayerDrawable) drawable).findDrawableByLayerId(android.R.id.progress);
                if (progress != null) {
                    drawable = progress;
                }
            }
            if (drawable != null) {
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    public void setThumbColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setThumbTintList(ColorStateList.valueOf(color));
        } else if (getThumb() != null) {
            getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    public void setBubbleColor(int color) {
        this.bubbleColor = color;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (textRoom == 0) {
            return;
        }
        float trackLeft = getPaddingLeft();
        float trackWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float baseline = getHeight() - (getPaddingBottom() - textRoom) - textPaint.descent();
        for (int i = 0; i < sectionTexts.size(); i++) {
            int section = sectionTexts.keyAt(i);
            String text = sectionTexts.valueAt(i);
            if (text != null && section >= 0 && section <= SECTION_COUNT) {
                // Centred under its place on the track, but kept inside the view.
                float half = textPaint.measureText(text) / 2;
                float x = Math.max(half, Math.min(getWidth() - half, trackLeft + trackWidth * section / SECTION_COUNT));
                canvas.drawText(text, x, baseline, textPaint);
            }
        }
    }

    /** Sets the SeekBar's own steps for the range: tenths with floatType, whole units without. */
    private void applyRange() {
        float steps = floatType ? (max - min) * 10 : (max - min);
        settingProgress = true;
        setMax(Math.max(1, Math.round(steps)));
        settingProgress = false;
    }

    private void notifyProgress(boolean fromUser) {
        if (onProgressChangedListener == null) {
            return;
        }
        // The inherited getProgress() gives the step index, not the value. With min 0, max 10 and
        // floatType, getMax() is 100 and a value of 5.5 reads as 55. The library's getProgress()
        // returns the value rounded to an int.
        float value = min + (max - min) * getProgress() / getMax();
        value = floatType ? Math.round(value * 10) / 10f : Math.round(value);
        onProgressChangedListener.onProgressChanged(this, Math.round(value), value, fromUser);
    }

    public static class ConfigBuilder {

        private final BubbleSeekBar seekBar;
        private float min;
        private float max;
        private boolean floatType;
        private boolean hideBubble;

        ConfigBuilder(BubbleSeekBar seekBar) {
            this.seekBar = seekBar;
            this.min = seekBar.min;
            this.max = seekBar.max;
            this.floatType = seekBar.floatType;
            this.hideBubble = seekBar.hideBubble;
        }

        public ConfigBuilder min(float min) {
            this.min = min;
            return this;
        }

        public ConfigBuilder max(float max) {
            this.max = max;
            return this;
        }

        public ConfigBuilder floatType() {
            this.floatType = true;
            return this;
        }

        public ConfigBuilder hideBubble() {
            this.hideBubble = true;
            return this;
        }

        public void build() {
            seekBar.min = min;
            seekBar.max = max > min ? max : min + 1;
            seekBar.floatType = floatType;
            seekBar.hideBubble = hideBubble;
            seekBar.applyRange();
            seekBar.invalidate();
        }
    }

    public interface OnProgressChangedListener {

        void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);
    }

    public static class OnProgressChangedListenerAdapter implements OnProgressChangedListener {

        @Override
        public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
        }
    }

    public interface CustomSectionTextArray {

        SparseArray<String> onCustomize(int sectionCount, SparseArray<String> array);
    }
}
