package com.telbero.android.lib.controller.cmdhandler;

import app.store.client.core.logging.debug.DebugLogEventFactory;

import javax.inject.Inject;

/** The host app's command handler at API level 8.0. */
public class SGCommandHandler_8_0 extends SGCommandHandler_7_0 {
  /**
   * This is filled by field injection like the 7.0 fields, so it is null until injection has run.
   */
  @Inject protected DebugLogEventFactory debugLogEventFactory;
}
