/*
 * Declares no members, so implementing it adds nothing to a class.
 */
package com.solsavo.wsds.openstreetmap;

public interface OpenStreetMapConstants
{
}
