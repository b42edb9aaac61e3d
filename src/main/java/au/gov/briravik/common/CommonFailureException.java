/*
 * Package-private checked exception with no message or state of its own.
 */
package au.gov.briravik.common;

class CommonFailureException extends Exception {}
