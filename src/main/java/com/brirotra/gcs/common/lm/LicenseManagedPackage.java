/*
 * Uses the package name as the product id and asks PackageManager for that package's version.
 */
package com.brirotra.gcs.common.lm;

import com.wm.app.b2b.server.PackageManager;

public class LicenseManagedPackage  extends LicenseManagedIsAsset
{

    public String getProductId()
    {
        return getPackageName();
    }

    public  String getProductVersion()
    {
        return PackageManager.getPackage(getPackageName()).getVersion();
    }
}
