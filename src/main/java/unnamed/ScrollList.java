package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * List allows user to scroll through a list of panel objects horizontally or
 * vertically. It determines how many items to display from the items' sizes
 * and the available view size.
 */
public final class ScrollList extends Panel
{
	/** Index of the item that is currently selected */
	private int selected = 0;
	/** Position in the vector of the first element that can be shown */
	private int firstVisible = 0;
	/** Stores the list of items */
	private Vector items = new Vector(10, 10);
	/** Either the pixel height or pixel width of the available drawing area */
	private int viewSize = 0;
	/** True if list scrolls horizontally, false if vertically */
	private boolean horizontal = true;
	/** Pixel gap between each item in list */
	private int spacing = 0;
	/** Pixel gap between ends of list and the scroll controls */
	private int margin = 10;
	
	/**
	 * width and height are fields inherited from Panel, and the getters refresh them as a side
	 * effect.
	 */
	public ScrollList(boolean horizontal, int viewSize)
	{
		this.horizontal = horizontal;
		this.viewSize = viewSize;
		// set sizes
		width = getWidth();
		height = getHeight();
	}
	
	public final int getWidth()
	{
		// Horizontal lists are as wide as their items combined, capped at viewSize, and as tall as
		// the tallest item.
		width = horizontal ? totalExtent() : maxExtent();
		return width;
	}	
	public final int getHeight()
	{
		height = horizontal ? maxExtent() : totalExtent();
		return height;
	}

	/**
	 * Return total pixel extent of all items plus spacing, limited to the view
	 * size; sets the margin to 10 if the items do not fit, else to 0.
	 */
	private int totalExtent()
	{
		int total = 0;
		for (int i = 0; i < items.size(); i++)
		{
			total += itemExtent(i) + spacing;
		}
		// Removes the gap after the last item; an empty list gives -spacing, which is 0 with the
		// default spacing.
		total -= spacing;
		
		// This getter also sets margin: 10 px when the items overflow, leaving room for the
		// arrows, and 0 otherwise.
		if (total > viewSize)
		{
			total = viewSize;
			margin = 10;
		}
		else
		{
			margin = 0;
		}
		
		return total;
	}
	/** 
	 * Return maximum pixel extent of all items perpendicular to the scroll
	 * direction.
	 */
	private int maxExtent()
	{
		int max = 0;
		for (int i = 0; i < items.size(); i++)
		{
			max = (itemCrossExtent(i) > max) ? itemCrossExtent(i) : max;
		}
		return max;
	}
	private int itemExtent(int i)
	{
		return horizontal 
			? ((Panel) items.elementAt(i)).getWidth()
			: ((Panel) items.elementAt(i)).getHeight()
			;
	}
	/** Return the pixel width in the direction perpendicular to item extent */
	private int itemCrossExtent(int i)
	{
		return horizontal 
			? ((Panel) items.elementAt(i)).getHeight()
			: ((Panel) items.elementAt(i)).getWidth()
			;
	}
	
	/** 
	 * Add an item to the end of this list and recompute the size.
	 */
	public final void add(Panel p)
	{
		items.addElement(p);
		width = getWidth();
		height = getHeight();
	}

	/** 
	 * Insert an item immediately after the selected item and recompute the
	 * size.
	 */
	public final void insert(Panel p)
	{
		// An item inserted into an empty list goes to index 0.
		items.insertElementAt(p, Math.min(selected + 1, items.size()));
		width = getWidth();
		height = getHeight();
	}
	
	/**	
	 * Permits access to the currently selected Panel object. Null is returned
	 * if the list is empty.
	 */
	public final Panel selectedItem()
	{
		if (items.size() > 0)
			return (Panel) items.elementAt(selected);
		return null;
	}

	/** Removes the currently selected Panel object, if any */
	public final void removeSelected()
	{
		if (items.size() == 0)
			return;
		items.removeElementAt(selected);
		// selected moves to the previous item; after removing index 0 it stays at 0.
		selected--;
		selected = (selected < 0) ? 0 : selected;
		width = getWidth();
		height = getHeight();
		// When all items fit, scrolling is reset so no item is left hidden before firstVisible;
		// else the list scrolls back so the new selection is not left before firstVisible.
		if (margin == 0)
			firstVisible = 0;
		else if (firstVisible > selected)
			firstVisible = selected;
	}
	
	/**
	 * Attempts to horizontally or vertically select the *next* item in the list.
	 * It returns true if it scrolled; returns false if it did not.
	 */
	public final boolean selectNext()
	{
		if (selected < (items.size() - 1))
		{
			selected++;
			// Items scroll off the front until the selection fits; an item wider than the view
			// ends up first visible.
			while (firstVisible < selected && !selectedFits())
				firstVisible++;
			return true;
		}
		return false;
	}
	/**
	 * Attempts to horizontally or vertically select the *previous* item in the list.
	 * It returns true if it scrolled; returns false if it did not.
	 */
	public final boolean selectPrevious()
	{
		if (selected > 0)
		{
			selected--;
			// Moving back always ends once firstVisible reaches selected, since the first check in
			// selectedFits then passes.
			while (!selectedFits())
				firstVisible--;
			return true;
		}
		return false;
	}

	/** 
	 * Return true if the selected item can be displayed on the visible screen. 
	 */
	private boolean selectedFits()
	{
		// if item is before first visible, it does not fit
		if (selected < firstVisible)
			return false;
		// add up widths of all items up to *selected*
		int itemsWidth = 2*margin;
		for (int i = firstVisible; i <= selected; i++)
			itemsWidth += itemExtent(i) + spacing;
		itemsWidth -= spacing;
		// does this item fit?
		if (itemsWidth <= viewSize)
			return true;
		else
			return false;
	}
	
	/** Paints list onto the given graphics object. */
	public final void paintItem(Graphics g)
	{
		// paint starting from the margin
		int offset = margin;
		
		// reset clip to exclude scroll arrows, if any
		saveClip(g);
		// Items are clipped to the area inside the margins so they do not draw over the arrows.
		if (horizontal)
			g.setClip(x + margin, y, width - 2*margin, height);
		else
			g.setClip(x, y + margin, width, height - 2*margin);
		// loop through items until the last one left visible
		int i;
		// Drawing stops once offset reaches viewSize minus margin or the items run out; the last
		// item may be cut by the clip.
		for 
			( i=firstVisible
			; (offset < (viewSize - margin)) && (i < items.size())
			; offset += (spacing + itemExtent(i))
			, i++
			)
		{
			// set position to selectable item's top left corner
			Panel it = (Panel) items.elementAt(i);
			if (horizontal)
				it.setPosition(x + offset, y);
			else
				it.setPosition(x, y + offset);
			// indicate selection
			it.setSelected(i == selected);
			// allow object to paint itself
			it.paintItem(g);
		}
		restoreClip(g);
		// draw scroll arrows
		if (firstVisible != 0)
		{
			if (horizontal)
				drawHorizontalArrow(0, x + 8, x + 1, g);
			else
				drawVerticalArrow(0, y + 8, y + 1, g);
		}
		// The forward arrow shows when items remain after the loop, or when the last item drawn
		// runs past the visible span.
		if 
			( (i == items.size()) && (offset - spacing) > (viewSize - 2*margin)
			|| i < items.size()
			)
		{
			if (horizontal)
				drawHorizontalArrow(0, x + width - 8, x + width - 1, g);
			else
				drawVerticalArrow(0, y + height - 8, y + height - 1, g);
		}
	}
	
	/**
	 * Draws a horizontal scroll arrow.
	 */
	private void drawHorizontalArrow
	( int c
	, int tip, int base
	, Graphics g
	)
	{
		int centerY = y + height/2;
		// draw triangle from base point to the vertical edge at tip
		g.setColor(c);
		g.drawLine(base, centerY, tip, centerY - 5);
		g.drawLine(base, centerY, tip, centerY + 5);
		g.drawLine(tip, centerY + 5, tip, centerY - 5);
	}

	/**
	 * Draws a vertical scroll arrow.
	 */
	private void drawVerticalArrow
	( int c
	, int tip, int base
	, Graphics g
	)
	{
		int centerX = x + width/2;
		// draw triangle from base point to the horizontal edge at tip
		g.setColor(c);
		g.drawLine(centerX, base, centerX - 5, tip);
		g.drawLine(centerX, base, centerX + 5, tip);
		g.drawLine(centerX + 5, tip, centerX - 5, tip);
	}
}
