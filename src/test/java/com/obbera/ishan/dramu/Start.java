/*
 * Runs the app in Robolectric as a program and captures what it shows. main hands an optional link
 * to the JUnit run through a system property, since the test method takes no arguments, and exits
 * with 0 only if the run passed. start launches through Host.launch, waits for a link's outcome
 * and two frames, prints the activity and its visible controls, then composes a screenshot from
 * the surface bitmap and the view tree and writes it as a PNG.
 */
package com.obbera.ishan.dramu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * The start, not a test: runs dramu in Robolectric, its host here. Sends the launcher intent (or,
 * given a shared link, a VIEW intent with it) to Dramusplashactivity, prints the activity that
 * shows and its visible controls, and writes the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("dramu.link", args[0]);
        }
        // JUnitCore runs the class under its RobolectricTestRunner, which supplies the Android
        // environment.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Failure traces are printed first; the exit code reports the result to the caller.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String link = System.getProperty("dramu.link");
        Intent intent = link == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ActivityController<DrawMusic> app = Host.launch(intent);
        Host.Holder surface = (Host.Holder) app.get().drawView.getHolder();
        if (ShadowToast.shownToastCount() > 0) {
            // The link's drawing is being fetched: a dialog shows it, or a second toast tells the problem.
            Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null || ShadowToast.shownToastCount() > 1);
            System.out.println(ShadowAlertDialog.getLatestAlertDialog() != null
                    ? "Dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()
                    : "Toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Two frames, so the surface bitmap holds a full frame drawn after launch.
        surface.awaitFrames(2);
        Activity activity = app.get();
        System.out.println("Showing: " + activity.getClass().getSimpleName());
        printControls(activity.getWindow().getDecorView());
        View content = activity.findViewById(android.R.id.content);
        // The screen covers just the content view; black fills where nothing draws.
        Bitmap screen = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.BLACK);
        int[] at = new int[2];
        int[] base = new int[2];
        // The surface image goes at the frame layout's place relative to the content view, the
        // difference of their window positions: at (0, 200) and base (0, 100) put it at y = 100.
        activity.findViewById(R.id.frameLayout).getLocationInWindow(at);
        content.getLocationInWindow(base);
        // Holding the semaphore keeps the drawing thread out of lockCanvas, so the bitmap is not
        // drawn into while it is copied.
        surface.drawing.acquireUninterruptibly();
        canvas.drawBitmap(surface.frame, at[0] - base[0], at[1] - base[1], null);
        surface.drawing.release();
        // Views are drawn after the surface image, so buttons and overlays appear over the
        // drawing.
        content.draw(canvas);
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
        app.pause().stop().destroy();
    }

    /**
     * Prints each shown leaf control, with its resource name when it has an id and its text if it
     * is a TextView; a TextView without an id prints its text alone. A hidden view is skipped with
     * its whole subtree, and other leaves without an id are not printed.
     */
    private static void printControls(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printControls(((ViewGroup) view).getChildAt(i));
            }
        } else if (view.getId() != View.NO_ID) {
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println("  " + view.getClass().getSimpleName() + " "
                    + view.getResources().getResourceEntryName(view.getId()) + text);
        } else if (view instanceof TextView) {
            System.out.println("  " + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"");
        }
    }
}
