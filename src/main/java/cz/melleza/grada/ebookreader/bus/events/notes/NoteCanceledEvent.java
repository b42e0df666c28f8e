/*
 * Lombok data holder carrying only the UUID of one note.
 */
package cz.melleza.grada.ebookreader.bus.events.notes;

import java.util.UUID;

import lombok.Data;

@Data
public class NoteCanceledEvent {
    UUID id;
}
