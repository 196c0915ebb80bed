/*
 * Stand-in for the missing selector engine: holds only what the project calls.
 */
package com.ibm.mqe.disthubmqe.impl.matching.selector;

/**
 * A lexical error in selector text. This stand-in never throws it: text that does not parse gives
 * a Selector whose type is Selector.INVALID instead.
 */
public class TokenMgrError extends Error {
}
