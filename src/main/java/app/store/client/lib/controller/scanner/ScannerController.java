package app.store.client.lib.controller.scanner;

/** Runs the host app's barcode scanner. */
public class ScannerController {
}
