/*
 * The ways tracks can be played; only STREAM exists.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

/**
 * How the screens' tracks are played.
 */
public enum PlayerType {
    STREAM
}
