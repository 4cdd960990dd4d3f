/*
 * Changes where the license and public key are read from: first a file under
 * packages/<packageName>/config relative to the working directory, and otherwise the classpath
 * resources of LicenseManagedJar. Call setPackageName before the first getLicense call, because
 * the parent parses the license once and caches it.
 */
package com.brirotra.gcs.common.lm;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class LicenseManagedIsAsset extends LicenseManagedJar
{

    private String packageName;

    public void setPackageName(String packageName)
    {
        this.packageName = packageName;
    }

    protected String getPackageName()
    {
        return packageName;
    }

    @Override
    protected InputStream getLicenseResource()
    {
        try
        {
            // The superclass resource is used when there is no package name, no file at the path,
            // or any error opening it.
            if(packageName != null)
            {            
                StringBuffer builder = new StringBuffer();
                builder.append("packages/");
                builder.append(packageName);
                builder.append("/");
                builder.append(configFolderName);
                builder.append("/");
                builder.append(licenseFileName);
                // The path is relative to the working directory; a package named Pkg gives
                // packages/Pkg/config/license.txt.
                File licenseFile = new File(builder.toString());
                if(licenseFile.exists())
                    return new FileInputStream(licenseFile);
            }
        }
        catch (Exception e)
        {
            // fall back to the default resource
        }
        return super.getLicenseResource();        
    }

    @Override
    protected InputStream getPublicKeyResource()
    {
        try
        {
            if(packageName != null)
            {
                StringBuffer builder = new StringBuffer();
                builder.append("packages/");
                builder.append(packageName);
                builder.append("/");
                builder.append(configFolderName);
                // With keysFolderName set to "keys", the path is
                // packages/<name>/config/keys/publicKey.txt. Unlike the classpath fallback, the
                // keys folder here sits under config.
                if(keysFolderName != null)
                {
                    builder.append("/");
                    builder.append(keysFolderName);
                }
                builder.append("/");
                builder.append(publicKeyFileName);
                File publicKeyFile = new File(builder.toString());
                if(publicKeyFile.exists())
                    return new FileInputStream(publicKeyFile);
            }
        }
        catch (Exception e)
        {
            // fall back to the default resource
        }        
        return super.getPublicKeyResource();
    }
}
