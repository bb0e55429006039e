// Stand-in for the Tencent X5 SDK (com.tencent.smtt), which no registry serves: only the members the app calls.
package com.tencent.smtt.sdk;

/** The X5 result callback; like the SDK's, it is also a system ValueCallback. */
public interface ValueCallback<T> extends android.webkit.ValueCallback<T> {
}
