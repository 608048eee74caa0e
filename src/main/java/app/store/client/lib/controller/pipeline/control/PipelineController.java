package app.store.client.lib.controller.pipeline.control;

/** Runs the host app's command pipelines. */
public class PipelineController {
}
