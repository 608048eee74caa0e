package com.telbero.android.lib.controller.cmdhandler;

/** The host app's command handler at API level 4.0. */
public class SGCommandHandler_4_0 extends SGCommandHandler_3_0 {
}
