/*
 * Stand-in for the app runtime's com.konylabs.vm.LuaTable: a JS object or array as the runtime
 * hands it over, with its array part in list and its keyed part in map.
 */
package com.konylabs.vm;

import java.util.Hashtable;
import java.util.Vector;

public class LuaTable {
    public Vector list = new Vector();
    public Hashtable map = new Hashtable();

    public int size() {
        return list.size();
    }
}
