import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Packs every file of a directory into resource.1, resource.2, ... in the format ResourceCache
// reads: entries writeUTF(name), writeChar(offset), writeChar(length), ended by "*EOF*", then the
// data. Offsets count from the start of the pack, so each entry must end within its first 64 KiB.
// Run at build time: java tools/PackResources.java src/main/assets target/classes
public final class PackResources
{
	private static final int PACK_LIMIT = 0x10000;
	// ResourceCache's tables hold 200 names, one of them taken by the last end marker
	private static final int MAX_ENTRIES = 199;

	public static void main(String[] args) throws IOException
	{
		File[] files = new File(args[0]).listFiles(File::isFile);
		// sorted so that the packs come out the same on every build
		Arrays.sort(files);
		if (files.length > MAX_ENTRIES)
		{
			throw new IOException(files.length + " files, ResourceCache reads at most " + MAX_ENTRIES);
		}

		File out = new File(args[1]);
		out.mkdirs();
		// packs left from an earlier build would be read after the new ones
		for (File old : out.listFiles((dir, name) -> name.startsWith("resource.")))
		{
			old.delete();
		}

		List<File> pack = new ArrayList<>();
		int size = headerSize(pack);
		int id = 1;
		for (File file : files)
		{
			int add = headerSize(Arrays.asList(file)) - headerSize(new ArrayList<>()) + (int) file.length();
			if (!pack.isEmpty() && size + add > PACK_LIMIT)
			{
				write(pack, new File(out, "resource." + id++));
				pack.clear();
				size = headerSize(pack);
			}
			if (size + add > PACK_LIMIT)
			{
				throw new IOException(file + " does not fit in the first 64 KiB of a pack");
			}
			pack.add(file);
			size += add;
		}
		write(pack, new File(out, "resource." + id));
	}

	// bytes of the entry table including the end marker
	private static int headerSize(List<File> files) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bytes);
		for (File file : files)
		{
			dos.writeUTF(file.getName());
			dos.writeChar(0);
			dos.writeChar(0);
		}
		dos.writeUTF("*EOF*");
		return bytes.size();
	}

	private static void write(List<File> files, File pack) throws IOException
	{
		try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(pack)))
		{
			int offset = headerSize(files);
			for (File file : files)
			{
				dos.writeUTF(file.getName());
				dos.writeChar(offset);
				dos.writeChar((int) file.length());
				offset += (int) file.length();
			}
			dos.writeUTF("*EOF*");
			for (File file : files)
			{
				dos.write(Files.readAllBytes(file.toPath()));
			}
		}
	}
}
