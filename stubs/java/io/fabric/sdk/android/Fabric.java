// Stand-in for the crash-reporting SDK's start-up (not served by any registry here): it does
// nothing and holds only what LoginActivity calls.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric
{
    public static void with(Context context, Object... kits)
    {
    }
}
