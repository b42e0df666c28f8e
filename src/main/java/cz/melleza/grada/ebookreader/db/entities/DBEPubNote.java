/*
 * Maps one EPUB note between the REST model EPubNote and an ORMLite table row, so notes fetched
 * from the server can be stored locally and sent back. The constructor builds a row from an
 * EPubNote plus its group and book data, and update overwrites an existing row's fields from the
 * same inputs. toJson goes the other way but carries back only the id, text, group id, position
 * and creation time. Through IBookNamedPart, getPage and getPartInternalId expose the segment
 * number and the local UUID.
 */
package cz.melleza.grada.ebookreader.db.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import cz.melleza.grada.ebookreader.rest.entities.EPubNote;
import cz.melleza.grada.ebookreader.rest.entities.EPubNotePosition;

import java.util.Date;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

@DatabaseTable(tableName = DBEPubNote.TABLE_NAME)
@Data
@NoArgsConstructor
public class DBEPubNote implements IBookNamedPart {

    /**
     * These strings are the stored column names, so changing a value points the mapping at a
     * different column and rows already on disk are no longer read into that field.
     */
    public static final String INTERNAL_ID_COLUMN = "EPubNote_INTERNAL_ID_COLUMN";
    public static final String ID_COLUMN = "EPubNote_ID_COLUMN";
    public static final String NOTE_TEXT_COLUMN = "EPubNote_NOTE_TEXT_COLUMN";
    public static final String RELATED_TEXT_COLUMN = "EPubNote_RELATED_TEXT_COLUMN";
    public static final String SERIALIZED_SELECTION_COLUMN = "EPubNote_SERIALIZED_SELECTION_COLUMN";
    public static final String SEGMENT_NUMBER_COLUMN = "EPubNote_SEGMENT_NUMBER_COLUMN";
    public static final String DOCUMENT_NUMBER_COLUMN = "EPubNote_DOCUMENT_NUMBER_COLUMN";
    public static final String CREATED_COLUMN = "EPubNote_CREATED_COLUMN";
    public static final String HAS_BEEN_UPLOADED_COLUMN = "EPubNote_HAS_BEEN_UPLOADED_COLUMN";
    public static final String HAS_CHANGED_COLUMN = "EPubNote_HAS_CHANGED_COLUMN";
    public static final String IS_DELETED_COLUMN = "EPubNote_IS_DELETED_COLUMN";

    public static final String BOOK_ID_COLUMN = "EPubNote_BOOK_ID_COLUMN";

    public static final String GROUP_ID_COLUMN = "EPubNote_GROUP_ID_COLUMN";
    public static final String GROUP_NAME_COLUMN = "EPubNote_GROUP_NAME_COLUMN";
    public static final String IS_GROUP_OWNER_COLUMN = "EPubNote_IS_GROUP_OWNER_COLUMN";
    public static final String CAN_WRITE_NEW_TO_GROUP_COLUMN = "EPubNote_CAN_WRITE_NEW_TO_GROUP_COLUMN";

    public static final String OWNER_ID_COLUMN = "EPubNote_OWNER_ID_COLUMN";
    public static final String OWNER_GIVEN_NAME_COLUMN = "EPubNote_OWNER_GIVEN_NAME_COLUMN";
    public static final String OWNER_SUR_NAME_COLUMN = "EPubNote_BOOK__COLUMN";
    public static final String CAN_MODIFY_COLUMN = "EPubNote_OWNER_SUR_NAME_COLUMN";
    public static final String CAN_DELETE_COLUMN = "EPubNote_CAN_DELETE_COLUMN";
    public static final String TABLE_NAME = "DBEPubNote";

    /**
     * Local primary key: ORMLite creates a UUID when the row is inserted, so it stays null on an
     * object that has not been created in the database yet.
     */
    @DatabaseField(generatedId = true, columnName = INTERNAL_ID_COLUMN)
    UUID internalId;

    /**
     * Nullable, unlike the other numeric fields; toJson sends 0 when it is null.
     */
    @DatabaseField(columnName = ID_COLUMN, canBeNull = true)
    Integer id;

    @DatabaseField(columnName = NOTE_TEXT_COLUMN)
    String noteText;

    @DatabaseField(columnName = RELATED_TEXT_COLUMN)
    String relatedText;

    @DatabaseField(columnName = SERIALIZED_SELECTION_COLUMN)
    String serializedSelection;

    /**
     * Segment number (Page number)
     */
    @DatabaseField(columnName = SEGMENT_NUMBER_COLUMN)
    int segmentNumber;

    @DatabaseField(columnName = DOCUMENT_NUMBER_COLUMN)
    int documentNumber;

    /**
     * Stored as text in the given pattern, so only whole seconds survive a save and load, and no
     * time zone is written.
     */
    @DatabaseField(columnName = CREATED_COLUMN, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd'T'HH:mm:ss")
    Date created;

    @DatabaseField(columnName = HAS_BEEN_UPLOADED_COLUMN)
    boolean hasBeenUploaded;

    /**
     * Neither the constructor nor update sets this flag, so its value is kept when a row is
     * refreshed from the server.
     */
    @DatabaseField(columnName = HAS_CHANGED_COLUMN)
    boolean hasChanged;

    /**
     * Like hasChanged, this is left untouched by the constructor and update.
     */
    @DatabaseField(columnName = IS_DELETED_COLUMN)
    boolean isDeleted;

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

    @DatabaseField(columnName = OWNER_GIVEN_NAME_COLUMN, canBeNull = true)
    String ownerGivenName;

    @DatabaseField(columnName = OWNER_SUR_NAME_COLUMN, canBeNull = true)
    String ownerSurName;

    @DatabaseField(columnName = CAN_MODIFY_COLUMN)
    boolean canModify;

    @DatabaseField(columnName = CAN_DELETE_COLUMN)
    boolean canDelete;

    /**
     * The note id comes from eNote. eNote and its position must be non-null. The note is marked
     * as uploaded, and hasChanged and isDeleted keep their default of false.
     */
    public DBEPubNote(int groupId, String groupName, boolean isGroupOwner, boolean canWriteNewGroup, EPubNote eNote, int bookId) {
        this.setId(eNote.getId());
        this.setNoteText(eNote.getNoteText());
        this.setRelatedText(eNote.getRelatedText());
        this.setDocumentNumber(eNote.getPosition().getDocumentNumber());
        this.setSerializedSelection(eNote.getPosition().getSerializedSelection());
        this.setCreated(eNote.getCreated());
        this.setHasBeenUploaded(true);
        this.setBookId(bookId);
        this.setGroupId(groupId);
        this.setGroupName(groupName);
        this.setGroupOwner(isGroupOwner);
        this.setCanWriteNewToGroup(canWriteNewGroup);
        this.setOwnerID(eNote.getOwnerId());
        this.setOwnerGivenName(eNote.getOwnerGivenName());
        this.setOwnerSurName(eNote.getOwnerSurName());
        this.setCanModify(eNote.isCanModify());
        this.setCanDelete(eNote.isCanDelete());
        this.setSegmentNumber(eNote.getPosition().getSegmentNumber());
    }

    /**
     * Builds a new EPubNote for sending. Owner names, permissions, the book id and the local flags
     * are not copied; the group id goes into bookNoteCollectionId.
     */
    public EPubNote toJson() {
        EPubNote result = new EPubNote();
        // A null id is sent as 0, so a row with no id still produces a valid int field.
        result.setId(this.getId() == null ? 0 : this.getId());
        result.setNoteText(this.getNoteText());
        result.setRelatedText(this.getRelatedText());
        result.setBookNoteCollectionId(this.getGroupId());
        // A fresh position object is filled from the three stored position fields, so the result
        // shares no state with this row.
        EPubNotePosition position = new EPubNotePosition();
        position.setDocumentNumber(this.getDocumentNumber());
        position.setSerializedSelection(this.getSerializedSelection());
        position.setSegmentNumber(this.getSegmentNumber());
        result.setPosition(position);
        result.setCreated(this.getCreated());

        return result;
    }

    /**
     * Does the same assignments as the constructor, including the id from eNote, so calling it on
     * a loaded row refreshes every mapped field except internalId, hasChanged and isDeleted. eNote
     * and its position must be non-null.
     */
    public void update(int groupId, String groupName, boolean isGroupOwner, boolean canWriteNewGroup, EPubNote eNote, int bookId) {
        this.setId(eNote.getId());
        this.setNoteText(eNote.getNoteText());
        this.setRelatedText(eNote.getRelatedText());
        this.setDocumentNumber(eNote.getPosition().getDocumentNumber());
        this.setSerializedSelection(eNote.getPosition().getSerializedSelection());
        this.setCreated(eNote.getCreated());
        this.setHasBeenUploaded(true);
        this.setBookId(bookId);
        this.setGroupId(groupId);
        this.setGroupName(groupName);
        this.setGroupOwner(isGroupOwner);
        this.setCanWriteNewToGroup(canWriteNewGroup);
        this.setOwnerID(eNote.getOwnerId());
        this.setOwnerGivenName(eNote.getOwnerGivenName());
        this.setOwnerSurName(eNote.getOwnerSurName());
        this.setCanModify(eNote.isCanModify());
        this.setCanDelete(eNote.isCanDelete());
        this.setSegmentNumber(eNote.getPosition().getSegmentNumber());
    }

    @Override
    public int getPage() {
        return segmentNumber;
    }

    @Override
    public UUID getPartInternalId() {
        return getInternalId();
    }

}
