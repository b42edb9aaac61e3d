package au.gov.briravik.applet;

import au.gov.briravik.hapi.CertificateValidator;
import au.gov.briravik.hapi.Csi;
import au.gov.briravik.hapi.PackageFormat;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Runnable used to initialize the CSI and then signal the wrapper's
 * initialization latch.
 */
class HapiWrapperClosure3 implements Runnable
{

    private final HapiWrapper wrapper;

    HapiWrapperClosure3(HapiWrapper wrapper)
    {
        this.wrapper = wrapper;
    }

    public void run()
    {
        AccessController.doPrivileged(new PrivilegedAction()
        {
            /**
             * Reference to the enclosing runnable.
             */
            private final HapiWrapperClosure3 runner;
            {
                this.runner = HapiWrapperClosure3.this;
            }

            public Object run()
            {
                // Initialize the Csi object and signal the latch.
                runner.wrapper.m_Csi = new Csi(new CertificateValidator(), PackageFormat.SMIME);
                runner.wrapper.m_csiInitializationLatch.signal();
                runner.wrapper.logInformationMessage("HapiWrapper has instantiated the CSI object.");
                return null;
            }
        });
    }
}
