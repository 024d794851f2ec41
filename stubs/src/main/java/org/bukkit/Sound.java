package org.bukkit;

/** Stand-in for Paper's Sound: the constants this plug-in uses. */
public enum Sound {
    UI_BUTTON_CLICK
}
