/*
 * Stand-in for the Smart AdServer SDK (not available here): the ad element type; the stand-in
 * never makes one.
 */
package com.smartadserver.android.library.model;

/**
 * A loaded ad.
 */
public class SASAdElement
{
}
