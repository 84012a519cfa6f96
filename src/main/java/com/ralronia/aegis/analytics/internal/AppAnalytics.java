/*
 * Produces a one-byte, Base64-encoded device status from a few environment checks. A static block
 * tries to load the native library "main" and records the outcome in libraryLoaded. Native methods
 * a(), b() and c() supply three lists of package names, each tested against PackageManager, and
 * q() adds a further native boolean. t() is only called to see whether it links. getEncodedStatus
 * combines these package and native checks with a netstat scan for two port strings and packs both
 * results into bits of one byte.
 */
package com.ralronia.aegis.analytics.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Keep;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AppAnalytics {

  private static boolean libraryLoaded;
  static {
    try {
      System.loadLibrary("main");
      libraryLoaded = true;
    } catch (UnsatisfiedLinkError exception) {
      // A load failure is logged at debug level and swallowed, so the class still initialises with
      // libraryLoaded left false.
      Log.d("AppAnalytics", Log.getStackTraceString(exception));
    }
  }

  @Keep
  private static native ArrayList<String> a();

  @Keep
  private static native ArrayList<String> b();

  @Keep
  private static native ArrayList<String> c();

  @Keep
  private static native boolean q();

  @Keep
  private static native String t();

  /**
   * Copying into a fresh list means a null or empty native result becomes an empty list, which
   * anyPackageInstalled reports as false; the group-two and group-three methods below follow the
   * same pattern with c() and a().
   */
  private boolean hasGroupOnePackages(Context context) {
    final ArrayList<String> group1Packages = b();
    final ArrayList<String> packages = new ArrayList<>(Collections.emptyList());
    if (group1Packages != null && !group1Packages.isEmpty()) {
      packages.addAll(group1Packages);
    }
    return anyPackageInstalled(context, packages);
  }

  private boolean hasGroupThreePackages(Context context) {
    final ArrayList<String> group3Packages = a();
    final ArrayList<String> packages = new ArrayList<>(Collections.emptyList());
    if (group3Packages != null && !group3Packages.isEmpty()) {
      packages.addAll(group3Packages);
    }
    return anyPackageInstalled(context, packages);
  }

  private boolean hasGroupTwoPackages(Context context) {
    final ArrayList<String> group2Packages = c();
    final ArrayList<String> packages = new ArrayList<>(Collections.emptyList());
    if (group2Packages != null && !group2Packages.isEmpty()) {
      packages.addAll(group2Packages);
    }
    return anyPackageInstalled(context, packages);
  }

  /**
   * Every name is queried even after a hit, and the result is true if at least one lookup
   * succeeds; an absent package makes getPackageInfo throw NameNotFoundException, which is
   * ignored, and an empty list returns false.
   */
  private boolean anyPackageInstalled(Context context, List<String> packages) {
    boolean result = false;
    PackageManager pm = context.getPackageManager();
    for (String pkg : packages) {
      try {
        pm.getPackageInfo(pkg, 0);
        result = true;
      } catch (PackageManager.NameNotFoundException e) {
        // not installed
      }
    }
    return result;
  }

  /**
   * libraryLoaded is consulted before every check, so the native calls a(), b(), c() and q() are
   * made only when loading succeeded.
   */
  private boolean isCompromised(Context context) {
    if (!libraryLoaded) return false;
    // Each check is stored in a local before combining, so all four run on every call with no
    // short-circuit.
    final boolean group2 = isHookDetected(context);
    final boolean group1 = hasGroupOnePackages(context);
    final boolean group3 =  hasGroupThreePackages(context);
    final boolean extendedCheck = q();
    return libraryLoaded && (group2 || group1 || group3 || extendedCheck);
  }

  private boolean isHookDetected(Context context) {
    // True when a group-two package is installed, or when the library loaded but t() cannot be
    // linked.
    return hasGroupTwoPackages(context)
        || (isLibraryLoaded() && !isNativeBridgeAvailable());
  }

  /**
   * Returns true as soon as any output line contains either port string as a substring; any
   * exception, such as netstat being unavailable, yields false.
   */
  private static boolean hasDebugPortOpen() {
    final String[] ports = { "27042", "27043" };
    try {
      Process process = Runtime.getRuntime().exec("netstat -an");
      BufferedReader bufferedReader = new BufferedReader(
          new InputStreamReader(process.getInputStream())
      );
      String line;
      while ((line = bufferedReader.readLine()) != null) {
        for (String port : ports) {
          if (line.contains(port)) {
            return true;
          }
        }
      }
      bufferedReader.close();
    } catch (Exception ignore) {}

    return false;
  }

  /**
   * The returned string is discarded; only an UnsatisfiedLinkError turns the answer to false.
   */
  private boolean isNativeBridgeAvailable() {
    try {
      t();
      return true;
    } catch (UnsatisfiedLinkError ex) {
      return false;
    }
  }

  private boolean isLibraryLoaded() {
    return libraryLoaded;
  }

  public String getEncodedStatus(Context context) {
    final boolean compromised = isCompromised(context);
    final boolean debugPortOpen = hasDebugPortOpen();
    // Bit 0 holds the port result and bit 1 the compromised result, so values run from 0 to 3; for
    // example, compromised with no matching port gives binary 10, which is 2.
    final int statusCode = (debugPortOpen ? 1 : 0) << 0
        | (compromised ? 1 : 0) << 1;

    byte statusByte = (byte) (statusCode & 0xFF);
    // One byte always encodes to four Base64 characters with no trailing newline, so 2 becomes
    // "Ag==" and 3 becomes "Aw==".
    return Base64.encodeToString(new byte[] {statusByte}, Base64.NO_WRAP);
  }
}
