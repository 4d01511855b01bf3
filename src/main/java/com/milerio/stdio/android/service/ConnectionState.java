/*
 * Lists the three stages of a client's binding to the local service.
 */
package com.milerio.stdio.android.service;

@SuppressWarnings ( "javadoc" )
public enum ConnectionState
{
    DISCONNECTED, CONNECTING, CONNECTED;
}
