package com.garnevia.laguiwanfalsoffline;

/** Thin until the track info issue lands. */
public class MetadataTask {
}
