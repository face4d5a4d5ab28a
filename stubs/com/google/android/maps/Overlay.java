/*
 * Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves. The app only
 * names the type.
 */
package com.google.android.maps;

public abstract class Overlay {
}
