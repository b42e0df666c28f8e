/*
 * Keeps the local database and book files in step with the server's list of borrowed books and
 * each book's user data. A LoadBorrowedBooks event starts an asynchronous fetch of the list. On a
 * response, a background task uploads pending local user data, replaces all stored book rows, and
 * pulls bookmarks, notes, note groups, highlights and preferences for each book. It then posts the
 * stored rows as a loaded event, or posts a failure event. Only one fetch is in flight at a time,
 * tracked by the call field, which the cancel event clears; static helpers remove stored books,
 * resolve on-disk directories and note groups, and open the viewer matching a book's format.
 */
package cz.melleza.grada.ebookreader.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import cz.melleza.grada.ebookreader.activities.BookPDFViewerActivity;
import cz.melleza.grada.ebookreader.activities.BookViewerActivity;
import cz.melleza.grada.ebookreader.bus.events.borrowedBooks.BorrowedBooksLoadFailed;
import cz.melleza.grada.ebookreader.bus.events.borrowedBooks.BorrowedBooksLoaded;
import cz.melleza.grada.ebookreader.bus.events.borrowedBooks.CancelLoadBorrowedBooks;
import cz.melleza.grada.ebookreader.bus.events.borrowedBooks.DownloadBook;
import cz.melleza.grada.ebookreader.bus.events.borrowedBooks.LoadBorrowedBooks;
import cz.melleza.grada.ebookreader.db.DbOpenHelper;
import cz.melleza.grada.ebookreader.db.entities.DBBookInfo;
import cz.melleza.grada.ebookreader.db.entities.DBBookPreference;
import cz.melleza.grada.ebookreader.db.entities.DBBookmark;
import cz.melleza.grada.ebookreader.db.entities.DBEPubHilight;
import cz.melleza.grada.ebookreader.db.entities.DBEPubNote;
import cz.melleza.grada.ebookreader.db.entities.DBNoteGroup;
import cz.melleza.grada.ebookreader.db.entities.DBPdfHilight;
import cz.melleza.grada.ebookreader.db.entities.DBPdfNote;
import cz.melleza.grada.ebookreader.rest.BookNamedPartUploader;
import cz.melleza.grada.ebookreader.rest.entities.BookInfo;
import cz.melleza.grada.ebookreader.rest.entities.Bookmark;
import cz.melleza.grada.ebookreader.rest.entities.EPubHilight;
import cz.melleza.grada.ebookreader.rest.entities.EPubNote;
import cz.melleza.grada.ebookreader.rest.entities.EPubNoteGroup;
import cz.melleza.grada.ebookreader.rest.entities.EPubUserDataResponse;
import cz.melleza.grada.ebookreader.rest.entities.PdfHilight;
import cz.melleza.grada.ebookreader.rest.entities.PdfNote;
import cz.melleza.grada.ebookreader.rest.entities.PdfNoteGroup;
import cz.melleza.grada.ebookreader.rest.entities.PdfUserDataResponse;
import cz.melleza.grada.ebookreader.rest.interfaces.IBookportProxy;
import cz.melleza.grada.ebookreader.services.intent.DownloadBookIntentService;
import cz.melleza.grada.ebookreader.tools.FileTools;
import cz.melleza.grada.ebookreader.tools.logging.Logger;
import cz.melleza.grada.ebookreader.rest.BookportConstants;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One instance handles the bus events for borrowed-book loading and downloads. The static members
 * work without an instance and touch only the database and files reached through the given
 * context.
 */
public class BorrowedBooksService {
  /**
   * Receives this instance as a subscriber in the constructor and carries the loaded and failed
   * events, including posts made from the background task.
   */
  private Bus bus;
  /**
   * Source of the book list and per-book user data; the user-data calls are executed synchronously
   * on the background thread.
   */
  private IBookportProxy bookportProxy;
  /**
   * The list fetch in flight, or null when idle; a non-null value turns further load requests into
   * no-ops until the call answers or is cancelled.
   */
  private Call<List<BookInfo>> borrowedBooksCall;

  /**
   * Used for database access and private directories, from the bus callbacks and the background
   * task alike.
   */
  private Context cntx;

  /**
   * Names of the private directory holding one subdirectory per book id, of the metadata
   * subdirectory inside it, and of a book index file; these fields are public and not final, so
   * any code can reassign them.
   */
  public static String BOOKS_DIR = "books";
  public static String METADATA_DIR = "metadata";
  public static String BOOK_INDEX_FILE = "index.htm";

  /**
   * Checks only whether an entry named by the book id exists under the books directory, so a
   * directory created empty by getBookDirectory also counts; getDir creates the books directory
   * itself if it is missing.
   */
  public static boolean isBookDownloaded(Context cntx, int bookId) {
    File booksDir = cntx.getDir(BOOKS_DIR, Context.MODE_PRIVATE);
    File destinationFile = new File(booksDir, String.valueOf(bookId));
    return destinationFile.exists();
  }

  /**
   * Clears every table of book and user data, then deletes the whole books directory, metadata
   * subdirectories included. The steps are not in one transaction: an exception stops at that
   * step, earlier deletions stay, and the error is only logged.
   */
  public static void removeAllBooks(Context cntx) {
    try {
      Dao<DBBookInfo, Integer> bookInfoDao = DbOpenHelper.getInstance(cntx).getBookInfoDao();
      bookInfoDao.delete(bookInfoDao.queryForAll());

      Dao<DBBookmark, UUID> bookmarksDao = DbOpenHelper.getInstance(cntx).getBookmarksDao();
      bookmarksDao.delete(bookmarksDao.queryForAll());

      Dao<DBEPubHilight, UUID> ePubHilightsDao = DbOpenHelper.getInstance(cntx).getEPubHilightsDao();
      ePubHilightsDao.delete(ePubHilightsDao.queryForAll());

      Dao<DBEPubNote, UUID> ePubNotesDao = DbOpenHelper.getInstance(cntx).getEPubNoteDao();
      ePubNotesDao.delete(ePubNotesDao.queryForAll());

      Dao<DBPdfNote, UUID> pdfNotesDao = DbOpenHelper.getInstance(cntx).getPdfNotesDao();
      pdfNotesDao.delete(pdfNotesDao.queryForAll());

      Dao<DBPdfHilight, UUID> pdfHilightsDao = DbOpenHelper.getInstance(cntx).getPdfHilightsDao();
      pdfHilightsDao.delete(pdfHilightsDao.queryForAll());

      Dao<DBNoteGroup, UUID> noteGroupDao = DbOpenHelper.getInstance(cntx).getNoteGroupDao();
      noteGroupDao.delete(noteGroupDao.queryForAll());

      Dao<DBBookPreference, Integer> bookPreferencesDao = DbOpenHelper.getInstance(cntx).getBookPreferencesDao();
      bookPreferencesDao.delete(bookPreferencesDao.queryForAll());

      // Unlike removeBook, this also empties the books-to-delete and read-info tables, whose DAOs
      // are used as raw types.
      Dao booksToDeleteDao = DbOpenHelper.getInstance(cntx).getBooksToDeleteDao();
      booksToDeleteDao.delete(booksToDeleteDao.queryForAll());

      Dao readInfoDao = DbOpenHelper.getInstance(cntx).getReadInfoDao();
      readInfoDao.delete(readInfoDao.queryForAll());

      FileTools ft = new FileTools();
      ft.deleteRecursive(cntx.getDir(BOOKS_DIR, Context.MODE_PRIVATE));
    } catch (Exception ex) {
      Logger.LogError("BorrowedBooksService", "removeAllBooks", ex);
    }
  }

  /**
   * Deletes one book's row, its user data rows, its content and metadata directories and its cover
   * preview. If no row exists for the id, getCoverUrl fails on null, the exception is logged and
   * nothing else is removed; any later failure likewise leaves earlier deletions in place.
   */
  public static void removeBook(Context cntx, int bookId) {
    try {
      Dao<DBBookInfo, Integer> bookInfoDao = DbOpenHelper.getInstance(cntx).getBookInfoDao();
      DBBookInfo bookInfo = bookInfoDao.queryForId(bookId);
      // Read before the row is deleted, since the cover file name is derived from it at the end.
      String coverUrl = bookInfo.getCoverUrl();
      bookInfoDao.delete(bookInfo);

      Dao<DBBookmark, UUID> bookmarksDao = DbOpenHelper.getInstance(cntx).getBookmarksDao();
      bookmarksDao.delete(bookmarksDao.queryForEq(DBBookmark.BOOK_ID_COLUMN, bookId));

      Dao<DBEPubHilight, UUID> ePubHilightsDao = DbOpenHelper.getInstance(cntx).getEPubHilightsDao();
      ePubHilightsDao.delete(ePubHilightsDao.queryForEq(DBEPubHilight.BOOK_ID_COLUMN, bookId));

      Dao<DBEPubNote, UUID> ePubNotesDao = DbOpenHelper.getInstance(cntx).getEPubNoteDao();
      ePubNotesDao.delete(ePubNotesDao.queryForEq(DBEPubNote.BOOK_ID_COLUMN, bookId));

      Dao<DBPdfNote, UUID> pdfNotesDao = DbOpenHelper.getInstance(cntx).getPdfNotesDao();
      pdfNotesDao.delete(pdfNotesDao.queryForEq(DBPdfNote.BOOK_ID_COLUMN, bookId));

      Dao<DBPdfHilight, UUID> pdfHilightsDao = DbOpenHelper.getInstance(cntx).getPdfHilightsDao();
      pdfHilightsDao.delete(pdfHilightsDao.queryForEq(DBPdfHilight.BOOK_ID_COLUMN, bookId));

      Dao<DBNoteGroup, UUID> noteGroupDao = DbOpenHelper.getInstance(cntx).getNoteGroupDao();
      noteGroupDao.delete(noteGroupDao.queryForEq(DBNoteGroup.BOOK_ID_COLUMN, bookId));

      Dao<DBBookPreference, Integer> bookPreferencesDao = DbOpenHelper.getInstance(cntx).getBookPreferencesDao();
      bookPreferencesDao.delete(bookPreferencesDao.queryForEq(DBBookPreference.BOOK_ID_COLUMN, bookId));

      FileTools ft = new FileTools();

      File bookFile = new File(cntx.getDir(BOOKS_DIR, Context.MODE_PRIVATE), String.valueOf(bookId));
      ft.deleteRecursive(bookFile);

      // getBookMetadataDirectory creates the directory when absent, so this call may create it
      // just before it is deleted.
      File metadataBookFile = getBookMetadataDirectory(cntx, bookId);
      ft.deleteRecursive(metadataBookFile);

      // The preview is found by the last path segment of the cover address: for a path
      // /img/covers/123.jpg, split gives "", "img", "covers", "123.jpg" and the name is 123.jpg.
      Uri imageUri = Uri.parse(coverUrl);
      String[] parts = imageUri.getPath().split("/");
      String imageName = parts[parts.length - 1];
      ft.deleteImagePreview(cntx, imageName);
    } catch (Exception ex) {
      Logger.LogError("BorrowedBooksService", "removeBook", ex);
    }
  }

  public BorrowedBooksService(Context cntx, IBookportProxy bookportProxy, Bus bus) {
    this.bookportProxy = bookportProxy;
    this.bus = bus;
    this.cntx = cntx;
    if (bus != null) {
      this.bus.register(this);
    }
  }

  /**
   * Starts a fetch of the borrowed list only when none is in flight, so repeated requests during a
   * load are dropped rather than queued. Retrofit delivers onResponse and onFailure through its
   * callback executor, which on Android is the main thread by default.
   */
  @Subscribe
  public void onBorrowedBooksRequest(LoadBorrowedBooks inf) {
    if (borrowedBooksCall == null) {
      borrowedBooksCall = bookportProxy.getBorrowedBooks();
      borrowedBooksCall.enqueue(new Callback<List<BookInfo>>() {
        @Override
        public void onResponse(Call<List<BookInfo>> call, Response<List<BookInfo>> response) {
          // Cleared before the work is handed off, so a new load can start while the stored data
          // is still being rebuilt.
          borrowedBooksCall = null;

          // Any HTTP response, an error status included, arrives here; for an error status the
          // body is null, which makes the sync throw and post a failure event.
          handleBookDataAsync(call.isCanceled(), response.body());

        }

        @Override
        public void onFailure(Call<List<BookInfo>> call, Throwable t) {
          // A call cancelled before a new load started leaves the new call's reference alone.
          if (borrowedBooksCall == call) {
            borrowedBooksCall = null;
          }
          // The flag lets subscribers tell a user cancellation from a network error; a call
          // cancelled through the cancel event ends up here with isCanceled true.
          bus.post(new BorrowedBooksLoadFailed(call.isCanceled()));
          Logger.LogError("BorrowedBooksService", "BorrowedBooksService.onFailure", t);
        }
      });
    }
  }

  /**
   * Runs the sync on an AsyncTask because the user-data fetches block on the network and the
   * database writes can be long; the cancel flag is kept only to report it in a failure event.
   */
  private void handleBookDataAsync(boolean isCanceled, final List<BookInfo> response) {
    final boolean cancelFlag = isCanceled;
    AsyncTask asyncTask = new AsyncTask() {
      @Override
      protected Object doInBackground(Object[] params) {
        try {
          DbOpenHelper dbOpenHelper = DbOpenHelper.getInstance(cntx);
          // Pending local user data is sent first because the sync that follows deletes each local
          // bookmark, note, group or highlight whose id the server does not return.
          uploadUnuploadedUserData(dbOpenHelper);
          getBooksData(response);
          Dao<DBBookInfo, Integer> bookInfoDao = dbOpenHelper.getBookInfoDao();
          // The posted list is read back from the database after the sync rather than taken from
          // the response, so it shows what was actually stored.
          bus.post(new BorrowedBooksLoaded(bookInfoDao.queryForAll()));
        } catch (Exception ex) {
          // Any exception from the upload, a user-data fetch or a write lands here, and only a
          // failure event is posted.
          bus.post(new BorrowedBooksLoadFailed(cancelFlag));
          Logger.LogError("BorrowedBooksService", "handleBookDataAsync", ex);
        }
        return null;
      }
    };
    asyncTask.execute();
  }

  /**
   * Replaces every stored book row with the given list and refreshes each book's user data inside
   * one transaction, so a failure rolls back to the previous rows. The per-book network fetches
   * happen while that transaction is open, so it spans all of them.
   */
  public void getBooksData(List<BookInfo> bookInfos) throws SQLException {
    final List<BookInfo> books = bookInfos;
    final DbOpenHelper db = DbOpenHelper.getInstance(cntx);
    final Dao<DBBookInfo, Integer> bookInfoDao = db.getBookInfoDao();
    TransactionManager.callInTransaction(db.getConnectionSource(),
            new Callable<Object>() {
              public Void call() throws Exception {
                // Only book rows are wiped; user data and files of books missing from the new list
                // are left in place.
                bookInfoDao.delete(bookInfoDao.queryForAll());
                for (BookInfo info : books) {
                  final DBBookInfo bookInfo = new DBBookInfo(info);
                  bookInfoDao.create(bookInfo);
                  // Any format other than the PDF constant is treated as EPUB, the same rule
                  // getReadBookIntent uses.
                  boolean isEpub = !info.getEBookFormat().equals(BookportConstants.PDF_BOOK_FORMAT);
                  downloadAndSaveBookUserInfo(db, info.getId(), isEpub);
                }
                return null;
              }
            });
  }

  /**
   * Re-pulls user data for the books already stored, without fetching the list or uploading local
   * data first, so local items the server lacks are deleted.
   */
  public void updateBooksData() throws SQLException, IOException {
    DbOpenHelper dbOpenHelper = DbOpenHelper.getInstance(cntx);
    Dao<DBBookInfo, Integer> bookInfoDao = dbOpenHelper.getBookInfoDao();
    for (DBBookInfo bookInfo : bookInfoDao.queryForAll()) {
      if (bookInfo.getEBookFormat().equals(BookportConstants.PDF_BOOK_FORMAT)) {
        downloadAndSavePdfUserInfo(dbOpenHelper, bookInfo.getId());
      } else {
        downloadAndSaveEPubUserInfo(dbOpenHelper, bookInfo.getId());
      }
    }
  }

  /**
   * Picks the sync by the flag that getBooksData derives from the book format.
   */
  private void downloadAndSaveBookUserInfo(DbOpenHelper dbOpenHelper, final int bookId, final boolean isEpub) throws IOException, SQLException {
    if (isEpub) {
      downloadAndSaveEPubUserInfo(dbOpenHelper, bookId);
    } else {
      downloadAndSavePdfUserInfo(dbOpenHelper, bookId);
    }
  }

  /**
   * Uploads pending parts for all books at once; its exceptions propagate and abort the whole load
   * before any book row is replaced.
   */
  private void uploadUnuploadedUserData(DbOpenHelper dbOpenHelper) throws IOException, SQLException {
    BookNamedPartUploader uploader = new BookNamedPartUploader();
    uploader.uploadAllUnuploadedBookNamedParts(bookportProxy, dbOpenHelper, cntx);
  }

  /**
   * Fetches one PDF book's user data with a blocking request, then mirrors it into the local
   * tables in one transaction. For each kind, server items are updated or created by id, and this
   * book's local items missing from the response are deleted. A null body, as from an error
   * status, throws inside the transaction and rolls it back.
   */
  public void downloadAndSavePdfUserInfo(DbOpenHelper dbOpenHelper, final int bookId) throws IOException, SQLException {
    final DbOpenHelper db = dbOpenHelper;
    Call<PdfUserDataResponse> call = bookportProxy.getPdfUserData(bookId);
    final PdfUserDataResponse pdfUserInfo = call.execute().body();
    TransactionManager.callInTransaction(db.getConnectionSource(), new Callable<Void>() {
      public Void call() throws Exception {
        Dao<DBBookmark, UUID> bookmarksDao = db.getBookmarksDao();
        Dao<DBPdfNote, UUID> pdfNotesDao = db.getPdfNotesDao();
        Dao<DBPdfHilight, UUID> pdfHilightsDao = db.getPdfHilightsDao();
        Dao<DBNoteGroup, UUID> dbNoteGroupDao = db.getNoteGroupDao();
        Dao<DBBookPreference, Integer> bookPreferencesDao = db.getBookPreferencesDao();
        // Example: server bookmarks 5 and 7 against local bookmarks 5 and 6 for this book update
        // 5, create 7 and delete 6. A null or empty list deletes all of this book's bookmarks.
        if (pdfUserInfo.getBookmarks() != null && pdfUserInfo.getBookmarks().size() > 0) {
          List<Integer> bookmarkIds = new ArrayList<>(pdfUserInfo.getBookmarks().size());
          for (Bookmark b : pdfUserInfo.getBookmarks()) {
            bookmarkIds.add(b.getId());

            // The lookup matches by id alone, not by book, and only the first match is updated.
            List<DBBookmark> existing = bookmarksDao.queryForEq(DBBookmark.ID_COLUMN, b.getId());
            if (existing.size() > 0) {
              DBBookmark bookmark = existing.get(0);
              bookmark.update(b);
              bookmarksDao.update(bookmark);
            } else {
              bookmarksDao.create(new DBBookmark(b, bookId));
            }
          }
          bookmarksDao.delete(bookmarksDao.queryBuilder()
                  .where()
                  .eq(DBBookmark.BOOK_ID_COLUMN, bookId)
                  .and()
                  .notIn(DBBookmark.ID_COLUMN, bookmarkIds)
                  .query());
        } else {
          bookmarksDao.delete(bookmarksDao.queryForEq(DBBookmark.BOOK_ID_COLUMN, bookId));
        }
        // Each note row also stores its group's id, name, owner and write flags, so notes are
        // rewritten along with their group to keep those copies current.
        if ((pdfUserInfo.getNotes() != null && pdfUserInfo.getNotes().size() > 0)) {
          List<Integer> noteGroupIdList = new ArrayList<Integer>(pdfUserInfo.getNotes().size());
          List<Integer> pdfNoteIdList = new ArrayList<Integer>();
          for (PdfNoteGroup noteGroup : pdfUserInfo.getNotes()) {
            noteGroupIdList.add(noteGroup.getId());

            List<DBNoteGroup> existing = dbNoteGroupDao.queryForEq(DBNoteGroup.GROUP_ID_COLUMN, noteGroup.getId());
            if (existing.size() > 0) {
              DBNoteGroup dbNoteGroup = existing.get(0);
              dbNoteGroup.update(noteGroup);
              dbNoteGroupDao.update(dbNoteGroup);
            } else {
              dbNoteGroupDao.create(new DBNoteGroup(noteGroup, bookId));
            }
            // A group whose note list is null throws here and rolls back the whole transaction.
            for (PdfNote note : noteGroup.getNotes()) {
              pdfNoteIdList.add(note.getId());
              List<DBPdfNote> existingList = pdfNotesDao.queryForEq(DBPdfNote.ID_COLUMN, note.getId());
              if (existingList.size() > 0) {
                DBPdfNote dbPdfNote = existingList.get(0);
                dbPdfNote.update(noteGroup.getId(), noteGroup.getName(), noteGroup.isOwner(),
                        noteGroup.isCanWriteNew(), note, bookId);
                pdfNotesDao.update(dbPdfNote);
              } else {
                pdfNotesDao.create(new DBPdfNote(noteGroup.getId(), noteGroup.getName(), noteGroup.isOwner(),
                        noteGroup.isCanWriteNew(), note, bookId));
              }
            }
          }
          // Three passes trim this book's data: groups not returned, notes whose group was not
          // returned, and notes whose own id was not returned. Example: server group 1 with notes
          // 10 and 11, against local group 1 with notes 10 and 12 plus group 3 with note 30,
          // removes group 3, note 30 by its group and note 12 by its id.
          dbNoteGroupDao.delete(dbNoteGroupDao.queryBuilder()
                  .where()
                  .eq(DBNoteGroup.BOOK_ID_COLUMN, bookId)
                  .and()
                  .notIn(DBNoteGroup.GROUP_ID_COLUMN, noteGroupIdList)
                  .query());

          pdfNotesDao.delete(pdfNotesDao.queryBuilder()
                  .where()
                  .eq(DBPdfNote.BOOK_ID_COLUMN, bookId)
                  .and()
                  .notIn(DBPdfNote.GROUP_ID_COLUMN, noteGroupIdList)
                  .query());

          pdfNotesDao.delete(pdfNotesDao.queryBuilder()
                  .where()
                  .eq(DBPdfNote.BOOK_ID_COLUMN, bookId)
                  .and()
                  .notIn(DBPdfNote.ID_COLUMN, pdfNoteIdList)
                  .query());

        } else {
          // With no groups from the server, both the notes and the groups of this book are
          // cleared.
          pdfNotesDao.delete(pdfNotesDao.queryForEq(DBPdfNote.BOOK_ID_COLUMN, bookId));
          dbNoteGroupDao.delete(dbNoteGroupDao.queryForEq(DBNoteGroup.BOOK_ID_COLUMN, bookId));
        }
        // Highlights follow the same update-or-create then trim-by-id rule as the bookmarks.
        if (pdfUserInfo.getHighlights() != null && pdfUserInfo.getHighlights().size() > 0) {
          List<Integer> highligtsList = new ArrayList<>(pdfUserInfo.getHighlights().size());
          for (PdfHilight hl : pdfUserInfo.getHighlights()) {
            highligtsList.add(hl.getId());

            List<DBPdfHilight> existing = pdfHilightsDao.queryForEq(DBPdfHilight.ID_COLUMN, hl.getId());
            if (existing.size() > 0) {
              DBPdfHilight existingHLight = existing.get(0);
              existingHLight.update(hl);
              pdfHilightsDao.update(existingHLight);
            } else {
              pdfHilightsDao.create(new DBPdfHilight(hl, bookId));
            }
          }
          pdfHilightsDao.delete(pdfHilightsDao.queryBuilder()
                  .where()
                  .eq(DBPdfHilight.BOOK_ID_COLUMN, bookId)
                  .and()
                  .notIn(DBPdfHilight.ID_COLUMN, highligtsList)
                  .query());
        } else {
          pdfHilightsDao.delete(pdfHilightsDao.queryForEq(DBPdfHilight.BOOK_ID_COLUMN, bookId));
        }

        // Only the first preference row for the book is updated, and one is created when none
        // exists; a null preferences object deletes any rows for the book.
        if (pdfUserInfo.getPreferences() != null) {
          List<DBBookPreference> existing = bookPreferencesDao.queryForEq(DBBookPreference.BOOK_ID_COLUMN, bookId);
          if (existing.size() > 0) {
            DBBookPreference preference = existing.get(0);
            preference.update(pdfUserInfo.getPreferences());
            bookPreferencesDao.update(preference);
          } else {
            DBBookPreference preference = new DBBookPreference(pdfUserInfo.getPreferences(), bookId);
            bookPreferencesDao.create(preference);
          }
        } else {
          bookPreferencesDao.delete(bookPreferencesDao.queryForEq(DBBookPreference.BOOK_ID_COLUMN, bookId));
        }

        return null;
      }
    });
  }

  /**
   * Same sync as the PDF variant, writing to the EPUB note and highlight tables while sharing the
   * bookmark, note group and preference tables with it. The same null-body, rollback and trimming
   * rules apply.
   */
  public void downloadAndSaveEPubUserInfo(DbOpenHelper dbOpenHelper, final int bookId) throws IOException, SQLException {
    final DbOpenHelper db = dbOpenHelper;
    Call<EPubUserDataResponse> call = bookportProxy.getEPubUserData(bookId);
    final EPubUserDataResponse epubUserData = call.execute().body();
    TransactionManager.callInTransaction(db.getConnectionSource(), new Callable<Void>() {
      public Void call() throws Exception {
        Dao<DBBookmark, UUID> bookmarksDao = db.getBookmarksDao();
        Dao<DBEPubHilight, UUID> ePubHighlightsDao = db.getEPubHilightsDao();
        Dao<DBEPubNote, UUID> ePubNotesDao = db.getEPubNoteDao();
        Dao<DBNoteGroup, UUID> dbNoteGroupDao = db.getNoteGroupDao();
        Dao<DBBookPreference, Integer> bookPreferencesDao = db.getBookPreferencesDao();
        if (epubUserData.getBookmarks() != null && epubUserData.getBookmarks().size() > 0) {
          List<Integer> bookmarkIds = new ArrayList<>(epubUserData.getBookmarks().size());
          for (Bookmark b : epubUserData.getBookmarks()) {
            bookmarkIds.add(b.getId());

            List<DBBookmark> existing = bookmarksDao.queryForEq(DBBookmark.ID_COLUMN, b.getId());
            if (existing.size() > 0) {
              DBBookmark bookmark = existing.get(0);
              bookmark.update(b);
              bookmarksDao.update(bookmark);
            } else {
              bookmarksDao.create(new DBBookmark(b, bookId));
            }
          }
          bookmarksDao.delete(bookmarksDao.queryBuilder()
                  .where()
                  .eq(DBBookmark.BOOK_ID_COLUMN, bookId)
                  .and()
                  .notIn(DBBookmark.ID_COLUMN, bookmarkIds)
                  .query());
        } else {
          bookmarksDao.delete(bookmarksDao.queryForEq(DBBookmark.BOOK_ID_COLUMN, bookId));
        }
        // As in the PDF sync, notes hold copies of their group's name and flags, refreshed on each
        // pass; a group with a null note list throws and rolls back.
        if ((epubUserData.getNotes() != null && epubUserData.getNotes().size() > 0)) {
          List<Integer> groupIds = new ArrayList<Integer>(epubUserData.getNotes().size());
          List<Integer> ePubNoteIdList = new ArrayList<Integer>();
          for (EPubNoteGroup enote : epubUserData.getNotes()) {
            groupIds.add(enote.getId());

            List<DBNoteGroup> existing = dbNoteGroupDao.queryForEq(DBNoteGroup.GROUP_ID_COLUMN, enote.getId());
            if (existing.size() > 0) {
              DBNoteGroup dbNoteGroup = existing.get(0);
              dbNoteGroup.update(enote);
              dbNoteGroupDao.update(dbNoteGroup);
            } else {
              dbNoteGroupDao.create(new DBNoteGroup(enote, bookId));
            }
            for (EPubNote note : enote.getNotes()) {
              ePubNoteIdList.add(note.getId());
              List<DBEPubNote> existingList = ePubNotesDao.queryForEq(DBEPubNote.ID_COLUMN, note.getId());
              if (existingList.size() > 0) {
                DBEPubNote dbEpubNote = existingList.get(0);
                dbEpubNote.update(enote.getId(), enote.getName(), enote.isOwner(), enote.isCanWriteNew(),
                        note, bookId);
                ePubNotesDao.update(dbEpubNote);
              } else {
                ePubNotesDao.create(new DBEPubNote(enote.getId(), enote.getName(), enote.isOwner(), enote.isCanWriteNew(),
                        note, bookId));
              }
            }
          }
          // Trims groups, notes of dropped groups, then notes whose ids were not returned, each
          // limited to this book.
          dbNoteGroupDao.delete(dbNoteGroupDao.queryBuilder()
                  .where()
                  .eq(DBNoteGroup.BOOK_ID_COLUMN, bookId)
                  .and()
                  .notIn(DBNoteGroup.GROUP_ID_COLUMN, groupIds)
                  .query());

          ePubNotesDao.delete(ePubNotesDao.queryBuilder()
                  .where()
                  .eq(DBEPubNote.BOOK_ID_COLUMN, bookId)
                  .and()
                  .notIn(DBEPubNote.GROUP_ID_COLUMN, groupIds)
                  .query());

          ePubNotesDao.delete(ePubNotesDao.queryBuilder()
                  .where()
                  .eq(DBEPubNote.BOOK_ID_COLUMN, bookId)
                  .and()
                  .notIn(DBEPubNote.ID_COLUMN, ePubNoteIdList)
                  .query());
        } else {
          ePubNotesDao.delete(ePubNotesDao.queryForEq(DBEPubNote.BOOK_ID_COLUMN, bookId));
          dbNoteGroupDao.delete(dbNoteGroupDao.queryForEq(DBNoteGroup.BOOK_ID_COLUMN, bookId));
        }
        // Same update-or-create then trim-by-id rule as the bookmarks; a null or empty list clears
        // this book's EPUB highlights.
        if (epubUserData.getHighlights() != null && epubUserData.getHighlights().size() > 0) {
          List<Integer> highligtsList = new ArrayList<>(epubUserData.getHighlights().size());
          for (EPubHilight hl : epubUserData.getHighlights()) {
            highligtsList.add(hl.getId());

            List<DBEPubHilight> existing = ePubHighlightsDao.queryForEq(DBEPubHilight.ID_COLUMN, hl.getId());
            if (existing.size() > 0) {
              DBEPubHilight existingHLight = existing.get(0);
              existingHLight.update(hl);
              ePubHighlightsDao.update(existingHLight);
            } else {
              ePubHighlightsDao.create(new DBEPubHilight(hl, bookId));
            }
          }
          ePubHighlightsDao.delete(ePubHighlightsDao.queryBuilder()
                  .where()
                  .eq(DBEPubHilight.BOOK_ID_COLUMN, bookId)
                  .and()
                  .notIn(DBEPubHilight.ID_COLUMN, highligtsList)
                  .query());
        } else {
          ePubHighlightsDao.delete(ePubHighlightsDao.queryForEq(DBEPubHilight.BOOK_ID_COLUMN, bookId));
        }

        // Preferences are handled as in the PDF variant: update the first row, create one when
        // none exists, or delete when the server sends none.
        if (epubUserData.getPreferences() != null) {
          List<DBBookPreference> existing = bookPreferencesDao.queryForEq(DBBookPreference.BOOK_ID_COLUMN, bookId);
          if (existing.size() > 0) {
            DBBookPreference preference = existing.get(0);
            preference.update(epubUserData.getPreferences());
            bookPreferencesDao.update(preference);
          } else {
            DBBookPreference preference = new DBBookPreference(epubUserData.getPreferences(), bookId);
            bookPreferencesDao.create(preference);
          }
        } else {
          bookPreferencesDao.delete(bookPreferencesDao.queryForEq(DBBookPreference.BOOK_ID_COLUMN, bookId));
        }
        return null;
      }
    });
  }

  /**
   * Hands the download to DownloadBookIntentService with the event's id, title, size and format;
   * nothing here tracks its progress.
   */
  @Subscribe
  public void onDownloadBookRequest(DownloadBook book) {
    DownloadBookIntentService.downloadBook(cntx, book.getBookId(), book.getTitle(), book.getBookSize(), book.getBookFormat());
  }

  /**
   * Cancels the in-flight list fetch and clears the field at once, so the next load request can
   * start without waiting for the cancelled call's callback.
   */
  @Subscribe
  public void onBorrowdBooksLoadCancel(CancelLoadBorrowedBooks cancel) {
    if (borrowedBooksCall != null) {
      borrowedBooksCall.cancel();
      borrowedBooksCall = null;
    }
  }

  /**
   * Returns the book's content directory, creating it and any parents when missing; calling it
   * makes isBookDownloaded true for that id even before anything is written.
   */
  public static File getBookDirectory(Context context, int bookId) {
    File booksDir = context.getDir(BOOKS_DIR, Context.MODE_PRIVATE);
    File destinationFile = new File(booksDir, String.valueOf(bookId));
    destinationFile.mkdirs();
    return destinationFile;
  }

  /**
   * Metadata lives in books/metadata/<id> inside the books directory, so removeAllBooks deletes it
   * as well; like getBookDirectory, it creates the path on each call.
   */
  public static File getBookMetadataDirectory(Context context, int bookId) {
    File booksDir = context.getDir(BOOKS_DIR, Context.MODE_PRIVATE);
    File metadataDir = new File(booksDir, METADATA_DIR);
    File destinationFile = new File(metadataDir, String.valueOf(bookId));
    destinationFile.mkdirs();
    return destinationFile;
  }

  /**
   * Takes the first note group stored for the book, in the order the query returns them; with no
   * groups, get(0) throws IndexOutOfBoundsException to the caller.
   */
  public static int getDefaultBookNoteGroupId(Context context, int bookId) throws SQLException {
    List<DBNoteGroup> existing = DbOpenHelper.getInstance(context).getNoteGroupDao().queryForEq(DBNoteGroup.BOOK_ID_COLUMN, bookId);
    return existing.get(0).getId();
  }

  /**
   * Prefers the default note group saved in the book's first preference row, and falls back to
   * getDefaultBookNoteGroupId when there is no preference row or its value is null.
   */
  public static Integer getActualBookNoteGroupId(Context context, int bookId) throws SQLException {
    List<DBBookPreference> preferences = DbOpenHelper.getInstance(context).getBookPreferencesDao().queryForEq(DBBookPreference.BOOK_ID_COLUMN, bookId);
    if (preferences != null && preferences.size() > 0) {
      Integer actualGroupId = preferences.get(0).getDefaultNoteGroup();
      if (actualGroupId == null)
        actualGroupId = getDefaultBookNoteGroupId(context, bookId);
      return actualGroupId;
    } else {
      return getDefaultBookNoteGroupId(context, bookId);
    }
  }

  /**
   * Starts the viewer chosen by getReadBookIntent directly on the given context.
   */
  public static void readBook(Context context, int bookId, String format) {
    context.startActivity(getReadBookIntent(context, bookId, format));
  }

  /**
   * Only an exact match with the PDF constant opens the PDF viewer; a null format throws
   * NullPointerException.
   */
  public static Intent getReadBookIntent(Context context, int bookId, String format) {
    // format "0" is PDF, anything else is EPUB
    if (format.equals(BookportConstants.PDF_BOOK_FORMAT)) {
      return BookPDFViewerActivity.createStartIntent(context, bookId);
    } else {
      return BookViewerActivity.createStartIntent(context, bookId);
    }
  }
}
