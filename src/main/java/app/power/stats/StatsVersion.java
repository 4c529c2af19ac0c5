package app.power.stats;

import android.os.Build;

public class StatsVersion {
  /**
   * The platform's index for statistics since the last charge.
   */
  public static final int SINCE_CHARGED = 0;

  /**
   * Evaluated once at class load: 2 from API 21 onward, 3 below.
   */
  public static final int VERSION_INDEX = Build.VERSION.SDK_INT >= 21 ? 2 : 3;
}
