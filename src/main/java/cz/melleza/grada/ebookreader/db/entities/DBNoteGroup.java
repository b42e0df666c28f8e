/*
 * Stores one note group for a book as an ORMLite row, built from either an EPUB or a PDF group
 * received over REST. Both constructors take the group's id, name, ownership and write permission
 * and tie them to the given book id. The update methods copy the name and flags again but leave
 * the group id and book id as they were.
 */
package cz.melleza.grada.ebookreader.db.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import cz.melleza.grada.ebookreader.rest.entities.EPubNoteGroup;
import cz.melleza.grada.ebookreader.rest.entities.PdfNoteGroup;

import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

@DatabaseTable(tableName = "DBNoteGroup")
@Data
@NoArgsConstructor
public class DBNoteGroup {

    public static final String INTERNAL_ID_COLUMN = "DBNoteGroup_INTERNAL_ID_COLUMN";
    public static final String GROUP_ID_COLUMN = "DBNoteGroup_GROUP_ID_COLUMN";
    public static final String GROUP_NAME_COLUMN = "DBNoteGroup_GROUP_NAME_COLUMN";
    public static final String IS_GROUP_OWNER_COLUMN = "DBNoteGroup_IS_GROUP_OWNER_COLUMN";
    public static final String CAN_WRITE_NEW_TO_GROUP_COLUMN = "DBNoteGroup_CAN_WRITE_NEW_TO_GROUP_COLUMN";
    public static final String BOOK_ID_COLUMN = "DBNoteGroup_BOOK_ID_COLUMN";

    @DatabaseField(generatedId = true, columnName = INTERNAL_ID_COLUMN)
    UUID internalId;

    @DatabaseField(columnName = GROUP_ID_COLUMN)
    int id;

    @DatabaseField(columnName = BOOK_ID_COLUMN)
    int bookId;

    @DatabaseField(columnName = GROUP_NAME_COLUMN)
    String groupName;

    @DatabaseField(columnName = IS_GROUP_OWNER_COLUMN)
    boolean isGroupOwner;

    @DatabaseField(columnName = CAN_WRITE_NEW_TO_GROUP_COLUMN)
    boolean canWriteNewToGroup;

    /**
     * noteGroup must be non-null; isOwner maps to isGroupOwner and isCanWriteNew to
     * canWriteNewToGroup.
     */
    public DBNoteGroup(EPubNoteGroup noteGroup, int bookId) {
        this.setId(noteGroup.getId());
        this.setBookId(bookId);
        this.setCanWriteNewToGroup(noteGroup.isCanWriteNew());
        this.setGroupName(noteGroup.getName());
        this.setGroupOwner(noteGroup.isOwner());
    }

    /**
     * Same mapping as the EPUB constructor, for a PDF group.
     */
    public DBNoteGroup(PdfNoteGroup noteGroup, int bookId) {
        this.setId(noteGroup.getId());
        this.setBookId(bookId);
        this.setCanWriteNewToGroup(noteGroup.isCanWriteNew());
        this.setGroupName(noteGroup.getName());
        this.setGroupOwner(noteGroup.isOwner());
    }

    /**
     * Refreshes the name and both flags; setBookId receives the current bookId, so the book link
     * is unchanged, and the id is not read from noteGroup.
     */
    public void update(EPubNoteGroup noteGroup) {
        this.setBookId(this.bookId);
        this.setCanWriteNewToGroup(noteGroup.isCanWriteNew());
        this.setGroupName(noteGroup.getName());
        this.setGroupOwner(noteGroup.isOwner());
    }

    /**
     * Same as the EPUB update, reading the fields from a PDF group.
     */
    public void update(PdfNoteGroup noteGroup) {
        this.setBookId(this.bookId);
        this.setCanWriteNewToGroup(noteGroup.isCanWriteNew());
        this.setGroupName(noteGroup.getName());
        this.setGroupOwner(noteGroup.isOwner());
    }
}
