package com.telbero.android.lib.controller.cmdhandler;

/** Builds the commands the server sends to the host app. */
public class SGServerCommandFactory {
}
