/*
 * Lazy singleton that indexes named entries packed into the numbered classpath files /resource.1,
 * /resource.2 and so on, stopping at the first number with no file. Each file holds records of a
 * UTF name, a char offset and a char length, ended by a record named "*EOF*". Lookups scan the
 * names in order; the bytes are read by reopening the entry's file, skipping to its offset and
 * reading its length.
 */
package game.sprite;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// simple resource cache class
public final class ResourceCache
{
	private static ResourceCache instance;

	private int count;

	// entry names
	public String[]names;

	// per entry: resource file number, offset and length
	private short[]ids;
	private char[]offsets;
	private char[]lengths;
	private byte[][]cache;

	public static ResourceCache getInstance()
	{
		if (instance == null)
		{
			instance = new ResourceCache();
			instance.load();
		}
		return instance;
	}

	private void load()
	{
		count = 0;
		// The tables hold up to 200 entries across all files.
		names = new String[200];
		ids = new short[200];
		offsets = new char[200];
		lengths = new char[200];
		cache = new byte[200][];

		for (short id = 1; ; id++)
		{
			InputStream is = getClass().getResourceAsStream("/resource." + id);
			if (is == null)
			{
				break;
			}
			
			DataInputStream dis = new DataInputStream(is);
			for (;;)
			{
				// The end-marker record is stored at names[count] but not counted, so the next
				// file's first entry overwrites it.
				if (!readEntry(id, dis))
				{
					break;
				}
			}
				
			try
			{
				dis.close();
			}
			catch (IOException e)
			{
			}
		}

		// Counts the leading non-null names; the last file's end marker stays at names[count], so
		// with 3 entries this gives 4.
		int nameCount = 0;
		for (;;)
		{
			// reached the end?
			if (!(nameCount < names.length && names[nameCount] != null))
			{
				break;
			}
			
			nameCount++;
		}
		
		short[] oldIds = ids;
		ids = new short[nameCount];
		char[] oldOffsets = offsets;
		offsets = new char[nameCount];
		char[] oldLengths = lengths;
		lengths = new char[nameCount];
		
		// Only ids, offsets and lengths are shrunk; names and cache keep their 200 slots.
		for (int i = 0; i < ids.length; i++)
		{
			ids[i] = oldIds[i];
			offsets[i] = oldOffsets[i];
			lengths[i] = oldLengths[i];
		}
	}

	// returns false at the end marker or on a read error
	private boolean readEntry(short id, DataInputStream dis)
	{
		try
		{
			ids[count] = id;
			names[count] = dis.readUTF();
			if (names[count].equals("*EOF*"))
			{
				return false;
			}
			// readChar gives unsigned 16-bit values, so offsets and lengths range from 0 to 65535.
			offsets[count] = dis.readChar();
			lengths[count] = dis.readChar();
			count++;
			
			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	private byte[]findData(String name)
	{
		int index;
		if ((index = indexOf(name)) == -1)
		{
			return null;
		}
		
		return loadBytes(index);
	}

	private int indexOf(String name)
	{
		for (int i = 0; i < count; i++)
		{
			// A null name marks the end of the filled slots and ends the search.
			if (names[i] == null)
			{
				return -1;
			}

			if (name.equals(names[i]))
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * Returns the cached array when that slot is set; otherwise it opens the entry's file again
	 * and reads just the entry's bytes.
	 */
	private byte[]loadBytes(int index)
	{
		if (cache[index] != null)
		{
			return cache[index];
		}

		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/resource." + ids[index]));
		byte[]data = new byte[lengths[index]];
		try
		{
			dis.skip(offsets[index]);
			// keep reading until all of the bytes are read
			int offset = dis.read(data);
			// A read may return fewer bytes than asked for; with length 5000 and a first read of
			// 4096, the loop asks for the remaining 904.
			while (offset < lengths[index])
			{
				offset += dis.read(data, offset, lengths[index] - offset);
			}
			dis.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// Any read error gives null to the caller.
			return null;
		}
		
		return data;
	}

	public final Image getImage(String name)
	{
		byte[]data = findData(name);
		// An unknown name gives null data, so data.length throws NullPointerException.
		return Image.createImage(data, 0, data.length);
	}

	public final byte[]getData(String name)
	{
		return findData(name);
	}
}
