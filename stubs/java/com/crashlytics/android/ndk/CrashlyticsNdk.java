// Stand-in for the crash-reporting SDK's native part (not served by any registry here): it does
// nothing and holds only what LoginActivity calls.
package com.crashlytics.android.ndk;

public class CrashlyticsNdk
{
}
