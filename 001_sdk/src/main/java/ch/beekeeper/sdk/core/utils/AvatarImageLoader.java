/*
 * Lazily creates one shared AvatarImageLoader, kept apart from the base ImageLoader singleton.
 */
package ch.beekeeper.sdk.core.utils;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Image loader for profile pictures
 * 
 */
public class AvatarImageLoader extends ImageLoader {
	
	private static volatile AvatarImageLoader instance;

	/** Returns singleton class instance */
	public static AvatarImageLoader getInstance() {
		if (instance == null) {
			// Locking with the volatile field makes the unlocked outer check see only a fully
			// built instance.
			synchronized (ImageLoader.class) {
				if (instance == null) {
					instance = new AvatarImageLoader();
				}
			}
		}
		return instance;
	}
}
