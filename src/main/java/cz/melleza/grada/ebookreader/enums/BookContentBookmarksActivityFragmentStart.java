package cz.melleza.grada.ebookreader.enums;

/**
 * Enum for instruction which fragment display from book content/bookmarks activity
 */
public enum BookContentBookmarksActivityFragmentStart {
    /**
     * Show chapter content
     */
    Content,
    /**
     * Show book bookmarks
     */
    Bookmarks
}
