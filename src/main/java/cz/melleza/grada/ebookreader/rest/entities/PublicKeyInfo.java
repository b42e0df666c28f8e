package cz.melleza.grada.ebookreader.rest.entities;

import lombok.Data;

/**
 * Body of api/devices/key: the device's public key and its format ("xml").
 */
@Data
public class PublicKeyInfo {
    String keyFormat;
    String key;
}
