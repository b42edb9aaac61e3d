/*
 * Keeps a process-wide registry of loaded PKCS#11 libraries, one wrapper per library path, each
 * holding a list of slot wrappers. getInstance is the entry point: it returns the registered
 * wrapper for a path, or loads the library through native code, builds one slot wrapper per native
 * slot with the per-library second-init flag from preferences, and registers it. Registered
 * modules can then be found by position or by native ID, and refresh rebuilds a module's slots in
 * place. clearModules logs out and closes open slot sessions before emptying the registry.
 */
package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.common.utils.CsiPreferences;
import au.gov.briravik.common.utils.Logs;
import au.gov.briravik.common.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/*
A PKCS11Module encapsulates a PKCS#11 module.
*/

public final class PKCS11Module
{
	/**
	 * Native handle returned by loadLibrary; passed to every native call and matched by
	 * getModuleWithID.
	 */
	private int moduleId;
	private String pkcs11Library;
	/**
	 * Slot wrappers indexed by native slot position, 0 to n-1; replaced as a whole by refresh.
	 */
	private List slots = new ArrayList();
	
	/**
	 * Shared registry of every module created through getInstance, in creation order; getModule
	 * indexes into it and clearModules empties it.
	 */
	private static List modules = new Vector();
 	
	// Private constructor
	// Creates a new instance of a PKCS11 module.
	// @param	String pkcs11Library	the Library of the module to encapsulate
	// @exception	PKCS11Exception	the library could not be loaded or its slots read
	private PKCS11Module(String pkcs11Library) throws PKCS11Exception
	{
		if (pkcs11Library == null)
		{
			throw new IllegalArgumentException("PKCS11Module(String) - The supplied String is null.");
		}
		this.pkcs11Library = pkcs11Library;
		// A PKCS11Exception from loading or from counting slots aborts construction, so
		// getInstance never registers a half-built module.
		moduleId = loadLibrary(pkcs11Library);
		int total = getNumberOfSlots(moduleId);
		boolean call2ndInit = CsiPreferences.getInstance().getPkcs11ConfigFlag(pkcs11Library);
		for (int i=0; i<total; i++)
		{
			PKCS11Slot slot = new PKCS11Slot(this, i);
			try {
				slot.setCall2ndInit(call2ndInit);
			}
			catch (PKCS11Exception pkcs11Exception)
			{
			    String msg = "PKCS11Module(): Error setting call 2nd init; Module:"+pkcs11Library;
			    Logs.log(CsiLogCategory.PKCS11, msg, pkcs11Exception);
			}
			slots.add(slot);
		}
	}
	
	public static void addInstance(String pkcs11Library) throws PKCS11Exception
	{
		getInstance(pkcs11Library);
	}

	public static PKCS11Module getInstance(String pkcs11Library) throws PKCS11Exception
	{
		// The literal text "null" is treated like a null path, so a preference stored as that
		// string yields no module rather than a load attempt.
		if (pkcs11Library == null || pkcs11Library.equals("null"))
		{
			return null;
		}
 		Iterator iterator = modules.iterator();
		PKCS11Module module;
		while(iterator.hasNext())
		{
			module = (PKCS11Module) iterator.next();
			// Exact, case-sensitive equality, so "a.so" and "A.so" would load two separate
			// modules.
			if (module.getPKCS11Library().equals(pkcs11Library))
			{
				return module;
			}
		}
	
		// Only reached when no registered module uses this path; the new module is added to the
		// registry after construction succeeds.
		module = new PKCS11Module(pkcs11Library);
		modules.add(module);
		return module;
	}
	
	public static int getNumberOfModules()
	{
		return modules.size();
	}

	public static PKCS11Module getModule(int index)
	{
		if ((index < 0) || (index >= modules.size()))
			throw new IndexOutOfBoundsException("PKCS11Module.getModule(int) - index " + Utils.outOfRangeMessage(index, 0, modules.size() - 1));
		return (PKCS11Module) modules.get(index);
	}
	
	public static PKCS11Module getModuleWithID(int id) throws PKCS11Exception
	{
 		Iterator iterator = modules.iterator();
		PKCS11Module module;
		while(iterator.hasNext())
		{
			module = (PKCS11Module) iterator.next();
			if (module.getModuleID() == id)
			{
				return module;
			}
		}
		// No registered module has this native ID.
		throw new PKCS11Exception("PKCS11Module.getModuleWithID(int) - A Module with ID '" + Integer.toString(id) + "' does not exist.");
	}
	
	public static void clearModules()
	{
 		Iterator iterator = modules.iterator();
		PKCS11Module module;
		while(iterator.hasNext())
		{
			module = (PKCS11Module) iterator.next();
			int total = module.getNumberOfSlots();
			if (total > 0)
			{
				for (int i=0; i<total; i++)
				{
					PKCS11Slot slot = null;
					try {
						slot = module.getPKCS11Slot(i);
						// Only slots with an open session are logged out and closed; a failure on
						// one slot is printed and the loop moves on to the next.
						if (slot.getSessionOpened() == true)
						{
							slot.logout();
							slot.closeSession();
						}
					}
					catch (PKCS11Exception exception)
					{
						exception.printStackTrace();
					}
				}
			}
		}
		// The registry is emptied even if some slots failed to log out or close.
		modules.clear();
	}

	// Properties

	public String getPKCS11Library()
	{
		return pkcs11Library;
	}

	public int getModuleID()
	{
		return moduleId;
	}

	public int getNumberOfSlots()
	{
		return slots.size();
	}

	public long waitForSlotEvent() throws PKCS11Exception
	{
		return waitForSlotEvent(moduleId);
	}

	public void refresh() throws PKCS11Exception
	{
		// Clear all slots then rebuild them from the module.
		slots.clear();
		// The slot list was emptied just above, so if this native refresh or the slot count
		// throws, the module is left with no slots.
		refresh(moduleId);
		int total = getNumberOfSlots(moduleId);
		boolean call2ndInit = CsiPreferences.getInstance().getPkcs11ConfigFlag(pkcs11Library);
		for (int i=0; i<total; i++)
		{
			// New slot objects replace the old ones, so a PKCS11Slot a caller held from before the
			// refresh is no longer in this list.
			PKCS11Slot slot = new PKCS11Slot(this, i);
			try {
				slot.setCall2ndInit(call2ndInit);
			}
			catch (PKCS11Exception pkcs11Exception)
			{
			    String msg = "PKCS11Module.refresh(): Error setting call 2nd init; Module:"+pkcs11Library;
			    Logs.log(CsiLogCategory.PKCS11, msg, pkcs11Exception);
			}
			slots.add(slot);
		}
	}

	// Methods
	public PKCS11Slot getPKCS11Slot(int index)
	{
	  if ((index < 0) || (index >= slots.size()))
		  throw new IndexOutOfBoundsException("PKCS11Module.getPKCS11Slot(int) - index " + Utils.outOfRangeMessage(index, 0, slots.size() - 1));

	  return (PKCS11Slot) slots.get(index);
  }

	private boolean getPkcs11Call2ndInit(String library)
	{
		String[][]config = CsiPreferences.getInstance().getPkcs11Config();
		for (int i=0; i < config.length; i++)
		{
			// Rows with fewer than two entries are skipped; the first row whose first entry
			// matches the path ignoring case decides, and Boolean.valueOf gives true only for
			// "true" in any case, e.g. {"lib.so", "TRUE"} gives true, {"lib.so", "yes"} gives
			// false.
			if (config[i].length > 1 && config[i][0].equalsIgnoreCase(library) == true)
			{
				return Boolean.valueOf(config[i][1]).booleanValue();	
			}
		}
		return false;
	}

	// Native methods
	private native int loadLibrary(String pkcs11Library) throws PKCS11Exception;
	private native int getNumberOfSlots(int id) throws PKCS11Exception;
	private native long waitForSlotEvent(int id) throws PKCS11Exception;
	private native void refresh(int id) throws PKCS11Exception;
	
	static Class classForName(String s)
	{
		try
		{
			return Class.forName(s);
		}
		catch(ClassNotFoundException classnotfoundexception)
		{
			// Turns the checked exception into an error so the static initializer can call this
			// without a try block; the original exception is kept as the cause.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(classnotfoundexception);
		}
	}

	static Class pkcs11TokenClass;
	
	/**
	 * Resolving Pkcs11Token when this class initializes means that if that class is missing, the
	 * first use of PKCS11Module fails with NoClassDefFoundError.
	 */
	static 
	{
		if(pkcs11TokenClass == null)
			pkcs11TokenClass = classForName("au.gov.briravik.clapi.crypto.Pkcs11Token");
		pkcs11TokenClass.getClass();
	}
}
