/*
 * Maps an integer type code to a new ActionManager: 0 export, 1 import, 2 delete, 3 change
 * password. Each call builds a fresh manager, which still needs setUiElements before execute
 * because every subclass reads the window or table that call stores. Any other code throws
 * IllegalArgumentException.
 */
package au.gov.briravik.ui;

public class ActionManagerFactory
{
    public static final int TYPE_EXPORT = 0;
    public static final int TYPE_IMPORT = 1;
    public static final int TYPE_DELETE = 2;
    public static final int TYPE_CHANGE_PASSWORD = 3;

    public static ActionManager getManager(int type)
    {
        ActionManager manager = null;

        switch (type)
        {
            case TYPE_EXPORT:
                manager = new ExportActionManager();
                break;
            case TYPE_IMPORT:
                manager = new ImportActionManager();
                break;
            case TYPE_DELETE:
                manager = new DeleteActionManager();
                break;
            case TYPE_CHANGE_PASSWORD:
                manager = new ChangePasswordActionManager();
                break;
            default:
                throw new IllegalArgumentException("ActionManagerFactory.getManager(int): Illegal manager type specified.");
        }

        return manager;
    }
}
