/*
 * Maps one book's metadata to an ORMLite table row keyed by the same integer id that the BookInfo
 * entity carries. The copy constructor turns a BookInfo into a storable row field by field.
 * Lombok's @Data supplies the getters and setters it calls, plus equals, hashCode and toString
 * over every field.
 */
package cz.melleza.grada.ebookreader.db.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import cz.melleza.grada.ebookreader.rest.entities.BookInfo;

import java.util.Date;

import lombok.Data;

@Data
@DatabaseTable(tableName = "DBBookInfo")
public class DBBookInfo {

    /**
     * Each column name is prefixed with the table name, and the stored column is named by the
     * value. Query code can use these constants instead of repeating the strings, and changing a
     * value renames the column.
     */
    public static final String ID_COLUMN = "DBBookInfo_ID_COLUMN";
    public static final String ISBN_COLUMN = "DBBookInfo_ISBN_COLUMN";
    public static final String TITLE_COLUMN = "DBBookInfo_TITLE_COLUMN";
    public static final String SUBTITLE_COLUMN = "DBBookInfo_SUBTITLE_COLUMN";
    public static final String ORIGINAL_TITLE_COLUMN = "DBBookInfo_ORIGINAL_TITLE_COLUMN";
    public static final String AUTHORS_COLUMN = "DBBookInfo_AUTHORS_COLUMN";
    public static final String PUBLISHER_COLUMN = "DBBookInfo_PUBLISHER_COLUMN";
    public static final String BRAND_COLUMN = "DBBookInfo_BRAND_COLUMN";
    public static final String PUBLISH_DATE_COLUMN = "DBBookInfo_PUBLISH_DATE_COLUMN";
    public static final String SHORT_ANNOTATION_COLUMN = "DBBookInfo_SHORT_ANNOTATION_COLUMN";
    public static final String COVER_URL_COLUMN = "DBBookInfo_COVER_URL_COLUMN";
    public static final String FILE_LENGTH_COLUMN = "DBBookInfo_FILE_LENGTH";
    public static final String EBOOK_FORMAT_COLUMN = "DBBookInfo_EBOOK_FORMAT";
    public static final String BOOK_BORROW_ID_COLUMN = "DBBookInfo_BOOK_BORROW_ID_COLUMN";

    /**
     * id = true makes this the primary key without generation, so the value must be set before a
     * create. The copy constructor takes it from BookInfo, so a second row for the same BookInfo
     * id collides with the first.
     */
    @DatabaseField(columnName = ID_COLUMN, id = true)
    int id;
    @DatabaseField(columnName = ISBN_COLUMN)
    String isbn;
    @DatabaseField(columnName = TITLE_COLUMN)
    String title;
    @DatabaseField(columnName = SUBTITLE_COLUMN)
    String subtitle;
    @DatabaseField(columnName = ORIGINAL_TITLE_COLUMN)
    String originalTitle;
    @DatabaseField(columnName = AUTHORS_COLUMN)
    String authors;
    @DatabaseField(columnName = PUBLISHER_COLUMN)
    String publisher;
    @DatabaseField(columnName = BRAND_COLUMN)
    String brand;
    /**
     * Stored as text in this pattern rather than as a native date. The pattern stops at seconds,
     * so milliseconds are lost on a round trip: 10:15:30.750 reads back as 10:15:30.
     */
    @DatabaseField(columnName = PUBLISH_DATE_COLUMN, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd'T'HH:mm:ss")
    Date publishDate;
    @DatabaseField(columnName = SHORT_ANNOTATION_COLUMN)
    String shortAnnotation;
    @DatabaseField(columnName = COVER_URL_COLUMN)
    String coverUrl;
    /**
     * This is a primitive, like bookBorrowId below, so an absent value cannot be represented and
     * reads back as 0.
     */
    @DatabaseField(columnName = FILE_LENGTH_COLUMN)
    long fileLength;
    @DatabaseField(columnName = EBOOK_FORMAT_COLUMN)
    String eBookFormat;
    @DatabaseField(columnName = BOOK_BORROW_ID_COLUMN)
    int bookBorrowId;

    /**
     * ORMLite creates rows read from the database through this no-argument constructor and then
     * fills the fields itself.
     */
    public DBBookInfo() {
    }

    /**
     * Copies every mapped field from the REST entity, with one setter per column. A field added to
     * the table needs both a column above and a matching line here.
     */
    public DBBookInfo(BookInfo bookInfo) {
        setId(bookInfo.getId());
        setIsbn(bookInfo.getIsbn());
        setTitle(bookInfo.getTitle());
        setSubtitle(bookInfo.getSubtitle());
        setOriginalTitle(bookInfo.getOriginalTitle());
        setAuthors(bookInfo.getAuthors());
        setPublisher(bookInfo.getPublisher());
        setBrand(bookInfo.getBrand());
        setPublishDate(bookInfo.getPublishDate());
        setShortAnnotation(bookInfo.getShortAnnotation());
        setCoverUrl(bookInfo.getCoverUrl());
        setFileLength(bookInfo.getFileLength());
        setEBookFormat(bookInfo.getEBookFormat());
        setBookBorrowId(bookInfo.getBookBorrowId());
    }
}
