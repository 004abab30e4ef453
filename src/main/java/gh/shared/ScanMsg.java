/*
 * Wraps one Scan so it can be broadcast to the team.
 */
package gh.shared;

import java.io.Serializable;

public class ScanMsg implements Serializable
{
	public Scan msg;
	public ScanMsg(Scan msg) {
		this.msg = msg;
	}
}
