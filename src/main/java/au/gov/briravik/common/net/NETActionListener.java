package au.gov.briravik.common.net;

import au.gov.briravik.common.utils.TriggerFlag;

/**
* NET Action Listener.
*/
public class NETActionListener extends TriggerFlag
{
	/**
	* Constructs a new NET Action Listener.
	*/
	public NETActionListener(int aHandle)
	{
		// Passed unchanged to native code on each trigger.
		handle = aHandle;
	}

	/**
	* Performs the trigger operation.
	*/
	public void trigger()
	{
		// The inherited trigger runs before the native action, not after.
		super.trigger();
		actionPerformed(handle);
	}

	/**
	* Tells the .NET code to perform the action.
	*/
	private native void actionPerformed(int handle);

	private int handle;
}
