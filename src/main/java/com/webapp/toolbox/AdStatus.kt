/*
 * Possible states of an ad, covering loading, playback, verification and outcome.
 */
package com.webapp.toolbox

enum class AdStatus { IDLE, LOADING, READY, PLAYING, VERIFYING, SUCCESS, ERROR }
