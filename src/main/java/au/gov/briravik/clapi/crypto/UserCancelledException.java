/*
 * Checked logged exception for a cancelled action; one constructor uses USER_CANCELLED, and the
 * other takes the category from its caller.
 */
package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.common.exceptions.LoggedException;

class UserCancelledException extends LoggedException {

	UserCancelledException(String message)
	{
		super(CsiLogCategory.USER_CANCELLED, message);
	}

	UserCancelledException(CsiLogCategory cat, String message)
	{
		super(cat, message);
	}


}
