/*
 * Maps one reading record for a book, made up of the page, the duration and the access time,
 * between an ORMLite row and the REST ReadInfo entity. toJson copies those three values and leaves
 * the local key and bookId out.
 */
package cz.melleza.grada.ebookreader.db.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import cz.melleza.grada.ebookreader.rest.entities.ReadInfo;

import java.util.Date;
import java.util.UUID;

import lombok.Data;

@DatabaseTable(tableName = "DBReadInfo")
@Data
public class DBReadInfo {
    public static final String INTERNAL_ID_COLUMN = "DBReadInfo_INTERNAL_ID_COLUMN";
    public static final String PAGE_COLUMN = "DBReadInfo_PAGE_COLUMN";
    public static final String DURATION_COLUMN = "DBReadInfo_DURATION_COLUMN";
    public static final String ACCESS_DATE_COLUMN = "DBReadInfo_ACCESS_DATE_COLUMN";
    public static final String BOOK_ID_COLUMN = "DBReadInfo_BOOK_ID_COLUMN";

    /**
     * ORMLite assigns a random UUID here when the row is created.
     */
    @DatabaseField(generatedId = true, columnName = INTERNAL_ID_COLUMN)
    UUID internalId;

    @DatabaseField(columnName = PAGE_COLUMN)
    int page;

    @DatabaseField(columnName = DURATION_COLUMN)
    long duration;

    /**
     * Stored as text in this pattern, so the access time keeps whole seconds only.
     */
    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd'T'HH:mm:ss", columnName = ACCESS_DATE_COLUMN)
    Date accessDate;

    @DatabaseField(columnName = BOOK_ID_COLUMN)
    int bookId;

    public DBReadInfo() {
    }

    /**
     * Returns a new ReadInfo on each call.
     */
    public ReadInfo toJson() {
        ReadInfo info = new ReadInfo();
        info.setPage(this.getPage());
        info.setDuration(this.getDuration());
        info.setAccessDate(this.getAccessDate());

        return info;
    }
}
