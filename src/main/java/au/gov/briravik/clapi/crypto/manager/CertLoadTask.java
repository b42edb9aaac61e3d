/*
 * Loads the certificate store as background work for the certificate manager panel, then switches
 * that panel from its loading view to the certificate table. Store errors and other throwables are
 * printed and the table is shown anyway. Running out of memory shows a message with the maximum
 * heap in megabytes and ends the process.
 */
package au.gov.briravik.clapi.crypto.manager;

import au.gov.briravik.clapi.crypto.CertStoreException;
import au.gov.briravik.clapi.crypto.CertificateStore;
import au.gov.briravik.common.utils.OptionDialogs;

import javax.swing.JOptionPane;

class CertLoadTask extends BackgroundTask
{
    private CertificateManagerPanel panel;

    public CertLoadTask(CertificateManagerPanel panel)
    {
        this.panel = panel;
    }

    public Object compute()
    {
        try
        {
            CertificateStore certificateStore = CertificateStore.getInstance();
            certificateStore.getCertificates();
        }
        catch (CertStoreException e)
        {
            e.printStackTrace();
        }
        catch (OutOfMemoryError e)
        {
            System.gc();
            // Divides the maximum heap in bytes by 1024*1024, so 268435456 bytes reports 256.
            int mem = (int) (Runtime.getRuntime().maxMemory() / (1024 * 1024));
            OptionDialogs.showMessage(null, 
                "The CSI Management Utility ran out of memory whilst trying to load "
                +"(" + mem + "MB of memory was allocated)." 
                +"\nTry running the CSI again with more memory (use the -Xmx option).", 
                "CSI - Error", JOptionPane.ERROR_MESSAGE);
            System.exit(666);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Runs after success and after each caught error, so the loading panel is replaced
            // whether or not loading failed. System.exit above does not return, so it stops before
            // this point.
            panel.showCertificateTable();
        }
        return this;

    }
   
}
