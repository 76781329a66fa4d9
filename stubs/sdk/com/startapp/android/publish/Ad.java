// Stand-in for the StartApp SDK: base type of an ad; never loads or shows an ad.
package com.startapp.android.publish;

public abstract class Ad {
}
