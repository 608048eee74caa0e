package com.telbero.android.lib.controller.cmdhandler;

import app.store.client.core.logging.crash.CrashLogEventFactory;
import app.store.client.core.logging.server.ServerLogEventFactory;
import app.store.client.core.logging.time.TimeLogEventFactory;
import app.store.client.core.variables.AppVariableController;
import app.store.client.lib.controller.activity.ActivityHelper;
import app.store.client.lib.controller.keyboard.KeyboardController;
import app.store.client.lib.controller.navigation.NavigationStackController;
import app.store.client.lib.controller.scanner.ScannerController;
import app.store.client.lib.ui.menu.background.controller.BackgroundMenuController;

import javax.inject.Inject;

/** The host app's command handler at API level 1.0; each later level extends the one before. */
public class SGCommandHandler_1_0 {
  /**
   * Field injection runs after construction, so these are null inside constructors. They are
   * protected so that every later API level uses them directly.
   */
  @Inject protected ActivityHelper activityHelper;
  @Inject protected CrashLogEventFactory crashLogEventFactory;
  @Inject protected TimeLogEventFactory timeLogEventFactory;
  @Inject protected ServerLogEventFactory serverLogEventFactory;
  @Inject protected AppVariableController appVariableController;
  @Inject protected KeyboardController keyboardController;
  @Inject protected NavigationStackController navigationStackController;
  @Inject protected BackgroundMenuController backgroundMenuController;
  @Inject protected ScannerController scannerController;
}
