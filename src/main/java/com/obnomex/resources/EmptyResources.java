package com.obnomex.resources;

/**
 * Resource holder without entries.
 */
public final class EmptyResources { }
