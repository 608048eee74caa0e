package app.store.client.lib.controller.navigation;

/** Keeps the host app's navigation stack. */
public class NavigationStackController {
}
