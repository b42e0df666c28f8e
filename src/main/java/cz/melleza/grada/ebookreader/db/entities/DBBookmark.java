/*
 * Persists a bookmark in a local ORMLite table and converts it to and from the REST Bookmark type.
 * Rows built from REST data or refreshed by update are marked as uploaded. The generated UUID
 * stays the local key, separate from the nullable server id. toJson maps a missing server id to 0
 * and leaves out bookId and the upload and deletion flags. The IBookNamedPart methods expose the
 * page number and the internal UUID.
 */
package cz.melleza.grada.ebookreader.db.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import cz.melleza.grada.ebookreader.rest.entities.Bookmark;

import java.util.Date;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

@DatabaseTable(tableName = "DBBookmark")
@Data
@NoArgsConstructor
public class DBBookmark implements IBookNamedPart {
    public static final String INTERNAL_ID_COLUMN = "DBBookmark_INTERNAL_ID_COLUMN";
    public static final String ID_COLUMN = "DBBookmark_ID_COLUMN";
    public static final String RELATED_TEXT_COLUMN = "DBBookmark_RELATED_TEXT_COLUMN";
    public static final String DOCUMENT_NUMBER_COLUMN = "DBBookmark_DOCUMENT_NUMBER_COLUMN";
    public static final String PAGE_NUMBER_COLUMN = "DBBookmark_PAGE_NUMBER_COLUMN";
    public static final String CREATED_COLUMN = "DBBookmark_CREATED_COLUMN";
    public static final String HAS_BEEN_UPLOADED_COLUMN = "DBBookmark_HAS_BEEN_UPLOADED_COLUMN";
    public static final String IS_DELETED_COLUMN = "DBBookmark_IS_DELETED_COLUMN";
    public static final String BOOK_ID_COLUMN = "DBBookmark_BOOK_ID_COLUMN";
    @DatabaseField(generatedId = true, columnName = INTERNAL_ID_COLUMN)
    UUID internalId;
    /**
     * Server id, which may be null for a row that has none; toJson sends a null value as 0.
     */
    @DatabaseField(columnName = ID_COLUMN, canBeNull = true)
    Integer id;
    @DatabaseField(columnName = RELATED_TEXT_COLUMN)
    String relatedText;
    @DatabaseField(columnName = DOCUMENT_NUMBER_COLUMN)
    int documentNumber;
    @DatabaseField(columnName = PAGE_NUMBER_COLUMN)
    int pageNumber;
    /**
     * Stored as text in this pattern, so milliseconds are dropped when the value is written and
     * read back.
     */
    @DatabaseField(columnName = CREATED_COLUMN, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd'T'HH:mm:ss")
    Date created;
    @DatabaseField(columnName = HAS_BEEN_UPLOADED_COLUMN)
    boolean hasBeenUploaded;
    @DatabaseField(columnName = IS_DELETED_COLUMN)
    boolean isDeleted;

    @DatabaseField(columnName = BOOK_ID_COLUMN)
    int bookId;

    /**
     * Copies the REST fields and sets hasBeenUploaded to true. isDeleted stays false, and
     * internalId is left for ORMLite to generate on insert.
     */
    public DBBookmark(Bookmark fromRest, int bookId) {
        this.setId(fromRest.getId());
        this.setRelatedText(fromRest.getRelatedText());
        this.setDocumentNumber(fromRest.getDocumentNumber());
        this.setPageNumber(fromRest.getPageNumber());
        this.setCreated(fromRest.getCreated());
        this.setHasBeenUploaded(true);
        this.setBookId(bookId);
    }

    /**
     * Overwrites the REST-sourced fields in place but keeps internalId, bookId and isDeleted, so
     * an existing row can be updated instead of inserted again.
     */
    public void update(Bookmark newBookmark) {
        this.setId(newBookmark.getId());
        this.setRelatedText(newBookmark.getRelatedText());
        this.setDocumentNumber(newBookmark.getDocumentNumber());
        this.setPageNumber(newBookmark.getPageNumber());
        this.setCreated(newBookmark.getCreated());
        this.setHasBeenUploaded(true);
    }

    public Bookmark toJson() {
        var bookmark = new Bookmark();
        // Unboxing a null Integer would throw, so a missing server id becomes 0.
        bookmark.setId(this.getId() == null ? 0 : this.getId());
        bookmark.setRelatedText(this.getRelatedText());
        bookmark.setPageNumber(this.getPageNumber());
        bookmark.setDocumentNumber(this.getDocumentNumber());
        bookmark.setCreated(this.getCreated());
        return bookmark;
    }

    @Override
    public int getPage() {
        return pageNumber;
    }

    @Override
    public UUID getPartInternalId() {
        return getInternalId();
    }
}
