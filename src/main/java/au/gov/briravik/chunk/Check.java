package au.gov.briravik.chunk;

/**
 * Base class for certificate checks. Both flags start false and can only be set, never cleared. A
 * check may be performed without passing; read isCheckPassed together with isCheckPerformed.
 */
public class Check
{
    /**
     * Empty until a subclass names the check.
     */
    protected String checkType = "";

    /**
     * Flag used to indicate whether the particular check was performed.
     */
    private boolean checkPerformed = false;

    /**
     * Used to indicate whether the certificate 'passed' the check.
     */
    private boolean checkPassed = false;

  /**
   * <p>Returns true if a particular check was performed on a certificate.</p>
   *
   * @return a flag set to true if the test represented by this class was
   * performed on the certificate.
   */
    public final boolean isCheckPerformed()
    {
        return (this.checkPerformed);
    }

  /**
   * <p>Sets the status to indicate that a check has been performed on
   * a certificate. The status of this flag cannot be cleared.</p>
   */
    protected final void setCheckPerformed()
    {
        this.checkPerformed = true;
    }

  /**
   * <p>Returns true if a series of tests which constitute a particular check
   * were all proven positive on a certificate.</p>
   *
   * @return boolean a flag indicating whether the check passed (true) or
   * failed (false).
   */
    public final boolean isCheckPassed()
    {
        return (this.checkPassed);
    }

  /**
   * <p>Sets the status to indicate that a check has passed on a
   * certificate. The status of this flag cannot be cleared.</p>
   */
    protected final void setCheckPassed()
    {
        this.checkPassed = true;
    }

    public String getCheckType()
    {
        return(checkType);
    }
}
