/*
 * Supplies a license and a public key from the classpath resources /config/license.txt and
 * /keys/publicKey.txt. The product id and version come from the manifest of the class's package.
 * getLicense parses the license once and caches it, and subclasses change the sources by
 * overriding getLicenseResource and getPublicKeyResource. The update methods store nothing and
 * return false.
 */
package com.brirotra.gcs.common.lm;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.PublicKey;

public class LicenseManagedJar implements LicenseManagedComponent
{

    private License license;
    
    protected final String configFolderName = "config";
    protected final String keysFolderName = "keys";
    protected final String publicKeyFileName = "publicKey.txt";
    protected final String licenseFileName = "license.txt";

    public License getLicense() throws LicenseException
    {
        if(license != null)
        {
            return license;
        }
        
        license = new License();
        
        try
        {
            InputStream is = getLicenseResource();
            // A missing resource gives a null stream and then an empty License rather than an
            // error.
            if(is != null)
            {
                license.readFromStream(is);
            }
            return license;
        }
        catch (Exception e)
        {
            throw new LicenseException(e);
        }
    }
    
    public String getMaximumVersion()
    {
        return null;
    }

    public String getMinimumVersion()
    {
        return null;
    }

    public String getProductId()
    {
        Package pkg = this.getClass().getPackage();
        // Package returns null here when the manifest has no Implementation-Title.
        return pkg.getImplementationTitle();
    }

    public String getProductVersion()
    {
        Package pkg = this.getClass().getPackage();
        return pkg.getImplementationVersion();
    }

    public PublicKey getPublicKey() throws LicenseException
    {
        try
        {
            InputStream is = getPublicKeyResource();
            // A missing key resource gives a null stream, and any failure in reading or decoding
            // the key is rethrown as LicenseException.
            final String publicKeyString = LicenseUtils.readKeyFromReader (new InputStreamReader(is, LicenseUtils.charsetName));
            return LicenseUtils.getPublicKeyFromString(publicKeyString);
        }
        catch (Exception e)
        {
            throw new LicenseException(e);
        }
    }

    public boolean updateLicense(License license) throws LicenseException
    {
        return false;
    }

    public boolean updatePublicKey(PublicKey publicKey) throws LicenseException
    {
        return false;
    }


    protected InputStream getLicenseResource()
    {
        // The leading slash resolves from the classpath root instead of this class's package.
        return this.getClass().getResourceAsStream("/" + configFolderName +"/" + licenseFileName);
    }

    protected InputStream getPublicKeyResource()
    {
        return this.getClass().getResourceAsStream ("/" + keysFolderName + "/" + publicKeyFileName);
    }


}
