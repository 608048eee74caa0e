package com.telbero.android.lib.controller.cmdhandler;

import app.store.client.lib.controller.tracking.TrackingServiceFactory;
import app.store.client.tracking.TrackingServiceManager;

import javax.inject.Inject;

/** The host app's command handler at API level 5.0. */
public class SGCommandHandler_5_0 extends SGCommandHandler_4_0 {
  /**
   * Adds the tracking services to the 4.0 handler; they are injected after construction like the
   * rest.
   */
  @Inject protected TrackingServiceManager trackingServiceManager;
  @Inject protected TrackingServiceFactory trackingServiceFactory;
}
