/*
 * Stand-in for AT Internet's SetConfigCallback (no registry serves it): told when a setting is
 * applied.
 */
package com.atinternet.tracker;

public interface SetConfigCallback {
    void setConfigEnd();
}
