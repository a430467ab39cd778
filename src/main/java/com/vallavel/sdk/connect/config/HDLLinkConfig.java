/*
 * HDLAuthSocket writes this state and HDLSocket reads the IP from it to connect;
 * setCertified(null, null) ends certification.
 */
package com.vallavel.sdk.connect.config;

// The selected network, and the OID and gateway IP that authentication returned.
public class HDLLinkConfig {

  private static final HDLLinkConfig instance = new HDLLinkConfig();

  /**
   * Volatile because the receive, timer and caller threads read and write these without a lock.
   */
  private volatile String networkName;
  private volatile String parentOid;
  private volatile String ipAddress;

  public static HDLLinkConfig getInstance() {
    return instance;
  }

  /**
   * Certified means an OID is stored, whatever the IP; a network/deleted push clears it.
   */
  public boolean checkIfCertified() {
    return parentOid != null;
  }

  public String getNetworkName() {
    return networkName;
  }

  public void setNetworkName(String networkName) {
    this.networkName = networkName;
  }

  public String getParentOid() {
    return parentOid;
  }

  public String getIpAddress() {
    return ipAddress;
  }

  public void setCertified(String parentOid, String ipAddress) {
    this.parentOid = parentOid;
    this.ipAddress = ipAddress;
  }
}
