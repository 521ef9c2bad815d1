/*
 * Empty class with no fields, methods or behaviour here.
 */
package com.welvivel.citylove.chatroom.windowui;

public class Test {
}
