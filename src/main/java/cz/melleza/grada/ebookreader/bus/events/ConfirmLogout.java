package cz.melleza.grada.ebookreader.bus.events;

import java.util.UUID;

import lombok.Data;

/**
 * The user confirmed the logout dialog with this id.
 */
@Data
public class ConfirmLogout {
    UUID id;

    public ConfirmLogout(UUID id) {
        this.id = id;
    }
}
