/*
 * Holds the custom C2D_MESSAGE permission name used for cloud messaging.
 */
package com.galbeza.apps.sicur;

public final class Manifest {
	
  public final static class permission {
    public final static String C2D_MESSAGE = "com.galbeza.apps.sicur.permission.C2D_MESSAGE";
  } 
}
