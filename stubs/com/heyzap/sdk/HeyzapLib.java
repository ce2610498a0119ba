// Stand-in for the Heyzap SDK's HeyzapLib: nothing to load.
package com.heyzap.sdk;

import android.content.Context;

public class HeyzapLib
{
  public static void load(Context context, boolean showNotification)
  {
  }
}
