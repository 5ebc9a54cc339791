/*
 * Stand-in for the local media-server SDK: the result codes of its calls.
 */
package com.sec.allshare;

public enum ERROR {
    SUCCESS, FAIL, INVALID_ARGUMENT
}
