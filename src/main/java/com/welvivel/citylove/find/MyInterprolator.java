/*
 * Bends progress into a parabola: 1 at both ends, 0.5 midway.
 */
package com.welvivel.citylove.find;

import android.view.animation.Interpolator;

public class MyInterprolator implements Interpolator{

	@Override
	public float getInterpolation(float input) {
		 return 2.0f * input * input - 2.0f * input + 1.0f;
	}

}
