/*
 * Stand-in for outside code that cannot be had: the holder of one platform's
 * download registry in the application download registry library.
 */
package com.kony.download.util;

import com.kony.download.util.registry.Platform;

/**
 * Holds the live registry of one platform. Changes made to the returned
 * {@link Platform} are what the platform agent writes back.
 */
public class PlatformProxy {

	private final Platform platform;

	public PlatformProxy(Platform platform) {
		this.platform = platform;
	}

	public Platform getPlatform() {
		return platform;
	}
}
