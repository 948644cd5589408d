/*
 * Kinds of player; STREAM is the only constant.
 */
package com.garnevia.laguiwanfalsoffline;

public enum PlayerType {
    STREAM
}
