package com.telbero.android.lib.controller.cmdhandler;

/** The host app's command handler at API level 3.0. */
public class SGCommandHandler_3_0 extends SGCommandHandler_2_0 {
}
