package com.obnomex.p4p.cache;

/**
 * Listener slot of DeleteTask; the task defines no callback on it.
 */
public interface DeleteListener {
}
