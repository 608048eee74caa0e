/*
 * Declares a type with no members, so any class may implement it.
 */
package app.logging.core;

public interface ContextualPageStore {}
