package com.telbero.android.lib.controller.cmdhandler;

import app.store.client.lib.controller.pipeline.control.PipelineController;

import javax.inject.Inject;

/** The host app's command handler at API level 9.0. */
public class SGCommandHandler_9_0 extends SGCommandHandler_8_0 {
  /**
   * This field is added at level 9.0 and is inherited by every later handler.
   */
  @Inject protected PipelineController pipelineController;
}
