package unnamed;

/**
 * A font mode that a build or device fixes, so the user's font setting is not used
 * (ImageLoader.getSelectedMode). No build fixes one: fixedMode stays -1 (none).
 */
final class FeatureCheck {
	/**
	 * -1 means no fixed mode. Any other value overrides the user's font setting.
	 */
	private static int fixedMode = -1;

	static boolean hasFixedMode() {
		return fixedMode != -1;
	}

	static int getFixedMode() {
		return fixedMode;
	}
}
