/*
 * Player modes the audio screen can be set to; STREAM is also the stored default.
 */
package com.daltavik.sholawatnabifulloffline;

/** How the audio screen plays its tracks. */
enum PlayerType {
    STREAM
}
