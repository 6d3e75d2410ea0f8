/*
 * Holds a user's profile text fields (birth date parts, gender, place, nickname, status) and
 * converts gender between stored codes and localized labels. The text fields are filled trimmed,
 * either all at once through the full constructor or one key at a time through setField, and
 * isEmpty checks them together. The static gender helpers treat "0" as male and "1" as female.
 * Other input is compared against the two labels read from AppState strings when the class is
 * initialised.
 */
package unnamed;


public final class UserProfile {
    /**
     * Read once when the class initialises; every gender helper compares against these cached
     * values.
     */
    private static String maleLabel = AppState.getString((short) 415);
    private static String femaleLabel = AppState.getString((short) 412);
    public String birthDay = "";
    public String birthMonth = "";
    public String birthYear = "";
    public String nickname = "";
    public String status = "";
    public String gender = "";
    public String country = "";
    public String region = "";
    public String locality = "";
    public Contact2 contact;
    public String photoUrl;

    public UserProfile() {}

    /**
     * Every argument must be non-null, since each one is trimmed before it is stored.
     */
    public UserProfile(String birthDay, String birthMonth, String birthYear, String gender, String country, String region, String locality, String nickname, String status) {
        this.birthDay = birthDay.trim();
        this.birthMonth = birthMonth.trim();
        this.birthYear = birthYear.trim();
        this.gender = gender.trim();
        this.country = country.trim();
        this.region = region.trim();
        this.locality = locality.trim();
        this.nickname = nickname.trim();
        this.status = status.trim();
    }

    /**
     * Unknown keys are ignored, and the value must be non-null when the key matches. E.g.
     * ("gender", " 1 ") stores "1".
     */
    public final void setField(String key, String value) {
        if (key.equals("birth_dayofmonth")) birthDay = value.trim();
        else if (key.equals("birth_month")) birthMonth = value.trim();
        else if (key.equals("birth_year")) birthYear = value.trim();
        else if (key.equals("gender")) gender = value.trim();
        else if (key.equals("country")) country = value.trim();
        else if (key.equals("region")) region = value.trim();
        else if (key.equals("locality")) locality = value.trim();
        else if (key.equals("nickname")) nickname = value.trim();
        else if (key.equals("status")) status = value.trim();
    }

    /**
     * Only the nine text fields count. The contact and photoUrl do not affect the result.
     */
    public final boolean isEmpty() {
        return AppCanvas.isEmptyString(birthDay)
                && AppCanvas.isEmptyString(birthMonth)
                && AppCanvas.isEmptyString(birthYear)
                && AppCanvas.isEmptyString(gender)
                && AppCanvas.isEmptyString(locality)
                && AppCanvas.isEmptyString(region)
                && AppCanvas.isEmptyString(country)
                && AppCanvas.isEmptyString(nickname)
                && AppCanvas.isEmptyString(status);
    }

    // True when the value matches neither gender
    public static boolean isUnspecifiedGender(String field) {
        // E.g. "0" or "1" always gives false through the codes; any other value gives true unless,
        // once trimmed, it equals one of the labels ignoring case.
        return !matchesGender(field, true) && !matchesGender(field, false);
    }

    public static boolean matchesGender(String field, boolean male) {
        String trimmed = field.trim();
        if (male) {
            // The trimmed value matches the label ignoring case. In this code "0" counts as
            // male and "1" as female.
            return trimmed.toLowerCase().equals(maleLabel.toLowerCase()) || trimmed.equals("0");
        }
        return trimmed.toLowerCase().equals(femaleLabel.toLowerCase()) || trimmed.equals("1");
    }

    /**
     * Maps the codes "0" and "1" to the labels; any other code, including a label itself, is
     * returned unchanged.
     */
    public static String genderLabel(String code) {
        if (code.equals("0")) return maleLabel;
        if (code.equals("1")) return femaleLabel;
        return code;
    }

    public static String encodeGender(boolean male, boolean female) {
        // male takes precedence over female. When both are false the result is "".
        if (male) return "0";
        if (female) return "1";
        return "";
    }
}
