/*
 * Checked exception for a missing authentication account; ErrorUtils maps it to 401.
 */
package ch.beekeeper.sdk.core.utils;

public class NoAccountException extends Exception {

	private static final long serialVersionUID = -9208242405762295920L;

	public NoAccountException() {
		// FIXME use string resource
		super("No account for authentication");
	}
}
