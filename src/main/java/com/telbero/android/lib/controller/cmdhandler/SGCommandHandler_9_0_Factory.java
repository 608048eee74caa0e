/*
 * Builds SGCommandHandler_9_0 objects for Dagger. The factory keeps one Provider per dependency,
 * and each get() creates a fresh handler with the no-argument constructor. It then fills the
 * handler's fields by passing it, together with each provider's value, to static inject methods on
 * members injectors named for SGCommandHandler_1_0, 2_0, 5_0, 7_0, 8_0 and 9_0. No dependency is
 * resolved when the factory is built, only when get() runs. create() is the static way to obtain a
 * factory, and newSGCommandHandler_9_0() returns a handler with none of those fields set.
 */
package com.telbero.android.lib.controller.cmdhandler;

import app.store.client.core.commands.CommandRegistry;
import app.store.client.core.logging.crash.CrashLogEventFactory;
import app.store.client.core.logging.debug.DebugLogEventFactory;
import app.store.client.core.logging.server.ServerLogEventFactory;
import app.store.client.core.logging.time.TimeLogEventFactory;
import app.store.client.core.variables.AppVariableController;
import app.store.client.lib.controller.activity.ActivityHelper;
import app.store.client.lib.controller.keyboard.KeyboardController;
import app.store.client.lib.controller.navigation.NavigationStackController;
import app.store.client.lib.controller.permission.runtime.AppPermissionController;
import app.store.client.lib.controller.pipeline.control.PipelineController;
import app.store.client.lib.controller.scanner.ScannerController;
import app.store.client.lib.controller.tracking.TrackingServiceFactory;
import app.store.client.lib.ui.menu.background.controller.BackgroundMenuController;
import app.store.client.tracking.TrackingServiceManager;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * As a Dagger Factory, this object's get() is called each time a handler is needed, and the
 * factory itself caches no handler between calls.
 */
public final class SGCommandHandler_9_0_Factory implements Factory<SGCommandHandler_9_0> {
  /**
   * Sixteen providers, one per injected dependency, are held unchanged and asked for values only
   * inside provideInstance, so building the factory never creates any dependency.
   */
  public final Provider<ActivityHelper> activityHelperProvider;

  public final Provider<CrashLogEventFactory> crashLogEventFactoryProvider;

  public final Provider<TimeLogEventFactory> timeLogEventFactoryProvider;

  public final Provider<ServerLogEventFactory> serverLogEventFactoryProvider;

  public final Provider<AppVariableController> appVariableControllerProvider;

  public final Provider<KeyboardController> keyboardControllerProvider;

  public final Provider<NavigationStackController> navigationStackControllerProvider;

  public final Provider<BackgroundMenuController> backgroundMenuControllerProvider;

  public final Provider<ScannerController> scannerControllerProvider;

  public final Provider<CommandRegistry> commandRegistryProvider;

  public final Provider<TrackingServiceManager> trackingServiceManagerProvider;

  public final Provider<TrackingServiceFactory> trackingServiceFactoryProvider;

  public final Provider<SGServerCommandFactory> serverCommandFactoryProvider;

  public final Provider<AppPermissionController> appPermissionControllerProvider;

  public final Provider<DebugLogEventFactory> debugLogEventFactoryProvider;

  public final Provider<PipelineController> pipelineControllerProvider;

  /**
   * Each provider is stored as given with no null check, so a null provider fails with a
   * NullPointerException only when get() reaches it.
   */
  public SGCommandHandler_9_0_Factory(Provider<ActivityHelper> activityHelperProvider,
      Provider<CrashLogEventFactory> crashLogEventFactoryProvider,
      Provider<TimeLogEventFactory> timeLogEventFactoryProvider,
      Provider<ServerLogEventFactory> serverLogEventFactoryProvider,
      Provider<AppVariableController> appVariableControllerProvider,
      Provider<KeyboardController> keyboardControllerProvider,
      Provider<NavigationStackController> navigationStackControllerProvider,
      Provider<BackgroundMenuController> backgroundMenuControllerProvider,
      Provider<ScannerController> scannerControllerProvider, Provider<CommandRegistry> commandRegistryProvider,
      Provider<TrackingServiceManager> trackingServiceManagerProvider,
      Provider<TrackingServiceFactory> trackingServiceFactoryProvider,
      Provider<SGServerCommandFactory> serverCommandFactoryProvider,
      Provider<AppPermissionController> appPermissionControllerProvider,
      Provider<DebugLogEventFactory> debugLogEventFactoryProvider, Provider<PipelineController> pipelineControllerProvider) {
    this.activityHelperProvider = activityHelperProvider;
    this.crashLogEventFactoryProvider = crashLogEventFactoryProvider;
    this.timeLogEventFactoryProvider = timeLogEventFactoryProvider;
    this.serverLogEventFactoryProvider = serverLogEventFactoryProvider;
    this.appVariableControllerProvider = appVariableControllerProvider;
    this.keyboardControllerProvider = keyboardControllerProvider;
    this.navigationStackControllerProvider = navigationStackControllerProvider;
    this.backgroundMenuControllerProvider = backgroundMenuControllerProvider;
    this.scannerControllerProvider = scannerControllerProvider;
    this.commandRegistryProvider = commandRegistryProvider;
    this.trackingServiceManagerProvider = trackingServiceManagerProvider;
    this.trackingServiceFactoryProvider = trackingServiceFactoryProvider;
    this.serverCommandFactoryProvider = serverCommandFactoryProvider;
    this.appPermissionControllerProvider = appPermissionControllerProvider;
    this.debugLogEventFactoryProvider = debugLogEventFactoryProvider;
    this.pipelineControllerProvider = pipelineControllerProvider;
  }

  @Override
  public SGCommandHandler_9_0 get() {
    // Delegates to the static provideInstance with the stored providers, so the factory and a
    // caller holding its own providers build the handler in exactly the same way.
    return provideInstance(activityHelperProvider, crashLogEventFactoryProvider, timeLogEventFactoryProvider, serverLogEventFactoryProvider, appVariableControllerProvider, keyboardControllerProvider, navigationStackControllerProvider, backgroundMenuControllerProvider, scannerControllerProvider, commandRegistryProvider, trackingServiceManagerProvider, trackingServiceFactoryProvider, serverCommandFactoryProvider, appPermissionControllerProvider, debugLogEventFactoryProvider, pipelineControllerProvider);
  }

  public static SGCommandHandler_9_0 provideInstance(
      Provider<ActivityHelper> activityHelperProvider,
      Provider<CrashLogEventFactory> crashLogEventFactoryProvider,
      Provider<TimeLogEventFactory> timeLogEventFactoryProvider,
      Provider<ServerLogEventFactory> serverLogEventFactoryProvider,
      Provider<AppVariableController> appVariableControllerProvider,
      Provider<KeyboardController> keyboardControllerProvider,
      Provider<NavigationStackController> navigationStackControllerProvider,
      Provider<BackgroundMenuController> backgroundMenuControllerProvider,
      Provider<ScannerController> scannerControllerProvider, Provider<CommandRegistry> commandRegistryProvider,
      Provider<TrackingServiceManager> trackingServiceManagerProvider,
      Provider<TrackingServiceFactory> trackingServiceFactoryProvider,
      Provider<SGServerCommandFactory> serverCommandFactoryProvider,
      Provider<AppPermissionController> appPermissionControllerProvider,
      Provider<DebugLogEventFactory> debugLogEventFactoryProvider, Provider<PipelineController> pipelineControllerProvider) {
    // The handler is created empty, and every dependency arrives afterwards through field
    // injection, so until the last inject call returns the object is only partly set up.
    SGCommandHandler_9_0 instance = new SGCommandHandler_9_0();
    // Each provider is asked for its value once, in this fixed order, and if any get() throws, the
    // exception leaves this method and the half-filled instance is never returned. Fields for the
    // 1_0 injector come first, then those for 2_0, 5_0, 7_0 and 8_0, and finally the pipeline
    // controller for 9_0.
    SGCommandHandler_1_0_MembersInjector.injectActivityHelper(instance, activityHelperProvider.get());
    SGCommandHandler_1_0_MembersInjector.injectCrashLogEventFactory(instance, crashLogEventFactoryProvider.get());
    SGCommandHandler_1_0_MembersInjector.injectTimeLogEventFactory(instance, timeLogEventFactoryProvider.get());
    SGCommandHandler_1_0_MembersInjector.injectServerLogEventFactory(instance, serverLogEventFactoryProvider.get());
    SGCommandHandler_1_0_MembersInjector.injectAppVariableController(instance, appVariableControllerProvider.get());
    SGCommandHandler_1_0_MembersInjector.injectKeyboardController(instance, keyboardControllerProvider.get());
    SGCommandHandler_1_0_MembersInjector.injectNavigationStackController(instance, navigationStackControllerProvider.get());
    SGCommandHandler_1_0_MembersInjector.injectBackgroundMenuController(instance, backgroundMenuControllerProvider.get());
    SGCommandHandler_1_0_MembersInjector.injectScannerController(instance, scannerControllerProvider.get());
    SGCommandHandler_2_0_MembersInjector.injectCommandRegistry(instance, commandRegistryProvider.get());
    SGCommandHandler_5_0_MembersInjector.injectTrackingServiceManager(instance, trackingServiceManagerProvider.get());
    SGCommandHandler_5_0_MembersInjector.injectTrackingServiceFactory(instance, trackingServiceFactoryProvider.get());
    SGCommandHandler_7_0_MembersInjector.injectServerCommandFactory(instance, serverCommandFactoryProvider.get());
    SGCommandHandler_7_0_MembersInjector.injectAppPermissionController(instance, appPermissionControllerProvider.get());
    SGCommandHandler_8_0_MembersInjector.injectDebugLogEventFactory(instance, debugLogEventFactoryProvider.get());
    // The pipeline controller is the only dependency set through this class's own members
    // injector. A new dependency here needs a provider field, a constructor and create()
    // parameter, an argument in get(), and an inject call at this point, all kept in matching
    // order.
    SGCommandHandler_9_0_MembersInjector.injectPipelineController(instance, pipelineControllerProvider.get());
    return instance;
  }

  /**
   * Static counterpart of the constructor that takes the providers in the same parameter order.
   */
  public static SGCommandHandler_9_0_Factory create(Provider<ActivityHelper> activityHelperProvider,
      Provider<CrashLogEventFactory> crashLogEventFactoryProvider,
      Provider<TimeLogEventFactory> timeLogEventFactoryProvider,
      Provider<ServerLogEventFactory> serverLogEventFactoryProvider,
      Provider<AppVariableController> appVariableControllerProvider,
      Provider<KeyboardController> keyboardControllerProvider,
      Provider<NavigationStackController> navigationStackControllerProvider,
      Provider<BackgroundMenuController> backgroundMenuControllerProvider,
      Provider<ScannerController> scannerControllerProvider, Provider<CommandRegistry> commandRegistryProvider,
      Provider<TrackingServiceManager> trackingServiceManagerProvider,
      Provider<TrackingServiceFactory> trackingServiceFactoryProvider,
      Provider<SGServerCommandFactory> serverCommandFactoryProvider,
      Provider<AppPermissionController> appPermissionControllerProvider,
      Provider<DebugLogEventFactory> debugLogEventFactoryProvider, Provider<PipelineController> pipelineControllerProvider) {
    return new SGCommandHandler_9_0_Factory(activityHelperProvider, crashLogEventFactoryProvider, timeLogEventFactoryProvider, serverLogEventFactoryProvider, appVariableControllerProvider, keyboardControllerProvider, navigationStackControllerProvider, backgroundMenuControllerProvider, scannerControllerProvider, commandRegistryProvider, trackingServiceManagerProvider, trackingServiceFactoryProvider, serverCommandFactoryProvider, appPermissionControllerProvider, debugLogEventFactoryProvider, pipelineControllerProvider);
  }

  /**
   * Returns a handler with no injected fields, so anything using it must supply every dependency
   * itself before the handler does any work.
   */
  public static SGCommandHandler_9_0 newSGCommandHandler_9_0() {
    return new SGCommandHandler_9_0();
  }
}
