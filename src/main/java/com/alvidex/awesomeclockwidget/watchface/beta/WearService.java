/*
 * Draws a digital watch face: the hour, an optional colon and the minutes, then one of three date
 * layouts, over a scaled background bitmap when interactive or over black in ambient mode. Each
 * setting is read through Commons every frame. The paired phone changes settings by sending
 * MessageApi messages whose paths name the option. A new background photo arrives as a data item
 * asset, which is saved to storage and flagged through refreshBackground so the next onDraw
 * reloads it. The paints must exist before any call to setTextSizes, so onCreate builds them
 * through setTextTypeface before insets or messages can resize them.
 */
package com.alvidex.awesomeclockwidget.watchface.beta;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Hands the system an Engine that does all the drawing. isRound lives on the service: the engine
 * writes it from the window insets and reads it when it lays out and sizes text.
 */
public class WearService extends CanvasWatchFaceService {

    private static final Typeface BOLD_TYPEFACE = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
    private static final Typeface NORMAL_TYPEFACE = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
    /**
     * The thin face is looked up by family name, because Typeface has no thin style constant to
     * pass to the first two calls.
     */
    private static final Typeface THIN_TYPEFACE = Typeface.create("sans-serif-thin", Typeface.NORMAL);
    /**
     * Timer period while interactive. The handler schedules each redraw on the next half-second
     * boundary of the wall clock.
     */
    private static final long NORMAL_UPDATE_RATE_MS = 500;
    private static final long MUTE_UPDATE_RATE_MS = TimeUnit.MINUTES.toMillis(1);

    /**
     * Stays false until onApplyWindowInsets reports the screen shape.
     */
    boolean isRound = false;

    /**
     * Each call returns a new engine, and each engine builds its own GoogleApiClient.
     */
    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    /**
     * Receives draw, visibility and ambient callbacks from the system, plus data and message
     * events from the phone through its own API client. Drawing state is rebuilt on demand: paints
     * by setTextTypeface, strings and mTime by setTextFormats, and the scaled background by
     * onDraw.
     */
    private class Engine extends CanvasWatchFaceService.Engine implements
            DataApi.DataListener, MessageApi.MessageListener, GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener {

        Drawable mRandomBackground;
        Drawable backgroundDrawable;
        /**
         * Last image decoded from a received asset. It is written on a worker thread just before
         * that image is saved to storage.
         */
        Bitmap mBitmap;
        Bitmap mBackgroundBitmap;
        /**
         * mBackgroundBitmap scaled to the current surface bounds, kept between frames so scaling
         * only happens when the size or source changes.
         */
        Bitmap mBackgroundScaledBitmap;
        /**
         * Read only in onCreate, and used by setTextFormats to choose the 24-hour or 12-hour
         * pattern.
         */
        Boolean twentyFour;
        String mHour;
        String mMonth;
        String mDayOfWeek;
        /**
         * Set to true by the asset thread and by background messages, and cleared by onDraw just
         * before it reloads the background.
         */
        Boolean refreshBackground = false;

        boolean mLowBitAmbient;

        static final int MSG_UPDATE_TIME = 0;
        static final String COLON_STRING = ":";
        private static final String IMAGE_KEY = "photo";
        private static final String IMAGE_PATH = "/image";
        static final int MUTE_ALPHA = 100;
        static final int NORMAL_ALPHA = 255;
        /**
         * Used both as the modulus and as the full delay in the handler, so the ticks stay aligned
         * to multiples of this period.
         */
        long mInteractiveUpdateRateMs = NORMAL_UPDATE_RATE_MS;

        /**
         * Replaced by a fresh instance on every call to setTextFormats.
         */
        Time mTime;

        /**
         * The five paints are replaced as a group by setTextTypeface, which then calls
         * setTextSizes, because a new Paint starts with the default text size.
         */
        Paint mTwoPointsPaint;
        Paint mHourPaint;
        Paint mMinutePaint;
        Paint mDatePaint;
        Paint mDateMonthPaint;
        float mXOffset;
        float mYOffset;

        /**
         * Handler to update the time periodically in interactive mode.
         */
        final Handler mUpdateTimeHandler = new Handler() {
            // A message that finds the timer should be stopped still redraws once and then ends
            // the chain, because nothing else is scheduled.
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_UPDATE_TIME:
                        invalidate();
                        if (shouldTimerBeRunning()) {
                            long timeMs = System.currentTimeMillis();
                            // Example: at 10,300 ms with a 500 ms rate, 10,300 % 500 is 300, so
                            // the delay is 200 ms and the next tick lands at 10,500 ms.
                            long delayMs = mInteractiveUpdateRateMs
                                    - (timeMs % mInteractiveUpdateRateMs);
                            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                }
            }
        };
        /**
         * Built together with the engine, with the engine itself as the callback target. onCreate
         * connects it, and the data and message listeners are only added once onConnected runs.
         */
        GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(WearService.this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Wearable.API)
                .build();

        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Resets mTime to the zone named in the broadcast and reloads the current time.
                // setTextFormats later replaces mTime with one in the default zone.
                mTime.clear(intent.getStringExtra("time-zone"));
                mTime.setToNow();
            }
        };
        /**
         * Keeps registration and unregistration paired. Unregistering a receiver that is not
         * registered throws IllegalArgumentException, and registering twice would deliver each
         * broadcast twice.
         */
        boolean mRegisteredTimeZoneReceiver = false;
        /**
         * A new observer is created each time the face becomes visible, and
         * unregisterChangeObserver removes whichever one is current.
         */
        FormatChangeObserver mFormatChangeObserver;
        Integer alpha = 0;
        Integer timerCheck = 0;

        /**
         * Order matters here. The style is applied first, and the 24-hour flag must be read before
         * setTextFormats uses it. setTextTypeface creates the paints that setTextSizes and
         * onApplyWindowInsets change later.
         */
        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);

            applyNewWatchfaceStyle();

            // This is the only place the 24-hour preference is read.
            twentyFour = DateFormat.is24HourFormat(WearService.this);
            setTextTypeface(WearService.this, false);
            setTextSpaces();
            setTextFormats();

            alpha = 0;
            timerCheck = 0;

            // Connecting is asynchronous. Nothing arrives from the phone until onConnected has
            // registered the listeners.
            mGoogleApiClient.connect();
        }

        @Override
        public void onDestroy() {
            // Pending ticks are removed first, so no redraw is scheduled after the engine goes
            // away.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            // Listeners are only removed while connected. If the connection failed, onConnected
            // never ran and none were added.
            if ((mGoogleApiClient != null) && (mGoogleApiClient.isConnected() == true)) {
                Wearable.DataApi.removeListener(mGoogleApiClient, this);
                Wearable.MessageApi.removeListener(mGoogleApiClient, this);
                mGoogleApiClient.disconnect();
            }
            super.onDestroy();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Becoming visible registers for zone and settings changes and refreshes the strings,
            // since time may have passed while the face was hidden. Becoming hidden releases both.
            // updateTimer runs last so it sees the new visibility.
            super.onVisibilityChanged(visible);

            if (visible) {
                registerReceiver();
                registerChangeObserver();
                setTextFormats();
            } else {
                unregisterReceiver();
                unregisterChangeObserver();
            }

            updateTimer();
        }

        /**
         * Calling this again while already registered does nothing.
         */
        private void registerReceiver() {
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            WearService.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            WearService.this.unregisterReceiver(mTimeZoneReceiver);
        }

        /**
         * Passing true for descendants means a change to any system setting URI under
         * Settings.System, including the 12/24-hour setting, triggers setTextFormats.
         */
        private void registerChangeObserver() {
            mFormatChangeObserver = new FormatChangeObserver();
            getApplication().getContentResolver().registerContentObserver(
                    Settings.System.CONTENT_URI, true, mFormatChangeObserver);
        }

        private void unregisterChangeObserver() {
            getApplication().getContentResolver().unregisterContentObserver(mFormatChangeObserver);
        }

        /**
         * The Handler is created on the thread that builds the observer, so onChange is delivered
         * on that thread's looper.
         */
        private class FormatChangeObserver extends ContentObserver {
            public FormatChangeObserver() {
                super(new Handler());
            }

            @Override
            public void onChange(boolean selfChange) {
                setTextFormats();
            }

        }

        /**
         * Records the screen shape, then recomputes the offsets and sizes that depend on it. The
         * paints must already exist from onCreate.
         */
        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);
            isRound = insets.isRound();
            setTextSpaces();
            setTextSizes();
        }

        /**
         * The system's once-a-minute tick. In ambient mode the handler timer is stopped, so this
         * is the only thing that triggers a redraw there.
         */
        @Override
        public void onTimeTick() {
            super.onTimeTick();
            invalidate();
        }

        /**
         * Entering ambient mode stops the handler timer through updateTimer, and leaving it
         * restarts the timer. The next onDraw chooses the black or bitmap background.
         */
        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);

            invalidate();
            setTextFormats();
            updateTimer();
        }

        /**
         * Pads to two digits: 7 gives "07" and 42 gives "42". Values of 100 or more are not cut.
         */
        private String formatTwoDigitNumber(int number) {
            return String.format("%02d", number);
        }

        /**
         * Every frame refreshes the time strings, picks the background, rebuilds the paints for
         * the current mode and then places the text. Horizontal position comes from the
         * orientation setting (1 left, 2 centre, 3 right). Vertical position comes from the layout
         * and date style settings. The date lines follow the time baseline.
         */
        @Override
        public void onDraw(Canvas canvas, Rect bounds) {

            // setTextFormats replaces mTime right away, so the minutes and date below come from
            // the Time it creates.
            mTime.setToNow();
            setTextFormats();

            int width = bounds.width();
            int height = bounds.height();

            Resources resources = WearService.this.getResources();

            if (isInAmbientMode() == false) {
                // The scaled copy is rebuilt when none exists, when the surface size changes, or
                // when a new background was flagged. Otherwise the cached copy is drawn as it is.
                if (mBackgroundScaledBitmap == null
                        || mBackgroundScaledBitmap.getWidth() != width
                        || mBackgroundScaledBitmap.getHeight() != height
                        || refreshBackground) {
                    // The flag is cleared before loading, so a flag set by another thread during
                    // the load survives and triggers one more reload.
                    refreshBackground = false;
                    setBackground();
                    mBackgroundScaledBitmap = Bitmap.createScaledBitmap(mBackgroundBitmap, width, height, true);
                }
                // Paints are rebuilt every frame. Color or style changes stored without an
                // immediate rebuild therefore still show on the next draw.
                setTextTypeface(WearService.this, false);
                canvas.drawBitmap(mBackgroundScaledBitmap, 0, 0, null);
            } else {
                canvas.drawColor(Color.BLACK);
                setTextTypeface(WearService.this, true);
            }

            String hourText = mHour;
            String minuteText = formatTwoDigitNumber(mTime.minute);

            // The day of the month is not padded: the 5th is drawn as "5".
            String monthDay = String.valueOf(mTime.monthDay);
            String monthText = mMonth.toUpperCase();
            String year = String.valueOf(mTime.year);
            String dayOfWeek = mDayOfWeek.toUpperCase();

            float timeXOffset = 0f;
            float timeYOffset = 0f;
            float dateXOffset = 0f;
            float topExtraTranslation;
            float extraTranslation = 0f;

            // Example for centre alignment: with width 320, hour 80 px wide, colon 20 px and
            // minutes 80 px, the time starts at (320 − 180) / 2 = 70. Right alignment gives 320 −
            // 180 − 12 = 128. An orientation outside 1–3 leaves the x offset at 0.
            switch (Commons.getOrientation(WearService.this)) {
                case 1:
                    timeXOffset = 12f;
                    break;
                case 2:
                    if (Commons.getTwoPoints(WearService.this) == false) {
                        timeXOffset = (width - (mHourPaint.measureText(hourText) + mMinutePaint.measureText(minuteText))) / 2;
                    } else {
                        timeXOffset = (width - (mHourPaint.measureText(hourText) + mTwoPointsPaint.measureText(COLON_STRING) + mMinutePaint.measureText(minuteText))) / 2;
                    }
                    break;
                case 3:
                    if (Commons.getTwoPoints(WearService.this) == false) {
                        timeXOffset = width - (mHourPaint.measureText(hourText) + mMinutePaint.measureText(minuteText)) - 12;
                    } else {
                        timeXOffset = width - (mHourPaint.measureText(hourText) + mTwoPointsPaint.measureText(COLON_STRING) + mMinutePaint.measureText(minuteText)) - 12;
                    }
                    break;
            }

            // In the top layout the time baseline is placed above the peek card: the screen
            // height, minus the card height, minus half the combined text sizes, plus a small
            // adjustment for each size. extraTranslation then sets the gap between the date lines
            // for style 3. A time size outside 1–3 leaves the offset at 0 before the clamp below.
            if (Commons.getLayoutVertical(WearService.this) == 1) {
                if (Commons.getDateStyle(WearService.this) == 3) {
                    if (Commons.getDateSize(WearService.this) == 2) {
                        if (Commons.getTimeSize(WearService.this) == 3) {
                            timeYOffset = height - getPeekCardPosition().height() - (mHourPaint.getTextSize() + mDatePaint.getTextSize() + mDateMonthPaint.getTextSize()) / 2 + 10f;
                            extraTranslation = -6f;
                        } else if (Commons.getTimeSize(WearService.this) == 2) {
                            timeYOffset = height - getPeekCardPosition().height() - (mHourPaint.getTextSize() + mDatePaint.getTextSize() + mDateMonthPaint.getTextSize()) / 2f + 1f;
                            extraTranslation = -3f;
                        } else if (Commons.getTimeSize(WearService.this) == 1) {
                            timeYOffset = height - getPeekCardPosition().height() - (mHourPaint.getTextSize() + mDatePaint.getTextSize() + mDateMonthPaint.getTextSize()) / 2f - 8f;
                            extraTranslation = 0f;
                        }
                    } else {
                        if (Commons.getTimeSize(WearService.this) == 3) {
                            timeYOffset = height - getPeekCardPosition().height() - (mHourPaint.getTextSize() + mDatePaint.getTextSize() + mDateMonthPaint.getTextSize()) / 2f + 7f;
                            extraTranslation = -3f;
                        } else if (Commons.getTimeSize(WearService.this) == 2) {
                            timeYOffset = height - getPeekCardPosition().height() - (mHourPaint.getTextSize() + mDatePaint.getTextSize() + mDateMonthPaint.getTextSize()) / 2f - 0f;
                            extraTranslation = 0f;
                        } else if (Commons.getTimeSize(WearService.this) == 1) {
                            timeYOffset = height - getPeekCardPosition().height() - (mHourPaint.getTextSize() + mDatePaint.getTextSize() + mDateMonthPaint.getTextSize()) / 2f - 6f;
                            extraTranslation = 0f;
                        }
                    }
                } else {
                    if (Commons.getTimeSize(WearService.this) == 3) {
                        timeYOffset = height - getPeekCardPosition().height() - (mHourPaint.getTextSize() + mDatePaint.getTextSize()) / 2f + 6f;
                    } else if (Commons.getTimeSize(WearService.this) == 2) {
                        timeYOffset = height - getPeekCardPosition().height() - (mHourPaint.getTextSize() + mDatePaint.getTextSize()) / 2f + 1f;
                    } else if (Commons.getTimeSize(WearService.this) == 1) {
                        timeYOffset = height - getPeekCardPosition().height() - (mHourPaint.getTextSize() + mDatePaint.getTextSize()) / 2f - 5f;
                    }
                }
                // The baseline may not sit lower than the hour size plus the date size minus 12.
                // Example: height 320, no card, hour 130 px, date 28 px, month 28 px, size 3: 320
                // − 93 + 10 = 237. That is more than 130 + 28 − 12 = 146, so the baseline becomes
                // 146 and the date gap becomes 5.
                topExtraTranslation = mHourPaint.getTextSize() + mDatePaint.getTextSize() - 12f;
                if (timeYOffset > topExtraTranslation) {
                    timeYOffset = topExtraTranslation;
                    extraTranslation = 5f;
                }

                // The round-screen push-down is added after the clamp, so the clamp does not limit
                // it.
                if (isRound == true) {
                    timeYOffset = timeYOffset + resources.getDimension(R.dimen.vertical_top_space);
                }

            } else {
                // Every layout value other than 1 uses this vertically centred formula. Example
                // for styles 1 and 2, with height 320, hour 130 and date 28: (320 + 130 + 28) / 2
                // − 20 − 28 = 191. Style 3 also subtracts the month paint size because it adds a
                // second date line. Any other style leaves the baseline at 0.
                switch (Commons.getDateStyle(WearService.this)) {
                    case 1:
                        timeYOffset = (height + mHourPaint.getTextSize() + mDatePaint.getTextSize()) / 2f - 20;
                        timeYOffset = timeYOffset + -mDatePaint.getTextSize();
                        break;
                    case 2:
                        timeYOffset = (height + mHourPaint.getTextSize() + mDatePaint.getTextSize()) / 2f - 20;
                        timeYOffset = timeYOffset + -mDatePaint.getTextSize();
                        break;
                    case 3:
                        timeYOffset = (height + mHourPaint.getTextSize() + mDateMonthPaint.getTextSize() + mDatePaint.getTextSize()) / 2f - 20;
                        timeYOffset = timeYOffset + -mDateMonthPaint.getTextSize() - mDatePaint.getTextSize();
                        break;
                    default:
                        break;
                }

            }

            // The pieces are drawn left to right, and x advances by each measured width. The colon
            // check matches the one used to centre the time, so the measured total agrees with
            // what is drawn.
            canvas.drawText(hourText, timeXOffset, timeYOffset, mHourPaint);
            timeXOffset += mHourPaint.measureText(hourText);
            if (Commons.getTwoPoints(WearService.this)) {
                canvas.drawText(COLON_STRING, timeXOffset, timeYOffset, mTwoPointsPaint);
                timeXOffset += mTwoPointsPaint.measureText(COLON_STRING);
            }

            canvas.drawText(minuteText, timeXOffset, timeYOffset, mMinutePaint);
            timeXOffset += mMinutePaint.measureText(minuteText);

            // The date lines are placed below the time baseline
            float dateYOffset = timeYOffset;

            // The x offset for the first date line: a fixed 20 px on the left. When centred or
            // right-aligned, style 1 measures day, month and year, and the other styles measure
            // the weekday. The centring leaves out the small spacing dimension added between the
            // parts.
            switch (Commons.getOrientation(WearService.this)) {
                case 1:
                    dateXOffset = 20f;
                    break;
                case 2:
                    if (Commons.getDateStyle(WearService.this) == 1) {
                        dateXOffset = (width - (mDatePaint.measureText(monthDay)
                                + mDatePaint.measureText(year)
                                + mDateMonthPaint.measureText(monthText))) / 2;
                    } else {
                        dateXOffset = (width - mDateMonthPaint.measureText(dayOfWeek)) / 2;
                    }
                    break;
                case 3:
                    if (Commons.getDateStyle(WearService.this) == 1) {
                        dateXOffset = width - (mDatePaint.measureText(monthDay)
                                + mDatePaint.measureText(year)
                                + mDateMonthPaint.measureText(monthText)) - 25;
                    } else {
                        dateXOffset = width - mDateMonthPaint.measureText(dayOfWeek) - 15;
                    }
                    break;
            }

            // Style 1 draws "day MONTH year" on one line, 5 px plus one date size below the time.
            // Style 2 draws only the weekday. Style 3 draws the weekday, then moves dateYOffset
            // down one more line for the date drawn further below. In the top layout that gap is
            // half of extraTranslation instead of 5 px. Any other style draws no date here.
            switch (Commons.getDateStyle(WearService.this)) {
                case 1:
                    dateYOffset = dateYOffset + mDatePaint.getTextSize() + 5f;
                    canvas.drawText(monthDay, dateXOffset, dateYOffset, mDatePaint);
                    dateXOffset += mDatePaint.measureText(monthDay) + resources.getDimension(R.dimen.digital_text_spacing_small);
                    canvas.drawText(monthText, dateXOffset, dateYOffset, mDateMonthPaint);
                    dateXOffset += mDateMonthPaint.measureText(monthText) + resources.getDimension(R.dimen.digital_text_spacing_small);
                    canvas.drawText(year, dateXOffset, dateYOffset, mDatePaint);

                    break;
                case 2:
                    dateYOffset = dateYOffset + mDatePaint.getTextSize() + 5f;
                    canvas.drawText(dayOfWeek, dateXOffset, dateYOffset, mDateMonthPaint);
                    break;
                case 3:
                    if (Commons.getLayoutVertical(WearService.this) == 1) {
                        dateYOffset = dateYOffset + mDatePaint.getTextSize() + (extraTranslation / 2f);
                        canvas.drawText(dayOfWeek, dateXOffset, dateYOffset, mDateMonthPaint);
                        dateYOffset = dateYOffset + mDateMonthPaint.getTextSize() + (extraTranslation / 2f);
                    } else {
                        dateYOffset = dateYOffset + mDatePaint.getTextSize() + 5f;
                        canvas.drawText(dayOfWeek, dateXOffset, dateYOffset, mDateMonthPaint);
                        dateYOffset = dateYOffset + mDateMonthPaint.getTextSize() + 5f;
                    }
            }

            // The x offset is recomputed for the second line of style 3, because the first line
            // was placed for the weekday's width. For other styles this value is not used
            // afterwards.
            switch (Commons.getOrientation(WearService.this)) {
                case 1:
                    dateXOffset = 20f;
                    break;
                case 2:
                    if (Commons.getDateStyle(WearService.this) == 3) {
                        dateXOffset = (width - (mDatePaint.measureText(monthDay)
                                + mDatePaint.measureText(year)
                                + mDateMonthPaint.measureText(monthText))) / 2;
                    }
                    break;
                case 3:
                    if (Commons.getDateStyle(WearService.this) == 3) {
                        dateXOffset = width - (mDatePaint.measureText(monthDay)
                                + mDatePaint.measureText(year)
                                + mDateMonthPaint.measureText(monthText)) - 25;
                    }
                    break;
            }

            // Draws the date line of style 3 at the y already advanced past the weekday line.
            switch (Commons.getDateStyle(WearService.this)) {
                case 3:
                    canvas.drawText(monthDay, dateXOffset, dateYOffset, mDatePaint);
                    dateXOffset += mDatePaint.measureText(monthDay) + resources.getDimension(R.dimen.digital_text_spacing_small);
                    canvas.drawText(monthText, dateXOffset, dateYOffset, mDateMonthPaint);
                    dateXOffset += mDateMonthPaint.measureText(monthText) + resources.getDimension(R.dimen.digital_text_spacing_small);
                    canvas.drawText(year, dateXOffset, dateYOffset, mDatePaint);
                    break;
            }

        }

        /**
         * The paint has no size yet. setTextSizes sets it after all paints are built.
         */
        private Paint createTextPaint(int defaultInteractiveColor, Typeface typeface) {
            Paint paint = new Paint();
            paint.setColor(defaultInteractiveColor);
            paint.setTypeface(typeface);
            paint.setAntiAlias(true);
            return paint;
        }

        /**
         * Rebuilds every text paint. ambient selects ambient colors. Time style 2 gives thin
         * hours and normal-weight minutes, and so does any style other than 1 to 3. The date
         * paints are always normal and bold.
         */
        public void setTextTypeface(Context context, Boolean ambient) {
            Typeface timeTypeface = THIN_TYPEFACE;
            Typeface minuteTypeface = NORMAL_TYPEFACE;
            Integer textColor;

            // In ambient mode the text turns white unless the persistent-color option is on, in
            // which case the chosen color is kept.
            if (ambient && !Commons.getPersistentTextColor(context)) {
                textColor = Color.WHITE;
            } else {
                textColor = Commons.getTextColor(context);
            }

            if (Commons.getTimeStyle(context) == 1) {
                timeTypeface = THIN_TYPEFACE;
                minuteTypeface = THIN_TYPEFACE;
            } else if (Commons.getTimeStyle(context) == 2) {
                timeTypeface = THIN_TYPEFACE;
                minuteTypeface = NORMAL_TYPEFACE;
            } else if (Commons.getTimeStyle(context) == 3) {
                timeTypeface = NORMAL_TYPEFACE;
                minuteTypeface = NORMAL_TYPEFACE;
            }

            // The colon shares the hour typeface, so it matches the weight of the hour digits.
            mHourPaint = createTextPaint(textColor, timeTypeface);
            mTwoPointsPaint = createTextPaint(textColor, timeTypeface);
            mMinutePaint = createTextPaint(textColor, minuteTypeface);
            mDatePaint = createTextPaint(textColor, NORMAL_TYPEFACE);
            mDateMonthPaint = createTextPaint(textColor, BOLD_TYPEFACE);
            setTextSizes();
        }

        /**
         * A background value of 0 means the photo saved from the phone. The getByteCount call
         * turns a null load into a NullPointerException, which falls back to the last background
         * reference. Other values take the drawable for that reference. Both paths need a
         * BitmapDrawable, or the cast throws ClassCastException.
         */
        public void setBackground() {
            if (Commons.getBackground(WearService.this) == 0) {
                try {
                    mBackgroundBitmap = Commons.loadImageFromStorage(WearService.this);
                    mBackgroundBitmap.getByteCount();
                } catch (NullPointerException n) {
                    backgroundDrawable = Commons.getLastBackgroundRef(getBaseContext());
                    mBackgroundBitmap = ((BitmapDrawable) backgroundDrawable).getBitmap();
                }
            } else {
                backgroundDrawable = Commons.getBackgroundRef(getBaseContext());
                mBackgroundBitmap = ((BitmapDrawable) backgroundDrawable).getBitmap();
            }
        }



        /**
         * Chooses the round or square x offset dimension from isRound, and one shared y offset.
         */
        public void setTextSpaces() {
            Resources resources = WearService.this.getResources();
            mXOffset = resources.getDimension(isRound
                    ? R.dimen.digital_x_offset_round : R.dimen.digital_x_offset);
            mYOffset = resources.getDimension(R.dimen.digital_y_offset);
        }

        /**
         * Time sizes are 50, 58 or 65 sp for settings 1, 2 and 3, and date sizes are 11 or 14 sp
         * for settings 1 and 2. Round and square get equal values. Any other setting leaves the
         * Integer null, and unboxing it throws NullPointerException. Example: 58 sp at a scaled
         * density of 2 gives 116 px. The paints must already exist.
         */
        public void setTextSizes() {
            Resources resources = WearService.this.getResources();
            Integer timeSize = null;
            Integer secondaryTimeSize = null;
            Integer dateSize = null;
            Integer secondaryDateSize = null;
            if (Commons.getTimeSize(WearService.this) == 1) {
                timeSize = 50;
                secondaryTimeSize = 50;
            } else if (Commons.getTimeSize(WearService.this) == 2) {
                timeSize = 58;
                secondaryTimeSize = 58;
            } else if (Commons.getTimeSize(WearService.this) == 3) {
                timeSize = 65;
                secondaryTimeSize = 65;
            }
            if (Commons.getDateSize(WearService.this) == 1) {
                dateSize = 11;
                secondaryDateSize = 11;
            } else if (Commons.getDateSize(WearService.this) == 2) {
                dateSize = 14;
                secondaryDateSize = 14;
            }

            timeSize = isRound ? timeSize : secondaryTimeSize;
            float time = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, timeSize, resources.getDisplayMetrics());
            dateSize = isRound ? dateSize : secondaryDateSize;
            float date = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, dateSize, resources.getDisplayMetrics());
            mHourPaint.setTextSize(time);
            mTwoPointsPaint.setTextSize(time);
            mMinutePaint.setTextSize(time);
            mDatePaint.setTextSize(date);
            mDateMonthPaint.setTextSize(date);

        }

        public void setTextFormats() {
            // A fresh Time in the device's default zone, set to now.
            mTime = new Time();
            mTime.clear(TimeZone.getDefault().getID());
            mTime.setToNow();

            // The pattern "HH" gives 00–23 and "hh" gives 01–12, so 14:05 gives "14" or "02". This
            // unboxes twentyFour, which onCreate sets before the first call.
            if (twentyFour == true) {
                mHour = new SimpleDateFormat("HH").format(new Date());
            } else {
                mHour = new SimpleDateFormat("hh").format(new Date());
            }

            // Full month and weekday names in the default locale, for example "March" and
            // "Tuesday". onDraw upper-cases them.
            mMonth = new SimpleDateFormat("MMMM").format(new Date());
            mDayOfWeek = new SimpleDateFormat("EEEE").format(new Date());

        }

        /**
         * The top layout uses variable card peeking, so the time can sit just above however much
         * of a card shows. Other layouts use short peeking. Both hide the system clock and centre
         * the status bar and hotword indicator.
         */
        public void applyNewWatchfaceStyle() {
            if (Commons.getLayoutVertical(WearService.this) == 1) {
                setWatchFaceStyle(new WatchFaceStyle.Builder(WearService.this)
                        .setCardPeekMode(WatchFaceStyle.PEEK_MODE_VARIABLE)
                        .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                        .setShowSystemUiTime(false)
                        .setStatusBarGravity(Gravity.CENTER_HORIZONTAL)
                        .setHotwordIndicatorGravity(Gravity.CENTER_HORIZONTAL)
                        .build());
            } else {
                setWatchFaceStyle(new WatchFaceStyle.Builder(WearService.this)
                        .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                        .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                        .setShowSystemUiTime(false)
                        .setStatusBarGravity(Gravity.CENTER_HORIZONTAL)
                        .setHotwordIndicatorGravity(Gravity.CENTER_HORIZONTAL)
                        .build());
            }
        }

        /**
         * Starts the {@link #mUpdateTimeHandler} timer if it should be running and isn't currently
         * or stops it if it shouldn't be running but currently is.
         */
        private void updateTimer() {
            // Pending ticks are always removed first, so repeated calls never start a second chain
            // of messages.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        /**
         * Returns whether the {@link #mUpdateTimeHandler} timer should be running. The timer should
         * only run when we're visible and in interactive mode.
         */
        private boolean shouldTimerBeRunning() {
            return isVisible() && !isInAmbientMode();
        }

        /**
         * Listeners are registered only after the connection is made. onDestroy removes them while
         * still connected.
         */
        @Override
        public void onConnected(Bundle bundle) {
            Log.d("Connected", "yes");
            Wearable.DataApi.addListener(mGoogleApiClient, this);
            Wearable.MessageApi.addListener(mGoogleApiClient, this);
            Log.d("IMAGENSFTW", "onConnected");
        }

        @Override
        public void onConnectionSuspended(int i) {
            Log.d("IMAGENSFTW", "connectionSuspended");
        }

        /**
         * Events are frozen before the buffer is closed, because the buffer's items become invalid
         * once it closes. Only changed items at path "/image" are read, and the image is taken
         * from the asset under the key "photo".
         */
        @Override
        public void onDataChanged(DataEventBuffer dataEventBuffer) {
            Log.d("IMAGENSFTW", "1");
            final List<DataEvent> events = FreezableUtils.freezeIterable(dataEventBuffer);
            dataEventBuffer.close();
            for (DataEvent event : events) {
                if (event.getType() == DataEvent.TYPE_CHANGED) {
                    Log.d("IMAGENSFTW", "2");
                    String path = event.getDataItem().getUri().getPath();
                    if (IMAGE_PATH.equals(path)) {
                        Log.d("IMAGENSFTW", "3");
                        DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                        final Asset imageAsset = dataMapItem.getDataMap().getAsset(IMAGE_KEY);
                        // The listener runs on the main thread, where await() is refused, so the
                        // image is fetched and stored on a thread of its own.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Order matters: the image is saved, the background choice is set
                                // to 0 (the saved photo), and only then is the flag raised, so the
                                // reload in onDraw finds the new file.
                                mBitmap = loadBitmapFromAsset(mGoogleApiClient, imageAsset);
                                Commons.saveToInternalSorage(WearService.this, mBitmap);
                                Commons.setBackground(WearService.this, 0);
                                refreshBackground = true;
                            }
                        }).start();
                    }
                }

            }
        }

        /**
         * Compares the path against every known name with exact matches. Background choices flag a
         * reload. Size messages resize the paints at once. Style messages rebuild them. Date
         * style, orientation and colon settings take effect on the next draw, which reads them.
         * Layout messages reapply the watch face style.
         */
        public void workMessage(Context context, String messageEventPath) {

            Log.d("messageLinda", messageEventPath);

            if ("randomBackgroundTrue".equals(messageEventPath)) {
                Commons.setRandomBackground(context, true);
            }

            if ("randomBackgroundFalse".equals(messageEventPath)) {
                Commons.setRandomBackground(context, false);
            }

            if ("background1".equals(messageEventPath)) {
                Commons.setBackground(context, 1);
                refreshBackground = true;
            }

            if ("background2".equals(messageEventPath)) {
                Commons.setBackground(context, 2);
                refreshBackground = true;
            }
            if ("background3".equals(messageEventPath)) {
                Commons.setBackground(context, 3);
                refreshBackground = true;
            }
            if ("background4".equals(messageEventPath)) {
                Commons.setBackground(context, 4);
                refreshBackground = true;
            }
            if ("background5".equals(messageEventPath)) {
                Commons.setBackground(context, 5);
                refreshBackground = true;
            }
            if ("background6".equals(messageEventPath)) {
                Commons.setBackground(context, 6);
                refreshBackground = true;
            }
            if ("background7".equals(messageEventPath)) {
                Commons.setBackground(context, 7);
                refreshBackground = true;
            }
            if ("background8".equals(messageEventPath)) {
                Commons.setBackground(context, 8);
                refreshBackground = true;
            }
            if ("textColorBlack".equals(messageEventPath)) {
                // Choosing black or white also turns off the persistent option, so ambient mode
                // goes back to white text.
                Commons.setTextColor(context, Color.BLACK);
                setTextTypeface(WearService.this, false);
                Commons.setPersistentTextColor(WearService.this, false);
            }
            if ("textColorWhite".equals(messageEventPath)) {
                Commons.setTextColor(context, Color.WHITE);
                setTextTypeface(WearService.this, false);
                Commons.setPersistentTextColor(WearService.this, false);
            }
            // The color follows the prefix as a decimal int: "textColorCustom-16777216" stores
            // -16777216. A suffix that is not a number throws NumberFormatException. The paints
            // pick up the new color when onDraw rebuilds them.
            if (messageEventPath.startsWith("textColorCustom", 0)) {
                String text = "textColorCustom";
                Commons.setTextColor(context, Integer.parseInt(messageEventPath.substring(text.length())));
            }
            // Boolean.parseBoolean gives true only for the suffix "true" in any letter case, and
            // false for anything else.
            if (messageEventPath.startsWith("persistentTextColor", 0)) {
                String text = "persistentTextColor";
                Commons.setPersistentTextColor(context, Boolean.parseBoolean(messageEventPath.substring(text.length())));
            }
            if ("timeSmall".equals(messageEventPath)) {
                Commons.setTimeSize(context, 1);
                setTextSizes();
            }

            if ("timeMedium".equals(messageEventPath)) {
                Commons.setTimeSize(context, 2);
                setTextSizes();
            }
            if ("timeBig".equals(messageEventPath)) {
                Commons.setTimeSize(context, 3);
                setTextSizes();
            }

            if ("dateSmall".equals(messageEventPath)) {
                Commons.setDateSize(context, 1);
                setTextSizes();
            }

            if ("dateMedium".equals(messageEventPath)) {
                Commons.setDateSize(context, 2);
                setTextSizes();
            }

            if ("textStyleLight".equals(messageEventPath)) {
                Commons.setTimeStyle(context, 1);
                setTextTypeface(WearService.this, false);
            }
            if ("textStyleOriginal".equals(messageEventPath)) {
                Commons.setTimeStyle(context, 2);
                setTextTypeface(WearService.this, false);
            }
            if ("textStyleRegular".equals(messageEventPath)) {
                Commons.setTimeStyle(context, 3);
                setTextTypeface(WearService.this, false);
            }
            if ("dateStyleDate".equals(messageEventPath)) {
                Commons.setDateStyle(context, 1);
            }
            if ("dateStyleDOTW".equals(messageEventPath)) {
                Commons.setDateStyle(context, 2);
            }
            if ("dateStyleDateDOTW".equals(messageEventPath)) {
                Commons.setDateStyle(context, 3);
            }
            if ("orientationLeft".equals(messageEventPath)) {
                Commons.setOrientation(context, 1);
            }
            if ("orientationCenter".equals(messageEventPath)) {
                Commons.setOrientation(context, 2);
            }
            if ("orientationRight".equals(messageEventPath)) {
                Commons.setOrientation(context, 3);
            }
            if ("twoPointsTrue".equals(messageEventPath)) {
                Commons.setTwoPoints(context, true);
            }
            if ("twoPointsFalse".equals(messageEventPath)) {
                Commons.setTwoPoints(context, false);
            }
            if ("layoutTop".equals(messageEventPath)) {
                Commons.setLayoutVertical(context, 1);
                applyNewWatchfaceStyle();
            }
            if ("layoutCenter".equals(messageEventPath)) {
                Commons.setLayoutVertical(context, 2);
                applyNewWatchfaceStyle();
            }
            if ("layoutBottom".equals(messageEventPath)) {
                Commons.setLayoutVertical(context, 3);
                applyNewWatchfaceStyle();
            }
        }

        /**
         * Handles each message path with the service as context. After workMessage, the date style
         * and colon settings are written again with the same values.
         */
        @Override
        public void onMessageReceived(MessageEvent messageEvent) {

            Context context = WearService.this;

            workMessage(context, messageEvent.getPath());

            if ("dateStyleDate".equals(messageEvent.getPath())) {
                Commons.setDateStyle(context, 1);
            }
            if ("dateStyleDOTW".equals(messageEvent.getPath())) {
                Commons.setDateStyle(context, 2);
            }
            if ("dateStyleDateDOTW".equals(messageEvent.getPath())) {
                Commons.setDateStyle(context, 3);
            }
            if ("twoPointsTrue".equals(messageEvent.getPath())) {
                Commons.setTwoPoints(context, true);
            }
            if ("twoPointsFalse".equals(messageEvent.getPath())) {
                Commons.setTwoPoints(context, false);
            }
        }

        /**
         * Blocks on await until the file descriptor arrives, so it must run off the main thread. A
         * null asset throws IllegalArgumentException. A null stream returns null, and that null is
         * then handed to the storage call. The stream is closed after decoding, and any close
         * error is only printed.
         */
        private Bitmap loadBitmapFromAsset(GoogleApiClient apiClient, Asset asset) {
            if (asset == null) {
                throw new IllegalArgumentException("Asset must be non-null");
            }
            Log.d("IMAGENSFTW", "asset");
            InputStream assetInputStream = Wearable.DataApi.getFdForAsset(apiClient, asset).await().getInputStream();

            if (assetInputStream == null) {
                return null;
            }
            Bitmap bitmap = BitmapFactory.decodeStream(assetInputStream);
            try {
                assetInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        /**
         * Only logs. The listeners were never added, so no images or settings arrive from the
         * phone.
         */
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            Log.d("IMAGENSFTW", "connectionFailed");
        }
    }
}
