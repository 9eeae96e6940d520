package com.allatra.qoocotalk1116;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
