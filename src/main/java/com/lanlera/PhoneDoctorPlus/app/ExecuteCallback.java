/*
 * Receives collector output: onSuccess gets the final result, and onProgressUpdate gets per-item
 * updates.
 */
package com.lanlera.PhoneDoctorPlus.app;

public interface ExecuteCallback {
  public void onSuccess(CollectionType type, Object object);
  public void onProgressUpdate(CollectionType type, Object object);
}
