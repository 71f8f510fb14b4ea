package com.obnomex.mol;

/**
 * Ermöglicht Zugriff auf die Funktionen von {@link com.obnomex.mol.ExtAbo}
 */
public interface AboCheckable {
    /**
     * True when no entitlement dates are held, including before any successful check.
     */
    boolean isEmpty();

    void logout();
}
