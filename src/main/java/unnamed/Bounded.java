package unnamed;

/**
 * Objects that report a preferred size.
 */
public interface Bounded
{
	// suggested minimum width
	public int getPreferredWidth();
	
	// suggested minimum height
	public int getPreferredHeight();
}
