package unnamed;

import java.util.Vector;

/**
 * A list of Command objects, in menu order.
 */
public final class CommandMenu extends Vector {
	/**
	 * True if the other menu holds the same commands in the same order.
	 */
	public final boolean sameAs(CommandMenu other) {
		if (other.size() != size())
			return false;
		for (int i = 0; i < size(); i++) {
			// Compares by identity, not equals: the menus match only if they hold the very same
			// Command objects in the same positions.
			if (other.elementAt(i) != elementAt(i))
				return false;
		}
		return true;
	}

	/**
	 * Replaces the contents of this menu with the commands of the other one.
	 */
	public final void copyFrom(CommandMenu other) {
		removeAllElements();
		for (int i = 0; i < other.size(); i++)
			addElement(other.elementAt(i));
	}
}
