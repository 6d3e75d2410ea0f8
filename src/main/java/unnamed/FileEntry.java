package unnamed;

/**
 * One entry of a file listing from Jsr75Proxy: a root, a directory (name ends with the file
 * separator) or a file.
 */
public final class FileEntry
{
	/**
	 * Shown in the listing and appended to url to build the path opened.
	 */
	public String name;
	public boolean isDirectory;
	/** URL of the root for a root entry, else URL of the directory listed; null for an opened file. */
	public String url;
	/** Size in bytes of an opened file; 0 in listings. */
	public long size;
	/** Extra data for the entry; every caller passes null. */
	public Object data;

	/**
	 * Stores the values as given, without checks.
	 */
	public FileEntry(String name, boolean isDirectory, String url, long size, Object data)
	{
		this.name = name;
		this.isDirectory = isDirectory;
		this.url = url;
		this.size = size;
		this.data = data;
	}
}
