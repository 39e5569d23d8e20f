/*
 * Drives WearService's engine through WatchFaceHost, whose holder makes each invalidate() draw one
 * frame at once into a 320x320 bitmap. Results are read back as pixels: the corner colour stands
 * for the background, and counts of exact white or red pixels stand for the drawn text. Phone
 * messages go through host.send and only show in the next drawn frame, which is why drawAfter
 * pairs the two. Settings persist in the application's preferences across hosts within a test, so
 * a test that restarts the face builds a new WatchFaceHost and sees what the old one stored.
 */
package com.alvidex.awesomeclockwidget.watchface.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WearServiceTest {

    /** The watch; a test that starts the face again takes a new one. */
    WatchFaceHost host = new WatchFaceHost();

    /** The colour of built-in background n, as its drawable gives it. */
    int background(int n) {
        Context context = RuntimeEnvironment.getApplication();
        int id = context.getResources().getIdentifier("background" + n, "drawable", context.getPackageName());
        // The top-left pixel of the resource's bitmap is taken as the background's colour. The
        // corner check compares against it, so the background must keep that colour where it lands
        // on the frame.
        return ((BitmapDrawable) context.getDrawable(id)).getBitmap().getPixel(0, 0);
    }

    /** The colour of the frame's corner, where no text is drawn. */
    int corner() {
        // Column 2, row 2 stays clear of the time and date in every layout the tests use.
        return host.frame.getPixel(2, 2);
    }

    /** How many pixels of the frame have the colour, in rows from top to bottom. */
    int count(int colour, int top, int bottom) {
        int n = 0;
        // Rows run from top inclusive to bottom exclusive across the full width. For example,
        // count(c, 0, 80) scans 80 x 320 = 25600 pixels. Only exact matches count, so blended edge
        // pixels of the text are left out.
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < host.frame.getWidth(); x++) {
                n += host.frame.getPixel(x, y) == colour ? 1 : 0;
            }
        }
        return n;
    }

    int count(int colour) {
        return count(colour, 0, host.frame.getHeight());
    }

    /** The phone sends the path, then the engine draws a frame. */
    void drawAfter(String path) {
        host.send(path);
        // The holder draws synchronously, so the frame is ready when this returns.
        host.engine.invalidate();
    }

    @Test
    public void startDrawsBackgroundOneWithTheTimeInWhite() {
        host.start();
        host.engine.invalidate();
        // Background 1 is the first-run default that CommonsTest asserts.
        assertEquals(background(1), corner());
        // More than 100 pixels, so the time's text is present and a few stray matches cannot pass
        // the check.
        assertTrue(count(Color.WHITE) > 100);
    }

    @Test
    public void ambientDrawsBlackWithWhiteTextOrThePersistentColour() {
        host.start();
        host.engine.onAmbientModeChanged(true);
        assertEquals(Color.BLACK, corner());
        assertTrue(count(Color.WHITE) > 100);

        // The colour's int is appended as decimal text; Color.RED is 0xFFFF0000, so the path is
        // "textColorCustom-65536".
        host.send("textColorCustom" + Color.RED);
        host.send("persistentTextColortrue");
        int posted = host.posted;
        host.engine.onTimeTick();
        // In ambient mode a time tick must post exactly one frame.
        assertEquals(posted + 1, host.posted);
        // No white at all means the persistent colour replaced white in all the text, not just
        // part of it.
        assertEquals(0, count(Color.WHITE));
        assertTrue(count(Color.RED) > 100);
    }

    @Test
    public void ticksEveryHalfSecondOnlyWhileVisibleAndInteractive() {
        host.start();
        // Frames come every 500 ms, so 2000 ms gives 4: at 500, 1000, 1500 and 2000.
        assertEquals(4, framesIn2Seconds());
        host.engine.onAmbientModeChanged(true);
        assertEquals(0, framesIn2Seconds());
        host.engine.onAmbientModeChanged(false);
        host.engine.onVisibilityChanged(false);
        assertEquals(0, framesIn2Seconds());
        host.engine.onVisibilityChanged(true);
        host.engine.onDestroy();
        assertEquals(0, framesIn2Seconds());
    }

    int framesIn2Seconds() {
        // Running tasks that are already due first keeps them out of the count, so only frames
        // inside the 2000 ms window are counted.
        shadowOf(Looper.getMainLooper()).idle();
        int posted = host.posted;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        return host.posted - posted;
    }

    @Test
    public void timeZoneReceiverAndFormatObserverAreHeldWhileVisible() {
        host.start();
        Intent zone = new Intent(Intent.ACTION_TIMEZONE_CHANGED);
        assertTrue(shadowOf(host.service.getApplication()).hasReceiverForIntent(zone));
        assertEquals(1, shadowOf(host.service.getContentResolver())
                .getContentObservers(Settings.System.CONTENT_URI).size());

        host.engine.onVisibilityChanged(false);
        // On Android, unregistering a receiver that is not registered throws, so the second hide
        // must not unregister again.
        host.engine.onVisibilityChanged(false);
        assertFalse(shadowOf(host.service.getApplication()).hasReceiverForIntent(zone));
        assertTrue(shadowOf(host.service.getContentResolver())
                .getContentObservers(Settings.System.CONTENT_URI).isEmpty());
    }

    @Test
    public void phoneMessagesChangeTheNextFrame() throws Exception {
        host.start();
        host.engine.invalidate();
        drawAfter("background3");
        assertEquals(background(3), corner());

        drawAfter("twoPointsFalse");
        int withoutColon = count(Color.WHITE);
        drawAfter("twoPointsTrue");
        assertTrue(count(Color.WHITE) > withoutColon);

        // The default layout leaves the top 80 rows free of white text, so the check after
        // layoutTop shows the text really moved up.
        assertEquals(0, count(Color.WHITE, 0, 80));
        drawAfter("layoutTop");
        assertTrue(count(Color.WHITE, 0, 80) > 100);
        // The style is private in the engine, so reflection reads the peek mode that the layout
        // message set.
        Field style = CanvasWatchFaceService.Engine.class.getDeclaredField("watchFaceStyle");
        Field peekMode = WatchFaceStyle.class.getDeclaredField("cardPeekMode");
        style.setAccessible(true);
        peekMode.setAccessible(true);
        assertEquals(WatchFaceStyle.PEEK_MODE_VARIABLE, peekMode.getInt(style.get(host.engine)));
    }

    @Test
    public void malformedAndUnknownMessages() {
        host.start();
        // The suffix after textColorCustom is parsed as a number, and the failure escapes the
        // listener to the caller.
        assertThrows(NumberFormatException.class, () -> host.send("textColorCustomred"));
        // The snapshot of every preference shows that background9 changes no stored setting.
        Map<String, ?> settings = PreferenceManager.getDefaultSharedPreferences(host.service).getAll();
        host.send("background9");
        assertEquals(settings, PreferenceManager.getDefaultSharedPreferences(host.service).getAll());

        // Only a value read as true turns the setting on: "TRUE" does, "yes" does not.
        host.send("persistentTextColorTRUE");
        assertTrue(Commons.getPersistentTextColor(host.service));
        host.send("persistentTextColoryes");
        assertFalse(Commons.getPersistentTextColor(host.service));
    }

    @Test
    public void backgroundZeroShowsTheSavedImageElseTheLastBuiltIn() {
        host.start();
        drawAfter("background3");
        // The setting is written directly, so the new host below reads 0 at start.
        Commons.setBackground(host.service, 0);
        host = new WatchFaceHost();
        host.start();
        host.engine.invalidate();
        // With nothing saved, background 0 falls back to the last built-in one shown, here 3.
        assertEquals(background(3), corner());

        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.rgb(10, 200, 30));
        Commons.saveToInternalSorage(host.service, image);
        host = new WatchFaceHost();
        host.start();
        host.engine.invalidate();
        // Once an image is saved, background 0 shows it on the next start.
        assertEquals(Color.rgb(10, 200, 30), corner());
    }

    @Test
    public void randomBackgroundIsOneOrTwoAndRemembered() {
        host.start();
        host.send("randomBackgroundTrue");
        drawAfter("background8");
        int shown = corner();
        // With random on, a background8 message still shows built-in 1 or 2.
        assertTrue(shown == background(1) || shown == background(2));
        assertEquals(shown, ((BitmapDrawable) Commons.getLastBackgroundRef(host.service)).getBitmap().getPixel(0, 0));

        host.send("randomBackgroundFalse");
        drawAfter("background8");
        assertEquals(background(8), corner());
        // Backgrounds 1 and 8 differ, so the check above proves random was turned off.
        assertNotEquals(background(1), background(8));
    }

    @Test
    public void imageFromThePhoneIsNotAwaitedOnTheMainThread() {
        host.start();
        PutDataMapRequest request = PutDataMapRequest.create("/image");
        request.getDataMap().putAsset("photo", Asset.createFromRef("digest"));
        PutDataRequest data = request.asPutDataRequest();
        // The proxied item carries an image path, the serialized data map with the "digest" asset
        // ref, and an asset map whose only entry has id "digest". The proxy lets the engine follow
        // the ref to the asset.
        DataItem item = host.answering(DataItem.class, Map.of("getUri", Uri.parse("wear://watch/image"),
                "getData", data.getData(), "getAssets", Map.of("0", host.answering(DataItemAsset.class, Map.of("getId", "digest")))));
        DataEvent event = host.answering(DataEvent.class, Map.of("getType", DataEvent.TYPE_CHANGED, "getDataItem", item));
        ((DataApi.DataListener) host.engine).onDataChanged(new DataEventBuffer(DataHolder.empty(0)) {
            @Override
            public Iterator<DataEvent> iterator() {
                return List.of(event).iterator();
            }
        });
        // The image waits for the data layer; meanwhile the face keeps its background.
        host.engine.invalidate();
        // The corner still shows background 1, so the listener returned without blocking the draw
        // while the asset was pending.
        assertEquals(background(1), corner());
    }
}
