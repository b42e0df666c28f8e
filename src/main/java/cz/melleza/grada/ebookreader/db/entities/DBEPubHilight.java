/*
 * Persists an EPUB highlight in a local ORMLite table and converts it to and from the REST
 * EPubHilight type. The REST type holds its position in a nested EPubHilightPosition, which is
 * flattened here into document number, serialized selection and segment number columns. Rows built
 * or refreshed from REST data are marked as uploaded. toJson rebuilds the nested position and maps
 * a missing server id to 0. Through IBookNamedPart the segment number is reported as the page, so
 * highlights can be handled alongside bookmarks.
 */
package cz.melleza.grada.ebookreader.db.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import cz.melleza.grada.ebookreader.rest.entities.EPubHilight;
import cz.melleza.grada.ebookreader.rest.entities.EPubHilightPosition;

import java.util.Date;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

@DatabaseTable(tableName = "DBEPubHilight")
@Data
@NoArgsConstructor
public class DBEPubHilight implements IBookNamedPart  {
    public static final String INTERNAL_ID_COLUMN = "DBEPubHilight_INTERNAL_ID_COLUMN";
    public static final String ID_COLUMN = "DBEPubHilight_ID_COLUMN";
    public static final String RELATED_TEXT_COLUMN = "DBEPubHilight_RELATED_TEXT_COLUMN";
    public static final String DOCUMENT_NUMBER_COLUMN = "DBEPubHilight_DOCUMENT_NUMBER_COLUMN";
    public static final String SERIALIZED_SELECTION_COLUMN = "DBEPubHilight_SERIALIZED_SELECTION_COLUMN";
    public static final String CREATED_COLUMN = "DBEPubHilight_CREATED_COLUMN";
    public static final String HAS_BEEN_UPLOADED_COLUMN = "DBEPubHilight_HAS_BEEN_UPLOADED_COLUMN";
    public static final String IS_DELETED_COLUMN = "DBEPubHilight_IS_DELETED_COLUMN";
    public static final String BOOK_ID_COLUMN = "DBEPubHilight_BOOK_ID_COLUMN";
    public static final String SEGMENT_NUMBER_COLUMN = "DBEPubHilight_SEGMENT_NUMBER_COLUMN";
    @DatabaseField(generatedId = true, columnName = INTERNAL_ID_COLUMN)
    UUID internalId;
    @DatabaseField(columnName = ID_COLUMN, canBeNull = true)
    Integer id;
    @DatabaseField(columnName = RELATED_TEXT_COLUMN)
    String relatedText;
    @DatabaseField(columnName = DOCUMENT_NUMBER_COLUMN)
    int documentNumber;
    @DatabaseField(columnName = SERIALIZED_SELECTION_COLUMN)
    String serializedSelection;
    /**
     * Stored as text in this pattern, so any sub-second part of the date is lost when it is
     * written and read back.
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
     * getPage returns this value, so it stands in for a page number for this entity.
     */
    @DatabaseField(columnName = SEGMENT_NUMBER_COLUMN)
    int segmentNumber;


    /**
     * Reads three columns from fromRest.getPosition(), so a REST highlight with a null position
     * makes this throw a NullPointerException. A null id is kept as is.
     */
    public DBEPubHilight(EPubHilight fromRest, int bookId) {
        this.setId(fromRest.getId());
        this.setRelatedText(fromRest.getRelatedText());
        this.setDocumentNumber(fromRest.getPosition().getDocumentNumber());
        this.setSerializedSelection(fromRest.getPosition().getSerializedSelection());
        this.setCreated(fromRest.getCreated());
        this.setHasBeenUploaded(true);
        this.setBookId(bookId);
        this.setSegmentNumber(fromRest.getPosition().getSegmentNumber());
    }

    public EPubHilight toJson() {
        var hilight = new EPubHilight();
        // A null server id becomes 0 instead of failing on unboxing.
        hilight.setId(this.getId() == null ? 0 : this.getId());
        hilight.setRelatedText(this.getRelatedText());

        var position = new EPubHilightPosition();
        position.setDocumentNumber(this.getDocumentNumber());
        position.setSerializedSelection(this.getSerializedSelection());
        position.setSegmentNumber(this.getSegmentNumber());
        hilight.setPosition(position);
        hilight.setCreated(this.getCreated());
        return hilight;
    }

    /**
     * Returns the segment number in place of a page, since this entity has no page number column.
     */
    @Override
    public int getPage() {
        return segmentNumber;
    }

    @Override
    public UUID getPartInternalId() {
        return getInternalId();
    }

    /**
     * Refreshes the text, position and creation date in place and marks the row uploaded. The
     * server id is not read from newHilight, and internalId and isDeleted are kept.
     */
    public void update(EPubHilight newHilight) {
        this.setRelatedText(newHilight.getRelatedText());
        this.setDocumentNumber(newHilight.getPosition().getDocumentNumber());
        this.setSerializedSelection(newHilight.getPosition().getSerializedSelection());
        this.setCreated(newHilight.getCreated());
        this.setHasBeenUploaded(true);
        this.setBookId(bookId);
        this.setSegmentNumber(newHilight.getPosition().getSegmentNumber());
    }
}
