package au.gov.briravik.clapi.crypto.prng;

import java.security.PrivilegedAction;
import java.security.Security;

/**
 * This class executes a property lookup operation for a specified
 * property. The access controller must allow the execution of
 * System.getProperty() for which ever property is being requested.
 */
public class PropertyLookupAction implements PrivilegedAction {

   // Private Instance Fields
   private final String propertyName;

   /**
    * Chooses which of the two property sets run() reads.
    */
   private final boolean useSecurityProperties;

   // Constuctors

   /**
    * Construct a PropertyLookupAction.
    *
    * @param requestedProperty The name of the property for which
    *                         the "run()" call will lookup.
    * @param useSecurityProperties If true then do lookup against the
    *                         current SecurityManagers security
    *                         properties. If false then do the
    *                         lookup against the System properties.
    */
   public PropertyLookupAction(String requestedProperty,
                               boolean useSecurityProperties) {
      super();
      this.propertyName = requestedProperty;
      this.useSecurityProperties = useSecurityProperties;
   }

   // Public methods
   /**
    * The action to perform. The method returns null if
    * no property with the specified name is currently set.
    */
   public Object run() {
      String propertyValue = null;
      // Security.getProperty reads the java.security properties, which are separate from the
      // System properties; both calls give null for an unset name.
      if (this.useSecurityProperties) {
         propertyValue = Security.getProperty(this.propertyName);
      } else {
         propertyValue = System.getProperty(this.propertyName);
      }
      return propertyValue;
   }
}
