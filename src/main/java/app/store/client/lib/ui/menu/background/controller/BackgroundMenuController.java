package app.store.client.lib.ui.menu.background.controller;

/** Controls the host app's background menu. */
public class BackgroundMenuController {
}
