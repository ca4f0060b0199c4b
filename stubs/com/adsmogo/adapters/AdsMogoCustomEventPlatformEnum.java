// Stand-in for the AdsMogo ad SDK: the platform type named by AdsMogoListener.
package com.adsmogo.adapters;

public enum AdsMogoCustomEventPlatformEnum {
}
