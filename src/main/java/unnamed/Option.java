/*
 * Simple record of a title, a key and an optional index; options count as equal when their keys
 * match.
 */
package unnamed;

public final class Option {

	/**
	 * Compares keys only; an argument that is not an Option throws ClassCastException.
	 */
	public final boolean equals(final Object o) {
		return ((Option)o).key.equals(this.key);
	}
	
	public Option(final String title, final String key, final int index) {
		this(title, key); 
		this.index = index;
	}

	public Option(final String title, final String key) {
		this.title = "";
		this.key = "";
		// -1 marks an option created without an index.
		this.index = -1;
		this.title = title;
		this.key = key;
	}

	public static Option[] createDefaults() {
		final Option[] array = new Option[4];
		array[0] = new Option("", AppState.getString((short)484));
		array[1] = new Option("", AppState.getString((short)485));
		array[2] = new Option("", AppState.getString((short)486));
		array[3] = new Option("", AppState.getString((short)487));
		return array;
	}

	public String title;
	
	public String key;
	
	public int index;
}
