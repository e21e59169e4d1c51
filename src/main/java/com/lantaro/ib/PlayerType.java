/*
 * Lists the ways screens play audio; only STREAM exists.
 */
package com.lantaro.ib;

/**
 * How the screens play audio. STREAM is first: the PLAYER_TYPE extra carries its ordinal, 0.
 */
public enum PlayerType {
    STREAM
}
