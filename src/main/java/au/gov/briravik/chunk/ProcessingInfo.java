package au.gov.briravik.chunk;

import au.gov.briravik.common.utils.CsiPreferences;

/**
 * ProcessingInfo
 *
 * A Processing info is a class used to represent the information provided by
 * the CSI about a specified operation, such as the service ID and the version
 * of the CSI.
 */

public class ProcessingInfo
{

  /**
   * Returns the version number of the CSI as a string.
   */
    public String getCsiVersion()
    {
        return(csiVersion);
    }

  /**
   * Accessor method to return the Service ID associated with a particular
   * processing transaction. By default, the ServiceID is 1.
   */
    public long getServiceId()
    {
        // Stays 1 until setServiceId is called. Any long is accepted.
        return(serviceId);
    }

  /**
   * Sets the Service ID value.  By default, the ServiceID is 1.
   */
    protected void setServiceId(long id)
    {
        serviceId = id;

    }

    /**
     * Read from CsiPreferences once per instance, so each status keeps the version in force when
     * it was built.
     */
    private final String csiVersion = (CsiPreferences.getInstance()).getMajorMinorVersion();
    /*
    * version of CSI e.g. 2.X*/


    private long serviceId = 1;  // ID to associate operation with

} // ProcessingInfo
