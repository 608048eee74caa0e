package com.telbero.android.lib.controller.cmdhandler;

import app.store.client.core.commands.CommandRegistry;

import javax.inject.Inject;

/** The host app's command handler at API level 2.0. */
public class SGCommandHandler_2_0 extends SGCommandHandler_1_0 {
  /**
   * Injected together with the inherited 1.0 fields, after construction.
   */
  @Inject protected CommandRegistry commandRegistry;
}
