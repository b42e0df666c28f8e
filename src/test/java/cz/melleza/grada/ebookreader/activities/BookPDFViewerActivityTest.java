package cz.melleza.grada.ebookreader.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import cz.melleza.grada.ebookreader.AppTestBase;
import cz.melleza.grada.ebookreader.R;
import cz.melleza.grada.ebookreader.db.DbOpenHelper;
import cz.melleza.grada.ebookreader.db.entities.DBBookmark;
import cz.melleza.grada.ebookreader.db.entities.DBPdfNote;
import cz.melleza.grada.ebookreader.fragments.BookContentFragment;
import cz.melleza.grada.ebookreader.fragments.BookmarksFragment;
import cz.melleza.grada.ebookreader.fragments.SearchResultFragment;
import cz.melleza.grada.ebookreader.rest.entities.PdfNote;
import cz.melleza.grada.ebookreader.rest.entities.PdfNoteGroup;
import cz.melleza.grada.ebookreader.rest.entities.PdfNotePosition;
import cz.melleza.grada.ebookreader.services.BorrowedBooksService;
import cz.melleza.grada.ebookreader.services.intent.UploadDataIntentService;
import cz.melleza.grada.ebookreader.stub.LibraryServer;
import cz.melleza.grada.ebookreader.stub.StandInApp;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Date;
import java.util.List;

/** Reading a placed PDF book (102, pages 0-based) and its notes drawn on the page. */
public class BookPDFViewerActivityTest extends AppTestBase {
    /**
     * Null until a test builds a reader; closeReader checks it before tearing down.
     */
    private ActivityController<BookPDFViewerActivity> controller;
    private BookPDFViewerActivity reader;

    private void open() throws Exception {
        controller = Robolectric.buildActivity(BookPDFViewerActivity.class, BookPDFViewerActivity.createStartIntent(app, 102)).setup().visible();
        reader = controller.get();
        // The reader sets loading while it prepares a page, so page and size asserts must wait for
        // it.
        waitFor(() -> !reader.loading);
    }

    /** The bus is static: a reader left resumed would also take the next test's events. */
    @After
    public void closeReader() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private String progress() {
        return ((TextView) reader.findViewById(R.id.bottom_bar_large_tvProgress)).getText().toString();
    }

    /**
     * A live server object: notes added to it before placeBook become part of the data the book
     * arrives with.
     */
    private PdfNoteGroup serverGroup() {
        return server.pdfUserData(server.user(LibraryServer.SAMPLE_USER), 102).getNotes().get(0);
    }

    private List<DBPdfNote> dbNotes() throws Exception {
        return DbOpenHelper.getInstance(app).getPdfNotesDao().queryForAll();
    }

    private void touch(int action, PointF at) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, and the meta state is 0; the event goes
        // straight to the page view.
        reader.ivPage.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at.x, at.y, 0));
    }

    /** A long press at one corner, a drag to the other and the release; corners in page-image pixels. */
    private void drawRectangle(int x1, int y1, int x2, int y2) {
        // Converts page-image pixels to view coordinates at the current zoom, so the note's stored
        // corners equal the requested ones whatever the scale.
        PointF start = reader.ivPage.sourceToViewCoord(x1, y1);
        PointF end = reader.ivPage.sourceToViewCoord(x2, y2);
        touch(MotionEvent.ACTION_DOWN, start);
        // Advancing the clock past the long-press timeout lets the long press fire before any
        // move, which turns the drag into a drawn rectangle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        touch(MotionEvent.ACTION_MOVE, start);
        touch(MotionEvent.ACTION_MOVE, end);
        touch(MotionEvent.ACTION_UP, end);
        idle();
    }

    private void tap(int x, int y) {
        PointF at = reader.ivPage.sourceToViewCoord(x, y);
        touch(MotionEvent.ACTION_DOWN, at);
        touch(MotionEvent.ACTION_UP, at);
        idle();
    }

    private AlertDialog dialog(String tag) {
        DialogFragment fragment = (DialogFragment) reader.getSupportFragmentManager().findFragmentByTag(tag);
        // Null when no fragment with that tag is shown.
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    private EditText noteText() {
        return dialog("noteDialog").findViewById(R.id.fragment_dialog_add_note_etNote);
    }

    private void press(int button) {
        dialog("noteDialog").getButton(button).performClick();
        idle();
    }

    @Test
    public void placedBookShowsItsDecryptedPageAndTurnsPages() throws Exception {
        signIn();
        StandInApp.placeBook(app, server, 102);
        open();
        // the size of page-1.png is only read from the decrypted bytes
        assertEquals(360, reader.ivPage.getSWidth());
        assertEquals(510, reader.ivPage.getSHeight());
        // Page index 0 is shown as 1; the percentage is truncated, e.g. 1/3 gives 33 and 2/3 gives
        // 66, not 67.
        assertEquals("strana 1 z 3 | 33%", progress());
        // The display-settings item stays hidden for PDF books.
        assertFalse(reader.toolbar.getMenu().findItem(R.id.menu_book_viewer_display_settings).isVisible());

        reader.next(null);
        waitFor(() -> !reader.loading);
        assertEquals("strana 2 z 3 | 66%", progress());
        SeekBar seekBar = reader.findViewById(R.id.bottom_bar_large_sbProgress);
        seekBar.setProgress(2);
        // Setting the progress alone does not turn the page; releasing the seek bar loads index 2.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        waitFor(() -> !reader.loading);
        reader.next(null);
        waitFor(() -> !reader.loading);
        // Next on the last page (index 2) leaves the reader on index 2.
        assertEquals(2, reader.actualPage);
        assertEquals("strana 3 z 3 | 100%", progress());
        reader.previous(null);
        waitFor(() -> !reader.loading);
        assertEquals(1, reader.actualPage);
    }

    @Test
    public void expiredLeaseRemovesTheBookInsteadOfShowingIt() throws Exception {
        signIn();
        // A lease that expired a minute ago: setup finishes the reader at once, shows the toast,
        // empties the book directory and removes the book's row.
        server.borrow(server.user(LibraryServer.SAMPLE_USER), 102).leaseExpiryDate = new Date(System.currentTimeMillis() - 60000);
        StandInApp.placeBook(app, server, 102);
        controller = Robolectric.buildActivity(BookPDFViewerActivity.class, BookPDFViewerActivity.createStartIntent(app, 102)).setup();
        assertTrue(controller.get().isFinishing());
        assertEquals("Výpůjčka této knihy vypršela. Kniha byla odebrána.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, BorrowedBooksService.getBookDirectory(app, 102).list().length);
        assertNull(DbOpenHelper.getInstance(app).getBookInfoDao().queryForId(102));
    }

    @Test
    public void drawnNoteIsSavedInTheCurrentGroupReachesTheStandInAndOpensOnATap() throws Exception {
        signIn();
        StandInApp.placeBook(app, server, 102);
        open();
        // Drawn on page index 0 from (40,60) to (150,200) in page-image pixels.
        drawRectangle(40, 60, 150, 200);
        noteText().setText("Polárka je na severu");
        press(DialogInterface.BUTTON_POSITIVE);

        DBPdfNote note = dbNotes().get(0);
        assertEquals(0, note.getPage());
        assertEquals("40 60 150 200", note.getX1() + " " + note.getY1() + " " + note.getX2() + " " + note.getY2());
        // The new note joins the server's first group, with the group rights set so the owner can
        // write and modify.
        assertEquals(serverGroup().getId(), note.getGroupId());
        assertTrue(note.isCanWriteNewToGroup() && note.isGroupOwner() && note.isCanModify());

        runEnqueuedWork(UploadDataIntentService.class);
        PdfNote sent = serverGroup().getNotes().get(0);
        assertEquals("Polárka je na severu", sent.getNoteText());
        assertEquals(40, sent.getPosition().getX1());
        assertEquals(200, sent.getPosition().getY2());
        note = dbNotes().get(0);
        // After the upload, the local row carries the id the server assigned and is marked
        // uploaded.
        assertEquals(sent.getId(), (int) note.getId());
        assertTrue(note.isHasBeenUploaded());

        // (100,100) lies inside the drawn rectangle, so the tap opens that note's dialog.
        tap(100, 100);
        assertEquals("Polárka je na severu", noteText().getText().toString());
    }

    @Test
    public void severalNotesUnderATapOfferAChoiceAndACancelledRectangleIsNotKept() throws Exception {
        signIn();
        for (int i = 1; i <= 2; i++) {
            PdfNote note = new PdfNote();
            note.setId(900 + i);
            note.setNoteText("Poznámka " + i);
            note.setCanModify(true);
            PdfNotePosition position = new PdfNotePosition();
            // Note 1 spans (10,10)-(200,200) and note 2 spans (20,20)-(200,200); both contain
            // (100,100), so one tap hits two notes.
            position.setX1(10 * i);
            position.setY1(10 * i);
            position.setX2(200);
            position.setY2(200);
            note.setPosition(position);
            serverGroup().getNotes().add(note);
        }
        StandInApp.placeBook(app, server, 102);
        open();

        tap(100, 100);
        AlertDialog choice = dialog("selectClickedNote");
        // Two hits open a choice list instead of a note.
        assertEquals(2, choice.getListView().getCount());
        // the system parcels the saved state when the reader goes to the background
        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state).stop();
        // Writing the bundle into a parcel throws if the saved state holds anything that cannot be
        // parcelled.
        state.writeToParcel(Parcel.obtain(), 0);
        controller.start().resume();
        // Item 1 is the second note, so its text is "Poznámka 2".
        shadowOf(choice.getListView()).performItemClick(1);
        idle();
        assertEquals("Poznámka 2", noteText().getText().toString());
        press(DialogInterface.BUTTON_NEGATIVE);

        drawRectangle(250, 250, 300, 300);
        // Cancelling the dialog for the rectangle from (250,250) to (300,300) discards it; only
        // the two server notes remain.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, dbNotes().size());
        // the cancelled rectangle is gone: the next one starts where its own long press is
        drawRectangle(220, 300, 340, 480);
        press(DialogInterface.BUTTON_POSITIVE);
        // The new note is the only one without a server id, since it has not been uploaded.
        DBPdfNote drawn = dbNotes().stream().filter(n -> n.getId() == null).findFirst().get();
        assertEquals("220 300 340 480", drawn.getX1() + " " + drawn.getY1() + " " + drawn.getX2() + " " + drawn.getY2());
    }

    @Test
    public void contentsBookmarksAndSearchResultsOpenTheirPages() throws Exception {
        signIn();
        StandInApp.placeBook(app, server, 102);
        open();
        shadowOf(reader).clickMenuItem(R.id.menu_book_viewer_content);
        Intent contents = shadowOf(reader).getNextStartedActivity();
        // The contents activity is started with the PDF flag set.
        assertTrue(contents.getBooleanExtra(BookContentBookmarksActivity.EXTRA_BOOK_IS_PDF, false));

        // The chapter address of the third page image maps to page index 2.
        shadowOf(reader).receiveResult(contents, Activity.RESULT_OK, new Intent().putExtra(BookContentFragment.EXTRA_CHAPTER_URL, "pages/page-3.png"));
        waitFor(() -> !reader.loading);
        assertEquals(2, reader.actualPage);
        shadowOf(reader).clickMenuItem(R.id.menu_book_viewer_bookmarks);
        DBBookmark bookmark = DbOpenHelper.getInstance(app).getBookmarksDao().queryForAll().get(0);
        // After the bookmarks menu item, the stored bookmark holds page 2, the page being shown.
        assertEquals(2, bookmark.getPageNumber());

        // The contents intent is reused only as the request; the result's page extra of 1 opens
        // page index 1.
        shadowOf(reader).receiveResult(contents, Activity.RESULT_OK, new Intent().putExtra(BookmarksFragment.EXTRA_PAGE, 1));
        waitFor(() -> !reader.loading);
        assertEquals(1, reader.actualPage);
        Intent search = BookSearchResultsActivity.getStartIntent(reader, 102, "orion", 1, true);
        reader.startActivityForResult(search, BookPDFViewerActivity.REQUEST_BOOK_SEARCH);
        // Search result segment 0 maps to page index 0.
        shadowOf(reader).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra(SearchResultFragment.EXTRA_SEGMENT_NUMBER, 0));
        waitFor(() -> !reader.loading);
        assertEquals(0, reader.actualPage);
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void nextOpeningReturnsToTheLastPageAndItsZoom() throws Exception {
        signIn();
        StandInApp.placeBook(app, server, 102);
        open();
        reader.next(null);
        waitFor(() -> !reader.loading);
        reader.ivPage.setScaleAndCenter(2.9f, new PointF(150, 250));
        // A draw pass is run so the scale set above is in effect before the reader is destroyed
        // and its position stored.
        reader.ivPage.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        controller.pause().stop().destroy();

        open();
        // Drawing again lets the reopened view apply its restored zoom before getScale is read.
        reader.ivPage.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertEquals(1, reader.actualPage);
        assertEquals(2.9f, reader.ivPage.getScale(), 0.001f);
    }
}
