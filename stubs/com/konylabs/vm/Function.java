/*
 * Stand-in for the app runtime's com.konylabs.vm.Function: a JS function the runtime hands to the
 * plug-in. No registry serves the runtime; this keeps only the call the plug-in makes.
 */
package com.konylabs.vm;

public interface Function {
    Object[] execute(Object[] args) throws Exception;
}
