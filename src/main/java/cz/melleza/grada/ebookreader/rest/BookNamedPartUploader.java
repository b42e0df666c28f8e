/*
 * Pushes local reading data that the server has not yet received, then clears or updates the
 * matching local rows. The method handles book preferences, bookmarks, EPUB highlights, EPUB
 * notes, PDF highlights, PDF notes and finally books queued for return, in that order, using
 * blocking execute() calls. Any failure not caught here ends the whole run and leaves the later
 * kinds untouched. Rows already handled keep their new flags, so running it again resumes with the
 * remaining work.
 */
package cz.melleza.grada.ebookreader.rest;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import cz.melleza.grada.ebookreader.db.DbOpenHelper;
import cz.melleza.grada.ebookreader.db.entities.DBBookPreference;
import cz.melleza.grada.ebookreader.db.entities.DBBookToDelete;
import cz.melleza.grada.ebookreader.db.entities.DBBookmark;
import cz.melleza.grada.ebookreader.db.entities.DBEPubHilight;
import cz.melleza.grada.ebookreader.db.entities.DBEPubNote;
import cz.melleza.grada.ebookreader.db.entities.DBPdfHilight;
import cz.melleza.grada.ebookreader.db.entities.DBPdfNote;
import cz.melleza.grada.ebookreader.exceptions.HavitObjectNotFoundException;
import cz.melleza.grada.ebookreader.rest.entities.Bookmark;
import cz.melleza.grada.ebookreader.rest.entities.EPubHilight;
import cz.melleza.grada.ebookreader.rest.entities.EPubNote;
import cz.melleza.grada.ebookreader.rest.entities.PdfHilight;
import cz.melleza.grada.ebookreader.rest.entities.PdfNote;
import cz.melleza.grada.ebookreader.rest.interfaces.IBookportProxy;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

public class BookNamedPartUploader {
    /**
     * Every server call here blocks in execute(), so the method needs a background thread.
     */
    public void uploadAllUnuploadedBookNamedParts(IBookportProxy bookportProxy, DbOpenHelper dbHelper, Context context) throws SQLException, IOException {

        Dao<DBBookPreference, Integer> preferencesDao = dbHelper.getBookPreferencesDao();
        List<DBBookPreference> changedPreferences = preferencesDao.queryForEq(DBBookPreference.HAS_CHANGED_COLUMN, true);

        // Each changed preference is sent, and hasChanged is cleared only after a successful call,
        // so a failure leaves it to be sent next time. If the server reports the object as not
        // found, the local row is deleted instead.
        for (DBBookPreference preference : changedPreferences) {
            try {
                bookportProxy.updateBookUserPreference(preference.toJson(), preference.getBookId()).execute().body();
                preference.setHasChanged(false);
                preferencesDao.update(preference);
            } catch (HavitObjectNotFoundException ex) {
                preferencesDao.delete(preference);
            }
        }


        Dao<DBBookmark, UUID> bookmarkDao = dbHelper.getBookmarksDao();
        // First pass, over rows the server has never received. A row deleted locally is simply
        // removed, since there is nothing to delete remotely. Any other row is created on the
        // server and takes the server's id, which the later delete call needs.
        List<DBBookmark> unuploadedBookmarks = bookmarkDao.queryForEq(DBBookmark.HAS_BEEN_UPLOADED_COLUMN, false);

        for (DBBookmark bookmark : unuploadedBookmarks) {
            if (bookmark.isDeleted()) {
                bookmarkDao.delete(bookmark);
                continue;
            }

            // Only the preference and note-update calls catch the not-found error; from a create
            // or delete call it ends the run like any IOException.
            Bookmark responseBookmark = bookportProxy.createBookmark(bookmark.toJson(), bookmark.getBookId()).execute().body();

            bookmark.setId(responseBookmark.getId());
            bookmark.setHasBeenUploaded(true);
            bookmarkDao.update(bookmark);
        }

        // Second pass, over uploaded rows, queried after the first pass so it also covers rows
        // just created. A row deleted locally is deleted on the server before the row is removed,
        // so a failed call keeps the row for a retry.
        List<DBBookmark> uploadedDeletedBookmarks = bookmarkDao.queryForEq(DBBookmark.HAS_BEEN_UPLOADED_COLUMN, true);

        for (DBBookmark bookmark : uploadedDeletedBookmarks) {
            if (bookmark.isDeleted()) {
                bookportProxy.deleteBookmark(bookmark.getId()).execute().body();
                bookmarkDao.delete(bookmark);
            }
        }

        // Same two passes as bookmarks; uploaded deletions go through deleteHilight, which the PDF
        // highlights use too.
        Dao<DBEPubHilight, UUID> epubHilightDao = dbHelper.getEPubHilightsDao();
        List<DBEPubHilight> unuploadedEpubHilights = epubHilightDao.queryForEq(DBEPubHilight.HAS_BEEN_UPLOADED_COLUMN, false);

        for (DBEPubHilight hilight : unuploadedEpubHilights) {
            if (hilight.isDeleted()) {
                epubHilightDao.delete(hilight);
                continue;
            }

            EPubHilight responseHilight = bookportProxy.createEpubHilight(hilight.toJson(), hilight.getBookId()).execute().body();

            hilight.setId(responseHilight.getId());
            hilight.setHasBeenUploaded(true);
            epubHilightDao.update(hilight);
        }

        List<DBEPubHilight> uploadedDeletedEpubHilights = epubHilightDao.queryForEq(DBEPubHilight.HAS_BEEN_UPLOADED_COLUMN, true);

        for (DBEPubHilight hilight : uploadedDeletedEpubHilights) {
            if (hilight.isDeleted()) {
                bookportProxy.deleteHilight(hilight.getId()).execute().body();
                epubHilightDao.delete(hilight);
            }
        }

        Dao<DBEPubNote, UUID> epubNoteDao = dbHelper.getEPubNoteDao();
        List<DBEPubNote> unuploadedEpubNotes = epubNoteDao.queryForEq(DBEPubNote.HAS_BEEN_UPLOADED_COLUMN, false);

        for (DBEPubNote note : unuploadedEpubNotes) {
            if (note.isDeleted()) {
                epubNoteDao.delete(note);
                continue;
            }

            EPubNote responseNote = bookportProxy.createEpubNote(note.toJson(), note.getBookId()).execute().body();

            note.setId(responseNote.getId());
            note.setHasBeenUploaded(true);
            // A note just created on the server already carries its current content, so hasChanged
            // is cleared to keep the second pass from sending an update straight away.
            note.setHasChanged(false);
            epubNoteDao.update(note);
        }

        List<DBEPubNote> uploadedDeletedEpubNotes = epubNoteDao.queryForEq(DBEPubNote.HAS_BEEN_UPLOADED_COLUMN, true);

        for (DBEPubNote note : uploadedDeletedEpubNotes) {
            if (note.isDeleted()) {
                bookportProxy.deleteNote(note.getId()).execute().body();
                epubNoteDao.delete(note);
                continue;
            }

            // Uploaded notes that were edited locally are sent as updates by server id; if the
            // server no longer has the note, the local copy is removed instead of retried.
            if (note.isHasChanged()) {
                try {
                    EPubNote responseNote = bookportProxy.updateEpubNote(note.toJson(), note.getId()).execute().body();
                    note.setHasChanged(false);
                    epubNoteDao.update(note);
                } catch (HavitObjectNotFoundException ex) {
                    epubNoteDao.delete(note);
                }
            }
        }

        Dao<DBPdfHilight, UUID> pdfHilightDao = dbHelper.getPdfHilightsDao();
        List<DBPdfHilight> unuploadedPdfHilights = pdfHilightDao.queryForEq(DBPdfHilight.HAS_BEEN_UPLOADED_COLUMN, false);

        for (DBPdfHilight hilight : unuploadedPdfHilights) {
            if (hilight.isDeleted()) {
                pdfHilightDao.delete(hilight);
                continue;
            }

            PdfHilight responseHilight = bookportProxy.createPdfHilight(hilight.toJson(), hilight.getBookId()).execute().body();

            hilight.setId(responseHilight.getId());
            hilight.setHasBeenUploaded(true);
            pdfHilightDao.update(hilight);
        }

        List<DBPdfHilight> uploadedDeletedPdfHilights = pdfHilightDao.queryForEq(DBPdfHilight.HAS_BEEN_UPLOADED_COLUMN, true);

        for (DBPdfHilight hilight : uploadedDeletedPdfHilights) {
            if (hilight.isDeleted()) {
                bookportProxy.deleteHilight(hilight.getId()).execute().body();
                pdfHilightDao.delete(hilight);
            }
        }

        Dao<DBPdfNote, UUID> pdfNoteDao = dbHelper.getPdfNotesDao();
        List<DBPdfNote> unuploadedPdfNotes = pdfNoteDao.queryForEq(DBPdfNote.HAS_BEEN_UPLOADED_COLUMN, false);

        for (DBPdfNote note : unuploadedPdfNotes) {
            if (note.isDeleted()) {
                pdfNoteDao.delete(note);
                continue;
            }

            PdfNote responseNote = bookportProxy.createPdfNote(note.toJson(), note.getBookId()).execute().body();

            note.setId(responseNote.getId());
            note.setHasBeenUploaded(true);
            pdfNoteDao.update(note);
        }

        List<DBPdfNote> uploadedDeletedPdfNotes = pdfNoteDao.queryForEq(DBPdfNote.HAS_BEEN_UPLOADED_COLUMN, true);

        // Same as the EPUB note pass: delete, or update when changed, and a not-found error on
        // update removes the local row.
        for (DBPdfNote note : uploadedDeletedPdfNotes) {
            if (note.isDeleted()) {
                bookportProxy.deleteNote(note.getId()).execute().body();
                pdfNoteDao.delete(note);
                continue;
            }

            if (note.isHasChanged()) {
                try {
                    PdfNote responseNote = bookportProxy.updatePdfNote(note.toJson(), note.getId()).execute().body();
                    note.setHasChanged(false);
                    pdfNoteDao.update(note);
                } catch (HavitObjectNotFoundException ex) {
                    pdfNoteDao.delete(note);
                }
            }
        }

        // Books queued for return are returned one at a time, and each queue row is removed only
        // after its call succeeds.
        List<DBBookToDelete> booksToDelete = dbHelper.getBooksToDeleteDao().queryForAll();

        for (DBBookToDelete book : booksToDelete) {
            bookportProxy.returnBook(book.getBookId()).execute().body();
            dbHelper.getBooksToDeleteDao().delete(book);
        }
    }
}
