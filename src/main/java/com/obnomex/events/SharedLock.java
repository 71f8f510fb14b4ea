package com.obnomex.events;

/**
 * A plain lock object held by the dispatcher.
 */
final class SharedLock {
}
