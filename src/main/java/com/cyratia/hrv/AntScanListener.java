/*
 * Button listener that calls the owner's antScanAndConnect with the owner's current
 * ant_connect_name.
 */
package com.cyratia.hrv;

import android.content.DialogInterface;

class AntScanListener implements DialogInterface.OnClickListener
{
  final HRV_Dialog owner;

  AntScanListener (HRV_Dialog owner)
  {
    this.owner = owner;
  }

  public void onClick(DialogInterface dialog, int which)
  {
    owner.antScanAndConnect (owner.ant_connect_name);
  }
}
