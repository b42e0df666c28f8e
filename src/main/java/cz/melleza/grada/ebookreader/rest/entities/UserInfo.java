/*
 * Lombok @Data bean returned by the userinfo endpoint, holding account, subscription, lease-limit
 * and device key fields.
 */
package cz.melleza.grada.ebookreader.rest.entities;

import java.util.Date;

import lombok.Data;

@Data
public class UserInfo
{
    String userName;
    String organizationName;
    Date subscriptionExpiryDate;
    int maxLeases;
    int deviceId;
    String deviceEncryptionKey;
    int activeOfflineBorrowsSoftUserLimit;
}
