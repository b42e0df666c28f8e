/*
 * Maps a PDF note between an ORMLite table row and the REST entity PdfNote. Server data comes in
 * through the constructor or update, which copy the same fields, flatten the note's position into
 * version, page and corner columns, and mark the row as uploaded. toJson goes the other way and
 * rebuilds a PdfNote with a nested PdfNotePosition. Lombok's @Data supplies the getters and
 * setters these methods call. The IBookNamedPart interface exposes the page and the local UUID
 * key.
 */
package cz.melleza.grada.ebookreader.db.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import cz.melleza.grada.ebookreader.rest.entities.PdfNote;
import cz.melleza.grada.ebookreader.rest.entities.PdfNotePosition;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import lombok.Data;

@DatabaseTable(tableName = DBPdfNote.TABLE_NAME)
@Data
public class DBPdfNote implements IBookNamedPart, Serializable {
    /**
     * Each column constant starts with the table name, so these names differ from the DBReadInfo
     * columns. The field annotations below refer to these constants.
     */
    public static final String TABLE_NAME = "DBPdfNote";
    public static final String INTERNAL_ID_COLUMN = "DBPdfNote_INTERNAL_ID_COLUMN";
    public static final String ID_COLUMN = "DBPdfNote_ID_COLUMN";
    public static final String NOTE_TEXT_COLUMN = "DBPdfNote_NOTE_TEXT_COLUMN";
    public static final String RELATED_TEXT_COLUMN = "DBPdfNote_RELATED_TEXT_COLUMN";
    public static final String VERSION_COLUMN = "DBPdfNote_VERSION_COLUMN";
    public static final String PAGE_COLUMN = "DBPdfNote_PAGE_COLUMN";
    public static final String X1_COLUMN = "DBPdfNote_X1_COLUMN";
    public static final String Y1_COLUMN = "DBPdfNote_Y1_COLUMN";
    public static final String X2_COLUMN = "DBPdfNote_X2_COLUMN";
    public static final String Y2_COLUMN = "DBPdfNote_Y2_COLUMN";
    public static final String CREATED_COLUMN = "DBPdfNote_CREATED_COLUMN";
    public static final String HAS_BEEN_UPLOADED_COLUMN = "DBPdfNote_HAS_BEEN_UPLOADED_COLUMN";
    public static final String IS_DELETED_COLUMN = "DBPdfNote_IS_DELETED_COLUMN";
    public static final String HAS_CHANGED_COLUMN = "DBPdfNote_HAS_CHANGED_COLUMN";
    public static final String BOOK_ID_COLUMN = "DBPdfNote_BOOK_ID_COLUMN";
    public static final String GROUP_ID_COLUMN = "DBPdfNote_GROUP_ID_COLUMN";
    public static final String GROUP_NAME_COLUMN = "DBPdfNote_GROUP_NAME_COLUMN";
    public static final String IS_GROUP_OWNER_COLUMN = "DBPdfNote_IS_GROUP_OWNER_COLUMN";
    public static final String CAN_WRITE_NEW_TO_GROUP_COLUMN = "DBPdfNote_CAN_WRITE_NEW_TO_GROUP_COLUMN";
    public static final String OWNER_ID_COLUMN = "DBPdfNote_OWNER_ID_COLUMN";
    public static final String OWNER_GIVEN_NAME_COLUMN = "DBPdfNote_OWNER_GIVEN_NAME_COLUMN";
    public static final String OWNER_SUR_NAME_COLUMN = "DBPdfNote_BOOK__COLUMN";
    public static final String CAN_MODIFY_COLUMN = "DBPdfNote_OWNER_SUR_NAME_COLUMN";
    public static final String CAN_DELETE_COLUMN = "DBPdfNote_CAN_DELETE_COLUMN";

    /**
     * Local primary key. With generatedId on a UUID field, ORMLite assigns a random UUID when the
     * row is created, so a row has this key even while id is still null.
     */
    @DatabaseField(generatedId = true, columnName = INTERNAL_ID_COLUMN)
    UUID internalId;

    /**
     * The no-argument constructor leaves this null until a server id is set; toJson sends 0 in
     * that case.
     */
    @DatabaseField(canBeNull = true, columnName = ID_COLUMN)
    Integer id; // id IN server DB - not other dbs

    @DatabaseField(columnName = NOTE_TEXT_COLUMN)
    String noteText;

    @DatabaseField(columnName = RELATED_TEXT_COLUMN)
    String relatedText;

    /**
     * Version, page and the two corner points are stored as flat columns; they come from, and go
     * back into, the note's PdfNotePosition.
     */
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
     * Stored as text in this pattern, so only whole seconds survive; a Date read back from the row
     * has lost any milliseconds.
     */
    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd'T'HH:mm:ss", columnName = CREATED_COLUMN)
    Date created;

    /**
     * Set to true whenever the row is filled from a server PdfNote. hasChanged and isDeleted are
     * not set by the constructor or update, so on a new object they start as false.
     */
    @DatabaseField(columnName = HAS_BEEN_UPLOADED_COLUMN)
    boolean hasBeenUploaded;

    @DatabaseField(columnName = IS_DELETED_COLUMN)
    boolean isDeleted;

    @DatabaseField(columnName = HAS_CHANGED_COLUMN)
    boolean hasChanged;

    @DatabaseField(columnName = BOOK_ID_COLUMN)
    int bookId;

    @DatabaseField(columnName = GROUP_ID_COLUMN)
    int groupId;

    @DatabaseField(columnName = GROUP_NAME_COLUMN)
    String groupName;

    @DatabaseField(columnName = IS_GROUP_OWNER_COLUMN)
    boolean isGroupOwner;

    @DatabaseField(columnName = CAN_WRITE_NEW_TO_GROUP_COLUMN)
    boolean canWriteNewToGroup;

    @DatabaseField(columnName = OWNER_ID_COLUMN)
    int ownerID;

    @DatabaseField(canBeNull = true, columnName = OWNER_GIVEN_NAME_COLUMN)
    String ownerGivenName;

    @DatabaseField(canBeNull = true, columnName = OWNER_SUR_NAME_COLUMN)
    String ownerSurName;

    @DatabaseField(columnName = CAN_MODIFY_COLUMN)
    boolean canModify;

    @DatabaseField(columnName = CAN_DELETE_COLUMN)
    boolean canDelete;

    public DBPdfNote() {
    }

    /**
     * Builds a row from a server note. Group details and bookId come from the caller rather than
     * from note. Both note and note.getPosition() must be non-null, or the getter calls throw
     * NullPointerException.
     */
    public DBPdfNote(int groupId, String groupName, boolean isGroupOwner, boolean canWriteNewToGroup, PdfNote note, int bookId) {
        this.setId(note.getId());
        this.setNoteText(note.getNoteText());
        this.setRelatedText(note.getRelatedText());
        this.setVersion(note.getPosition().getVersion());
        this.setPage(note.getPosition().getPage());
        this.setX1(note.getPosition().getX1());
        this.setY1(note.getPosition().getY1());
        this.setX2(note.getPosition().getX2());
        this.setY2(note.getPosition().getY2());
        this.setCreated(note.getCreated());
        this.setHasBeenUploaded(true);
        this.setBookId(bookId);
        this.setGroupId(groupId);
        this.setGroupName(groupName);
        this.setGroupOwner(isGroupOwner);
        this.setCanWriteNewToGroup(canWriteNewToGroup);
        this.setOwnerID(note.getOwnerId());
        this.setOwnerGivenName(note.getOwnerGivenName());
        this.setOwnerSurName(note.getOwnerSurName());
        this.setCanModify(note.isCanModify());
        this.setCanDelete(note.isCanDelete());
    }

    /**
     * Builds the REST form of the note. Only the id, the two texts, the group id (sent as
     * bookNoteCollectionId), the position and created are copied. Owner details, permission flags,
     * sync flags and bookId are not sent.
     */
    public PdfNote toJson() {
        PdfNote note = new PdfNote();

        // Example: a row whose id is null produces a PdfNote with id 0.
        note.setId(this.getId() == null ? 0 : this.getId());
        note.setNoteText(this.getNoteText());
        note.setRelatedText(this.getRelatedText());
        note.setBookNoteCollectionId(this.getGroupId());

        // A fresh position object is built on each call, so the returned note shares no state with
        // this row.
        PdfNotePosition pozice = new PdfNotePosition();
        pozice.setVersion(this.getVersion());
        pozice.setPage(this.getPage());
        pozice.setX1(this.getX1());
        pozice.setY1(this.getY1());
        pozice.setX2(this.getX2());
        pozice.setY2(this.getY2());

        note.setPosition(pozice);

        note.setCreated(this.getCreated());

        return note;
    }

    /**
     * Copies exactly the same fields as the constructor onto an existing row, and keeps internalId
     * so the stored row can be updated in place. hasChanged and isDeleted keep their current
     * values. Any change to the field mapping has to be made here and in the constructor.
     */
    public void update(int groupId, String groupName, boolean isGroupOwner, boolean canWriteNewToGroup, PdfNote note, int bookId) {
        this.setId(note.getId());
        this.setNoteText(note.getNoteText());
        this.setRelatedText(note.getRelatedText());
        this.setVersion(note.getPosition().getVersion());
        this.setPage(note.getPosition().getPage());
        this.setX1(note.getPosition().getX1());
        this.setY1(note.getPosition().getY1());
        this.setX2(note.getPosition().getX2());
        this.setY2(note.getPosition().getY2());
        this.setCreated(note.getCreated());
        this.setHasBeenUploaded(true);
        this.setBookId(bookId);
        this.setGroupId(groupId);
        this.setGroupName(groupName);
        this.setGroupOwner(isGroupOwner);
        this.setCanWriteNewToGroup(canWriteNewToGroup);
        this.setOwnerID(note.getOwnerId());
        this.setOwnerGivenName(note.getOwnerGivenName());
        this.setOwnerSurName(note.getOwnerSurName());
        this.setCanModify(note.isCanModify());
        this.setCanDelete(note.isCanDelete());
    }

    /**
     * Declared explicitly to implement IBookNamedPart; it returns the same field that Lombok's
     * getter would.
     */
    @Override
    public int getPage() {
        return this.page;
    }

    /**
     * Returns the local UUID key, not the server id, as the identifier of the part.
     */
    @Override
    public UUID getPartInternalId() {
        return this.getInternalId();
    }
}
