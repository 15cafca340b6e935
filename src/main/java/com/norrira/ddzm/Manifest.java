/*
 * Holds the push-info provider write permission name as a string constant.
 */
package com.norrira.ddzm;

public final class Manifest {
  public static final class permission {
    public static final String ddzm="baidu.push.permission.WRITE_PUSHINFOPROVIDER.com.norrira.ddzm";
  }
}
