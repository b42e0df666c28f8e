package cz.melleza.grada.ebookreader.rest.entities;

import lombok.Data;

/**
 * Error body the server sends with a non-2xx response.
 */
@Data
public class HavitApiError {
    String exceptionType;
}
