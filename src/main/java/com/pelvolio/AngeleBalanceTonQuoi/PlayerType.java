/*
 * Plain enum with no fields; STREAM is declared first, so its ordinal is 0.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

/**
 * How a track is played: streamed from its address, or from a local copy.
 */
public enum PlayerType {
    STREAM, LOCAL
}
