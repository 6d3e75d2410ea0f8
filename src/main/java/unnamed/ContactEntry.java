package unnamed;

public final class ContactEntry {
    private int hash;
    public int guid;
    public int flags;
    public String firstName;
    public String lastName;
    public String[] tags;
    public int[] tagWeights;

    public ContactEntry(String firstName, String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public ContactEntry() {}

    public final void addTag(String tag, int weight) {
        // The two arrays grow by one on each call and keep the same length, so tags[i] pairs with
        // tagWeights[i].
        if (tags != null) {
            String[] newTags = new String[tags.length + 1];
            int[] newWeights = new int[tags.length + 1];
            System.arraycopy(tags, 0, newTags, 0, tags.length);
            System.arraycopy(tagWeights, 0, newWeights, 0, tagWeights.length);
            newTags[tags.length] = tag;
            newWeights[tagWeights.length] = weight;
            tags = newTags;
            tagWeights = newWeights;
        } else {
            tags = new String[] { tag };
            tagWeights = new int[] { weight };
        }
    }

    public final String getDisplayName() {
        if (!AppCanvas.isEmptyString(lastName) && !AppCanvas.isEmptyString(firstName)) {
            // Both names are present, for example "Ann" and "Lee" give "Ann Lee".
            return new StringBuffer().append(firstName).append(" ").append(lastName).toString();
        } else if (AppCanvas.isEmptyString(lastName)) {
            // With no last name the first name is returned as is, even if it is empty or null.
            return firstName;
        } else {
            return lastName;
        }
    }

    public final int hashCode() {
        // The hash is cached from the display name plus all tags joined together. Tags added later
        // do not change it. tags may be null (no tag added yet). A hash that comes out as 0 is
        // recomputed on every call.
        if (hash == 0) {
            StringBuffer sb = new StringBuffer();
            sb.append(getDisplayName());
            for (int i = 0; tags != null && i < tags.length; i++) {
                sb.append(tags[i]);
            }
            hash = sb.toString().hashCode();
            return hash;
        }
        return hash;
    }

    public final boolean equals(Object other) {
        // Compares the hashes, each computed (and cached) by hashCode if it has not run yet.
        return other instanceof ContactEntry && hashCode() == ((ContactEntry) other).hashCode();
    }
}
