/*
 * A plain Lombok bean. The wireless and dhcp flags and the address, wireless and DNS fields are
 * all independent, so any combination of them can be built.
 */
package se.tortevio.basesupport.pojo.poster;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import se.tortevio.serverapi.enums.WLanType;

/**
 * The network settings to write to a poster: wired or wireless, DHCP or a static address.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PosterNetworkConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean wireless;
    private boolean dhcp;
    private WLanType wlanType;
    private String networkName;
    private String preSharedKey;
    private String identity;
    private String ipAddress;
    private String netmask;
    private String gateway;
    /**
     * All DNS servers share this one string field.
     */
    private String dnsNameServers;
}
