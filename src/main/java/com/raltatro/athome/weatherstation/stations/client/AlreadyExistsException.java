/*
 * Checked exception that ClientUtils.query throws when a 400 reply's reason phrase is OK.
 */
package com.raltatro.athome.weatherstation.stations.client;

public class AlreadyExistsException extends Exception  {
    private static final long serialVersionUID = -5718598536174166443L;
}
