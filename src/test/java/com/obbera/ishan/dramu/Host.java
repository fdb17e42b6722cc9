package com.obbera.ishan.dramu;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric lacks, shared by the tests and the start: the splash delay
 * passing, the device's audio completing the sound loads, and a drawing surface whose
 * lockCanvas gives a canvas, created as the window creates it.
 */
public class Host {

    /** Starts the app from an intent on the splash, as a device does, up to DrawMusic drawing. */
    public static ActivityController<DrawMusic> launch(Intent intent) {
        ActivityController<Dramusplashactivity> splash =
                Robolectric.buildActivity(Dramusplashactivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(() -> DrawMusicView.soundsMap != null && DrawMusicView.soundsMap.size() == 15);
        try {
            for (Field raw : R.raw.class.getFields()) {
                shadowOf(DrawMusicView.soundPool).notifyResourceLoaded(raw.getInt(null), true);
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        if (!splash.get().isFinishing() || !DrawMusic.class.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("the splash did not open DrawMusic");
        }
        ActivityController<DrawMusic> app = Robolectric.buildActivity(DrawMusic.class, next).setup();
        createSurface(app.get());
        return app;
    }

    /** Gives the activity's drawing view its surface: surfaceCreated and surfaceChanged. */
    public static void createSurface(DrawMusic activity) {
        shadowOf(Looper.getMainLooper()).idle();
        FrameLayout frame = activity.findViewById(R.id.frameLayout);
        SurfaceView view = (SurfaceView) frame.getChildAt(0);
        Holder holder = (Holder) view.getHolder();
        holder.frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        for (SurfaceHolder.Callback callback : holder.callbacks) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        }
        holder.awaitFrames(2);
    }

    /** Waits up to 10 s for a condition that another thread makes true, running the main looper. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** SurfaceView with the host's holder in place of Robolectric's, whose canvas is null. */
    @Implements(SurfaceView.class)
    public static class Surface extends ShadowSurfaceView {
        private final Holder holder = new Holder();

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /** A surface over a bitmap: frame holds what was last drawn and posted. */
    public static class Holder implements SurfaceHolder {
        final List<Callback> callbacks = new CopyOnWriteArrayList<>();
        final Semaphore drawing = new Semaphore(1);
        volatile Bitmap frame;
        volatile int frames;

        /** Waits until the drawing thread has posted n more frames. */
        public void awaitFrames(int n) {
            int until = frames + n;
            await(() -> frames >= until);
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            drawing.acquireUninterruptibly();
            return new Canvas(frame);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            frames++;
            drawing.release();
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, frame.getWidth(), frame.getHeight());
        }

        @Override
        public android.view.Surface getSurface() {
            return null;
        }
    }
}
