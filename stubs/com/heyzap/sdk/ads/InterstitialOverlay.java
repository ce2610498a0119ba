// Stand-in for the Heyzap SDK's InterstitialOverlay: fetch() readies a plain "Ad" toast that
// display() shows once. No network.
package com.heyzap.sdk.ads;

import android.app.Activity;
import android.widget.Toast;

public class InterstitialOverlay
{
  private static volatile boolean s_bFetched = false;

  public static void fetch()
  {
    s_bFetched = true;
  }

  public static void display(Activity activity)
  {
    if (s_bFetched && activity != null)
    {
      s_bFetched = false;
      Toast.makeText(activity, "Ad", Toast.LENGTH_SHORT).show();
    }
  }
}
