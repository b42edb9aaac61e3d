package au.gov.briravik.ui;

import java.util.Collection;

/**
 * Interface for all panels that require validation.
 */
interface Validatable
{
  /**
   * An empty collection means the input is valid. ExtraPasswordsDialog closes only when every
   * panel returns an empty collection.
   */
  Collection getErrors();
}
