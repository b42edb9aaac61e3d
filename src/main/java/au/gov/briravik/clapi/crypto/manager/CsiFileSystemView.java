/*
 * Supplies a file system view for one file chooser that answers root, hidden-file and root-list
 * questions from the platform default view, and replaces folder creation with a name prompt seeded
 * by an unused "New Folder" name. After a successful create, the chooser rescans, selects and
 * scrolls to the new folder.
 */
package au.gov.briravik.clapi.crypto.manager;

import au.gov.briravik.common.utils.OptionDialogs;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileSystemView;

final class CsiFileSystemView extends FileSystemView {

    private JFileChooser chooser;

    CsiFileSystemView(JFileChooser chooser) {
        this.chooser = chooser;
    }

    @Override
	public boolean isRoot(File file) {
        return FileSystemView.getFileSystemView().isRoot(file);
    }

    @Override
	public File createNewFolder(File parent) {
        String name = "New Folder";
        int suffix = 2;

        // Lists the parent once, then tries "New Folder", "New Folder (2)", "New Folder (3)" and
        // so on until a name is absent.
        for (String[] names = parent.list(); containsName(names, name); ++suffix) {
            name = "New Folder (" + suffix + ')';
        }

        // Type 3 matches JOptionPane.QUESTION_MESSAGE; the user may keep or edit the suggested
        // name.
        String enteredName = (String) OptionDialogs.showInputDialog(
                chooser, "Enter the name of the folder you wish to create:",
                "Enter new folder name", 3,
                null, null, name
        );
        if (enteredName == null) {
            return null;
        } else {
            File newFolder = new File(parent, enteredName);
            // mkdirs also creates missing parents and returns false if the folder already exists.
            if (!newFolder.mkdirs()) {
                OptionDialogs.showMessage(null, "Could not create requested directory.", "CSI - Error", JOptionPane.ERROR_MESSAGE);
            } else {
                chooser.rescanCurrentDirectory();
                chooser.setSelectedFile(newFolder);
                chooser.ensureFileIsVisible(newFolder);
            }

            return newFolder;
        }
    }

    private static boolean containsName(String[] names, String name) {
        boolean found = false;

        for (int index = 0; index < names.length; ++index) {
            if (names[index].equals(name)) {
                found = true;
                break;
            }
        }

        return found;
    }

    @Override
	public boolean isHiddenFile(File file) {
        return FileSystemView.getFileSystemView().isHiddenFile(file);
    }

    @Override
	public File[] getRoots() {
        return FileSystemView.getFileSystemView().getRoots();
    }
}
