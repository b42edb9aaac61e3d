package au.gov.briravik.clapi.crypto;

/**
 * A null caller and a caller of any other class both end in the same bare SecurityException.
 */
final class CallerGuard {

    //Only instances of one specific class, checked by name, are accepted as caller
    static void checkCaller(Object caller) {
        if (caller == null) {
            throw new SecurityException();
        } else if (!caller.getClass().getName().equals("au.gov.briravik.ui.ImportSession")) {
            throw new SecurityException();
        }
    }
}  //final class CallerGuard {
