/*
 * Three states an animation can be in: ready, running or paused.
 */
package com.obrorix.loyaltyoperator;

enum AnimateState {
	asReady,
	asRunning,
	asPause
}
