package app.power;

import app.power.stats.Wakelock;

import java.io.Serializable;

/**
 * One named per-uid entry; wakelock starts non-null so writeToParcel can always write it.
 */
public class PowerEntry implements Serializable {
	public String name;
	public int uid;
	public Wakelock wakelock = new Wakelock();
}
