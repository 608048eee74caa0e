package app.store.client.lib.controller.keyboard;

/** Shows and hides the host app's soft keyboard. */
public class KeyboardController {
}
