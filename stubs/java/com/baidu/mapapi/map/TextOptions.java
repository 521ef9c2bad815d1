/*
 * Stand-in for the Baidu map SDK's TextOptions: a text label centred on a position.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class TextOptions extends OverlayOptions {
	int bgColor;
	int fontColor = 0xFF000000;
	int fontSize = 12;
	String text;

	public TextOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public TextOptions bgColor(int color) {
		this.bgColor = color;
		return this;
	}

	public TextOptions fontColor(int color) {
		this.fontColor = color;
		return this;
	}

	public TextOptions fontSize(int size) {
		this.fontSize = size;
		return this;
	}

	public TextOptions text(String text) {
		this.text = text;
		return this;
	}

	@Override
	Overlay createOverlay() {
		// Yields a plain Overlay here, where the SDK yields a Text.
		return new Overlay(this);
	}
}
