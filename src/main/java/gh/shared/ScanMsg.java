package gh.shared;

import java.io.Serializable;

public class ScanMsg implements Serializable
{
	/**
	 * A wrapper for one scan sent to teammates via broadcastMessage.
	 */
	public Scan msg;
	public ScanMsg(Scan msg) {
		this.msg = msg;
	}
}
