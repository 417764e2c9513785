package com.brabevik.jhopechickenbecky;

/** How the audio screen plays its tracks. */
public enum PlayerType { STREAM }
