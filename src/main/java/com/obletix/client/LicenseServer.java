/*
 * Maps each deployment stage to its license server host; STAGING and PREPROD share one host.
 */
package com.obletix.client;

public enum LicenseServer {
  STAGING("license.alpha.example"), 
  PREPROD("license.alpha.example"), 
  PROD("license.beta.example");

  public final String licenseServerUrl;

  LicenseServer(String licenseServerUrl) {
    this.licenseServerUrl = licenseServerUrl;
  }
}
