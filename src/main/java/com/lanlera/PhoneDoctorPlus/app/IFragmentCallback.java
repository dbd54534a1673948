/*
 * Declares activity-result, resume and destroy hooks, plus setters for the view size at an index
 * and the focus flag.
 */
package com.lanlera.PhoneDoctorPlus.app;

import android.content.Intent;

public interface IFragmentCallback {
  public void onActivityResult(int requestCode, int resultCode, Intent data);
  public void setViewSize(int index, int totalLayoutHeight, int totalLayoutWidth);
  public void setIsFocus(boolean flag);
  public void onResume();
  public void onDestroy();
}
