/*
 * One scanned robot's name, field position, energy and distance, serializable for broadcasting.
 */
package gh.shared;

import java.io.Serializable;

public class Scan implements Serializable
{
	public String name;
	public double x,y;
	public double energy,distance;
}
