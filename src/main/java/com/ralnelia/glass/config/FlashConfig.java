/*
 * Holds process-wide static settings and state for the flashlight, strobe, lock-screen tip and
 * widget code, plus a lookup that turns a strobe level into a blink delay. The fields are public
 * and unguarded, and their values last only as long as the process. Only currentLevel is volatile,
 * so a write to it on one thread is seen by readers on other threads.
 */
package com.ralnelia.glass.config;

import android.graphics.Bitmap;

public class FlashConfig
{
  public static int lcdTipsState = -1;
  public static String lcdTipsKey = "surpax_lcd_tips";
  public static boolean flashOn = false;
  /**
   * This is the only volatile field here, so a level written on one thread is visible to other
   * threads without locking.
   */
  public static volatile int currentLevel = 0;
  public static int lastLevel = -1;
  public static boolean strobeRunning = false;
  public static boolean showWebsite = false;
  public static String websiteDescription = null;
  public static int thumbTop;
  public static int thumbLeft;
  public static int trackWidth;
  public static int thumbWidth;
  public static int thumbHeight;
  public static Bitmap thumbBitmap;
  public static String websiteUrl = null;
  public static String pendingBody = null;
  public static String pendingFooter = null;
  public static int primaryCount = 0;
  public static int startedByWidget = 0;
  public static int tertiaryCount = 0;
  public static boolean showCameraTip = false;
  public static boolean directTorchSwitch = false;
  public static boolean tertiaryOption = false;
  public static boolean extraOption = false;
  public static int stepWidth = 0;
  
  // Delay in milliseconds for a strobe level; higher levels blink faster.
  public static long getStrobeDelay(int level)
  {
    // Levels 1 through 8 give 1000 - 100 × level milliseconds, so level 3 gives 700. Level 0
    // returns 0. Every other value, including 9 and negatives, falls to the default of 100.
    switch (level)
    {
    default:
      return 100;
    case 0:
      return 0;
    case 1:
      return 900;
    case 2:
      return 800;
    case 3:
      return 700;
    case 4:
      return 600;
    case 5:
      return 500;
    case 6:
      return 400;
    case 7:
      return 300;
    case 8:
      return 200;
    }
  }
  
  public static String widgetRestartTimeKey = "widget_restart_time";
  public static String strobeThumbYPosKey = "strobe_thumb_yPos";
}
