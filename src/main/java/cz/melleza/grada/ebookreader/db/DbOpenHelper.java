/*
 * Manages the app's SQLite database through ORMLite. A lazily built shared instance opens it with
 * write-ahead logging, creates ten entity tables when the database is first created, and drops and
 * recreates all of them on any version change. Callers get typed DAOs from getters that build each
 * DAO on first use and cache it in a field. close clears those fields, and closeSingleton also
 * empties ORMLite's DaoManager caches, so the next getInstance starts with a new helper and new
 * DAOs.
 */
package cz.melleza.grada.ebookreader.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import cz.melleza.grada.ebookreader.BuildConfig;
import cz.melleza.grada.ebookreader.db.entities.DBBookInfo;
import cz.melleza.grada.ebookreader.db.entities.DBBookPreference;
import cz.melleza.grada.ebookreader.db.entities.DBBookToDelete;
import cz.melleza.grada.ebookreader.db.entities.DBBookmark;
import cz.melleza.grada.ebookreader.db.entities.DBEPubHilight;
import cz.melleza.grada.ebookreader.db.entities.DBEPubNote;
import cz.melleza.grada.ebookreader.db.entities.DBNoteGroup;
import cz.melleza.grada.ebookreader.db.entities.DBPdfHilight;
import cz.melleza.grada.ebookreader.db.entities.DBPdfNote;
import cz.melleza.grada.ebookreader.db.entities.DBReadInfo;
import cz.melleza.grada.ebookreader.tools.logging.Logger;

import java.util.UUID;

public class DbOpenHelper  extends OrmLiteSqliteOpenHelper {

    /**
     * Shared helper returned by getInstance; null until the first call and again after
     * closeSingleton.
     */
    protected static DbOpenHelper instance;

    Context _context;

    /**
     * Per-entity DAO caches, each null until its getter first builds it and reset to null by
     * close. Book info and book preferences are keyed by Integer, all others by UUID.
     */
    Dao<DBBookInfo, Integer> bookInfoDao = null;
    Dao<DBEPubNote, UUID> epubNoteDao = null;
    Dao<DBBookmark, UUID> bookmarkDao = null;
    Dao<DBEPubHilight,UUID>ePubHilightDao=null;
    Dao<DBPdfNote,UUID>pdfNotesDao=null;
    Dao<DBReadInfo,UUID>readInfoDao=null;
    Dao<DBPdfHilight,UUID> pdfHilightDao=null;
    Dao<DBBookPreference,Integer> bookPreferencesDao=null;
    Dao<DBNoteGroup,UUID> noteGroupsDao=null;
    Dao<DBBookToDelete,UUID> booksToDeleteDao=null;



    protected DbOpenHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion) {
        super(context, databaseName, factory, databaseVersion);
        this._context=context;
        // Write-ahead logging lets reads go on while a write is in progress; setting it here
        // covers helpers built through either constructor.
        setWriteAheadLoggingEnabled(true);

    }

    /**
     * Database name and schema version come from the build configuration; raising the version
     * makes the next open call onUpgrade.
     */
    protected DbOpenHelper(Context context) {
        this(context, BuildConfig.DBName, null, BuildConfig.DBVersion);
    }

    /**
     * Builds the helper on the first call and returns that same object afterwards, so only the
     * context from the first call is kept until closeSingleton resets the instance.
     */
    public static DbOpenHelper getInstance(Context context){
        if (instance == null) {
            instance = new DbOpenHelper(context);
        }
        return instance;
    }
    /**
     * Closes the database before forgetting the instance, then clears DaoManager's caches so a
     * later createDao builds DAOs for the new connection source instead of reusing ones bound to
     * the closed one. Does nothing when no instance exists.
     */
    public static void closeSingleton() {
        if (instance != null) {
            instance.close();
            instance = null;
            DaoManager.clearCache();
            DaoManager.clearDaoCache();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // ORMLite's checked java.sql.SQLException is only logged, which can leave the new database
        // without some tables, while Android's runtime android.database.SQLException is logged and
        // rethrown.
        try {
            createAllTables(connectionSource);
        } catch (java.sql.SQLException e) {
            Logger.LogError("DbOpenHelper","onCreate", e);
        }
        catch(SQLException ex)
        {
            Logger.LogError("DbOpenHelper","onCreate", ex);
            throw ex;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // oldVersion and newVersion are not consulted: any upgrade, for example from version 3 to
        // 4, drops every table and recreates it empty, so all rows in the ten tables are lost.
        // Exceptions are split the same way as in onCreate.
        try {
            recreateAllTables();

        } catch (java.sql.SQLException e) {
            Logger.LogError("DbOpenHelper","onUpgrade", e);
        }
        catch(SQLException ex)
        {
            Logger.LogError("DbOpenHelper","onUpgrade", ex);
            throw ex;
        }
    }
    protected void dropAllTables(ConnectionSource connectionSource) throws java.sql.SQLException {
        // ignoreErrors set to true lets a missing table be skipped instead of aborting the
        // remaining drops.
        TableUtils.dropTable(connectionSource, DBBookInfo.class, true);
        TableUtils.dropTable(connectionSource, DBEPubNote.class, true);
        TableUtils.dropTable(connectionSource, DBBookmark.class, true);
        TableUtils.dropTable(connectionSource, DBEPubHilight.class, true);
        TableUtils.dropTable(connectionSource,DBPdfNote.class,true);
        TableUtils.dropTable(connectionSource,DBReadInfo.class,true);
        TableUtils.dropTable(connectionSource,DBPdfHilight.class,true);
        TableUtils.dropTable(connectionSource,DBBookPreference.class,true);
        TableUtils.dropTable(connectionSource,DBNoteGroup.class,true);
        TableUtils.dropTable(connectionSource,DBBookToDelete.class,true);

    }

    protected void createAllTables(ConnectionSource connectionSource) throws java.sql.SQLException {
        // createTable, unlike createTableIfNotExists, fails when the table already exists, so this
        // runs only on a new database or right after dropAllTables.
        TableUtils.createTable(connectionSource, DBBookInfo.class);
        TableUtils.createTable(connectionSource, DBEPubNote.class);
        TableUtils.createTable(connectionSource, DBBookmark.class);
        TableUtils.createTable(connectionSource, DBEPubHilight.class);
        TableUtils.createTable(connectionSource, DBPdfNote.class);
        TableUtils.createTable(connectionSource, DBReadInfo.class);
        TableUtils.createTable(connectionSource, DBPdfHilight.class);
        TableUtils.createTable(connectionSource, DBBookPreference.class);
        TableUtils.createTable(connectionSource, DBNoteGroup.class);
        TableUtils.createTable(connectionSource, DBBookToDelete.class);
    }

    /**
     * Public so callers can wipe all data without a version change. Uses the helper's own
     * connection source; if one createTable call fails, the tables after it stay missing.
     */
    public void recreateAllTables() throws java.sql.SQLException {
        dropAllTables(getConnectionSource());
        createAllTables(getConnectionSource());
    }

    /**
     * The cached DAO references are reset, then the database and its connection source are
     * closed. closeSingleton drops the closed helper, so the next getInstance builds a new one.
     */
    @Override
    public void close() {
        bookInfoDao=null;
        epubNoteDao=null;
        bookmarkDao=null;
        ePubHilightDao=null;
        pdfNotesDao=null;
        readInfoDao=null;
        pdfHilightDao=null;
        bookPreferencesDao=null;
        noteGroupsDao=null;
        booksToDeleteDao=null;
        super.close();
    }

    /**
     * The first call asks DaoManager for a DAO on the current connection source and caches it;
     * later calls return the cached one until close resets the field. Each getter below follows
     * the same pattern for its entity.
     */
    public Dao<DBBookInfo, Integer> getBookInfoDao() throws java.sql.SQLException {
        if (bookInfoDao == null) {
            bookInfoDao = DaoManager.createDao(getConnectionSource(), DBBookInfo.class);
        }
        return bookInfoDao;
    }
    public Dao<DBEPubNote, UUID> getEPubNoteDao() throws java.sql.SQLException {
        if (epubNoteDao == null) {
            epubNoteDao = DaoManager.createDao(getConnectionSource(), DBEPubNote.class);
        }
        return epubNoteDao;
    }

    public Dao<DBBookmark, UUID> getBookmarksDao() throws java.sql.SQLException {
        if (bookmarkDao == null) {
            bookmarkDao = DaoManager.createDao(getConnectionSource(), DBBookmark.class);
        }
        return bookmarkDao;
    }
    public Dao<DBEPubHilight, UUID> getEPubHilightsDao() throws java.sql.SQLException{
        if(ePubHilightDao==null){
            ePubHilightDao=DaoManager.createDao(getConnectionSource(),DBEPubHilight.class);
        }
        return ePubHilightDao;
    }

    public Dao<DBPdfNote, UUID> getPdfNotesDao() throws java.sql.SQLException {
        if(pdfNotesDao==null){
            pdfNotesDao= DaoManager.createDao(getConnectionSource(),DBPdfNote.class);
        }
        return pdfNotesDao;
    }

    public Dao<DBReadInfo, UUID> getReadInfoDao() throws java.sql.SQLException{
        if(readInfoDao==null){
            readInfoDao=DaoManager.createDao(getConnectionSource(),DBReadInfo.class);
        }
        return readInfoDao;
    }
    public Dao<DBPdfHilight,UUID>getPdfHilightsDao() throws java.sql.SQLException{
        if(pdfHilightDao==null){
            pdfHilightDao=DaoManager.createDao(getConnectionSource(),DBPdfHilight.class);
        }
        return pdfHilightDao;
    }
    public Dao<DBBookPreference,Integer>getBookPreferencesDao() throws java.sql.SQLException{
        if(bookPreferencesDao==null){
            bookPreferencesDao=DaoManager.createDao(getConnectionSource(),DBBookPreference.class);
        }
        return bookPreferencesDao;
    }

    public Dao<DBNoteGroup,UUID>getNoteGroupDao() throws java.sql.SQLException{
        if(noteGroupsDao==null){
            noteGroupsDao=DaoManager.createDao(getConnectionSource(),DBNoteGroup.class);
        }
        return noteGroupsDao;
    }
    /**
     * Keyed by UUID, so lookups on this DAO take a UUID rather than an integer id.
     */
    public Dao<DBBookToDelete,UUID> getBooksToDeleteDao() throws java.sql.SQLException{
        if(booksToDeleteDao==null){
            booksToDeleteDao=DaoManager.createDao(getConnectionSource(),DBBookToDelete.class);
        }
        return booksToDeleteDao;
    }
}
