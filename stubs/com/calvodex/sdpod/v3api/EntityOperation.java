// Stand-in for the help desk's API operations.
package com.calvodex.sdpod.v3api;

public enum EntityOperation {
    ADD, UPDATE, GET
}
