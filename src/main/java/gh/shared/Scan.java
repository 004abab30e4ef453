package gh.shared;

import java.io.Serializable;

public class Scan implements Serializable
{
	/**
	 * A snapshot of one scan, with x and y as absolute field coordinates.
	 */
	public String name;
	public double x,y;
	public double energy,distance;
}
