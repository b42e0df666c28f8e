/*
 * Stores a PDF highlight as an ORMLite table row and converts it to and from the REST
 * `PdfHilight`, whose rectangle sits in a nested `PdfHilightPosition` but is kept here as flat
 * columns. Rows are created from server data through the constructor, refreshed through `update`,
 * and turned back into REST form by `toJson`. Lombok's `@Data` generates the accessors that these
 * conversions call.
 */
package cz.melleza.grada.ebookreader.db.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import cz.melleza.grada.ebookreader.rest.entities.PdfHilight;
import cz.melleza.grada.ebookreader.rest.entities.PdfHilightPosition;

import java.util.Date;
import java.util.UUID;

import lombok.Data;

@DatabaseTable(tableName = "DBPdfHilight")
@Data
public class DBPdfHilight implements IBookNamedPart {

    public static final String INTERNAL_ID_COLUMN = "DBPdfHilight_INTERNAL_ID_COLUMN";
    public static final String ID_COLUMN = "DBPdfHilight_ID_COLUMN";
    public static final String RELATED_TEXT_COLUMN = "DBPdfHilight_RELATED_TEXT_COLUMN";
    public static final String VERSION_COLUMN = "DBPdfHilight_VERSION_COLUMN";
    public static final String PAGE_COLUMN = "DBPdfHilight_PAGE_COLUMN";
    public static final String X1_COLUMN = "DBPdfHilight_X1_COLUMN";
    public static final String Y1_COLUMN = "DBPdfHilight_Y1_COLUMN";
    public static final String X2_COLUMN = "DBPdfHilight_X2_COLUMN";
    public static final String Y2_COLUMN = "DBPdfHilight_Y2_COLUMN";
    public static final String CREATED_COLUMN = "DBPdfHilight_CREATED_COLUMN";
    public static final String HAS_BEEN_UPLOADED_COLUMN = "DBPdfHilight_HAS_BEEN_UPLOADED_COLUMN";
    public static final String IS_DELETED_COLUMN = "DBPdfHilight_IS_DELETED_COLUMN";
    public static final String BOOK_ID_COLUMN = "DBPdfHilight_BOOK_ID_COLUMN";

    /**
     * Local primary key that ORMLite generates on insert, so a row has an identity before the
     * server assigns `id`.
     */
    @DatabaseField(generatedId = true, columnName = INTERNAL_ID_COLUMN)
    UUID internalId;

    /**
     * Server-side id, which may be null for a highlight that has not yet gone to the server;
     * `toJson` sends 0 in that case.
     */
    @DatabaseField(canBeNull = true, columnName = ID_COLUMN)
    Integer id;

    @DatabaseField(columnName = RELATED_TEXT_COLUMN)
    String relatedText;

    @DatabaseField(columnName = VERSION_COLUMN)
    int version;

    @DatabaseField(columnName = PAGE_COLUMN)
    int page;

    @DatabaseField(columnName = X1_COLUMN)
    int x1;

    @DatabaseField(columnName = Y1_COLUMN)
    int y1;

    @DatabaseField(columnName = X2_COLUMN)
    int x2;

    @DatabaseField(columnName = Y2_COLUMN)
    int y2;

    /**
     * Stored as text with second precision and no time-zone field, so milliseconds are lost on a
     * save and reload.
     */
    @DatabaseField(columnName = CREATED_COLUMN, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd'T'HH:mm:ss")
    Date created;

    @DatabaseField(columnName = HAS_BEEN_UPLOADED_COLUMN)
    boolean hasBeenUploaded;

    @DatabaseField(columnName = IS_DELETED_COLUMN)
    boolean isDeleted;

    @DatabaseField(columnName = BOOK_ID_COLUMN)
    int bookId;

    public DBPdfHilight() {
    }

    /**
     * Copies a highlight received from the server, so it is marked as already uploaded;
     * `getPosition()` must not be null or this throws a NullPointerException.
     */
    public DBPdfHilight(PdfHilight pdfHilight, int bookId) {
        setId(pdfHilight.getId());
        setRelatedText(pdfHilight.getRelatedText());
        setVersion(pdfHilight.getPosition().getVersion());
        setPage(pdfHilight.getPosition().getPage());
        setX1(pdfHilight.getPosition().getX1());
        setY1(pdfHilight.getPosition().getY1());
        setX2(pdfHilight.getPosition().getX2());
        setY2(pdfHilight.getPosition().getY2());
        setCreated(pdfHilight.getCreated());
        setHasBeenUploaded(true);
        setBookId(bookId);
    }

    /**
     * Builds a fresh REST object; the local-only fields (internal id, upload and delete flags,
     * book id) are not carried over. A null `id` becomes 0, for example.
     */
    public PdfHilight toJson() {
        PdfHilight pdfHilight = new PdfHilight();

        pdfHilight.setId(getId() == null ? 0 : getId().intValue());
        pdfHilight.setRelatedText(getRelatedText());
        PdfHilightPosition pdfHilightPosition = new PdfHilightPosition();
        pdfHilightPosition.setVersion(getVersion());
        pdfHilightPosition.setPage(getPage());
        pdfHilightPosition.setX1(getX1());
        pdfHilightPosition.setY1(getY1());
        pdfHilightPosition.setX2(getX2());
        pdfHilightPosition.setY2(getY2());
        pdfHilight.setPosition(pdfHilightPosition);
        pdfHilight.setCreated(getCreated());

        return pdfHilight;
    }

    @Override
    public int getPage() {
        return page;
    }

    /**
     * Exposes the local UUID rather than the server `id`, so the part can be identified even
     * before upload.
     */
    @Override
    public UUID getPartInternalId() {
        return getInternalId();
    }

    /**
     * Overwrites the content fields from the REST copy but keeps `id`, `internalId` and
     * `isDeleted`; the position must not be null.
     */
    public void update(PdfHilight pdfHilight) {
        setRelatedText(pdfHilight.getRelatedText());
        setVersion(pdfHilight.getPosition().getVersion());
        setPage(pdfHilight.getPosition().getPage());
        setX1(pdfHilight.getPosition().getX1());
        setY1(pdfHilight.getPosition().getY1());
        setX2(pdfHilight.getPosition().getX2());
        setY2(pdfHilight.getPosition().getY2());
        setCreated(pdfHilight.getCreated());
        setHasBeenUploaded(true);
        setBookId(bookId);
    }
}
