/*
 * Enumerates three download outcomes: success, an undefined failure and a disconnect failure.
 */
package com.allebex.tempo_utility.sql.downloading;

public enum DownloadState {
    SUCCESS,
    FAILURE_NOT_DEFINED,
    FAILURE_DISCONNECT
}
