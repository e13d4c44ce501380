/*
 * A one-constant enum: any switch on it only ever meets STREAM.
 */
package com.miritix.alainmoloto;

/**
 * How podcast episodes are played; streaming from the network is the one mode.
 */
public enum StreamMode {
    STREAM
}
