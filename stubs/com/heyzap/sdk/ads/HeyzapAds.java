// Stand-in for the Heyzap SDK's HeyzapAds: nothing to start.
package com.heyzap.sdk.ads;

import android.app.Activity;

public class HeyzapAds
{
  public static void start(Activity activity)
  {
  }
}
