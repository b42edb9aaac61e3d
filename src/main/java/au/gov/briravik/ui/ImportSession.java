package au.gov.briravik.ui;

/**
 *  Marker object passed by this package to certificate store operations.
 */
final class ImportSession
{
}
