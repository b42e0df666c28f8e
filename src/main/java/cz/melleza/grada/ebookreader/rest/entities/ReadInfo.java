package cz.melleza.grada.ebookreader.rest.entities;

import java.util.Date;

import lombok.Data;

/**
 * One page view for the read report; duration is in seconds.
 */
@Data
public class ReadInfo {
    int page;
    long duration;
    Date accessDate;
}
