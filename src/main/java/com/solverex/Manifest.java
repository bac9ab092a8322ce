package com.solverex;

/**
 * Both permission names begin with the package name com.solverex.
 */
public final class Manifest { 
  public static final class permission { 
    public static final String C2D_MESSAGE="com.solverex.permission.C2D_MESSAGE"; 
    public static final String JPUSH_MESSAGE="com.solverex.permission.JPUSH_MESSAGE"; 
  } 
}
