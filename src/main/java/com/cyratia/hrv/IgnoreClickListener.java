/*
 * Button listener that keeps a reference to its HRV_Dialog owner and does nothing when clicked.
 */
package com.cyratia.hrv;

import android.content.DialogInterface;

class IgnoreClickListener implements DialogInterface.OnClickListener
{
  final HRV_Dialog owner;

  IgnoreClickListener (HRV_Dialog owner)
  {
    this.owner = owner;
  }

  public void onClick(DialogInterface dialog, int which)
  {
  }
}
