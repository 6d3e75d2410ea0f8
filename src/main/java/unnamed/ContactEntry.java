package unnamed;

/**
 * A contact with its phone numbers. Equality goes by the cached hash of the display name plus all
 * numbers, not by guid.
 */
public final class ContactEntry {
    /**
     * 0 means not computed yet.
     */
    private int hash;
    public int guid;
    public int flags;
    public String firstName;
    public String lastName;
    public String[] numbers;
    public int[] numberAttributes;

    public ContactEntry(String firstName, String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public ContactEntry() {}

    public final void addNumber(String number, int attributes) {
        // The two arrays grow by one on each call and keep the same length, so numbers[i] pairs with
        // numberAttributes[i].
        if (numbers != null) {
            String[] newNumbers = new String[numbers.length + 1];
            int[] newAttributes = new int[numbers.length + 1];
            System.arraycopy(numbers, 0, newNumbers, 0, numbers.length);
            System.arraycopy(numberAttributes, 0, newAttributes, 0, numberAttributes.length);
            newNumbers[numbers.length] = number;
            newAttributes[numberAttributes.length] = attributes;
            numbers = newNumbers;
            numberAttributes = newAttributes;
        } else {
            numbers = new String[] { number };
            numberAttributes = new int[] { attributes };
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
            // Reached only when the first name is empty and the last name is not.
            return lastName;
        }
    }

    public final int hashCode() {
        // The hash is cached from the display name plus all numbers joined together. Numbers added later
        // do not change it. numbers may be null (no number added yet). A hash that comes out as 0 is
        // recomputed on every call.
        if (hash == 0) {
            StringBuffer sb = new StringBuffer();
            sb.append(getDisplayName());
            for (int i = 0; numbers != null && i < numbers.length; i++) {
                sb.append(numbers[i]);
            }
            // For example "Ann Lee" with numbers "123" and "456" hashes the string "Ann
            // Lee123456". A null display name is appended by StringBuffer as "null".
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
