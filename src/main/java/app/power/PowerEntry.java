package app.power;

import app.power.stats.Wakelock;

import java.io.Serializable;

/**
 * One named per-uid entry; item starts non-null so writeToParcel can always write it.
 */
public class PowerEntry implements Serializable {
	public String packageName;
	public int iconRes;
	public Wakelock item = new Wakelock();
}
