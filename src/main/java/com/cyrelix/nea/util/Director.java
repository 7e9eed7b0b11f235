package com.cyrelix.nea.util;

/**
 * The owner that hands out actors (such as the session context manager) when it initializes them.
 */
public interface Director {
}
