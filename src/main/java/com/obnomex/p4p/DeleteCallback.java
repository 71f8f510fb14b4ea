/*
 * Empty interface that types ArchiveDeleteTask's listener field.
 */
package com.obnomex.p4p;

public interface DeleteCallback {}
