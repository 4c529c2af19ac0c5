/*
 * Holds a uid with its display name and package; Wakelock caches it and carries all three through
 * parcels.
 */
package app.power.stats;

import app.util.text.StringUtils;

public class UidInfo {
	public int uid;
	public String uidName = "";
	public String uidPackage = "";

	@Override
	public String toString() {
		return StringUtils.startBuilder("UidInfo [m_uid=").append(uid).append(", m_uidName=").append(uidName).append(", m_uidNamePackage=").append(uidPackage).append("]").toString();
	}


}
