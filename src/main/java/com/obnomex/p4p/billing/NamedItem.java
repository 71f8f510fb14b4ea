package com.obnomex.p4p.billing;

 /**
  * item with a name
 *
 */
public final class NamedItem
{
    /**
     * name is never set in this class, so getName returns null.
     */
    private String name;

    public final String getName() {
        return name;
    }
	
}
