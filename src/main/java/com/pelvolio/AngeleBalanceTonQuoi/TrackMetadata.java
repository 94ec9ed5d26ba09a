/*
 * Plain holder of three public text fields, each null until set.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

/**
 * Tags read from a media file.
 */
class TrackMetadata {
    public String artist;
    public String album;
    public String year;
}
