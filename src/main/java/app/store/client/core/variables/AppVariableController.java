package app.store.client.core.variables;

/** Holds the host app's app variables. */
public class AppVariableController {
}
