/*
 * Runs each job the way a user would, through Host.launch and real touch, click and menu calls,
 * then checks the result through DrawMusicView's fields, Robolectric's sound pool shadow, toasts,
 * alert dialogs and started intents. The helpers turn grid positions in tile units into pixels
 * with the view's BasicWidthUnit and BasicHeightUnit, so they need launch to have set app and view
 * first. Drawing, playback and network replies happen off the test thread, so waits go through
 * Host.await, which idles the main looper while it polls. Every launched controller is kept in
 * apps and torn down after each test.
 */
package com.obbera.ishan.dramu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

/** One test a job of ../shared/JOBS.md, run as a user runs it, and the rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Every controller launched in a test, so close can tear each one down; a test that destroys
     * one itself removes it from here first so it is not destroyed twice.
     */
    private final List<ActivityController<DrawMusic>> apps = new ArrayList<>();
    /**
     * The activity and its drawing view from the latest launch; the touch, click and tile helpers
     * all act on these.
     */
    private DrawMusic app;
    private DrawMusicView view;

    /**
     * Runs after each test; a test that relaunches several times also calls it directly and then
     * clears apps.
     */
    @After
    public void close() {
        for (ActivityController<DrawMusic> controller : apps) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Each launch replaces app and view, so helpers called afterwards act on the newest activity
     * only.
     */
    private DrawMusic launch(Intent intent) {
        ActivityController<DrawMusic> controller = Host.launch(intent);
        apps.add(controller);
        app = controller.get();
        view = app.drawView;
        return app;
    }

    /**
     * The intent the home screen sends, so the app starts as it does from its icon.
     */
    private DrawMusic launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** A touch event; each pointer's place is given in tile units of the grid. */
    private MotionEvent touch(int action, float... tiles) {
        // Values come in x, y pairs, one pair per pointer; an odd trailing value is ignored.
        int n = tiles.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow the pair order, so the first pair is pointer 0 and the second
            // pointer 1.
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            // A value of 0.5 lands at the centre of the first column: with a BasicWidthUnit of 100
            // px it gives x = 50.
            at[i].x = tiles[2 * i] * view.BasicWidthUnit;
            at[i].y = tiles[2 * i + 1] * view.BasicHeightUnit;
        }
        // Both times are 0, with no meta or button state, precision 1, and device, edge flags,
        // source and flags all 0.
        return MotionEvent.obtain(0, 0, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** One finger drawn from point to point in small moves. */
    private void stroke(float... tiles) {
        // Only the first pointer is used; each segment between consecutive points gets ten moves,
        // so a segment of 2 tiles advances 0.2 tile a move and cannot jump over a tile.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, tiles[0], tiles[1]));
        for (int i = 2; i < tiles.length; i += 2) {
            for (int s = 1; s <= 10; s++) {
                // Worked: from 0.5 to 2.5 the moves go to 0.7, 0.9 and so on up to 2.5, the last
                // landing exactly on the end point.
                view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE,
                        tiles[i - 2] + (tiles[i] - tiles[i - 2]) * s / 10,
                        tiles[i - 1] + (tiles[i + 1] - tiles[i - 1]) * s / 10));
            }
        }
        // Together a stroke sends one down, ten moves per segment and one up; a one-point stroke
        // is a plain down and up, like tap.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, tiles[tiles.length - 2], tiles[tiles.length - 1]));
    }

    /**
     * No move comes between down and up, which the app reads as a tap rather than a stroke.
     */
    private void tap(float x, float y) {
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
    }

    /** The recorded tiles: key, note and instrument of each, in order. */
    private String tiles() {
        // Each tile reads key:note:instrument; as the assertions below show, the key is the column
        // digit then the row digit, so the tile at column 3, row 2 is 32.
        StringBuilder s = new StringBuilder();
        for (DrawMusicView.Tile t : view.MegaTileStore) {
            s.append(t.tilekey).append(':').append(t.soundid).append(':').append(t.Ins_type).append(' ');
        }
        return s.toString().trim();
    }

    /**
     * Reads the static pool at each call, so it follows whatever pool the field holds at that
     * time.
     */
    private ShadowSoundPool sounds() {
        return shadowOf(DrawMusicView.soundPool);
    }

    /**
     * Idling afterwards runs what the click posted to the main looper, such as toasts and
     * visibility changes, before the test checks them.
     */
    private void click(int id) {
        app.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The menu button is pressed first because app.menu stays null until it is, as
     * menuButtonOpensTheMenu checks.
     */
    private void menu(int id) {
        click(R.id.btnMenu);
        app.menu.performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The dialog may be shown from a callback after the click returns, hence the wait; resetting
     * afterwards makes the next call wait for a new dialog instead of returning this one.
     */
    private static AlertDialog dialog() {
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        return dialog;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shares the drawing with a message through the Share button and its dialog; gives the link sent. */
    private String share(String message) {
        // The positive button starts an activity whose EXTRA_INTENT extra carries the send intent
        // with the message and the link.
        click(R.id.btnShare);
        AlertDialog share = dialog();
        ((EditText) share.findViewById(R.id.edittext)).setText(message);
        press(share, DialogInterface.BUTTON_POSITIVE);
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The link is the part right after the first newline-and-space in the sent text.
        return send.getStringExtra(Intent.EXTRA_TEXT).split("\n ")[1];
    }

    /**
     * The play button toggles, so play and pause click the same button and each waits for
     * IsStillPlaying to change.
     */
    private void play() {
        click(R.id.btnplay);
        Host.await(() -> view.IsStillPlaying);
    }

    private void pause() {
        click(R.id.btnplay);
        Host.await(() -> !view.IsStillPlaying);
    }

    /**
     * Waits for two more posted frames, so at least one whole frame is drawn after the last
     * change; the first may already have been under way.
     */
    private void frames() {
        ((Host.Holder) view.getHolder()).awaitFrames(2);
    }

    /**
     * Compares pixels through sameAs, since the button holds its own drawable object, not the
     * resource's.
     */
    private boolean shows(int id, int drawable) {
        return ((BitmapDrawable) ((ImageButton) app.findViewById(id)).getDrawable()).getBitmap()
                .sameAs(((BitmapDrawable) app.getDrawable(drawable)).getBitmap());
    }

    /**
     * Names begin with the date and time, so sorting puts the oldest save first; the folder must
     * exist, since listFiles returns null otherwise and the sort would fail.
     */
    private File[] saved() {
        File[] files = new File(Environment.getExternalStorageDirectory(), "etdramu").listFiles();
        Arrays.sort(files);
        return files;
    }

    /**
     * After launch there are fifteen sample ids, 1 and 8 to 21, fourteen columns across, the help
     * overlay shown, and a drawn pixel near the top of the first column.
     */
    @Test
    public void launchOpensDrawMusicWithSoundsLoadedAndGridDrawn() {
        launch();
        assertEquals(new TreeSet<>(Arrays.asList(1, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21)),
                new TreeSet<>(DrawMusicView.soundsMap.keySet()));
        assertEquals(view.getWidth() / 14, view.BasicWidthUnit);
        assertEquals(View.VISIBLE, app.findViewById(R.id.helplayout).getVisibility());
        assertNotEquals(0, ((Host.Holder) view.getHolder()).frame.getPixel(view.BasicWidthUnit / 2, 2));
    }

    /**
     * The first stroke runs along row 1 to column 3 and then down column 3 to row 3, giving tiles
     * 11, 21, 31, 32, 33; the note follows the column, so note 3 plays z3 three times. The default
     * instrument is type 2, whose notes play the z samples.
     */
    @Test
    public void drawingRecordsAndPlaysEachTileCrossed() {
        launch();
        stroke(0.5f, 0.5f, 2.5f, 0.5f, 2.5f, 2.5f);
        stroke(5.5f, 4.5f, 6.5f, 4.5f);
        assertEquals("11:1:2 21:2:2 31:3:2 32:3:2 33:3:2 65:6:2 75:7:2", tiles());
        assertEquals(1, sounds().getResourcePlaybacks(R.raw.z2).size());
        assertEquals(3, sounds().getResourcePlaybacks(R.raw.z3).size());
        assertEquals(1, sounds().getResourcePlaybacks(R.raw.z7).size());
        // A straight stroke's release is no tap: tile 75 keeps note 7, so z1 plays for tile 11 alone.
        assertEquals(1, sounds().getResourcePlaybacks(R.raw.z1).size());
    }

    /**
     * The first finger moves down column 1 while the second, which starts at column 1, row 5,
     * moves right along row 5. The second finger's tiles are marked sleepless and use instrument
     * 3, one above the default; tile 35 has note 3 and plays x3.
     */
    @Test
    public void secondFingerDrawsTheNextInstrumentSleepless() {
        launch();
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0.5f, 0.5f));
        // The pointer index sits above ACTION_POINTER_INDEX_SHIFT, so this is pointer 1 going
        // down; the event carries both pointers.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                0.5f, 0.5f, 0.5f, 4.5f));
        for (int s = 1; s <= 10; s++) {
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0.5f, 0.5f + s * 0.2f, 0.5f + s * 0.2f, 4.5f));
        }
        StringBuilder second = new StringBuilder();
        for (DrawMusicView.Tile t : view.MegaTileStore) {
            if (t.sleepless) {
                second.append(t.tilekey).append(':').append(t.Ins_type).append(' ');
            }
        }
        assertEquals("15:3 25:3 35:3", second.toString().trim());
        assertTrue(tiles().contains("12:1:2"));
        assertEquals(1, sounds().getResourcePlaybacks(R.raw.x3).size());
    }

    /**
     * Taps record no tile. Two taps on tile 11 play z2 and then z3, so each tap raises that tile's
     * note by one before playing it; the tap on tile 94 gives the second z3.
     */
    @Test
    public void tapMovesTheTileNoteUpAndPlaysIt() {
        launch();
        tap(0.5f, 0.5f);
        tap(0.5f, 0.5f);
        tap(8.5f, 3.5f);
        assertEquals(1, sounds().getResourcePlaybacks(R.raw.z2).size());
        assertEquals(2, sounds().getResourcePlaybacks(R.raw.z3).size());
        assertEquals("", tiles());
    }

    /**
     * Tabla is instrument 1 and plays one sample, ht27, at a rate set by the note: note 1 at 0.5
     * and note 2 at 0.75. Guitar, instrument 3, plays x samples and Piano, instrument 2, plays z
     * samples, one sample per note.
     */
    @Test
    public void instrumentButtonsChooseTheSamplesPlayed() {
        launch();
        click(R.id.inst1);
        assertEquals("Tabla", ShadowToast.getTextOfLatestToast());
        stroke(0.5f, 0.5f, 1.5f, 0.5f);
        click(R.id.inst3);
        assertEquals("Guitar", ShadowToast.getTextOfLatestToast());
        stroke(0.5f, 2.5f, 1.5f, 2.5f);
        click(R.id.inst2);
        assertEquals("Piano", ShadowToast.getTextOfLatestToast());
        stroke(0.5f, 4.5f, 1.5f, 4.5f);
        assertEquals("11:1:1 21:2:1 13:1:3 23:2:3 15:1:2 25:2:2", tiles());
        List<ShadowSoundPool.Playback> tabla = sounds().getResourcePlaybacks(R.raw.ht27);
        assertEquals(0.5f, tabla.get(0).rate, 0);
        assertEquals(0.75f, tabla.get(1).rate, 0);
        assertEquals(1, sounds().getResourcePlaybacks(R.raw.x2).size());
        assertEquals(1, sounds().getResourcePlaybacks(R.raw.z2).size());
    }

    /**
     * The one-point stroke is a tap and records no tile, so index 1 is tile 21 of the first stroke
     * and index 3 is tile 23 of the last. Each tile keeps the speed set when it was drawn.
     */
    @Test
    public void speedBarSetsTheSpeedRecordedWithEachTile() {
        launch();
        SeekBar speed = app.findViewById(R.id.seekBar1);
        speed.setProgress(3);
        stroke(0.5f, 0.5f, 1.5f, 0.5f);
        speed.setProgress(4);
        stroke(0.5f, 2.5f);
        stroke(0.5f, 2.5f, 1.5f, 2.5f);
        assertEquals("4", ((TextView) app.findViewById(R.id.speedDisplay)).getText().toString());
        assertEquals(3, view.MegaTileStore.get(1).speed);
        assertEquals(4, view.MegaTileStore.get(3).speed);
    }

    /**
     * With soundsMap empty, play is refused; that activity is destroyed and taken out of apps
     * before relaunching, and the relaunch waits for all fifteen sounds again.
     */
    @Test
    public void playRepeatsTheRecordingUntilPaused() throws Exception {
        launch();
        DrawMusicView.soundsMap.clear();
        click(R.id.btnplay);
        assertEquals("Please exit and start the App. Sounds are not loaded.", ShadowToast.getTextOfLatestToast());
        apps.remove(0).pause().stop().destroy();
        launch();
        stroke(0.5f, 0.5f, 1.5f, 0.5f);
        // Drops the z1 played while drawing, so every playback counted next comes from the replay.
        sounds().clearPlayed();
        play();
        assertEquals("Music", ShadowToast.getTextOfLatestToast());
        assertTrue(shows(R.id.btnplay, R.drawable.pause));
        // Two z1 playbacks mean the one-stroke recording was played at least twice.
        Host.await(() -> sounds().getResourcePlaybacks(R.raw.z1).size() >= 2);
        pause();
        assertTrue(shows(R.id.btnplay, R.drawable.playicon));
        int played = sounds().getResourcePlaybacks(R.raw.z1).size();
        // No further z1 plays in the 700 ms after the pause, so the playing thread has stopped.
        Thread.sleep(700);
        assertEquals(played, sounds().getResourcePlaybacks(R.raw.z1).size());
    }

    @Test
    public void eraseClearsTheWork() {
        launch();
        // Erasing with nothing drawn shows no toast.
        click(R.id.delete);
        assertNull(ShadowToast.getTextOfLatestToast());
        stroke(0.5f, 0.5f, 1.5f, 0.5f);
        stroke(0.5f, 2.5f, 1.5f, 2.5f);
        click(R.id.delete);
        assertEquals("Erased", ShadowToast.getTextOfLatestToast());
        // fing1 is empty as soon as the click returns, while the tile list is checked only after
        // two frames are posted.
        assertTrue(view.fing1.isEmpty());
        frames();
        assertEquals("", tiles());
    }

    @Test
    public void newSheetSnapshotsTheSheetAndStartsAnother() {
        launch();
        stroke(0.5f, 0.5f, 1.5f, 0.5f);
        click(R.id.btnNewSheet);
        assertEquals("New Music Sheet Added", ShadowToast.getTextOfLatestToast());
        frames();
        stroke(0.5f, 2.5f, 1.5f, 2.5f);
        // Each touch event adds one fing1 entry and the last stroke added twelve, one down, ten
        // moves and one up, so the entry thirteenth from the end is the one New Sheet added before
        // it.
        assertEquals("NewSheet", view.fing1.get(view.fing1.size() - 13).action);
        assertEquals(1, view.sheetcount);
        // Two sheet bitmaps after one new sheet; tile 23, at index 3, belongs to sheet 1.
        assertEquals(2, view.bitmapArray.size());
        assertEquals(1, view.MegaTileStore.get(3).tilesheet);
    }

    @Test
    public void drawingModeTurnsOffAndOn() {
        launch();
        // With drawing mode off, neither the stroke nor the tap records a tile, and z1 plays just
        // once.
        menu(R.id.ins1);
        assertEquals("Turn On Drawing Mode", app.menu.findItem(R.id.ins1).getTitle());
        stroke(0.5f, 0.5f, 1.5f, 0.5f);
        tap(0.5f, 2.5f);
        assertEquals("", tiles());
        assertEquals(1, sounds().getResourcePlaybacks(R.raw.z1).size());
        menu(R.id.ins1);
        assertEquals("Turn Off Drawing Mode", app.menu.findItem(R.id.ins1).getTitle());
        frames();
        stroke(0.5f, 0.5f, 1.5f, 0.5f);
        assertEquals("11:1:2 21:2:2", tiles());
    }

    @Test
    public void rateOpensTheStorePage() {
        launch();
        menu(R.id.ins2);
        Intent rate = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.obbera.ishan.dramu", rate.getDataString());
        // With no store app on the device, the store's web page opens instead.
        shadowOf(app.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.obbera.ishan.dramu"));
        // checkActivities(true) makes startActivity throw when no activity resolves an intent, so
        // the market intent fails; only the web intent is given a resolving activity, so the
        // fallback can start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        menu(R.id.ins2);
        assertEquals(web.getDataString(), shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void likeOpensThePage() {
        launch();
        menu(R.id.ins3);
        Intent like = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, like.getAction());
        // The page address comes from the fblike string resource.
        assertEquals(app.getString(R.string.fblike), like.getDataString());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void saveWritesTheStrokesToEtdramu() throws Exception {
        launch();
        // Save refuses with nothing drawn and while music plays; after the pause it saves and
        // shows a dialog with a text field.
        menu(R.id.ins4);
        assertEquals("No Work to Save.", ShadowToast.getTextOfLatestToast());
        stroke(0.5f, 0.5f, 1.5f, 0.5f);
        stroke(0.5f, 2.5f, 1.5f, 2.5f);
        play();
        menu(R.id.ins4);
        assertEquals("Pause Music before Saving  work.", ShadowToast.getTextOfLatestToast());
        pause();
        menu(R.id.ins4);
        assertEquals("Saved.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().findViewById(R.id.edittext).isShown());
        File[] files = saved();
        assertEquals(1, files.length);
        // File names are eight digits, a space, six digits and .bin.
        assertTrue(files[0].getName().matches("\\d{8} \\d{6}\\.bin"));
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(files[0]))) {
            // The file holds the whole fing1 list, serialized: the first stroke fills entries 0 to
            // 11, so entry 12 is the second stroke's down, of pointer 0.
            List<DrawMusicView.InputRecreateFing> strokes = (List<DrawMusicView.InputRecreateFing>) in.readObject();
            assertEquals(view.fing1.size(), strokes.size());
            assertEquals("ACTION_DOWN0", strokes.get(12).action);
            assertEquals(view.fing1.get(13).Y, strokes.get(13).Y, 0);
        }
    }

    @Test
    public void openReplaysTheChosenSavedWork() throws Exception {
        launch();
        stroke(0.5f, 0.5f, 2.5f, 0.5f);
        menu(R.id.ins4);
        // Waits a second so the two saves, whose names carry the time, get different names.
        Thread.sleep(1000);
        click(R.id.delete);
        frames();
        stroke(0.5f, 3.5f, 0.5f, 5.5f);
        String second = tiles();
        menu(R.id.ins4);
        click(R.id.delete);
        frames();
        // The third drawing is left unsaved, so the panel lists two files.
        stroke(4.5f, 0.5f, 5.5f, 0.5f);
        menu(R.id.ins5);
        ListView list = app.findViewById(R.id.list1);
        assertEquals(View.VISIBLE, app.findViewById(R.id.recordlayout).getVisibility());
        // saved() sorts oldest first, so saved()[1] is the newer file, and the panel lists it
        // first.
        assertEquals(saved()[1].getName(), list.getItemAtPosition(0));
        assertEquals(2, list.getCount());
        list.performItemClick(null, 0, 0);
        AlertDialog chosen = dialog();
        assertEquals(saved()[1].getName(), shadowOf(chosen).getMessage());
        // Opening replaces the drawing with the chosen file's, so the tiles become the second
        // drawing's, not the unsaved third one's.
        press(chosen, DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.GONE, app.findViewById(R.id.recordlayout).getVisibility());
        assertEquals(second, tiles());
    }

    @Test
    public void openingAFileThatHoldsNoDrawingShowsTheProblem() throws Exception {
        launch();
        File folder = new File(Environment.getExternalStorageDirectory(), "etdramu");
        folder.mkdir();
        // A serialized Date is a valid stream of the wrong class; the second file is not a
        // serialized stream at all.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(folder, "date.bin")))) {
            out.writeObject(new java.util.Date());
        }
        Files.write(new File(folder, "corrupt.bin").toPath(), "not a drawing".getBytes());
        menu(R.id.ins5);
        ListView list = app.findViewById(R.id.list1);
        String[] problems = {"InvalidClassException", "StreamCorruptedException"};
        for (int i = 0; i < 2; i++) {
            list.performItemClick(null, i, 0);
            press(dialog(), DialogInterface.BUTTON_POSITIVE);
            // The toast begins with the exception's full class name, and nothing is loaded into
            // fing1.
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Some problem in Opening.java.io." + problems[i]));
            assertTrue(view.fing1.isEmpty());
        }
    }

    @Test
    public void deleteRemovesTheChosenSavedWork() {
        launch();
        stroke(0.5f, 0.5f, 2.5f, 0.5f);
        menu(R.id.ins4);
        menu(R.id.ins5);
        ListView list = app.findViewById(R.id.list1);
        list.performItemClick(null, 0, 0);
        // The negative button deletes: the file goes from the folder and the item from the list.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, saved().length);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void closeHidesTheSavedWorkPanel() {
        launch();
        stroke(0.5f, 0.5f, 2.5f, 0.5f);
        menu(R.id.ins4);
        menu(R.id.ins5);
        click(R.id.btnRecordClose);
        assertEquals(View.GONE, app.findViewById(R.id.recordlayout).getVisibility());
    }

    @Test
    public void shareStoresTheDrawingAndSendsItsLink() {
        launch();
        menu(R.id.ins6);
        // Share refuses with no work and while music plays.
        assertEquals("No Work to Share.", ShadowToast.getTextOfLatestToast());
        stroke(0.5f, 0.5f, 2.5f, 0.5f);
        play();
        click(R.id.btnShare);
        assertEquals("Pause Music before sharing.", ShadowToast.getTextOfLatestToast());
        pause();
        String link = share("hi");
        String base = app.getString(R.string.dramushare);
        assertTrue(link.startsWith(base));
        // Reads the stored value back from Firebase at the key that follows the base in the link;
        // the listener runs on another thread, so the test polls for it.
        AtomicReference<Object> stored = new AtomicReference<>();
        new Firebase(app.getString(R.string.fireserve) + link.substring(base.length()))
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        stored.set(snapshot.getValue());
                    }

                    @Override
                    public void onCancelled(FirebaseError error) {
                    }
                });
        Host.await(() -> stored.get() != null);
        // The stored value is the serialized drawing in dp units.
        assertEquals(DrawMusic.objectToString(app.ConvrtPxToDP()), stored.get());
    }

    @Test
    public void receivedLinkReplaysTheDrawingWithItsMessage() {
        launch();
        stroke(0.5f, 0.5f, 2.5f, 0.5f, 2.5f, 2.5f);
        String drawn = tiles();
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(share("hello there")));
        apps.remove(0).pause().stop().destroy();
        // The link is registered to the splash activity, so a device opening it starts the app
        // there.
        assertEquals(Dramusplashactivity.class.getName(),
                app.getPackageManager().resolveActivity(open, 0).activityInfo.name);

        // Run 0 opens the link in a fresh app and run 1 in the app that is already running; both
        // must show the message dialog and replay the same tiles.
        for (int run = 0; run < 2; run++) {
            if (run == 0) {
                launch(open);
            } else {
                // The link opened while the app runs: the splash hands it on to the running DrawMusic.
                apps.get(0).pause().stop();
                Intent next = shadowOf(Robolectric.buildActivity(Dramusplashactivity.class, open).setup().get())
                        .getNextStartedActivity();
                apps.get(0).newIntent(next).restart().resume();
                // Creates the surface again for the restarted activity, as launch does for a new
                // one.
                Host.createSurface(app);
            }
            AlertDialog received = dialog();
            assertEquals("Message Received", shadowOf(received).getMessage());
            press(received, DialogInterface.BUTTON_POSITIVE);
            assertEquals("hello there", app.rmtmsgtxt.getText().toString().trim());
            assertEquals(drawn, tiles());
        }
    }

    @Test
    public void linksWithoutADrawingOpenTheAppAndTellTheProblem() {
        String base = RuntimeEnvironment.getApplication().getString(R.string.dramushare);
        // A link cut before '?' carries no key, and the app opens with no toast.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(base.substring(0, base.indexOf('?')))));
        assertNull(ShadowToast.getTextOfLatestToast());
        // The emptied key, as a recreated activity reads it back: equal to "" but not the same string.
        apps.add(Robolectric.buildActivity(DrawMusic.class,
                new Intent(app, DrawMusic.class).putExtra("extraValueName", new String(""))).setup());
        assertNull(ShadowToast.getTextOfLatestToast());
        AtomicReference<Object> stored = new AtomicReference<>();
        // Stores a value that is not a drawing under the key malformed; the completion listener
        // sets stored once the write is done.
        new Firebase(app.getString(R.string.fireserve) + "malformed").setValue("not a drawing", (error, ref) -> stored.set(ref));
        Host.await(() -> stored.get() != null);
        // Each key is opened in a fresh app, one with nothing stored and one whose value is not a
        // drawing, and both must end in the same toast.
        for (String key : new String[] {"unknown", "malformed"}) {
            // close destroys the earlier controllers, and clearing apps keeps the @After call from
            // destroying them again.
            close();
            apps.clear();
            launch(new Intent(Intent.ACTION_VIEW, Uri.parse(base + key)));
            Host.await(() -> "Some problem in receiving Message.".equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void helpOverlayClosesOnTap() {
        launch();
        assertEquals(View.VISIBLE, app.findViewById(R.id.helplayout).getVisibility());
        // A tap on the overlay makes it invisible, not gone.
        click(R.id.helplayout);
        assertEquals(View.INVISIBLE, app.findViewById(R.id.helplayout).getVisibility());
    }

    @Test
    public void menuButtonOpensTheMenu() {
        launch();
        // The menu is created only when the menu button is first pressed.
        assertNull(app.menu);
        click(R.id.btnMenu);
        assertEquals("Save Work", app.menu.findItem(R.id.ins4).getTitle());
    }

    @Test
    public void lifecycleStopsAndRestartsDrawingAndReleasesSounds() {
        launch();
        ActivityController<DrawMusic> controller = apps.get(0);
        stroke(0.5f, 0.5f, 1.5f, 0.5f);
        controller.pause();
        // Pausing ends the drawing thread and resuming starts it again.
        assertFalse(view._thread.isAlive());
        controller.resume();
        assertTrue(view._thread.isAlive());
        frames();
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // The saved state holds the column width, a fourteenth of the view width, and the row
        // height.
        assertEquals(view.getWidth() / 14, state.getInt("uwidth"));
        assertEquals(view.BasicHeightUnit, state.getInt("uheight"));
        // Cleared first, since this test destroys the controller itself.
        apps.clear();
        controller.pause().stop().destroy();
        // Destroying releases the static pool and ends the drawing thread.
        assertNull(DrawMusicView.soundPool);
        assertFalse(view._thread.isAlive());
    }

    @Test
    public void soundIdsMapToSamplesAndPitches() {
        launch();
        // Sample ids 1 to 7 play ht27 at rate 0.25 + 0.25 × id: id 1 at 0.5, id 7 at 2.0.
        for (int note = 1; note <= 7; note++) {
            view.Soundpoolplay(note, 1f);
            assertEquals(0.25f + note * 0.25f, sounds().getResourcePlaybacks(R.raw.ht27).get(note - 1).rate, 0);
        }
        // Ids 8 and 14 play z1 and z7, and 15 and 21 play x1 and x7, all at rate 1 even though 0.5
        // is passed.
        view.Soundpoolplay(8, 0.5f);
        view.Soundpoolplay(14, 0.5f);
        view.Soundpoolplay(15, 0.5f);
        view.Soundpoolplay(21, 0.5f);
        for (int raw : new int[] {R.raw.z1, R.raw.z7, R.raw.x1, R.raw.x7}) {
            assertEquals(1f, sounds().getResourcePlaybacks(raw).get(0).rate, 0);
        }
    }

    @Test
    public void tapsInTheEdgeStripsClampToTheGridAndNotesWrap() {
        launch();
        // The view's last pixel in tile units, which may lie in the strip beyond the last whole
        // tile.
        float right = (view.getWidth() - 1f) / view.BasicWidthUnit;
        float bottom = (view.getHeight() - 1f) / view.BasicHeightUnit;
        tap(right, bottom);
        // The first tap at the bottom-right plays z1; tap(0, 0) on tile 11 and a second tap at the
        // bottom-right each play z2, the same one-step rise as any tile.
        assertEquals(1, sounds().getResourcePlaybacks(R.raw.z1).size());
        tap(0, 0);
        tap(right, bottom);
        assertEquals(2, sounds().getResourcePlaybacks(R.raw.z2).size());
    }

    @Test
    public void speedsSetTheBeatAndALiveChangeOverridesIt() {
        launch();
        // Beat lengths in ms for speeds 0 to 4; speed 5 does not wait. The 45 ms tolerance covers
        // timer and scheduling slack.
        int[] beat = {850, 300, 230, 165, 115};
        for (int speed = 0; speed <= 5; speed++) {
            long start = System.nanoTime();
            view.makethredsleeps(8, speed, false);
            assertEquals(speed < 5 ? beat[speed] : 0, (System.nanoTime() - start) / 1_000_000, 45);
        }
        // With a live speed change set to 4, the two calls with speed 0 take 115 + 15 ms in all
        // instead of 850 each.
        view.IsPlySpeedChng = true;
        view.SpeedCounter = 4;
        long start = System.nanoTime();
        view.makethredsleeps(8, 0, false);
        view.makethredsleeps(8, 0, true);
        assertEquals(115 + 15, (System.nanoTime() - start) / 1_000_000, 45);
    }

    @Test
    public void receivedMessagesOfOtherClassesAreRefused() {
        launch();
        // A string holding any class but the expected one gives null and a toast naming
        // InvalidClassException.
        assertNull(app.stringToObject(DrawMusic.objectToString(new java.util.Date())));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("InvalidClassException"));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "+xhdpi")
    public void sharedStrokesGoToDpAndBackToPx() {
        launch();
        stroke(0.5f, 0.5f, 2.5f, 0.5f);
        ArrayList<DrawMusic.InputRecreate> dp = app.ConvrtPxToDP();
        // xhdpi is density 2, so a dp value is half the pixel value.
        assertEquals(view.fing1.get(5).X / 2, dp.get(5).X, 0.001f);
        // ConvertDPToPX writes its result to view.remoteMsg, which must match the original pixels.
        app.ConvertDPToPX(dp);
        for (int i = 0; i < dp.size(); i++) {
            assertEquals(view.fing1.get(i).X, view.remoteMsg.get(i).X, 0.001f);
            assertEquals(view.fing1.get(i).Y, view.remoteMsg.get(i).Y, 0.001f);
        }
    }
}
