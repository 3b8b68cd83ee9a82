// Stand-in for the crash-reporting SDK (not served by any registry here): it does nothing and
// holds only what LoginActivity calls.
package com.crashlytics.android;

public class Crashlytics
{
}
