package com.briverel.api.model;

/**
 * Two public mutable flags, both false until a caller sets them.
 */
public class RefreshTag {
    public boolean centerHead = false;
    public boolean groundCity = false;
}
