/*
 * Shows one book's bookmarks, highlights and notes in a single list and lets the reader jump to
 * one, delete one, or switch the note group being shown. newInstance stores the book id and PDF
 * flag. onCreateView reads them, picks three ORMLite DAOs by format, merges and sorts the rows by
 * page and hands them to a NoteBookmarksAdapter. Taps, long taps, group choices and removal
 * confirmations arrive as Otto bus events: a tap returns the page to the host activity, a long tap
 * opens a removal dialog, and a removal flags the row deleted, drops it from the list and calls an
 * upload. Each load also stores its note group as the book's default in DBBookPreference.
 */
package cz.melleza.grada.ebookreader.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.j256.ormlite.dao.Dao;
import com.squareup.otto.Subscribe;

import cz.melleza.grada.ebookreader.R;
import cz.melleza.grada.ebookreader.adapters.NoteBookmarksAdapter;
import cz.melleza.grada.ebookreader.bus.events.bookParts.NamedBookPartClicked;
import cz.melleza.grada.ebookreader.bus.events.bookParts.NamedBookPartLongClicked;
import cz.melleza.grada.ebookreader.bus.events.bookParts.NoteGroupSelected;
import cz.melleza.grada.ebookreader.bus.events.bookParts.RemoveNamedBookPart;
import cz.melleza.grada.ebookreader.db.DbOpenHelper;
import cz.melleza.grada.ebookreader.db.entities.DBBookPreference;
import cz.melleza.grada.ebookreader.db.entities.DBBookmark;
import cz.melleza.grada.ebookreader.db.entities.DBEPubHilight;
import cz.melleza.grada.ebookreader.db.entities.DBEPubNote;
import cz.melleza.grada.ebookreader.db.entities.DBNoteGroup;
import cz.melleza.grada.ebookreader.db.entities.DBPdfHilight;
import cz.melleza.grada.ebookreader.db.entities.DBPdfNote;
import cz.melleza.grada.ebookreader.db.entities.IBookNamedPart;
import cz.melleza.grada.ebookreader.fragments.base.BaseBookportFragment;
import cz.melleza.grada.ebookreader.fragments.dialogs.RemoveBookNamedPartDialogFragment;
import cz.melleza.grada.ebookreader.fragments.dialogs.SelectNoteGroupDialogFragment;
import cz.melleza.grada.ebookreader.services.BorrowedBooksService;
import cz.melleza.grada.ebookreader.services.intent.UploadDataIntentService;
import cz.melleza.grada.ebookreader.tools.logging.Logger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class BookmarksFragment extends BaseBookportFragment {

    /**
     * The first two keys are argument keys written by newInstance and read in onCreateView;
     * EXTRA_PAGE is instead the key of the result intent set when an item is tapped.
     */
    public static final String EXTRA_BOOK_ID = "BookmarksFragment_EXTRA_BOOK_ID";
    public static final String EXTRA_BOOK_IS_PDF = "BookmarksFragment_EXTRA_BOOK_IS_PDF";
    public static final String EXTRA_PAGE = "BookmarksFragment_EXTRA_PAGE";
    /**
     * Set by BookmarksFragment_ViewBinding when ButterKnife.bind runs in onCreateView, so it is
     * usable only from then on.
     */
    @BindView(R.id.fragment_bookmarks_rvNamedParts)
    RecyclerView rView;

    /**
     * Book whose parts are listed; every query here filters on it, and it is the key of the
     * preference row written in loadData.
     */
    int _bookId;

    /**
     * True for a PDF book: it selects the PDF DAOs in loadData and is passed on to the removal
     * dialog.
     */
    boolean _isfPdf;

    LinearLayoutManager lLayoutManager;

    /**
     * Reads the tapped part's page from the result intent built by onNamedPartClicked;
     * Bundle.getInt gives 0 when the key is absent.
     */
    public static int getPage(Intent intent) {
        return intent.getExtras().getInt(EXTRA_PAGE);
    }

    /**
     * Puts the book id and format in the arguments bundle, where they survive fragment re-creation
     * and are read back in onCreateView.
     */
    public static BookmarksFragment newInstance(int bookId, boolean isPdf) {
        BookmarksFragment fragment = new BookmarksFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_BOOK_ID, bookId);
        args.putBoolean(EXTRA_BOOK_IS_PDF, isPdf);
        fragment.setArguments(args);
        return fragment;
    }

    public BookmarksFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this onCreateOptionsMenu is not called and the note-group menu item never
        // appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_bookmarks, container, false);
        ButterKnife.bind(this, rootView);

        // Both values must be read before loadData below, which uses them.
        _bookId = getArguments().getInt(EXTRA_BOOK_ID);
        _isfPdf = getArguments().getBoolean(EXTRA_BOOK_IS_PDF);

        // The list opens on the book's current note group; if that lookup fails, -1 is passed,
        // notes are filtered by group -1, and bookmarks and highlights still load.
        loadData(getActualGroupId());
        initUI();
        return rootView;
    }

    /**
     * Returns the book's current note group from BorrowedBooksService, or -1 after handing any
     * exception to Logger with a user message.
     */
    private int getActualGroupId(){
        try {
            return BorrowedBooksService.getActualBookNoteGroupId(getActivity().getApplicationContext(), _bookId);
        } catch (Exception e) {
            Logger.LogError("BookmarksFragment", "getDefaultGroupId", e, getString(R.string.fragment_bookmarks_msg_cannotLoadDefaultNoteGroup), getActivity());
        }
        return -1;
    }

    /**
     * Only notes are filtered by groupId; bookmarks and highlights of the book are included
     * whatever the group, and every query skips rows flagged deleted. An exception before
     * loadBookNamedParts leaves the previous adapter on screen; any exception is logged with a
     * user message.
     */
    private void loadData(int groupId) {
        try {

            List<IBookNamedPart> loadedItems = new ArrayList<>();
            final DbOpenHelper dbOpenHelper = DbOpenHelper.getInstance(getActivity().getApplicationContext());

            // Within each query PDF parts are ordered by page and EPUB parts by document or
            // segment number; the sort below then reorders the merged list by page.
            if (_isfPdf) {
                //load PDF parts
                loadedItems.addAll(dbOpenHelper.getBookmarksDao().queryBuilder().orderBy(DBBookmark.PAGE_NUMBER_COLUMN, true)
                        .where().eq(DBBookmark.BOOK_ID_COLUMN, _bookId).and().eq(DBBookmark.IS_DELETED_COLUMN, false).query());

                loadedItems.addAll(dbOpenHelper.getPdfHilightsDao().queryBuilder().orderBy(DBPdfHilight.PAGE_COLUMN, true)
                        .where().eq(DBPdfHilight.BOOK_ID_COLUMN, _bookId).and().eq(DBPdfHilight.IS_DELETED_COLUMN, false).query());

                loadedItems.addAll(dbOpenHelper.getPdfNotesDao().queryBuilder().orderBy(DBPdfNote.PAGE_COLUMN, true)
                        .where().eq(DBPdfNote.BOOK_ID_COLUMN, _bookId).and()
                        .eq(DBPdfNote.IS_DELETED_COLUMN, false).and()
                        .eq(DBPdfNote.GROUP_ID_COLUMN, groupId)
                        .query());
            } else {
                //load EPUB parts
                loadedItems.addAll(dbOpenHelper.getBookmarksDao().queryBuilder().orderBy(DBBookmark.DOCUMENT_NUMBER_COLUMN, true)
                        .where().eq(DBBookmark.BOOK_ID_COLUMN, _bookId).and().eq(DBBookmark.IS_DELETED_COLUMN, false).query());

                loadedItems.addAll(dbOpenHelper.getEPubHilightsDao().queryBuilder().orderBy(DBEPubHilight.SEGMENT_NUMBER_COLUMN, true)
                        .where().eq(DBEPubHilight.BOOK_ID_COLUMN, _bookId).and().eq(DBEPubHilight.IS_DELETED_COLUMN, false).query());

                loadedItems.addAll(dbOpenHelper.getEPubNoteDao().queryBuilder().orderBy(DBEPubNote.SEGMENT_NUMBER_COLUMN, true)
                        .where().eq(DBEPubNote.BOOK_ID_COLUMN, _bookId).and()
                        .eq(DBEPubNote.IS_DELETED_COLUMN, false).and()
                        .eq(DBEPubNote.GROUP_ID_COLUMN, groupId)
                        .query());
            }

            // Collections.sort is stable, so parts on the same page keep the order they were added
            // in: bookmarks, then highlights, then notes.
            if (loadedItems.size() > 0) {

                //sort bookmarks by page number

                Collections.sort(loadedItems, new Comparator<Object>() {
                    @Override
                    public int compare(Object b1, Object b2) {
                        IBookNamedPart bb1 = (IBookNamedPart) b1;
                        IBookNamedPart bb2 = (IBookNamedPart) b2;

                        // Example: pages 5 and 3 give 5 - 3 = 2, a positive result, so the page-3
                        // part is placed first.
                        return (bb1.getPage() - bb2.getPage());
                    }
                });
            }

            // The adapter is replaced even for an empty list, so switching to a group without
            // notes clears the old group's notes.
            loadBookNamedParts(loadedItems);

            //save last selected group
            final Dao<DBBookPreference, Integer> bookpreferenceDao = DbOpenHelper.getInstance(getActivity().getApplicationContext()).getBookPreferencesDao();
            // Stores groupId as the book's default note group on every load, the first one
            // included.
            DBBookPreference preference = bookpreferenceDao.queryForId(_bookId);
            if (preference != null) {
                preference.setDefaultNoteGroup(groupId);
                bookpreferenceDao.update(preference);
            }else{
                // With no preference row yet, one is created with last-read page and document 0
                // and the changed flag false.
                preference = new DBBookPreference();
                preference.setHasChanged(false);
                preference.setBookId(_bookId);
                preference.setLastReadPage(0);
                preference.setLastReadPageDocumentId(0);
                preference.setDefaultNoteGroup(groupId);
                bookpreferenceDao.create(preference);
            }

        } catch (Exception ex) {
            Logger.LogError("BookmarksFragment", "loadData", ex, getString(R.string.fragment_bookmarks_msg_cannotLoadBookmarks), getActivity());
        }
    }


    /**
     * Load data to custom adapter which shows data in RecyclerView
     */
    private void loadBookNamedParts(List<? super IBookNamedPart> loadedItems) {
        // Each load builds a new adapter over the merged list instead of updating the existing
        // one.
        NoteBookmarksAdapter adapter = new NoteBookmarksAdapter(getActivity(), loadedItems);
        rView.setAdapter(adapter);
    }

    @Subscribe
    public void onNamedPartClicked(NamedBookPartClicked clickedEvent) {
        // The tapped part's page goes back to the host activity as RESULT_OK under EXTRA_PAGE, and
        // the activity is closed; callers read it with getPage.
        Intent resultIntetion = new Intent();
        resultIntetion.putExtra(EXTRA_PAGE, clickedEvent.getNamedPart().getPage());
        getActivity().setResult(Activity.RESULT_OK, resultIntetion);
        getActivity().finish();
    }

    @Subscribe
    public void onNamedPartLongClicked(NamedBookPartLongClicked clickedEvent) {
        // Highlights of either format can always be offered for removal; a note only when
        // isCanDelete is true, otherwise a toast is shown and no dialog opens; any other part
        // counts as a bookmark.
        RemoveBookNamedPartDialogFragment.NamedPartType type;

        if (clickedEvent.getNamedPart() instanceof DBPdfHilight || clickedEvent.getNamedPart() instanceof DBEPubHilight) {
            type = RemoveBookNamedPartDialogFragment.NamedPartType.Hilight;
        } else if (clickedEvent.getNamedPart() instanceof DBPdfNote) {
            type = RemoveBookNamedPartDialogFragment.NamedPartType.Note;
            if (!((DBPdfNote)clickedEvent.getNamedPart()).isCanDelete()) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.fragment_bookmarks_msg_cannot_delete_insufficient_rights, Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (clickedEvent.getNamedPart() instanceof DBEPubNote) {
            type = RemoveBookNamedPartDialogFragment.NamedPartType.Note;
            if (!((DBEPubNote)clickedEvent.getNamedPart()).isCanDelete()) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.fragment_bookmarks_msg_cannot_delete_insufficient_rights, Toast.LENGTH_SHORT).show();
                return;
            }
        }else {
            type = RemoveBookNamedPartDialogFragment.NamedPartType.Bookmark;
        }
        // The dialog gets the part's internal id, the same key onNamedPartRemoved looks up in
        // INTERNAL_ID_COLUMN.
        RemoveBookNamedPartDialogFragment dialog = RemoveBookNamedPartDialogFragment.newInstance(type, clickedEvent.getNamedPart().getPartInternalId(), _isfPdf);
        dialog.show(getActivity().getSupportFragmentManager(), "removeBookMarkDialog");
    }

    /**
     * Removes the item from the current adapter and animates the removal at the position the
     * adapter returns.
     */
    void removeFromAdapter(IBookNamedPart item){
        NoteBookmarksAdapter adapter = (NoteBookmarksAdapter)rView.getAdapter();
        int position = adapter.removeItem(item);
        rView.getAdapter().notifyItemRemoved(position);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_book_parts_fragment, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Only the note-group item is handled here; the result of super is returned for every
        // item, this one included.
        if (itemId == R.id.menu_book_parts_select_notes_group){
            showSelectNoteGroupDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the group picker with parallel name and id lists and the book's current group id; any
     * failure, a database error included, is logged and no dialog is shown.
     */
    private void showSelectNoteGroupDialog(){
        try {
            Pair<ArrayList<String>, ArrayList<Integer>> noteGroups = getBookNoteGroups();
            int groupId = BorrowedBooksService.getActualBookNoteGroupId(getActivity().getApplicationContext(), _bookId);
            SelectNoteGroupDialogFragment dialog = SelectNoteGroupDialogFragment.newInstance(noteGroups.first, noteGroups.second, groupId);
            dialog.show(getActivity().getSupportFragmentManager(),"groupsDialog");
        } catch (Exception e) {
            Logger.LogError("BookmarksFragment", "showSelectNoteGroupDialog", e,
                    getString(R.string.fragment_bookmarks_msg_cannotLoadGroups), getActivity());
        }
    }

    /**
     * Returns the book's note groups as two lists aligned by index, names first and ids second; a
     * book with no groups gives two empty lists.
     */
    private Pair<ArrayList<String>, ArrayList<Integer>> getBookNoteGroups() throws SQLException {
        ArrayList<String> gNames = new ArrayList<>();
        ArrayList<Integer> gIds = new ArrayList<>();
        final Dao<DBNoteGroup, UUID> noteGroupDao = DbOpenHelper.getInstance(getActivity().getApplicationContext()).getNoteGroupDao();
        final List<DBNoteGroup> dbNoteGroups = noteGroupDao.queryForEq(DBNoteGroup.BOOK_ID_COLUMN, _bookId);
        for (DBNoteGroup group : dbNoteGroups) {
            gNames.add(group.getGroupName());
            gIds.add(group.getId());
        }

        return new Pair<>(gNames, gIds);
    }

    @Subscribe
    public void onNoteGroupSelected(NoteGroupSelected event){
        // Reloads the list for the chosen group, and loadData also stores that group as the book's
        // default.
        loadData(event.getGroupId());
    }

    @Subscribe
    public void onNamedPartRemoved(RemoveNamedBookPart event) {
        // The event's type, and for highlights and notes its PDF flag, choose one of five DAOs.
        // The row is found by internal id, flagged deleted and updated rather than deleted, so
        // later loads skip it, and it is taken out of the list. Then uploadAllUnuploaded is called
        // and a toast confirms; a database error is logged and no toast appears.
        final DbOpenHelper dbOpenHelper = DbOpenHelper.getInstance(getActivity().getApplicationContext());

        try {
            //mark remove
            if (event.getType() == RemoveBookNamedPartDialogFragment.NamedPartType.Bookmark) {
                DBBookmark bookmark = dbOpenHelper.getBookmarksDao().queryForEq(DBBookmark.INTERNAL_ID_COLUMN, event.getId()).get(0);
                removeFromAdapter(bookmark);
                bookmark.setDeleted(true);
                dbOpenHelper.getBookmarksDao().update(bookmark);
            } else if (event.getType() == RemoveBookNamedPartDialogFragment.NamedPartType.Hilight) {
                if (event.isPdf()) {
                    DBPdfHilight hilight = dbOpenHelper.getPdfHilightsDao().queryForEq(DBPdfHilight.INTERNAL_ID_COLUMN, event.getId()).get(0);
                    hilight.setDeleted(true);
                    dbOpenHelper.getPdfHilightsDao().update(hilight);
                    removeFromAdapter(hilight);
                } else {
                    DBEPubHilight hilight = dbOpenHelper.getEPubHilightsDao().queryForEq(DBEPubHilight.INTERNAL_ID_COLUMN, event.getId()).get(0);
                    hilight.setDeleted(true);
                    dbOpenHelper.getEPubHilightsDao().update(hilight);
                    removeFromAdapter(hilight);
                }
            } else if (event.getType() == RemoveBookNamedPartDialogFragment.NamedPartType.Note) {
                if (event.isPdf()) {
                    DBPdfNote note = dbOpenHelper.getPdfNotesDao().queryForEq(DBPdfNote.INTERNAL_ID_COLUMN, event.getId()).get(0);
                    note.setDeleted(true);
                    dbOpenHelper.getPdfNotesDao().update(note);
                    removeFromAdapter(note);
                } else {
                    DBEPubNote note = dbOpenHelper.getEPubNoteDao().queryForEq(DBEPubNote.INTERNAL_ID_COLUMN, event.getId()).get(0);
                    note.setDeleted(true);
                    dbOpenHelper.getEPubNoteDao().update(note);
                    removeFromAdapter(note);
                }
            } else {
                // Reached only for a NamedPartType value that none of the branches above handle.
                throw new AssertionError("Unknown part type");
            }

            //notify server
            UploadDataIntentService.uploadAllUnuploaded(getActivity().getApplicationContext());

            Toast.makeText(getActivity().getApplicationContext(), R.string.fragment_bookmarks_msg_item_removed, Toast.LENGTH_SHORT).show();
        } catch (SQLException e) {
            Logger.LogError("BookmarksFragment", "onNamedPartRemoved", e, getString(R.string.fragment_bookmarks_msg_failed_to_remove_item), getActivity());
        }
    }

    private void initUI() {
        lLayoutManager = new LinearLayoutManager(getActivity());
        // Tells RecyclerView its own size may change with the adapter contents, such as after
        // removals.
        rView.setHasFixedSize(false);
        rView.setLayoutManager(lLayoutManager);
    }
}
