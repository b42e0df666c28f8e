/*
 * Stores, as an ORMLite table row, a single book id under a generated UUID key.
 */
package cz.melleza.grada.ebookreader.db.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

@DatabaseTable(tableName = "DBBookToDelete")
@Data
@NoArgsConstructor
public class DBBookToDelete {
    public static final String ID_COLUMN = "DBBookToDelete_ID_COLUMN";
    public static final String BOOK_ID_COLUMN = "DBBookToDelete_BOOK_ID_COLUMN";
    /**
     * ORMLite generates this UUID on insert, so a row built with the constructor has a null id
     * until it is saved.
     */
    @DatabaseField(generatedId = true, columnName = ID_COLUMN)
    UUID id;

    @DatabaseField(columnName = BOOK_ID_COLUMN)
    int bookId;

    public DBBookToDelete(int bookId) {
        this.setBookId(bookId);
    }
}
