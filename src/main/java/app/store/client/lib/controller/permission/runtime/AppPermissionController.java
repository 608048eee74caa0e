package app.store.client.lib.controller.permission.runtime;

/** Asks for the host app's runtime permissions. */
public class AppPermissionController {
}
