package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Emoticon table allocated by AppContext; contains shortcuts and images for
 * emoticons. When consecutive emoticons share the same image file, only the
 * first of them is added to the unique tables.
 */
public final class EmoticonTable
{
	/**
	 * Corresponding short cut encoding in MSN face
	 */
	private Vector shortcuts = new Vector(5, 5);
	/**
	 * Corresponding image for emoticon
	 */
	private Vector images = new Vector(5, 5);
	/**
	 * Human-readable label for emoticon, i.e., filename w/o extension, '_' 
	 * changed to ' '
	 */
	private Vector labels = new Vector(5, 5);
	/**
	 * MSN protocol encoding
	 */
	private Vector codes = new Vector(5, 5);
	/**
	 * Partial table containing only unique emoticons, i.e., if one file was
	 * used by consecutive emoticons, it only appears once in this table. This
	 * table is not used as part of search.
	 */
	private Vector uniqueImages = new Vector(5, 5);
	
	/**
	 * Maximum height of any emoticon image
	 */
	public int maxHeight = 0;
	/**
	 * Maximum width of any emoticon image
	 */
	public int maxWidth = 0;
	
	/**
	 * Create a new emoticon table; parse the emoticon table file to read data.
	 * Each line of the table file maps a shortcut to an image name (without
	 * the .png extension), separated by a space. If an error occurs during this
	 * process, an assertion failure is raised.
	 */
	public EmoticonTable() throws Exception
	{
		InputStreamReader reader = null;
		try
		{
			InputStream in = getClass().getResourceAsStream
				( "/emoticons/emoticon.properties"
				);
			reader = new InputStreamReader(in);
			StringBuffer str = new StringBuffer();
			String imagePath = null;
			int c;
			// Lines end on CR or LF; CRLF gives an empty line, which is skipped, and a last line
			// with no line ending is never parsed.
			while ((c = reader.read()) != -1)
			{
				// decode a line from the file
				if ((c == 10) || (c == 13))
				{
					// read the file name and shortcut
					if (str.length() > 0)
					{
						// split line into shortcut string and image file
						String line = str.toString();
						// Text before the first space is the shortcut and the rest is the image
						// name; a line with no space is ignored.
						int space = line.indexOf(' ');
						// only parse line if space exists
						if (space != -1)
						{
							String shortcut = line.substring(0, space);
							// The shortcut is added before the image loads, so a failed load can
							// leave shortcuts longer than images, but the assertion below aborts
							// anyway.
							shortcuts.addElement(shortcut);
							// read image file and save
							String image = line.substring(space + 1, line.length());
							String imageName = "/emoticons/" +image+ ".png";
							Image img = Image.createImage(imageName);
							images.addElement(img);
							maxHeight = Math.max(maxHeight, img.getHeight());
							maxWidth = Math.max(maxWidth, img.getWidth());
							// also copy to unique display tables
							if (!imageName.equals(imagePath))
							{
								uniqueImages.addElement(img);
								labels.addElement(image.replace('_', ' '));
								codes.addElement(shortcut);
							}
							// Only consecutive lines are compared, so this tracks the image of the
							// previous parsed line.
							imagePath = imageName;
						}
					}
					// go back and read the next line
					str.setLength(0);
					continue;
				}
				// read character to buffer
				str.append((char)c);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Assert.check(false, "Unable to load emoticons");
		}
		finally
		{
			if (reader != null)
				reader.close();
		}
	}

	/**
	 * Given an MSN message, replace all occurrences of known emoticon shortcuts
	 * (i.e., as determined by the lookup table in this class) with a single
	 * character encoding the index of the shortcut.
	 * @param msg MSN message with shortcuts
	 * @return message encoded for display
	 */
	public final String replaceEmoticons(String msg) throws Exception
	{
		// search and replace the given word
		String result = msg;
		int occurrences = 0;
		final int count = shortcuts.size();
		for (int i = 0; i < count; i++)
		{
			String face = (String)shortcuts.elementAt(i);
			// replace all occurrences of this face with the index
			int index;
			// Index i is stored as char (-i - 3): i=0 gives U+FFFD and i=1 gives U+FFFC, placing
			// codes at the top of the char range.
			while ((index = result.indexOf(face)) != -1)
			{
				// Earlier shortcuts are replaced first, so when one shortcut contains another, the
				// order of lines in the table file decides which one matches.
				result = replaceRange
					( result
					, index
					, face.length()
					, (char) (-i - 3)
					);
			}
		}
		return result;
	}
	
	/**
	 * Utility function that replaces one range of the given string with
	 * a single character.
	 * @param s original string
	 * @param i index of first character to replace
	 * @param n number of characters to replace
	 * @param c replacement character
	 * @return new string with the range replaced
	 */
	private static String replaceRange(String s, int i, int n, char c)
		throws Exception
	{
		// A char can never exceed 65535, so this check always passes.
		Assert.check
			( c <= 65535
			, "internal error 200504231025"
			);
		return	s.substring(0, i) 
			+ c 
			+ s.substring(i + n, s.length())
			;
	}
	
	/**
	 * Draws an icon in the requested position. If the 'draw' parameter is true,
	 * the icon is drawn; in any case the icon's width is returned. The
	 * shortcut parameter should be an integer in the range 0 ... imageCount-1.
	 */
	public final int drawIcon(int shortcut, Graphics g, int x, int y, boolean draw)
	{
		// The index is into the full images table, which is parallel to shortcuts, not the unique
		// table.
		Image img = (Image) images.elementAt(shortcut);
		if (draw)
			g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
		return img.getWidth();
	}	
	/**
	 * Draws a _unique_ image. This means that this method, unlike drawIcon(...),
	 * it will not repeatedly draw the image of emoticons that share a file.
	 */	
	public final void drawUniqueIcon(int shortcut, Graphics g, int x, int y)
	{
		Image img = (Image) uniqueImages.elementAt(shortcut);
		g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
	}	
	
	/**
	 * Allow read access for code field.
	 */
	public final String getCode(int shortcut)
	{
		// The index is into the unique tables, the same range that drawUniqueIcon uses.
		return (String) codes.elementAt(shortcut);
	}	
	
	/**
	 * Report the number of unique emoticons. This will be the maximum number for
	 * the <i>shortcut</i> parameter to the drawUniqueIcon function.
	 */
	public final int uniqueCount()
	{
		return uniqueImages.size();
	}
	
	/**
	 * Report the number of all emoticon images.
	 */
	public final int imageCount()
	{
		return images.size();
	}
}
