/*
 * Tags each callback with the collector that produced it; each constant carries a lowercase key.
 */
package com.lanlera.PhoneDoctorPlus.app;

public enum CollectionType {
  PROCESS("process"), APP_INFO("app_info"), CPU("cpu"), NETWORK("network");
  
  private String type;
  
  private CollectionType(String type) {
    this.type = type;
  }
}
