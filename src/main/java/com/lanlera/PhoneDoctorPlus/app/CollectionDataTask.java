/*
 * Collectors implement this: execute starts background work, and getStatus reports its state.
 */
package com.lanlera.PhoneDoctorPlus.app;

import android.os.AsyncTask;

public interface CollectionDataTask {

  public void execute();
  public AsyncTask.Status getStatus();
}
