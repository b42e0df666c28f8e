/*
 * Holds per-book reader settings as an ORMLite row, one row per book id, and converts between that
 * row and the BookPreference entity. Only the reading position, meaning the last page and its
 * document id, crosses that boundary. The constructor and update copy it in and toJson copies it
 * out. Every other column is reached only through the Lombok setters and getters.
 */
package cz.melleza.grada.ebookreader.db.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import cz.melleza.grada.ebookreader.rest.entities.BookPreference;

import lombok.Data;

@Data
@DatabaseTable(tableName = "DBBookPreference")
public class DBBookPreference {

    /**
     * Some constant names lack the _COLUMN suffix, but every value shares the table-name prefix.
     * The stored column is named by the value, so changing one renames that column.
     */
    public static final String LAST_READ_PAGE_COLUMN = "DBBookPreference_LAST_READ_PAGE_COLUMN";
    public static final String LAST_READ_PAGE_DOCUMNET_ID_COLUMN = "DBBookPreference_LAST_READ_PAGE_DOCUMNET_ID_COLUMN";
    public static final String BOOK_ID_COLUMN = "DBBookPreference_BOOK_ID_COLUMN";
    public static final String HAS_CHANGED_COLUMN = "DBBookPreference_HAS_CHANGED_COLUMN";
    public static final String DEFAULT_NOTE_GROUP_COLUMN = "DBBookPreference_DEFAULT_NOTE_GROUP_COLUMN";
    public static final String FONT_ZOOM_LEVEL = "DBBookPreference_FONT_ZOOM_LEVEL_COLUMN";
    public static final String COLOR_SCHEME = "DBBookPreference_COLOR_SCHEME_COLUMN";
    public static final String TEXT_ALIGN = "DBBookPreference_DEFAULT_TEXT_ALIGN_COLUMN";
    public static final String PDF_ZOOM_LEVEL = "DBBookPreference_PDF_ZOOM_LEVEL";
    public static final String PDF_ZOOM_CENTER_X = "DBBookPreference_PDF_ZOOM_CENTER_X";
    public static final String PDF_ZOOM_CENTER_Y = "DBBookPreference_PDF_ZOOM_CENTER_Y";
    public static final String IS_MANUAL_BRIGHTNESS = "DBBookPreference_IS_MANUAL_BRIGHTNESS";
    public static final String BRIGTHNESS_VALUE = "DBBookPreference_BRIGTHNESS_VALUE";

    @DatabaseField(columnName = LAST_READ_PAGE_COLUMN)
    int lastReadPage;
    @DatabaseField(columnName = LAST_READ_PAGE_DOCUMNET_ID_COLUMN)
    int lastReadPageDocumentId;
    /**
     * The book id is the primary key and is not generated. Each book therefore has at most one
     * preference row, and the id must be set before saving.
     */
    @DatabaseField(columnName = BOOK_ID_COLUMN, id = true)
    int bookId;
    /**
     * Because these are primitives, a row built from a BookPreference starts with false here and
     * in the brightness flag below.
     */
    @DatabaseField(columnName = HAS_CHANGED_COLUMN)
    boolean hasChanged;
    /**
     * The boxed, nullable fields use null to mean that no per-book value is set. A row from the
     * BookPreference constructor leaves all of them null.
     */
    @DatabaseField(columnName = DEFAULT_NOTE_GROUP_COLUMN, canBeNull = true)
    Integer defaultNoteGroup;
    @DatabaseField(columnName = FONT_ZOOM_LEVEL, canBeNull = true)
    Integer fontZoomLevel;
    @DatabaseField(columnName = COLOR_SCHEME, canBeNull = true)
    String colorScheme;
    @DatabaseField(columnName = TEXT_ALIGN, canBeNull = true)
    String textAlign;
    @DatabaseField(columnName = PDF_ZOOM_LEVEL, canBeNull = true)
    Double pdfZoomLevel;
    @DatabaseField(columnName = PDF_ZOOM_CENTER_X, canBeNull = true)
    Double pdfZoomCenterX;
    @DatabaseField(columnName = PDF_ZOOM_CENTER_Y, canBeNull = true)
    Double pdfZoomCenterY;
    @DatabaseField(columnName = IS_MANUAL_BRIGHTNESS)
    boolean isAutomaticBrightness;
    @DatabaseField(columnName = BRIGTHNESS_VALUE)
    Double brightnessValue;

    /**
     * ORMLite needs this no-argument constructor to build rows read back from the table.
     */
    public DBBookPreference() {
    }

    /**
     * The key comes from the caller, not from bookPreference. Only the two reading-position fields
     * are copied: page 12 in document 3 becomes lastReadPage 12 and lastReadPageDocumentId 3.
     */
    public DBBookPreference(final BookPreference bookPreference, int bookId) {
        setLastReadPage(bookPreference.getLastReadPage());
        setLastReadPageDocumentId(bookPreference.getLastReadPageDocumentId());
        setBookId(bookId);
    }

    /**
     * Builds a fresh BookPreference that holds only the reading position. Display and brightness
     * settings stay in this row and are not included.
     */
    public BookPreference toJson() {
        final BookPreference bookPreference = new BookPreference();
        bookPreference.setLastReadPageDocumentId(getLastReadPageDocumentId());
        bookPreference.setLastReadPage(getLastReadPage());

        return bookPreference;
    }

    /**
     * Overwrites the reading position on this existing row and leaves bookId and every other
     * column as they were. The row still has to be written back through ORMLite before the change
     * reaches the database.
     */
    public void update(BookPreference bookPreference) {
        setLastReadPage(bookPreference.getLastReadPage());
        setLastReadPageDocumentId(bookPreference.getLastReadPageDocumentId());
        setBookId(bookId);
    }
}
