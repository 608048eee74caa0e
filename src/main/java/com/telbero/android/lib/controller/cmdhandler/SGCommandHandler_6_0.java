package com.telbero.android.lib.controller.cmdhandler;

/** The host app's command handler at API level 6.0. */
public class SGCommandHandler_6_0 extends SGCommandHandler_5_0 {
}
