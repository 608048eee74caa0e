package com.telbero.android.lib.controller.cmdhandler;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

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
import org.junit.Test;

/**
 * Checks that the factory hands each provider's object to the matching handler field.
 */
public class SGCommandHandler_9_0_FactoryTest {

    @Test
    public void getInjectsEveryProvidersObject() {
        // Every dependency is a distinct instance, so assertSame catches a provider wired to the
        // wrong field.
        ActivityHelper activityHelper = new ActivityHelper();
        CrashLogEventFactory crash = new CrashLogEventFactory();
        TimeLogEventFactory time = new TimeLogEventFactory();
        ServerLogEventFactory server = new ServerLogEventFactory();
        AppVariableController variables = new AppVariableController();
        KeyboardController keyboard = new KeyboardController();
        NavigationStackController navigation = new NavigationStackController();
        BackgroundMenuController menu = new BackgroundMenuController();
        ScannerController scanner = new ScannerController();
        CommandRegistry registry = new CommandRegistry();
        TrackingServiceManager trackingManager = new TrackingServiceManager();
        TrackingServiceFactory trackingFactory = new TrackingServiceFactory();
        SGServerCommandFactory commands = new SGServerCommandFactory();
        AppPermissionController permissions = new AppPermissionController();
        DebugLogEventFactory debug = new DebugLogEventFactory();
        PipelineController pipeline = new PipelineController();

        // The providers are positional and must follow the order create declares them in, since
        // swapping two would fail the matching assertions below.
        SGCommandHandler_9_0_Factory factory = SGCommandHandler_9_0_Factory.create(() -> activityHelper,
                () -> crash, () -> time, () -> server, () -> variables, () -> keyboard, () -> navigation,
                () -> menu, () -> scanner, () -> registry, () -> trackingManager, () -> trackingFactory,
                () -> commands, () -> permissions, () -> debug, () -> pipeline);
        // get asks each provider for its object when building the handler.
        SGCommandHandler_9_0 handler = factory.get();

        assertSame(activityHelper, handler.activityHelper);
        assertSame(crash, handler.crashLogEventFactory);
        assertSame(time, handler.timeLogEventFactory);
        assertSame(server, handler.serverLogEventFactory);
        assertSame(variables, handler.appVariableController);
        assertSame(keyboard, handler.keyboardController);
        assertSame(navigation, handler.navigationStackController);
        assertSame(menu, handler.backgroundMenuController);
        assertSame(scanner, handler.scannerController);
        assertSame(registry, handler.commandRegistry);
        assertSame(trackingManager, handler.trackingServiceManager);
        assertSame(trackingFactory, handler.trackingServiceFactory);
        assertSame(commands, handler.serverCommandFactory);
        assertSame(permissions, handler.appPermissionController);
        assertSame(debug, handler.debugLogEventFactory);
        assertSame(pipeline, handler.pipelineController);
        // get builds a new handler on every call rather than returning a cached one.
        assertNotSame(handler, factory.get());
    }
}
