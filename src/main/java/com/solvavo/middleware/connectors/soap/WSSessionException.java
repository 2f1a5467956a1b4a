/*
 * Declares a checked exception that adds nothing to Exception.
 */
package com.solvavo.middleware.connectors.soap;

public class WSSessionException extends Exception {}
