package com.alvidex.awesomeclockwidget.watchface.beta;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.Map;

/**
 * The start: does the watch's part for WearService, which the watch's system hosts. It creates
 * the service and its engine, hands it a 320x320 surface, delivers the phone's messages (system
 * property "messages", comma-separated paths), enters ambient mode when "ambient" is true, draws
 * one frame and writes it as PNG to "frame" (default target/frame.png). Run it with
 * mvn -q test -Dtest=WatchFaceHost -Dmessages=background3,timeBig,orientationLeft -Dframe=target/frame.png
 * The tests use its parts too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFaceHost {

    /** The surface: each frame is drawn into this bitmap. */
    final Bitmap frame = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
    /** How many frames the engine has posted to the holder. */
    int posted;
    WearService service;
    CanvasWatchFaceService.Engine engine;

    final SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{SurfaceHolder.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "lockCanvas":
                        return new Canvas(frame);
                    case "getSurfaceFrame":
                        return new Rect(0, 0, frame.getWidth(), frame.getHeight());
                    case "unlockCanvasAndPost":
                        posted++;
                    default:
                        return null;
                }
            });

    /** What the watch does when the face is chosen: the engine is created and shown. */
    void start() {
        // The watch's clock is the real one.
        SystemClock.setCurrentTimeMillis(new Date().getTime());
        service = Robolectric.setupService(WearService.class);
        engine = service.onCreateEngine();
        engine.onCreate(holder);
        engine.onApplyWindowInsets(new WindowInsets.Builder().build());
        engine.onVisibilityChanged(true);
    }

    /** An interface's object, such as the data layer hands on, that answers the named methods. */
    <T> T answering(Class<T> type, Map<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> method.getName().equals("freeze") ? proxy : answers.get(method.getName())));
    }

    /** A message from the phone, as the data layer hands it on. */
    void send(String path) {
        ((MessageApi.MessageListener) engine).onMessageReceived(answering(MessageEvent.class, Map.of("getPath", path)));
    }

    @Test
    public void run() throws Exception {
        start();
        for (String path : System.getProperty("messages", "").split(",")) {
            if (!path.isEmpty()) {
                send(path);
            }
        }
        if (Boolean.getBoolean("ambient")) {
            engine.onAmbientModeChanged(true);
        }
        engine.invalidate();
        String path = System.getProperty("frame", "target/frame.png");
        try (FileOutputStream out = new FileOutputStream(path)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(path);
    }
}
