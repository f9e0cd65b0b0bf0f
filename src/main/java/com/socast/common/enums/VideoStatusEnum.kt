/*
 * Names only two video states, playing and paused; no other state exists.
 */
package com.socast.common.enums

enum class VideoStatusEnum { PLAYING, PAUSED }
