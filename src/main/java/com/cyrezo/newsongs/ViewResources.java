package com.cyrezo.newsongs;

/**
 * Attribute sets that the app's custom views read, in the index order that each view expects.
 */
final class ViewResources {
	private ViewResources() { }

	static final class Styleable {
		private Styleable() { }

		/** Indices: 0 mode flags, 1 height ratio, 2 parent view id, 3 width ratio. */
		static final int[] AspectRatioImageView = {
			R.attr.adjustMode, R.attr.heightRatio, R.attr.parentViewId, R.attr.widthRatio
		};
	}
}
