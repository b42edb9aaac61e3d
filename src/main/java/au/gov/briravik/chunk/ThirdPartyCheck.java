package au.gov.briravik.chunk;

/**
 * A check whose type is undefined.
 */
public class ThirdPartyCheck extends Check {
    /**
     * Only the type label is set here; the pass and performed flags keep the base class state.
     */
    ThirdPartyCheck() {
        this.checkType = "Undefined";
    }
}
