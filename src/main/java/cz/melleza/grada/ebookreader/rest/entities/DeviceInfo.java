/*
 * Plain data holder whose accessors Lombok's @Data generates.
 */
package cz.melleza.grada.ebookreader.rest.entities;

import lombok.Data;

/**
 * Body of api/devices/deviceinfo.
 */
@Data
public class DeviceInfo {
    String applicationVersion;
    String name;
    String platform;
}
