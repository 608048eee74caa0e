/*
 * Wraps the given set in a read-only view; changes to the original set still show through.
 */
package app.logging.core;

import java.util.Collections;
import java.util.Set;

public final class NameSet {
	public final Set<String> names;

	public NameSet(final Set<String> names) {
		this.names = Collections.unmodifiableSet(names);
	}
}
