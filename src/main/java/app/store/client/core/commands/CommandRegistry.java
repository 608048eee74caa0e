package app.store.client.core.commands;

/** Registry of the host app's bridge commands. */
public class CommandRegistry {
}
