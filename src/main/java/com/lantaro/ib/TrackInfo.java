/*
 * Plain mutable holder; no validation, and year stays a string.
 */
package com.lantaro.ib;

/**
 * Tags read from an audio file; each may be null.
 */
public class TrackInfo {

    public String title;

    public String artist;

    public String album;

    public String year;
}
