package cz.melleza.grada.ebookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import cz.melleza.grada.ebookreader.activities.BookContentBookmarksActivity;
import cz.melleza.grada.ebookreader.activities.BookViewerActivity;
import cz.melleza.grada.ebookreader.db.DbOpenHelper;
import cz.melleza.grada.ebookreader.db.entities.DBEPubHilight;
import cz.melleza.grada.ebookreader.db.entities.DBEPubNote;
import cz.melleza.grada.ebookreader.rest.entities.EPubNote;
import cz.melleza.grada.ebookreader.rest.entities.EPubNoteGroup;
import cz.melleza.grada.ebookreader.rest.entities.EPubNotePosition;
import cz.melleza.grada.ebookreader.rest.entities.EPubUserDataResponse;
import cz.melleza.grada.ebookreader.services.intent.UploadDataIntentService;
import cz.melleza.grada.ebookreader.stub.LibraryServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Notes, highlights and the contents screen of the EPUB reader, with the changes uploaded to the stand-in. */
public class BookNotesTest extends AppTestBase {

    /**
     * Idles first so that a dialog fragment shown by the preceding click is committed; until then
     * findFragmentByTag returns null and the chained getDialog call fails.
     */
    private static AlertDialog dialog(FragmentActivity activity, String tag) {
        idle();
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private EPubUserDataResponse serverData() {
        return server.epubUserData(server.user(LibraryServer.SAMPLE_USER), 101);
    }

    /** What the page does for a selection turned into a note, then the note typed and saved in the dialog. */
    private static void makeNote(BookViewerActivity reader, String selected, int segment, String text) {
        // The click comes before the selection so that the selection data is taken as a note and
        // opens the note dialog; after hilightClick the same call makes a highlight instead.
        reader.noteClick(null);
        // Built like the page's report: for segment 1 serializedSelection is "s1" and
        // selectResult.segmentNumber is 1, the value the notes are later sorted and checked by.
        reader.onSelectionData("{\"selectedText\":\"" + selected + "\",\"serializedSelection\":\"s" + segment + "\",\"selectResult\":{\"segmentNumber\":" + segment + "}}");
        saveNoteDialog(reader, text);
    }

    private static void saveNoteDialog(BookViewerActivity reader, String text) {
        AlertDialog noteDialog = dialog(reader, "noteDialog");
        ((EditText) noteDialog.findViewById(R.id.fragment_dialog_add_note_etNote)).setText(text);
        // The positive button saves the note; the idle that follows lets work posted by the save
        // run before the caller goes on.
        noteDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void noteAndHighlightMadeInTheReaderReachTheServerAndCarryItsIdsBack() throws Exception {
        BookViewerActivity reader = openReader();
        // A highlight needs no dialog, so the selection alone records it, in segment 0 with
        // serialization "h1".
        reader.hilightClick(null);
        reader.onSelectionData("{\"selectedText\":\"hustá mlha\",\"serializedSelection\":\"h1\",\"selectResult\":{\"segmentNumber\":0}}");
        makeNote(reader, "Zvonky krav", 0, "Jako na pastvě");
        makeNote(reader, "Dědeček", 1, "Dědeček je tu první");
        // One run of the queued upload work sends the highlight and both notes; the server's ids
        // are then expected on the local rows.
        runEnqueuedWork(UploadDataIntentService.class);

        // Only one highlight was made, so the first row is that one, and its local id must equal
        // the id the server assigned.
        DBEPubHilight hilight = DbOpenHelper.getInstance(app).getEPubHilightsDao().queryForAll().get(0);
        assertEquals(serverData().getHighlights().get(0).getId(), (int) hilight.getId());
        List<EPubNote> serverNotes = serverData().getNotes().get(0).getNotes();
        // Sorting by the segment column lines local note i up with server note i, whose segment is
        // i: 0 for "Zvonky krav", 1 for "Dědeček".
        List<DBEPubNote> notes = DbOpenHelper.getInstance(app).getEPubNoteDao().queryBuilder().orderBy("EPubNote_SEGMENT_NUMBER_COLUMN", true).query();
        assertEquals(2, serverNotes.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(serverNotes.get(i).getId(), (int) notes.get(i).getId());
            assertEquals(notes.get(i).getNoteText(), serverNotes.get(i).getNoteText());
            assertEquals(i, serverNotes.get(i).getPosition().getSegmentNumber());
        }

        // the page drew both notes; a tap on both asks which one, and the chosen one is edited on the server
        WebView page = (WebView) ((ViewGroup) reader.findViewById(R.id.activity_book_viewer_flPlaceholder)).getChildAt(0);
        // The last loaded URL is the javascript: call that draws the user data, with the notes as
        // its first argument.
        String drawn = shadowOf(page).getLastLoadedUrl();
        assertTrue(drawn, drawn.startsWith("javascript:renderUserDataHighlights([{") && drawn.contains("\"Text\":\"Dědeček je tu první\""));
        // The first substring runs from '(' through the ']' just before ",[", giving "([{...}]";
        // substring(1) drops the '(' and leaves the first argument's array, as the page would
        // report a tap that hits the notes it holds.
        reader.onNoteClicked(drawn.substring(drawn.indexOf('('), drawn.indexOf("],[") + 1).substring(1));
        AlertDialog chooser = dialog(reader, "selectClickedNote");
        // the notes offered survive the saved state (Home key, rotation)
        reader.getSupportFragmentManager().findFragmentByTag("selectClickedNote").getArguments().writeToParcel(Parcel.obtain(), 0);
        // Position 1 picks the second note offered, the one in segment 1, and reopens the note
        // dialog on it.
        chooser.getListView().performItemClick(null, 1, 1);
        saveNoteDialog(reader, "Dědeček vede");
        UploadDataIntentService.uploadAllUnuploaded(app);
        runEnqueuedWork(UploadDataIntentService.class);
        // The list fetched before the edit now holds the new text, and the local count staying at
        // 2 shows the edit replaced the note instead of adding one.
        assertEquals("Dědeček vede", serverNotes.get(1).getNoteText());
        assertEquals(2, DbOpenHelper.getInstance(app).getEPubNoteDao().queryForAll().size());
    }

    @Test
    public void bookmarksListWithNoteGroupsRemovalReachesTheServerAndAChapterOpensInTheReader() throws Exception {
        // a second, read-only note group on the server with someone else's note
        EPubNoteGroup group = new EPubNoteGroup();
        group.setId(7001);
        group.setName("Třída 4.B");
        EPubNote foreign = new EPubNote();
        foreign.setId(7002);
        foreign.setRelatedText("mapu a kompas");
        foreign.setNoteText("Kompas je nutný");
        foreign.setPosition(new EPubNotePosition());
        foreign.getPosition().setSegmentNumber(2);
        group.setNotes(new ArrayList<>(List.of(foreign)));
        // Added before the reader opens so that the reader's first load of the user data already
        // includes this group.
        serverData().getNotes().add(group);
        BookViewerActivity reader = openReader();
        shadowOf(reader).clickMenuItem(R.id.menu_book_viewer_bookmarks);
        // The bookmark made from the menu is uploaded here; exactly one must reach the server.
        runEnqueuedWork(UploadDataIntentService.class);
        assertEquals(1, serverData().getBookmarks().size());

        shadowOf(reader).clickMenuItem(R.id.menu_book_viewer_notes);
        // The contents screen is built from the intent the reader started for a result, so its
        // result can be handed back to the reader later.
        Intent started = shadowOf(reader).getNextStartedActivityForResult().intent;
        BookContentBookmarksActivity contents = Robolectric.buildActivity(BookContentBookmarksActivity.class, started).setup().get();
        RecyclerView list = contents.findViewById(R.id.fragment_bookmarks_rvNamedParts);
        // One row: the bookmark, since the own group has no notes yet.
        assertEquals(1, rows(list));
        // choosing the other note group lists its note and makes it the reader's group
        shadowOf(contents).clickMenuItem(R.id.menu_book_parts_select_notes_group);
        // Position 1 is the second group, "Třída 4.B", whose foreign note brings the list to two
        // rows.
        dialog(contents, "groupsDialog").getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals(2, rows(list));
        // A long press on the foreign note is refused with the rights toast, as that group is
        // read-only.
        list.getChildAt(1).findViewById(R.id.item_bookmark_hilight_note_llContainer).performLongClick();
        assertEquals(contents.getString(R.string.fragment_bookmarks_msg_cannot_delete_insufficient_rights), ShadowToast.getTextOfLatestToast());

        // a long press on the bookmark removes it, and the upload deletes it on the server
        list.getChildAt(0).findViewById(R.id.item_bookmark_hilight_note_llContainer).performLongClick();
        dialog(contents, "removeBookMarkDialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The removal is uploaded as a delete, and the local bookmark table must be empty as well.
        runEnqueuedWork(UploadDataIntentService.class);
        assertTrue(serverData().getBookmarks().isEmpty());
        assertTrue(DbOpenHelper.getInstance(app).getBookmarksDao().queryForAll().isEmpty());

        // the contents tab: a chapter tapped returns to the reader, which loads it
        ArrayList<View> found = new ArrayList<>();
        // The chapter entry is found by its visible title.
        contents.findViewById(R.id.fragment_book_content_llContainer).findViewsWithText(found, "2. Stoupání", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        assertTrue(contents.isFinishing());
        // Hands the contents screen's result to the reader as if it had returned from
        // startActivityForResult.
        shadowOf(reader).receiveResult(started, Activity.RESULT_OK, shadowOf(contents).getResultIntent());
        WebView page = (WebView) ((ViewGroup) reader.findViewById(R.id.activity_book_viewer_flPlaceholder)).getChildAt(0);
        assertEquals("file://book/text/chapter-2.html", shadowOf(page).getLastLoadedUrl());

        // the chosen group takes no new notes: no note dialog
        reader.noteClick(null);
        // A selection in segment 4 while the foreign group is chosen: no note dialog, only the
        // rights toast.
        reader.onSelectionData("{\"selectedText\":\"Kameny\",\"serializedSelection\":\"n2\",\"selectResult\":{\"segmentNumber\":4}}");
        idle();
        assertNull(reader.getSupportFragmentManager().findFragmentByTag("noteDialog"));
        assertEquals(reader.getString(R.string.globals_cannot_add_note_inssuficient_rights), ShadowToast.getTextOfLatestToast());

        // back to the own group, which now holds nothing: the list is emptied
        shadowOf(contents).clickMenuItem(R.id.menu_book_parts_select_notes_group);
        // Position 0 is the own group, which now has neither the bookmark nor any note, so the
        // list ends empty.
        dialog(contents, "groupsDialog").getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals(0, rows(list));
    }

    /** Lays the list out and returns its number of rows. */
    private static int rows(RecyclerView list) {
        idle();
        // Without an explicit measure and layout the RecyclerView creates no child views and
        // getChildCount is 0; with a fixed 480 by 800 px, rows below 800 px are not counted.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildCount();
    }
}
