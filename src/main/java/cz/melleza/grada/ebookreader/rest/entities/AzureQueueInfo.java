package cz.melleza.grada.ebookreader.rest.entities;

import java.util.Date;

import lombok.Data;

/**
 * Read-report queue access returned by api/devices/readreport/sastoken; the token is the full SAS URL.
 */
@Data
public class AzureQueueInfo {
    String token;
    Date expiryDate;
}
