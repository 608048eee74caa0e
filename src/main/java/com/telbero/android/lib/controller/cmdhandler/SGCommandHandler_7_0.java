package com.telbero.android.lib.controller.cmdhandler;

import app.store.client.lib.controller.permission.runtime.AppPermissionController;

import javax.inject.Inject;

/** The host app's command handler at API level 7.0. */
public class SGCommandHandler_7_0 extends SGCommandHandler_6_0 {
  /**
   * These fields are filled by field injection and stay null until the injector has run. Every
   * handler at a later level inherits them.
   */
  @Inject protected SGServerCommandFactory serverCommandFactory;
  @Inject protected AppPermissionController appPermissionController;
}
