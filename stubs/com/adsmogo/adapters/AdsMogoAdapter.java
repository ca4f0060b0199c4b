// Stand-in for the AdsMogo ad SDK: the adapter type named by AdsMogoListener.
package com.adsmogo.adapters;

public abstract class AdsMogoAdapter {
}
