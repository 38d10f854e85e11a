/*
 * Exposes a single fixed integer constant, ic_launcher, for other code.
 */
package com.tellalin.soundtouch.nuremberg.common;

public final class LauncherIcons {
  public static final int ic_launcher=2131558400;
}
