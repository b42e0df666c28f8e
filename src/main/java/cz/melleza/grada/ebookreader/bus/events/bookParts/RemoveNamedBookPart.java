package cz.melleza.grada.ebookreader.bus.events.bookParts;

import cz.melleza.grada.ebookreader.fragments.dialogs.RemoveBookNamedPartDialogFragment;

import java.util.UUID;

import lombok.Data;

/**
 * The user confirmed removing a bookmark, note or highlight (by internal id).
 */
@Data
public class RemoveNamedBookPart {
    UUID id;
    boolean isPdf;
    RemoveBookNamedPartDialogFragment.NamedPartType type;

    public RemoveNamedBookPart(UUID id, boolean isPdf, RemoveBookNamedPartDialogFragment.NamedPartType type) {
        this.id = id;
        this.isPdf = isPdf;
        this.type = type;
    }
}
